package com.ibm.rational.rpe.common.utils.bidi;

import com.ibm.icu.util.ULocale;

/**
 * Keeps paths and URLs readable in right-to-left locales: there a left-to-right mark follows each
 * delimiter, so the segments stay in their logical order when shown. Elsewhere texts are unchanged.
 */
public class RpeTextProcessor
{
	private static final String DELIMITERS = "/\\:.?=&"; //$NON-NLS-1$
	private static final char LRM = '\u200e';

	public static String process(String text)
	{
		if (text == null || !ULocale.getDefault().isRightToLeft())
		{
			return text;
		}
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray())
		{
			result.append(c);
			if (DELIMITERS.indexOf(c) >= 0)
			{
				result.append(LRM);
			}
		}
		return result.toString();
	}
}

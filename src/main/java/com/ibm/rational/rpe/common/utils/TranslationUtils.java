package com.ibm.rational.rpe.common.utils;

import com.ibm.icu.util.ULocale;

/**
 * The locale a template is translated to.
 */
public class TranslationUtils
{
	private static ULocale globalLocale = null;

	public ULocale Template_Locale = null;

	public static ULocale getGlobalLocale()
	{
		return globalLocale;
	}
}

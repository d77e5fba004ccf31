package com.ibm.rational.rpe.common.utils;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtils
{
	private static final String ENCODED = " {}\"<>|\\^`";

	public static URI makeURI(String text) throws URISyntaxException
	{
		return new URI(encodeURI(text));
	}

	/**
	 * Percent-encodes the characters that may not stand in a URI, keeping its delimiters and
	 * the escapes already there.
	 */
	public static String encodeURI(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray())
		{
			if (ENCODED.indexOf(c) >= 0 || c < 0x20)
			{
				result.append(String.format("%%%02X", (int) c));
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}
}

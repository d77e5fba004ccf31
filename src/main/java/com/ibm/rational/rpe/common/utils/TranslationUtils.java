package com.ibm.rational.rpe.common.utils;

import com.ibm.icu.util.ULocale;

/**
 * The locale a template is translated to. The global locale, when an application sets one, is
 * used for every template instead of the one matching the default locale.
 */
public class TranslationUtils
{
	private static ULocale globalLocale = null;

	public ULocale Template_Locale = null;

	public static ULocale getGlobalLocale()
	{
		return globalLocale;
	}

	public static void setGlobalLocale(ULocale locale)
	{
		globalLocale = locale;
	}
}

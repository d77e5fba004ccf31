package com.ibm.rational.rpe.common.data;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.util.Date;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;

/**
 * Builds the values of the date, currency and number result types: the raw text is parsed and
 * written with the given pattern in the given locale. Text that cannot be parsed is kept as is.
 */
public class ValueBuilder
{
	/**
	 * The forms a raw date is read in, longest first.
	 */
	private static final String[] DATE_FORMS = { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", //$NON-NLS-1$ //$NON-NLS-2$
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * @param raw The date, in one of the ISO forms.
	 * @param pattern The output pattern, e.g. "dd.MM.yyyy".
	 * @param locale The output locale (e.g. "de_DE"), or null for the default one.
	 */
	public static Value buildDateValue(String raw, String pattern, String locale)
	{
		for (String form : DATE_FORMS)
		{
			ParsePosition position = new ParsePosition(0);
			Date date = new SimpleDateFormat(form, ULocale.ENGLISH).parse(raw.trim(), position);
			if (date != null && position.getIndex() == raw.trim().length())
			{
				return new Value("", new SimpleDateFormat(pattern, toLocale(locale)).format(date)); //$NON-NLS-1$
			}
		}
		return new Value("", raw); //$NON-NLS-1$
	}

	/**
	 * @param pattern A decimal pattern (¤ is the locale's currency sign), or null for the locale's currency format.
	 */
	public static Value buildCurrencyValue(String raw, String pattern, String locale)
	{
		return buildNumber(raw, pattern, locale, true);
	}

	/**
	 * @param pattern A decimal pattern, e.g. "#,##0.00", or null for the locale's number format.
	 */
	public static Value buildNumberValue(String raw, String pattern, String locale)
	{
		return buildNumber(raw, pattern, locale, false);
	}

	private static Value buildNumber(String raw, String pattern, String locale, boolean currency)
	{
		ULocale ulocale = toLocale(locale);
		NumberFormat format = currency ? NumberFormat.getCurrencyInstance(ulocale) : NumberFormat.getInstance(ulocale);
		if (pattern != null && pattern.length() != 0)
		{
			format = new DecimalFormat(pattern, new DecimalFormatSymbols(ulocale));
		}
		try
		{
			return new Value("", format.format(new BigDecimal(raw.trim()))); //$NON-NLS-1$
		}
		catch (NumberFormatException e)
		{
			return new Value("", raw); //$NON-NLS-1$
		}
	}

	private static ULocale toLocale(String locale)
	{
		return (locale == null || locale.length() == 0) ? ULocale.getDefault() : new ULocale(locale);
	}
}

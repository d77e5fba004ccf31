/*
 * Converts a CSS size to whole points. Named sizes come from a table. Otherwise the leading run of
 * digits, dots and minus signs is the number, and the trimmed rest must be a known unit whose
 * factor multiplies it before rounding. One instance is made on first call and reused.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStyleValueTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a CSS length or font size into whole points ("16px" gives "12"); a bare number is kept.
 * Unknown values give null.
 */
public class XHTMLFontSizeTransformer implements IStyleValueTransformer
{
	private static XHTMLFontSizeTransformer instance = null;
	private static final Map<String, Double> POINTS_PER_UNIT = new HashMap<String, Double>();
	private static final Map<String, String> NAMED_SIZES = new HashMap<String, String>();

	static
	{
		POINTS_PER_UNIT.put("pt", 1.0);
		POINTS_PER_UNIT.put("px", 0.75);
		POINTS_PER_UNIT.put("pc", 12.0);
		POINTS_PER_UNIT.put("in", 72.0);
		POINTS_PER_UNIT.put("cm", 28.35);
		POINTS_PER_UNIT.put("mm", 2.835);
		// em and % assume a 12pt base, so 1.5em gives 18 and 50% gives 6.
		POINTS_PER_UNIT.put("em", 12.0);
		POINTS_PER_UNIT.put("%", 0.12);
		// The empty unit lets a bare number keep its value, rounded: "10.4" gives "10".
		POINTS_PER_UNIT.put("", 1.0);
		NAMED_SIZES.put("xx-small", "7");
		NAMED_SIZES.put("x-small", "8");
		NAMED_SIZES.put("small", "10");
		NAMED_SIZES.put("medium", "12");
		NAMED_SIZES.put("large", "14");
		NAMED_SIZES.put("x-large", "18");
		NAMED_SIZES.put("xx-large", "24");
	}

	public static XHTMLFontSizeTransformer getInstance()
	{
		if (instance == null)
		{
			instance = new XHTMLFontSizeTransformer();
		}
		return instance;
	}

	public String transform(String propValue)
	{
		String value = propValue.trim().toLowerCase();
		if (NAMED_SIZES.containsKey(value))
		{
			return NAMED_SIZES.get(value);
		}
		int end = 0;
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.' || value.charAt(end) == '-'))
		{
			end++;
		}
		Double factor = POINTS_PER_UNIT.get(value.substring(end).trim());
		// No leading number, as in "auto", or an unknown unit, as in "3vh", gives null.
		if (end == 0 || factor == null)
		{
			return null;
		}
		try
		{
			// A run such as "1-2" fails the parse and gives null, while "-20px" gives "-15".
			return String.valueOf(Math.round(Double.parseDouble(value.substring(0, end)) * factor));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}

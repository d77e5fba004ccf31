/*
 * Converts a CSS colour to six hex digits without the hash where it can, through one instance made
 * on first call and then reused.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStyleValueTransformer;

/**
 * Turns a CSS colour into a template colour: "#ff0000", "#f00" and "rgb(255,0,0)" give "ff0000";
 * colour words are kept.
 */
public class XHTMLColorTransformer implements IStyleValueTransformer
{
	private static XHTMLColorTransformer instance = null;

	public static XHTMLColorTransformer getInstance()
	{
		if (instance == null)
		{
			instance = new XHTMLColorTransformer();
		}
		return instance;
	}

	public String transform(String propValue)
	{
		String value = propValue.trim().toLowerCase();
		if (value.startsWith("#") && value.length() == 4)
		{
			// In the three-digit form each digit is doubled, so "#1a2" gives "11aa22".
			return "" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
		}
		if (value.startsWith("#"))
		{
			// Any other hash form loses only its hash, whatever its length.
			return value.substring(1);
		}
		if (value.startsWith("rgb(") && value.endsWith(")"))
		{
			String[] parts = value.substring(4, value.length() - 1).split(",");
			if (parts.length != 3)
			{
				return null;
			}
			StringBuilder hex = new StringBuilder();
			for (String part : parts)
			{
				try
				{
					// Each channel is clamped to 0..255, so "rgb(300, -5, 0)" gives "ff0000". A
					// non-integer such as "50%" gives null, which drops the property.
					hex.append(String.format("%02x", Math.max(0, Math.min(255, Integer.parseInt(part.trim())))));
				}
				catch (NumberFormatException e)
				{
					return null;
				}
			}
			return hex.toString();
		}
		// Colour words and other forms come back lower-cased but otherwise unchanged.
		return value;
	}
}

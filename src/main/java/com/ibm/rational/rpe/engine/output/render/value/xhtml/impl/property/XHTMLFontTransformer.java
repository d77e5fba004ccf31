/*
 * Maps font declarations to font properties. The font shorthand is read left to right: tokens
 * before the first one whose part before a slash reads as a size set weight or style, that token
 * sets the size, and the tokens after it, joined by spaces, form the family. So "italic bold
 * 12pt/14pt Arial, sans-serif" gives font-style true, font-weight true, font-size 12 and
 * font-family Arial.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStylePropertyTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * font, font-family, font-size, font-weight, font-style and numbering-font-size. Bold and italic
 * become "true" or "false"; the "font" shorthand is split into the four others.
 */
public class XHTMLFontTransformer extends XHTMLBaseTransformer implements IStylePropertyTransformer
{
	public Map<String, String> transform(String propName, String propValue, Map<String, String> styleProperties)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String name = propName.toLowerCase();
		if (name.equals("font"))
		{
			String[] tokens = propValue.trim().split("\\s+");
			int i = 0;
			for (; i < tokens.length && transformValue("font-size", tokens[i].split("/")[0]) == null; i++)
			{
				// A later token overwrites an earlier one, so "normal italic" ends with font-style
				// true.
				put(resultMap, tokens[i].matches("bold|bolder|[6-9]00") ? "font-weight" : "font-style", tokens[i]);
			}
			// Without a size token, neither size nor family is set, even when a family name
			// follows.
			if (i < tokens.length)
			{
				put(resultMap, "font-size", tokens[i].split("/")[0]);
				StringBuilder family = new StringBuilder();
				for (i++; i < tokens.length; i++)
				{
					family.append(family.length() > 0 ? " " : "").append(tokens[i]);
				}
				if (family.length() > 0)
				{
					put(resultMap, "font-family", family.toString());
				}
			}
		}
		else
		{
			put(resultMap, name, propValue.trim());
		}
		return resultMap;
	}

	private void put(Map<String, String> resultMap, String name, String value)
	{
		String result;
		if (name.equals("font-weight"))
		{
			result = String.valueOf(value.matches("bold|bolder|[6-9]00"));
		}
		else if (name.equals("font-style"))
		{
			result = String.valueOf(value.equals("italic") || value.equals("oblique"));
		}
		else if (name.equals("font-family"))
		{
			result = value.split(",")[0].replace("\"", "").replace("'", "").trim();
		}
		else
		{
			// Every other name, including font-size and numbering-font-size, is converted as a
			// size, and a value that is no size is dropped.
			result = transformValue("font-size", value);
		}
		if (result != null)
		{
			resultMap.put(name, result);
		}
	}
}

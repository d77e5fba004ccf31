/*
 * Reads margin-left and text-indent from the whole style, whatever propName it is called for, and
 * converts both to points first. A negative indent becomes a positive hanging-indent that is taken
 * off the margin, never below zero. A non-negative indent is kept as text-indent.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStylePropertyTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * text-indent and margin-left, read as a pair: a negative text-indent is a hanging indent
 * ("margin-left:40px;text-indent:-20px" gives margin-left 15 and hanging-indent 15).
 */
public class XHTMLParagraphTransformer extends XHTMLBaseTransformer implements IStylePropertyTransformer
{
	public Map<String, String> transform(String propName, String propValue, Map<String, String> styleProperties)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String margin = value(styleProperties, "margin-left");
		String indent = value(styleProperties, "text-indent");
		if (indent != null && indent.startsWith("-"))
		{
			indent = indent.substring(1);
			resultMap.put("hanging-indent", indent);
			if (margin != null)
			{
				// Both values are whole numbers from the size transformer. Margin 10 with indent
				// -15 gives max(0, -5), a margin of 0.
				margin = String.valueOf(Math.max(0, Integer.parseInt(margin) - Integer.parseInt(indent)));
			}
		}
		else if (indent != null)
		{
			resultMap.put("text-indent", indent);
		}
		if (margin != null)
		{
			resultMap.put("margin-left", margin);
		}
		return resultMap;
	}

	private String value(Map<String, String> styleProperties, String name)
	{
		for (Map.Entry<String, String> entry : styleProperties.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(name))
			{
				// Keys match case-insensitively and the first match is returned, even when its
				// value converts to null.
				return transformValue(name, entry.getValue());
			}
		}
		return null;
	}
}

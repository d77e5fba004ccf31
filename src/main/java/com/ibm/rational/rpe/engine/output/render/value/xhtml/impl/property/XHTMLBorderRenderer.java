/*
 * Maps one border declaration to border properties. Longhand -style, -width and -color names hand
 * their whole value to put. A shorthand is split on whitespace, and each token is taken as a style
 * keyword, a width (leading digit or thin, medium, thick) or, failing both, a colour. For example,
 * "border-top: 1px solid #f00" gives border-top-width 1, border-top-style single and
 * border-top-color ff0000.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStylePropertyTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * border and border-{top,right,bottom,left} shorthands and their -style, -width and -color
 * parts. Styles become template border styles ("solid" gives "single").
 */
public class XHTMLBorderRenderer extends XHTMLBaseTransformer implements IStylePropertyTransformer
{
	private static final String STYLES = "none|hidden|dotted|dashed|solid|double|groove|ridge|inset|outset";

	public Map<String, String> transform(String propName, String propValue, Map<String, String> styleProperties)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String name = propName.toLowerCase();
		if (name.endsWith("-style") || name.endsWith("-width") || name.endsWith("-color"))
		{
			put(resultMap, name, propValue.trim());
			return resultMap;
		}
		for (String token : propValue.trim().toLowerCase().split("\\s+"))
		{
			if (token.matches(STYLES))
			{
				put(resultMap, name + "-style", token);
			}
			else if (Character.isDigit(token.charAt(0)) || token.matches("thin|medium|thick"))
			{
				// Width keywords become 1, 3 and 5; put then passes them through the size
				// transformer as bare numbers.
				put(resultMap, name + "-width", token.equals("thin") ? "1" : token.equals("medium") ? "3" : token.equals("thick") ? "5" : token);
			}
			else
			{
				put(resultMap, name + "-color", token);
			}
		}
		return resultMap;
	}

	private void put(Map<String, String> resultMap, String name, String value)
	{
		// A style outside STYLES gives null and stays out of the map. Widths and colours go
		// through the value transformer that the name's ending selects.
		String result = name.endsWith("-style") ? (value.equals("solid") ? "single" : value.matches(STYLES) ? value : null) : transformValue(name, value);
		if (result != null)
		{
			resultMap.put(name, result);
		}
	}
}

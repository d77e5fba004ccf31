/*
 * Maps a list-style-type value, trimmed and lower-cased, through a fixed table to a template
 * numbering style under the key list-style-type. propName and styleProperties are never read.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStylePropertyTransformer;

import java.util.HashMap;
import java.util.Map;

/**
 * list-style-type to the template numbering style ("decimal" gives "arabic"); unknown types are
 * dropped.
 */
public class XHTMLListTransformer extends XHTMLBaseTransformer implements IStylePropertyTransformer
{
	/**
	 * Several CSS types share one result: disc, circle and square all give bullet, and each latin
	 * form gives the same style as its alpha form.
	 */
	private static final Map<String, String> NUMBERING = new HashMap<String, String>();

	static
	{
		NUMBERING.put("disc", "bullet");
		NUMBERING.put("circle", "bullet");
		NUMBERING.put("square", "bullet");
		NUMBERING.put("decimal", "arabic");
		NUMBERING.put("upper-roman", "uppercase roman");
		NUMBERING.put("lower-roman", "lowercase roman");
		NUMBERING.put("upper-alpha", "uppercase alpha");
		NUMBERING.put("upper-latin", "uppercase alpha");
		NUMBERING.put("lower-alpha", "lowercase alpha");
		NUMBERING.put("lower-latin", "lowercase alpha");
	}

	public Map<String, String> transform(String propName, String propValue, Map<String, String> styleProperties)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		String numbering = NUMBERING.get(propValue.trim().toLowerCase());
		if (numbering != null)
		{
			resultMap.put("list-style-type", numbering);
		}
		// A value missing from the table, such as none, gives an empty map.
		return resultMap;
	}
}

/*
 * Reports whether an XHTML tag name opens a block by lower-casing it and looking it up in a fixed
 * set.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Facts about XHTML elements.
 */
public class XHTMLUtils
{
	private static final Set<String> BLOCK_ELEMENTS = new HashSet<String>(Arrays.asList("address", "blockquote", "center", "dd", "div", "dl", "dt", "fieldset", "form", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "li", "ol", "p", "pre", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "ul"));

	/** True for tags that start a block (case-insensitive). */
	public static boolean isBlockElement(String tag)
	{
		// A null tag gives false, "TD" and "td" both give true, and inline tags such as span give
		// false.
		return tag != null && BLOCK_ELEMENTS.contains(tag.toLowerCase());
	}
}

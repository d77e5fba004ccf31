/*
 * Maps a text-align value to its output form. It trims the value and returns null for char. Every
 * other value comes back trimmed but otherwise unchanged. getInstance lazily creates one shared
 * instance and returns it.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStyleValueTransformer;

public class XHTMLTextAlignTransformer implements IStyleValueTransformer {

	private static XHTMLTextAlignTransformer textAlignTransformer = null;
	
	public String transform(String propValue) {
		// Trimming first means " center " still matches center.
		propValue = propValue.trim();
		if (propValue.equals("char"))
			return null;
		else if (propValue.equals("left"))
			return "left";
		else if (propValue.equals("right"))
			return "right";
		else if (propValue.equals("center"))
			return "center";
		else if (propValue.equals("justify"))
			return "justify";
		else
			return propValue;
	}

	public static XHTMLTextAlignTransformer getInstance() {
		if (textAlignTransformer == null)
			textAlignTransformer = new XHTMLTextAlignTransformer();
		return textAlignTransformer;
	}
}

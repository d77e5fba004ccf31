/*
 * Checks that XHTMLStyleProcessor turns a CSS style string into template format properties for a
 * given element kind, reading each result back with a deep property lookup. Shorthand font and
 * border declarations are expected to expand into separate properties, and pixel sizes to become
 * points. The parent's font colour is expected to carry through. A list has no background
 * property, so that declaration is dropped while its others still apply.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import org.junit.jupiter.api.Test;

class XHTMLStyleProcessorTest
{
	private static String value(FormatInfo format, String name)
	{
		// Reads a property's raw value by name, searching the format deeply, so values held by the
		// parent format are found too.
		return PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(format, name), null);
	}

	@Test
	void styleDeclarationsBecomeTemplateProperties()
	{
		FormatInfo parent = new FormatInfo(null, "format");
		parent.addProperty(PropertyUtils.makeProperty("font color", "", "00ff00"));
		parent.addProperty(PropertyUtils.makeProperty("all borders style", "", "double"));
		FormatInfo cell = XHTMLStyleProcessor.getInstance().processXHTMLStyle("cell",
				"font: italic bold 16px 'Arial', serif; border-top: 2px solid rgb(0,0,255); margin-left: 40px; text-indent: -20px; text-align: left", parent);
		String[][] expected = {{"italic", "true"}, {"bold", "true"}, {"font size", "12"}, {"font family", "Arial"},
				{"top border style", "single"}, {"top border width", "2"}, {"top border color", "0000ff"},
				{"hanging indent", "15"}, {"left indent", "15"}, {"cell alignment", "center left"},
				{"font color", "00ff00"}, {"all borders style", ""}};
		for (String[] pair : expected)
		{
			assertEquals(pair[1], value(cell, pair[0]), pair[0]);
		}
		// a list has no background property; its other declarations still apply
		FormatInfo list = XHTMLStyleProcessor.getInstance().processXHTMLStyle("list", "list-style-type: upper-roman; color: #abc; background-color: #fff", null);
		assertEquals("uppercase roman", value(list, "numbering style"));
		assertEquals("aabbcc", value(list, "font color"));
	}
}

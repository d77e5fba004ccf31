/*
 * Publishes two templates through the whole engine into a temporary folder, then reads back the
 * HTML and CSS it writes. Both templates declare bookmark "b". The test expects the second one to
 * be written as "b_2" and the internal hyperlink on "b" to point at "#b_2". It also expects a
 * two-column span to drop the cell it covers and each column width to become its own CSS rule.
 */
package com.ibm.rational.rpe.engine.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.engine.core.PublishRunAccess;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputControllerTest
{
	@TempDir
	Path dir;

	@Test
	void tablePositionsMergesWidthsAndRepeatedBookmarksReachTheDriver() throws Exception
	{
		String first = PublishRunAccess.template(dir, "first", "<bookmark><value>b</value></bookmark>");
		// The hyperlink names "b" after this template has repeated that bookmark, so its target is
		// expected to be the renamed second anchor rather than the first.
		String second = PublishRunAccess.template(dir, "second", "<bookmark><value>b</value></bookmark>"
			+ "<paragraph><hyperlink><property name='internal'>true</property><property name='display'>link</property><value>b</value></hyperlink></paragraph>"
			+ "<table><property name='cell spacing'>0</property><column><value>40</value></column><column><value>60</value></column>"
			+ "<row><cell><property name='col span'>2</property><value>wide</value></cell><cell><value>covered</value></cell></row>"
			+ "<row><cell><value>a</value></cell><cell><value>b</value></cell></row></table>");
		assertEquals("finished", PublishRunAccess.publish(dir, first, second));
		String html = Files.readString(dir.resolve("out.html"));
		assertTrue(html.contains("<a name=\"b\"></a><a name=\"b_2\"></a><p><a class=\"hyperlink_class1\" href=\"#b_2\">link</a></p>"), html);
		assertTrue(html.contains("colspan=\"2\">wide</td></tr><tr><td>a</td><td>b</td></tr>") && !html.contains("covered"), html);
		// Line ends are turned into plain newlines so the width rules can be matched the same way
		// whatever line separator the stylesheet was written with.
		String css = Files.readString(dir.resolve("out.css")).replace("\r\n", "\n");
		assertTrue(css.contains("{\nwidth:40;\n}") && css.contains("{\nwidth:60;\n}"), css);
	}
}

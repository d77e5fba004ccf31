/*
 * Checks that the table of contents, table of figures and table of tables each list entries
 * linking to anchors on the matching items. They are declared as template elements and also begun
 * on the driver. Headings are expected to get numbered anchors wrapping the heading tag. Captions
 * are expected to get anchors named by the element name followed directly by the caption text set
 * on the session.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import static com.ibm.rational.rpe.engine.output.driver.OutputElementType.*;
import static com.ibm.rational.rpe.engine.output.driver.html.HtmlRun.format;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.Template;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlTablesOfTest
{
	@TempDir
	Path dir;

	/**
	 * Builds a template element with a name and a format given as name/value pairs.
	 */
	private static Element element(String name, String... format)
	{
		Element element = new Element();
		element.setName(name);
		element.setFormatInfo(format(format));
		return element;
	}

	@Test
	void tablesOfContentsFiguresAndTablesLinkToAnchors() throws Exception
	{
		HtmlRun run = new HtmlRun("path", dir.resolve("toc.html").toString());
		Template template = new Template();
		// Level 2 lets both the style "1" and the style "2" headings appear as entries.
		template.getContent().getElements().add(element("table of contents", "level", "2"));
		template.getContent().getElements().add(element("table of figures"));
		template.getContent().getElements().add(element("table of tables"));
		run.driver.startDocument(template);
		run.driver.beginTableOfContents(format("level", "2"));
		run.driver.beginTableOfFigures(format());
		run.driver.beginTableOfTables(format());
		run.begin(paragraph, format("style name", "1")).text("Intro", format()).end();
		run.begin(paragraph, format("style name", "2")).text("Detail", format()).end();
		// The caption text is put on the session before the caption begins; the expected output is
		// that text, three spaces, then the field label, e.g. "Figure 1   Logo".
		run.session.setFigureCaption("Figure 1");
		run.driver.beginFigureCaption(format("field label", "Logo"));
		run.driver.endFigureCaption(format());
		run.session.setTableCaption("Table 1");
		run.driver.beginTableCaption(format("field label", "Data"));
		run.driver.endTableCaption(format());
		run.driver.endDocument();
		run.driver.finalizeSession();
		String html = HtmlRun.read(dir.resolve("toc.html"));
		// each entry links to the anchor its item got
		assertTrue(html.matches(".*<a class=\"table_of_contents\\d+\" href=\"#1\">.*Intro</a>.*<a name=\"1\"><h1.*"), html);
		assertTrue(html.matches(".*href=\"#2\">.*Detail</a>.*<a name=\"2\"><h2.*"), html);
		// The anchor name joins the element name and the caption text with no separator, giving
		// "table of figuresFigure 1".
		assertTrue(html.contains("<li><a href=\"#table of figuresFigure 1\" class=\"table_of_figures"), html);
		assertTrue(html.contains("<a name=\"table of figuresFigure 1\" class=\"figure_caption_class3\">Figure 1   Logo</a>"), html);
		assertTrue(html.contains("href=\"#table of tablesTable 1\">Table 1   Data</a></li>"), html);
		assertTrue(html.contains("<a name=\"table of tablesTable 1\" class=\"table_caption_class4\">Table 1   Data</a>"), html);
	}
}

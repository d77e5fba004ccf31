/*
 * Drives the HTML driver directly through HtmlRun and checks the HTML and CSS files it leaves
 * behind. Format properties are expected to become generated classes named by element kind plus a
 * number, counted across all kinds. Template styles are expected to keep their id as the class
 * name. The first test writes headings, formatted runs, both list kinds, a merged cell, a copied
 * image, a bookmark and two hyperlinks. The second checks that equal formats reuse one class and
 * that spaces are removed from style names.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import static com.ibm.rational.rpe.engine.output.driver.OutputElementType.*;
import static com.ibm.rational.rpe.engine.output.driver.html.HtmlRun.format;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.template.model.Style;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlDocumentTest
{
	@TempDir
	Path dir;

	@Test
	void writesDocumentWithCssAndImage() throws Exception
	{
		File png = dir.resolve("logo.png").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// The "path" output property names the HTML file; the stylesheet is expected beside it
		// under the same base name with a .css extension.
		HtmlRun run = new HtmlRun("path", dir.resolve("doc.html").toString());
		Template template = new Template();
		Style heading = new Style();
		// A paragraph naming style "1" is expected to be written as an h1 with class "1", and this
		// style's font size to appear under the .1 rule.
		heading.setId("1");
		heading.setFormatInfo(format("font size", "20"));
		template.getStyles().add(heading);
		run.driver.startDocument(template);
		run.begin(paragraph, format("style name", "1")).text("Title", format()).end();
		run.begin(paragraph, format("font color", "ff0000")).text("red ", format("bold", "true")).text("plain", format()).end();
		run.begin(list, format("numbering style", "bullet")).begin(list_detail, format()).text("dot", format()).end().end();
		run.begin(list, format("numbering style", "arabic")).begin(list_detail, format()).text("one", format()).end().end();
		// The merge entry goes into the session before the table is begun, so it is already there
		// when the driver reaches the spanning cell; the cell it covers is then left out.
		run.session.getMergeCellDataList().add(new OutputSession.MergeCellData(1, 1, 1, 2, 1));
		run.begin(table, format("all borders style", "single")).begin(row, format());
		run.begin(cell, format("col span", "2")).text("merged", format()).end().begin(cell, format()).text("hidden", format()).end();
		run.end().begin(row, format()).begin(cell, format()).text("a", format()).end().begin(cell, format()).text("b", format()).end().end().end();
		run.begin(paragraph, format());
		run.driver.putBookmark("mark", format());
		// The image is put between beginImage and endImage; the file is expected to be copied into
		// an img folder beside the document, under a generated name ending in "_logo.png".
		run.driver.beginImage(format());
		run.driver.putImage(png.getPath(), format());
		run.driver.endImage(format());
		// Each hyperlink element is begun with the same format that is then passed to
		// putHyperlink, the way the controller opens the element before the link is written.
		run.begin(hyperlink, format("internal", "true", "display", "to mark"));
		run.driver.putHyperlink("mark", format("internal", "true", "display", "to mark"));
		run.end().begin(hyperlink, format("display", "site"));
		run.driver.putHyperlink("http://example.com/", format("display", "site"));
		run.end().end();
		// The files are only read after both endDocument and finalizeSession have run.
		run.driver.endDocument();
		run.driver.finalizeSession();
		String html = HtmlRun.read(dir.resolve("doc.html"));
		String css = HtmlRun.read(dir.resolve("doc.css"));
		assertTrue(html.contains("<h1 class=\"1\"><span>Title</span></h1>"), html);
		assertTrue(css.contains(".1\r\n{\r\nfont-size : 20;"), css);
		// The class counter runs across element kinds, so the run's class follows the paragraph's
		// (class2, then class3); a run with an empty format gets a bare span.
		assertTrue(html.contains("<p class=\"paragraph_class2\"><span class=\"text_class3\">red </span><span>plain</span></p>"), html);
		assertTrue(css.contains(".paragraph_class2\r\n{\r\ncolor : ff0000;") && css.contains(".text_class3\r\n{\r\nfont-weight : bold;"), css);
		assertTrue(css.contains("list-style-type: disc;") && css.contains("list-style-type: decimal;"), css);
		// the merged cell spans two columns and the cell it covers is not written
		assertTrue(html.contains("colspan=\"2\"><span>merged</span></td></tr>") && !html.contains("hidden"), html);
		// The img folder holds only the one copied file, so its first entry is that file's
		// generated name.
		String image = dir.resolve("img").toFile().list()[0];
		assertTrue(image.endsWith("_logo.png") && html.contains("<img src=\"img/" + image + "\">"), html);
		assertTrue(html.contains("<a name=\"mark\"></a>") && html.contains("href=\"#mark\">to mark</a>"), html);
		assertTrue(html.contains("href=\"http://example.com/\">site</a>"), html);
	}

	@Test
	void equalFormatsShareAClassAndStyleNamesAreClasses() throws Exception
	{
		// This output path has no extension; the driver is expected to write classes.htm and
		// classes.css.
		HtmlRun run = new HtmlRun("path", dir.resolve("classes").toString());
		run.driver.startDocument(new Template());
		// The two paragraphs have equal italic formats, so both are expected to carry
		// paragraph_class1 and only one rule to be written for them.
		run.begin(paragraph, format("italic", "true")).end().begin(paragraph, format("italic", "true")).end();
		run.begin(paragraph, format("style name", "Body Text")).end();
		// This paragraph gets a generated class for bold followed by the style class with its
		// spaces removed; the CSS has no paragraph_class2, so a number is used up without a rule
		// being written.
		run.begin(paragraph, format("style name", "Body Text", "bold", "true")).end();
		run.driver.endDocument();
		run.driver.finalizeSession();
		String html = HtmlRun.read(dir.resolve("classes.htm"));
		String css = HtmlRun.read(dir.resolve("classes.css"));
		assertTrue(html.contains("<p class=\"paragraph_class1\"></p><p class=\"paragraph_class1\"></p><p class=\"BodyText\"></p><p class=\"paragraph_class3 BodyText\"></p>"), html);
		assertTrue(css.contains(".paragraph_class3\r\n{\r\nfont-weight : bold;") && !css.contains("paragraph_class2"), css);
	}
}

/*
 * Renders XHTML-like Value trees into the HTML driver through a ValueRendererManager. The manager
 * maps tags to renderers and falls back to TextRenderer for any other tag. The test's table and
 * row are opened through HtmlRunAccess, so a table position exists when the cell renderers run.
 * Lists, images, an included file and an image node are rendered straight onto the driver. The
 * checks cover the classes and CSS rules each renderer is expected to produce.
 */
package com.ibm.rational.rpe.engine.output.render;

import static com.ibm.rational.rpe.engine.output.driver.OutputElementType.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.html.HtmlRunAccess;
import com.ibm.rational.rpe.engine.output.render.node.ImageNodeRenderer;
import com.ibm.rational.rpe.engine.output.render.node.IncludeFileNodeRenderer;
import com.ibm.rational.rpe.engine.output.render.value.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XhtmlRenderTest
{
	@TempDir
	Path dir;

	/** The engine's default renderer in small: text, then each child by its tag's renderer. */
	static class TextRenderer extends BaseValueRenderImpl
	{
		/**
		 * Writes the value's own text only when it is not empty, then renders each child with the
		 * renderer registered for its tag, or with this renderer when the manager has none; every
		 * child gets the parent's format.
		 */
		public void render(RenderToken token, IOutputDriver driver, ValueRendererManager manager)
		{
			if (token.getValue().getRawValue().length() > 0)
			{
				driver.putText(token.getValue().getRawValue(), token.getFormat());
			}
			for (Value child : token.getValue().getValues())
			{
				IValueRenderer renderer = manager.getValueRenderer(child.getTag());
				(renderer != null ? renderer : this).render(new RenderToken(child, token.getFormat(), null, null), driver, manager);
			}
		}
	}

	/**
	 * Builds a value with a tag and text, plus attributes given as name/value pairs, e.g.
	 * ("style", "color:blue").
	 */
	private static Value value(String tag, String text, String... attributes)
	{
		Value value = new Value(tag, text);
		for (int i = 0; i < attributes.length; i += 2)
		{
			value.addAttribute(PropertyUtils.makeProperty(attributes[i], "", attributes[i + 1]));
		}
		return value;
	}

	@Test
	void xhtmlValuesReachTheDriver() throws Exception
	{
		File png = dir.resolve("pic.png").toFile();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		ValueRendererManager manager = new ValueRendererManager();
		manager.setDefaultRenderer(new TextRenderer());
		manager.setUrlDataProvider(new URLDataProvider());
		manager.addValueRender("td", new CellValueRenderer());
		manager.addValueRender("th", new CellValueRenderer());
		manager.addValueRender("img", new ImgValueRenderer());
		manager.addValueRender("li", new ItemValueRenderer());
		manager.addValueRender("ol", new OrderedListValueRenderer());
		HtmlRunAccess run = new HtmlRunAccess(dir.resolve("x.html").toString());
		IOutputDriver driver = run.driver();
		driver.startDocument(new Template());
		FormatInfo none = new FormatInfo(null, "format");
		// The table and row are opened through the run so the session has a table position; the
		// two cell renderers then write their cells inside this row.
		run.begin(table, none).begin(row, none);
		manager.getValueRenderer("th").render(new RenderToken(value("th", "Head"), none, null, null), driver, manager);
		// The declarations in this td's style are expected in a class of its own (cell_class3),
		// while both cells also carry the shared cell_class2.
		manager.getValueRenderer("td").render(new RenderToken(value("td", "Red", "style", "background-color:#ff0000; font-weight:bold"), none, null, null), driver, manager);
		run.end().end();
		// The list items are attached as children of ol, so the ol renderer has to reach them
		// through the manager's li renderer; the second item's own colour joins the size taken
		// from the list.
		Value ol = value("ol", "", "style", "font-size:16px");
		ol.addValue(value("li", "first"));
		ol.addValue(value("li", "second", "style", "color:blue"));
		manager.getValueRenderer("ol").render(new RenderToken(ol, none, null, null), driver, manager);
		// The width of 20px is expected as 15.0 in the CSS (20 × 0.75), and the 1px solid border
		// as a solid top border style.
		manager.getValueRenderer("img").render(new RenderToken(value("img", "", "src", png.getPath(), "width", "20px", "style", "border:1px solid #000"), none, null, null), driver, manager);
		Path included = Files.writeString(dir.resolve("part.txt"), "included");
		IncludeFileNodeRenderer include = new IncludeFileNodeRenderer();
		include.begin("include", none, driver);
		include.render(new RenderToken(new Value("", included.toString()), none, null, null), driver, manager);
		include.end("include", none, driver);
		ImageNodeRenderer imageNode = new ImageNodeRenderer();
		// The image node is given the same PNG path; both img tags are expected to point at the
		// same file name in the img folder.
		imageNode.render(new RenderToken(new Value("", png.getPath()), none, null, null), driver, manager);
		driver.endDocument();
		driver.finalizeSession();
		String html = Files.readString(dir.resolve("x.html"));
		// Line ends are turned into plain newlines so the CSS checks can use \n.
		String css = Files.readString(dir.resolve("x.css")).replace("\r\n", "\n");
		// th is centred, the td style gives bold on red
		assertTrue(html.contains("<tr><td class=\"cell_class1 cell_class2\">Head</td><td class=\"cell_class3 cell_class2\">Red</td></tr>"), html);
		assertTrue(css.contains(".cell_class1\n{\ntext-align : center;") && css.contains(".cell_class3\n{\nfont-weight : bold;\nbackground-color :ff0000;"), css);
		// ol is numbered; its font size (16px = 12pt) goes to the items
		assertTrue(html.contains("<ul class=\"list_class4\"><li class=\"list_detail_class5\">first</li><li class=\"list_detail_class6\">second</li></ul>"), html);
		assertTrue(css.contains(".list_class4\n{\nlist-style-type: decimal;") && css.contains(".list_detail_class6\n{\ncolor : blue;\nfont-size : 12;"), css);
		// The img folder is expected to hold a single file, so its first entry is the name both
		// img tags use.
		String image = dir.resolve("img").toFile().list()[0];
		assertTrue(html.contains("<img class=\"image_class7\" src=\"img/" + image + "\"></img><a href=\"file://" + included + "\">"), html);
		// (?s) with [^}]* keeps the width search inside the image_class7 rule instead of matching
		// a width in a later rule.
		assertTrue(css.matches("(?s).*\\.image_class7\n\\{\n[^}]*width : 15.0;.*") && css.contains("border-top-style: solid;"), css);
		assertTrue(html.contains("</a><img class=\"image_class8\" src=\"img/" + image + "\"></img></body>"), html);
	}
}

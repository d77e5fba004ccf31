/*
 * Checks split HTML output. With "split" set, pages are written as files in one subfolder. The
 * core file holds the menu and the table of contents and loads each page through script. Shared
 * script.js and script.css files are written next to it, and links.js maps link ids to the pages
 * holding their bookmarks. Generated page names and link ids are recovered from the written files
 * with regular expressions rather than fixed in the test. A second test sets the files-per-folder
 * limit to 0.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import static com.ibm.rational.rpe.engine.output.driver.OutputElementType.*;
import static com.ibm.rational.rpe.engine.output.driver.html.HtmlRun.format;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.Template;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlSplitTest
{
	@TempDir
	Path dir;

	/** A template that holds a table of contents of level 1. */
	static Template tocTemplate()
	{
		// The table of contents is declared in the template content, so startDocument already
		// finds it and its level-1 entries can be listed in the core file.
		Template template = new Template();
		Element toc = new Element();
		toc.setName("table of contents");
		toc.setFormatInfo(format("level", "1"));
		template.getContent().getElements().add(toc);
		return template;
	}

	@Test
	void splitOutputWritesPagesScriptsAndCore() throws Exception
	{
		HtmlRun run = new HtmlRun("path", dir.resolve("core.html").toString(), "split", "true");
		run.driver.startDocument(tocTemplate());
		run.begin(paragraph, format("style name", "1")).text("First", format()).end();
		run.begin(paragraph, format());
		run.begin(hyperlink, format("internal", "true", "display", "go"));
		// The bookmark "far" is only put later, after the page break, so this internal link is
		// expected to go through the links.js map rather than a plain anchor.
		run.driver.putHyperlink("far", format("internal", "true", "display", "go"));
		run.end().end();
		run.begin(list, format("numbering style", "bullet")).begin(list_detail, format()).text("item", format());
		// The break comes while the list and its item are still open; the following text and the
		// two end calls therefore land on the next page.
		run.driver.beginPageBreak(format());
		run.driver.endPageBreak(format());
		run.text("continued", format()).end().end();
		run.begin(paragraph, format("style name", "1")).text("Second", format()).end();
		run.begin(paragraph, format());
		run.driver.putBookmark("far", format());
		run.end();
		run.driver.endDocument();
		run.driver.finalizeSession();
		File[] folders = dir.toFile().listFiles(File::isDirectory);
		// Exactly one subfolder is expected, holding the two pages made by the single break.
		assertTrue(folders.length == 1 && folders[0].list().length == 2);
		String core = HtmlRun.read(dir.resolve("core.html"));
		String links = HtmlRun.read(dir.resolve("links.js"));
		assertTrue(core.contains("<script language=\"javascript\" src=\"script.js\">") && core.contains("<div id=\"mainMenu\"><a>TOC</a><a>TOF</a><a>TOT</a><a>Files</a></div>"), core);
		assertTrue(Files.readString(dir.resolve("script.js")).contains("function loadFile(url, anchorId)"));
		assertTrue(Files.readString(dir.resolve("script.css")).contains("#mainMenu .activeMenuItem"));
		// the TOC entries load the page of each heading; the link id maps to the page of the bookmark
		for (String heading : new String[] {"First", "Second"})
		{
			// (?s) lets .* cross line breaks; the group captures the file name inside
			// loadFile('...', '#<digit>') that comes just before the heading's text, i.e. the page
			// that heading's entry loads.
			String page = core.replaceAll("(?s).*loadFile\\('([^']+)', '#\\d'\\);\">\\s*" + heading + "<.*", "$1");
			assertTrue(HtmlRun.read(dir.resolve(page)).contains("<span>" + heading + "</span>"), core);
		}
		// the list open at the break is closed on the first page and opened again on the next
		String second = core.replaceAll("(?s).*loadFile\\('([^']+)', '#2'\\).*", "$1");
		assertTrue(HtmlRun.read(dir.resolve(second)).contains("<body><ul class=\"list_class3\"><li><span>continued</span></li></ul>"), second);
		// The greedy prefix picks the last {"id":"page"} pair in links.js, which here is the only
		// link: group 1 is the link id and group 2 the page holding the bookmark.
		String id = links.replaceAll("(?s).*\\{\"([^\"]+)\":\"([^\"]+)\".*", "$1");
		String target = links.replaceAll("(?s).*\\{\"([^\"]+)\":\"([^\"]+)\".*", "$2");
		assertTrue(HtmlRun.read(dir.resolve(target)).contains("<a name=\"far\"></a>"), links);
		// The first page is the one loaded right after initMenu().
		String first = core.replaceAll("(?s).*initMenu\\(\\);loadFile\\('([^']+)'.*", "$1");
		// The link on the first page is expected to look its page up in linksJSMapVar by the id,
		// with the quotes written as &quot; inside the attribute.
		assertTrue(HtmlRun.read(dir.resolve(first)).contains("linksJSMapVar[&quot;" + id + "&quot;], '#far');\">go</a>"), first);
	}

	@Test
	void tableInTocHeadingAndZeroFilesPerFolder() throws Exception
	{
		// A files-per-folder limit of 0 is expected to still put the output into one folder.
		HtmlRun run = new HtmlRun("path", dir.resolve("zero.html").toString(), "split", "true", "max files per folder", "0");
		run.driver.startDocument(tocTemplate());
		// The heading paragraph stays open while a whole table is written inside it; the four end
		// calls close the cell, the row, the table and then the paragraph.
		run.begin(paragraph, format("style name", "1")).text("Head", format());
		run.begin(table, format()).begin(row, format()).begin(cell, format()).text("in table", format()).end().end().end().end();
		run.driver.endDocument();
		run.driver.finalizeSession();
		File[] folders = dir.toFile().listFiles(File::isDirectory);
		assertTrue(folders.length == 1 && HtmlRun.read(folders[0].listFiles()[0].toPath()).contains("<span>in table</span>"));
	}
}

/*
 * Publishes the example templates through PublishRun and checks the HTML written. The cases are a
 * single template, split output into a new folder, a stylesheet from a URL, two templates sharing
 * one output and their variables, a failing load, and where the shipped configuration is found.
 * Each test writes to its own temporary directory, while template folders are read from example/
 * relative to the working directory.
 */
package com.ibm.rational.rpe.engine.core;

import static com.ibm.rational.rpe.engine.core.PublishRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishTest
{
	@TempDir
	Path dir;

	@Test
	void oneTemplateIsPublishedToHtml() throws Exception
	{
		PublishRun run = new PublishRun();
		// LOCALE sets fr_FR, which decides the date and number formats checked below.
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, LOCALE, use(pack(dir, "example/intro")))));
		List<RPEResult> results = run.engine.getOutResults();
		assertEquals(1, results.size());
		assertEquals("HTML", results.get(0).getProperty("type").getValue().getRawValue());
		assertEquals(dir.resolve("out.html").toString(), results.get(0).getProperty("path").getValue().getRawValue());
		String html = Files.readString(dir.resolve("out.html"));
		// Each fragment is checked on its own, so a failure names the missing one. "1 mars 2024"
		// and the number with narrow no-break spaces and a decimal comma follow from fr_FR. The
		// HOME fragment comes from the environment and is empty when HOME is unset.
		for (String part : new String[] { "href=\"#1\"><span class=\"table_of_contents", "</span>Publishing example</a></li>",
			"<a name=\"start\"></a><a name=\"1\"><h1 class=\"1\"><span>Publishing example</span></h1></a>",
			"<p><span>A sample</span><span>, written for </span><span>" + Objects.toString(System.getenv("HOME"), "") + "</span></p>",
			"<span>PUBLISHING EXAMPLE, locale fr_FR</span>", "<span class=\"text_class2\">Bold</span><span>, </span><span class=\"text_class3\">italic</span>",
			"<td>1 mars 2024</td>", "<td>1\u202f234\u202f567,891</td>", "<ul><li><span>first point</span></li><li><span>second point</span></li></ul>",
			"_logo.svg\"></img>", "<a class=\"hyperlink_class12\" href=\"https://example.org/\">The example site</a>" })
		{
			assertTrue(html.contains(part), part + " in " + html);
		}
		// The image is copied into dir/img under a name ending in _logo.svg, with a prefix that is
		// not fixed.
		assertTrue(dir.resolve("img").toFile().list()[0].endsWith("_logo.svg"));
		// Expects the processingTemplate message with arguments 1 and 1, and a final message that
		// is the completion message.
		assertTrue(run.messages.contains(Messages.getInstance().getMessage("engine.core.processingTemplate", new String[] { "1", "1" })), run.messages.toString());
		assertTrue(run.messages.get(run.messages.size() - 1).startsWith("The document generation finished"), run.messages.toString());
	}

	@Test
	void aSplitOutputGoesToANewFolderWithItsPagesLinkingTheImages() throws Exception
	{
		RPEDocumentSpecification docSpec = spec(dir, LOCALE, use(pack(dir, "example/intro")));
		RPEOutput output = docSpec.getRuntime().getOutputs().get(0);
		// A second path property is added after the one from spec. The test relies on the added
		// path new/out.html being the one used.
		output.addProperty(PropertyUtils.makeProperty("path", "", dir.resolve("new/out.html").toString()));
		output.addProperty(PropertyUtils.makeProperty("split", "", "true"));
		assertEquals(RPEEngine.EngineStatus.finished, new PublishRun().publish(docSpec));
		// Split pages go to a subfolder of new other than img. The first page found must link its
		// images through ../img/, one level up.
		File[] pages = dir.resolve("new").toFile().listFiles(f -> f.isDirectory() && !f.getName().equals("img"))[0].listFiles();
		assertTrue(Files.readString(pages[0].toPath()).contains(" src=\"../img/"));
	}

	@Test
	void aStylesheetGivenByUrlIsFetchedCopiedNextToTheHtmlAndLinked() throws Exception
	{
		Path css = Files.createDirectories(dir.resolve("css")).resolve("house.css");
		Files.writeString(css, "h1 { color: #123456; }");
		RPEDocumentSpecification docSpec = spec(dir, LOCALE, use(pack(dir, "example/intro")));
		docSpec.getRuntime().getOutputs().get(0).addProperty(PropertyUtils.makeProperty("stylesheet", "", css.toUri().toString()));
		assertEquals(RPEEngine.EngineStatus.finished, new PublishRun().publish(docSpec));
		String html = Files.readString(dir.resolve("out.html"));
		// The copied stylesheet gets an extra .css suffix, so house.css becomes house.css.css. It
		// is placed beside out.html and linked by that relative name.
		assertTrue(html.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"house.css.css\">"), html);
		assertEquals("h1 { color: #123456; }", Files.readString(dir.resolve("house.css.css")));
	}

	@Test
	void twoTemplatesShareTheOutputAndPassAssignedVariablesOn() throws Exception
	{
		// The post-command runs after both templates and exposes the script variable sections
		// through a system property.
		String post = prop("post-command", "//!JavaScript\njava.lang.System.setProperty('rpe.test.sections', sections)");
		PublishRun run = new PublishRun();
		// The intro template gets title First, and the closing template gets sections 4.
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, LOCALE + post, use(pack(dir, "example/intro"), "title", "First"),
			use(pack(dir, "example/closing"), "sections", "4"))));
		String html = Files.readString(dir.resolve("out.html"));
		// The intro heading comes before the closing heading, and the intro's start anchor is
		// reachable by the back link in the shared output.
		assertTrue(html.indexOf("<span>First</span></h1>") < html.indexOf("<span>Closing</span></h1>"), html);
		assertTrue(html.contains("href=\"#start\">Back to the start</a>"), html);
		// sections ends as 5, not the 4 that was passed in, so the value the post-command sees is
		// one assigned during the run.
		assertEquals("5", System.getProperty("rpe.test.sections"));
	}

	@Test
	void aFailingRunEndsInErrorWithAReadableMessage() throws Exception
	{
		PublishRun missing = new PublishRun();
		// The missing archive leads to error status and a message naming its path.
		assertEquals(RPEEngine.EngineStatus.error, missing.publish(spec(dir, LOCALE, use(dir.resolve("none.dta").toString()))));
		assertTrue(missing.messages.stream().anyMatch(m -> m.contains("Cannot load the template " + dir.resolve("none.dta"))), missing.messages.toString());
	}

	@Test
	void theShippedConfigurationIsFound() throws Exception
	{
		// With null, the generator returns the shipped file URI ending in
		// rpe-home/config/rpe_config.xml.
		String shipped = new LocalDocumentGenerator().getConfigurationPath(null);
		File file = new File(URI.create(shipped));
		assertTrue(shipped.endsWith("/rpe-home/config/rpe_config.xml") && file.isFile(), shipped);
		// Passing the folder two levels above the file yields the same URI.
		assertEquals(shipped, new LocalDocumentGenerator().getConfigurationPath(file.getParentFile().getParentFile().toURI()));
	}
}

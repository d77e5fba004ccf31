/*
 * Tests engine controls beyond plain publishing. These are pre- and post-commands and the property
 * that disables them, pause, resume and stop on a running thread, and validation of empty required
 * data source properties. They also cover translation of template texts and listeners on
 * LocalDocumentGenerator. Specifications and templates are built in the temporary directory
 * through PublishRun's static helpers. Scripts inside a run signal back through system properties,
 * so each test clears a property before the run it watches.
 */
package com.ibm.rational.rpe.engine.core;

import static com.ibm.rational.rpe.engine.core.PublishRun.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.resources.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineControlsTest
{
	@TempDir
	Path dir;

	/** A template writing count paragraphs, each taking 20 ms; the first one sets the property rpe.test.started. */
	private String slow(int count) throws Exception
	{
		// Every paragraph sleeps 20 ms and sets the marker, so slow(10) runs for at least about
		// 200 ms and slow(500) for about 10 s. Both are long enough to pause or stop mid-run.
		String paragraph = "<paragraph><text><value type='script'>java.lang.Thread.sleep(20); java.lang.System.setProperty('rpe.test.started', 'yes')</value></text></paragraph>";
		return use(template(dir, "slow", paragraph.repeat(count)));
	}

	/**
	 * Starts the run on its own thread and returns once the first paragraph has set
	 * rpe.test.started, so pause and stop act on a run already under way. The marker is cleared
	 * first; otherwise a marker left by an earlier run would let this return at once. If the
	 * script never runs, the loop never ends.
	 */
	private static Thread startAndWait(RPEEngine engine, RPEDocumentSpecification docSpec) throws Exception
	{
		System.clearProperty("rpe.test.started");
		Thread thread = engine.runDocumentSpecification(docSpec);
		while (System.getProperty("rpe.test.started") == null)
		{
			Thread.sleep(5);
		}
		return thread;
	}

	@Test
	void preAndPostCommandsRunAroundASuccessfulRunOnlyUnlessDisabled() throws Exception
	{
		Path post = dir.resolve("post.txt");
		// The pre-command is JavaScript that sets rpe.test.pre. The post-command is two shell
		// lines; the assertion below expects ${HTML}, ${title} and %user.name% to become the
		// output path, the template variable and the Java user.name property. The &gt; entities
		// turn into > once the XML is read.
		String commands = prop("pre-command", "//!JavaScript\njava.lang.System.setProperty('rpe.test.pre', 'ran')")
			+ prop("post-command", "echo ${HTML} ${title} %user.name% &gt; " + post + "\necho second &gt;&gt; " + post);
		String intro = use(pack(dir, "example/intro"), "title", "First");
		System.clearProperty("rpe.test.pre");
		assertEquals(RPEEngine.EngineStatus.finished, new PublishRun().publish(spec(dir, LOCALE + commands, intro)));
		assertEquals("ran", System.getProperty("rpe.test.pre"));
		// The first echo writes "<dir>/out.html First <user>", and the second appends "second",
		// each ending in a newline.
		assertEquals(dir.resolve("out.html") + " First " + System.getProperty("user.name") + "\nsecond\n", Files.readString(post));

		Files.delete(post);
		System.clearProperty("rpe.test.pre");
		// A missing template makes the run fail. The pre-command still runs, but the post-command
		// does not, so post.txt is not recreated.
		assertEquals(RPEEngine.EngineStatus.error, new PublishRun().publish(spec(dir, commands, use(dir.resolve("none.dta").toString()))));
		assertEquals("ran", System.getProperty("rpe.test.pre"));
		assertFalse(Files.exists(post));

		System.clearProperty("rpe.test.pre");
		// With this property set to true, neither command runs. The commands-disabled message is
		// expected exactly twice, matching the two commands.
		System.setProperty("com.ibm.rational.rpe.disablecommands", "true");
		try
		{
			PublishRun disabled = new PublishRun();
			assertEquals(RPEEngine.EngineStatus.finished, disabled.publish(spec(dir, LOCALE + commands, intro)));
			assertNull(System.getProperty("rpe.test.pre"));
			assertFalse(Files.exists(post));
			String message = Messages.getInstance().getMessage("engine.core.info.commandsdisabled");
			assertEquals(2, disabled.messages.stream().filter(message::equals).count(), disabled.messages.toString());
		}
		finally
		{
			// Cleared in finally so that later tests in the same JVM run commands again.
			System.clearProperty("com.ibm.rational.rpe.disablecommands");
		}
	}

	@Test
	void pauseHoldsTheRunResumeLetsItFinishAndStopInterruptsIt() throws Exception
	{
		PublishRun run = new PublishRun();
		assertEquals(RPEEngine.EngineStatus.idle, run.engine.getStatus());
		RPEDocumentSpecification docSpec = spec(dir, "", slow(10));
		Thread thread = startAndWait(run.engine, docSpec);
		// After pause, the thread must still be alive a second later, about five times the whole
		// slow(10) run, while the status stays running.
		run.engine.pause();
		thread.join(1000);
		assertTrue(thread.isAlive());
		assertEquals(RPEEngine.EngineStatus.running, run.engine.getStatus());
		run.engine.resume();
		thread.join(10000);
		assertEquals(RPEEngine.EngineStatus.finished, run.engine.getStatus());

		// The listener is registered only for the second run, so messages holds what stop
		// produced.
		run.engine.registerListener(run.messages::add);
		// slow(500) needs about 10 s and cannot finish within the 2 s join. The thread ending
		// there shows that stop interrupted it.
		thread = startAndWait(run.engine, spec(dir, "", slow(500)));
		run.engine.stop();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals(RPEEngine.EngineStatus.interrupted, run.engine.getStatus());
		assertTrue(run.messages.contains(Messages.getInstance().getMessage("engine.core.error.interrupted")), run.messages.toString());
	}

	@Test
	void anEmptyRequiredPropertyIsReportedWithTheDataSourceNameAndTypeUnlessIgnored() throws Exception
	{
		// Two XML data sources with no schema. The specification gives both an empty URI, but the
		// second also carries ignored=true.
		Files.createDirectories(dir.resolve("ds"));
		Files.writeString(dir.resolve("ds/template.xml"), "<template><dataSources><dataSource id='books' type='XML'/><dataSource id='notes' type='XML'/>"
			+ "</dataSources><content/></template>");
		String sources = "<feature tag='Data sources'>" + source("books", "") + source("notes", "<property name='ignored'><value>true</value></property>") + "</feature>";
		RPEDocumentSpecification docSpec = spec(dir, "", "<feature tag='Template'>" + prop("path", pack(dir, dir.resolve("ds").toString())) + sources + "</feature>");
		RPEEngine engine = new RPEEngine();
		// With the URI of books empty, the document is not configured. Validation reports one
		// feature, for books only, listing its URI, name and type; the ignored source is not
		// reported.
		assertFalse(engine.isDocumentConfigured(docSpec));
		List<Feature> report = engine.validateDocumentSpecification(docSpec).getFeatures();
		assertEquals(1, report.size());
		assertEquals(List.of("URI=", "name=books", "type=XML"),
			report.get(0).getProperties().stream().map(p -> p.getName() + "=" + p.getValue().getRawValue()).collect(Collectors.toList()));
		// Setting the URI of books on the loaded specification is enough for isDocumentConfigured
		// to pass, even though notes still has an empty URI.
		docSpec.getRuntime().getTemplates().get(0).getDataSources().get(0).getProperty("URI").setValue(new Value(null, "books.xml"));
		assertTrue(engine.isDocumentConfigured(docSpec));
	}

	/**
	 * Builds a Source feature with the given name, type XML and an empty URI, followed by any
	 * extra properties in more.
	 */
	private static String source(String name, String more)
	{
		return "<feature tag='Source'>" + prop("name", name) + prop("type", "XML") + prop("URI", "") + more + "</feature>";
	}

	@Test
	void theTemplateTextsAreTranslatedToTheOutputLocaleOrTheChosenTranslation() throws Exception
	{
		Files.createDirectories(dir.resolve("tr"));
		Files.writeString(dir.resolve("tr/template.xml"), "<template><content><paragraph><text><value>greeting</value></text></paragraph>"
			+ "<paragraph><text><value>as is</value></text></paragraph></content></template>");
		// Property files beside template.xml are named template_ plus a language. A text equal to
		// a key, greeting here, is replaced, while "as is" has no key and is kept.
		Files.writeString(dir.resolve("tr/template_fr.properties"), "greeting=Bonjour \u00e0 tous\n");
		Files.writeString(dir.resolve("tr/template_de.properties"), "greeting=Hallo\n");
		String path = pack(dir, dir.resolve("tr").toString());
		new PublishRun().publish(spec(dir, prop("output locale", "fr_FR"), use(path)));
		String html = Files.readString(dir.resolve("out.html"));
		// Output locale fr_FR picks template_fr, so the file name needs no region.
		assertTrue(html.contains("<span>Bonjour \u00e0 tous</span>") && html.contains("<span>as is</span>"), html);
		// translation takes the display name of German in the default locale and wins over the
		// output locale. The fr_FR output therefore holds the German text.
		String german = "<feature tag='Template'>" + prop("path", path) + prop("translation", ULocale.GERMAN.getDisplayName()) + "</feature>";
		new PublishRun().publish(spec(dir, prop("output locale", "fr_FR"), german));
		assertTrue(Files.readString(dir.resolve("out.html")).contains("<span>Hallo</span>"));
	}

	@Test
	void listenersHearTheRunUntilRemovedAndTheResultsFollowIt() throws Exception
	{
		LocalDocumentGenerator generator = new LocalDocumentGenerator();
		List<String> heard = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		// remove gets the very object that was added, because a second removed::add expression may
		// give a different instance.
		RPEListener gone = removed::add;
		generator.addStatusListener(heard::add);
		generator.addStatusListener(gone);
		generator.removeStatusListener(gone);
		// publish returns the run thread, and join waits up to a minute for it.
		generator.publish(spec(dir, LOCALE, use(pack(dir, "example/intro")))).join(60000);
		// The first message heard is the engine start message, and the removed listener hears
		// nothing. getResult then lists the out.html path.
		assertEquals(Messages.getInstance().getMessage("engine.core.start"), heard.get(0));
		assertTrue(removed.isEmpty());
		assertEquals(dir.resolve("out.html").toString(), generator.getResult().get(0).getProperty("path").getValue().getRawValue());
	}
}

/*
 * Test helper shared by the engine tests. Static methods build document specification XML as
 * strings and pack template folders into .dta zips. spec writes spec.dsx and loads it with
 * DocumentSpecificationBuilder against the shipped configuration. An instance runs a specification
 * on its own RPEEngine and collects every listener message. The usual order is pack or template,
 * then use, then spec, then publish.
 */
package com.ibm.rational.rpe.engine.core;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.common.utils.ZipUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publishes a small specification, made in a test folder, to dir/out.html with the shipped configuration. */
class PublishRun
{
	/**
	 * Metadata for the example templates: a date pattern, the fr_FR output locale and the
	 * description text.
	 */
	static final String LOCALE = prop("date pattern", "d MMMM yyyy") + prop("output locale", "fr_FR") + prop("description", "A sample");

	/**
	 * One engine per PublishRun, whose status and output results tests read after publish.
	 */
	final RPEEngine engine = new RPEEngine();
	/**
	 * A thread-safe list, because the listener adds messages while tests read them.
	 */
	final List<String> messages = new CopyOnWriteArrayList<String>();

	static String prop(String name, String value)
	{
		// The name and value are inserted without escaping, so callers pass XML-ready text, such
		// as &gt; in place of >.
		return "<property name='" + name + "'><value>" + value + "</value></property>";
	}

	/** Packs the folder into dir/name.dta. */
	static String pack(Path dir, String folder) throws Exception
	{
		// The archive takes the folder's last name plus .dta. Packing two folders with the same
		// last name into one dir overwrites the first archive.
		File archive = dir.resolve(new File(folder).getName() + ".dta").toFile();
		ZipUtils.archive(new File(folder), archive);
		return archive.getPath();
	}

	/** Writes dir/name/template.xml holding the content and packs it. */
	static String template(Path dir, String name, String content) throws Exception
	{
		Files.createDirectories(dir.resolve(name));
		Files.writeString(dir.resolve(name).resolve("template.xml"), "<template><content>" + content + "</content></template>");
		return pack(dir, dir.resolve(name).toString());
	}

	/** A template of the specification, with variable name and value pairs. */
	static String use(String path, String... variables)
	{
		// Variables come in name and value pairs: use(path, "title", "First") gives one Variable
		// feature. An odd count throws ArrayIndexOutOfBoundsException on variables[i + 1].
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < variables.length; i += 2)
		{
			values.append("<feature tag='Variable'>").append(prop("name", variables[i])).append(prop("value", variables[i + 1])).append("</feature>");
		}
		return "<feature tag='Template'>" + prop("path", path) + "<feature tag='Template variables'>" + values + "</feature></feature>";
	}

	static RPEDocumentSpecification spec(Path dir, String metadata, String... templates) throws Exception
	{
		// Each call overwrites dir/spec.dsx. The output is HTML through HTML.Driver to
		// dir/out.html.
		Files.writeString(dir.resolve("spec.dsx"), "<feature tag='Report'><feature tag='Runtime'><feature tag='Metadata'>" + metadata
			+ "</feature><feature tag='Output'><feature tag='Target'>" + prop("type", "HTML") + prop("driver", "HTML.Driver")
			+ prop("path", dir.resolve("out.html").toString()) + "</feature></feature><feature tag='Templates'>" + String.join("", templates)
			+ "</feature></feature></feature>");
		// getConfigurationPath(null) gives the shipped configuration, as PublishTest checks.
		return new DocumentSpecificationBuilder().load(new LocalDocumentGenerator().getConfigurationPath(null), dir.resolve("spec.dsx").toUri().toString());
	}

	RPEEngine.EngineStatus publish(RPEDocumentSpecification docSpec) throws Exception
	{
		// A listener is added on each publish call, so a second call on the same instance adds
		// another.
		engine.registerListener(messages::add);
		Thread thread = engine.runDocumentSpecification(docSpec);
		// Waits at most 60 s. A run still alive after that fails the test through assertFalse
		// instead of hanging.
		thread.join(60000);
		assertFalse(thread.isAlive());
		return engine.getStatus();
	}
}

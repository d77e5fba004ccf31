/*
 * Publishes the example specification end to end and checks the statuses, events and outputs that
 * result. publish rewrites a copy of the example specification so that its output type, driver,
 * output path and both template paths point into the per-test directory. It then runs the
 * generator with a status listener that fills messages, which the tests check afterwards. Each
 * console test starts and stops its own MCStandInServer.
 */
package com.ibm.rational.rpe.api.docgen.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.api.docgen.LocalDocumentGenerator;
import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.DocumentSpecificationBuilder;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.ZipUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mcserver.MCStandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The README example's specification (two templates), published as PublishExample does, to a console or to Word/PDF. */
class PublishExampleTest
{
	@TempDir
	Path dir;

	final LocalDocumentGenerator generator = new LocalDocumentGenerator();
	/**
	 * Filled by the listener that publish registers, in the order the messages arrive.
	 */
	final List<String> messages = new CopyOnWriteArrayList<String>();

	/** Publishes example/report.dsx with its templates packed into dir and its output at dir/report.ext. */
	void publish(String type, String driver, String ext, MCData mcdata) throws Exception
	{
		// Each replace targets text in the example file: the HTML output type, its driver and its
		// output path, which is redirected to dir/report.ext.
		String dsx = Files.readString(Path.of("example/report.dsx")).replace(">HTML<", ">" + type + "<").replace("HTML.Driver", driver)
			.replace("target/example/report.html", dir.resolve("report." + ext).toString());
		for (String name : new String[] { "intro", "closing" })
		{
			// Each template folder is zipped into a .dta archive in dir, and its reference in the
			// specification is pointed at that archive.
			ZipUtils.archive(new File("example/" + name), dir.resolve(name + ".dta").toFile());
			dsx = dsx.replace("target/example/" + name + ".dta", dir.resolve(name + ".dta").toString());
		}
		Files.writeString(dir.resolve("report.dsx"), dsx);
		// The listener is registered before the run, so every status message of the run is
		// captured.
		generator.addStatusListener(messages::add);
		generator.setMCData(mcdata);
		generator.publishSync(new DocumentSpecificationBuilder().load(generator.getConfigurationPath(null), dir.resolve("report.dsx").toUri().toString()));
	}

	static String message(String key)
	{
		return Messages.getInstance().getMessage(key);
	}

	static MCData console(int port)
	{
		MCData mcdata = new MCData();
		mcdata.setHostURL("http://localhost:" + port);
		mcdata.setUser("rpe");
		mcdata.setPassword("rpe");
		return mcdata;
	}

	@Test
	void aRunReportsItsMessagesAndFinishesItsJob() throws Exception
	{
		// Port 0 lets the server pick a free port, and its login matches the one console() sends.
		MCStandInServer server = new MCStandInServer(0, "rpe", "rpe");
		server.start();
		try
		{
			publish("HTML", "HTML.Driver", "html", console(server.getPort()));
			assertEquals(1, server.getJobIds().size());
			String job = server.getJobIds().get(0);
			assertEquals(MCStandInServer.MC + "finished", server.getStatus(job));
			// the start message comes before the job exists
			assertEquals(messages.subList(1, messages.size()), server.getEvents(job));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void aCancelRequestedDuringTheRunInterruptsIt() throws Exception
	{
		MCStandInServer server = new MCStandInServer(0, "rpe", "rpe");
		server.start();
		try
		{
			// On the second template's status message this listener requests cancellation of the
			// only job.
			generator.addStatusListener(m -> {
				if (m.startsWith("Processing template 2"))
					server.requestCancel(server.getJobIds().get(0));
			});
			publish("HTML", "HTML.Driver", "html", console(server.getPort()));
			assertTrue(messages.contains(message("engine.core.error.interrupted")), messages.toString());
			assertEquals(MCStandInServer.MC + "cancelled", server.getStatus(server.getJobIds().get(0)));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void anUnreachableConsoleStillGivesTheDocument() throws Exception
	{
		int port;
		// Opening and closing a socket on port 0 yields a port with no listener once the socket is
		// closed.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		publish("HTML", "HTML.Driver", "html", console(port));
		// Text from the closing template shows the whole run completed even though the console
		// could not be reached.
		assertTrue(Files.readString(dir.resolve("report.html")).contains("Closing"));
		assertEquals(1, generator.getResult().size());
	}

	@ParameterizedTest
	@CsvSource({ "Word, Word.Driver, docx", "PDF, PDF.Driver, pdf" })
	void wordAndPdfOutputsEndInErrorWithTheLicenceText(String type, String driver, String ext) throws Exception
	{
		// No console data is passed, so only the local run is checked.
		publish(type, driver, ext, null);
		String error = messages.stream().filter(m -> m.startsWith(message("engine.core.error"))).findFirst().orElse("");
		assertTrue(error.contains(message("output.word.error.license")), messages.toString());
		assertTrue(messages.contains(message("engine.core.abort")), messages.toString());
		assertTrue(generator.getResult().isEmpty());
		try (var files = Files.list(dir))
		{
			// Only the three inputs written by publish remain, so no output file was left behind.
			assertEquals(List.of("closing.dta", "intro.dta", "report.dsx"), files.map(f -> f.getFileName().toString()).sorted().toList());
		}
	}
}

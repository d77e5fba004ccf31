/*
 * Publishes the example/changes template against a local REST server started once for the class.
 * It serves example/oslc and accepts user rpe with password secret. The publish helper builds one
 * REST v2 Source feature with oslc capability properties and runs it. Tests then check the HTML
 * rows and the query URLs that appear in listener messages. JUnit makes a new instance, and so a
 * new run, for each test method, but within one test the messages add up across publish calls.
 */
package com.ibm.rational.rpe.engine.core;

import static com.ibm.rational.rpe.engine.core.PublishRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oslcserver.RestStandInServer;

/** The template example/changes reads its REST v2 data source from the stand-in REST server. */
class RESTv2PublishTest
{
	/**
	 * The tail of the expected table holds identifiers 5, 3 and 1 with Change A, B and E in title
	 * order. Three records at page size 2 span two pages, so both pages must be read.
	 */
	private static final String RECORDS = "<td>5</td><td>Change A</td></tr><tr class=\"row_class2\"><td>3</td><td>Change B</td></tr>"
		+ "<tr class=\"row_class2\"><td>1</td><td>Change E</td></tr></table>";
	private static RestStandInServer server;
	private final PublishRun run = new PublishRun();

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the server pick a free port, read back with getPort.
		server = new RestStandInServer(0, new File("example/oslc"), "rpe", "secret");
		server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** Publishes example/changes (the Open change requests sorted by title, 2 a page) with these settings. */
	private RPEEngine.EngineStatus publish(String metadata, String password, String selectSupported) throws Exception
	{
		// selectSupported drives both oslc.selectSupported and oslc.propertiesSupported. where and
		// orderBy support are always on, and the page size is 2.
		String source = prop("name", "CR") + prop("type", "REST v2") + prop("URI", "http://localhost:" + server.getPort() + "/cr")
			+ prop("username", "rpe") + prop("password", password) + prop("oslc.selectSupported", selectSupported)
			+ prop("oslc.propertiesSupported", selectSupported) + prop("oslc.whereSupported", "true")
			+ prop("oslc.orderBySupported", "true") + prop("oslc.pageSize", "2");
		// Each call writes the spec and the .dta again and publishes with the same run, so
		// messages from earlier calls stay in the list.
		return run.publish(spec(dir, metadata, "<feature tag='Template'>" + prop("path", pack(dir, "example/changes"))
			+ "<feature tag='Data sources'><feature tag='Source'>" + source + "</feature></feature></feature>"));
	}

	@Test
	void theQueryCarriesSelectWhereOrderByAndPageSizeAndEveryPageIsWritten() throws Exception
	{
		assertEquals(RPEEngine.EngineStatus.finished, publish("", "secret", "true"));
		assertTrue(Files.readString(dir.resolve("out.html")).contains(RECORDS), Files.readString(dir.resolve("out.html")));
		// The query must carry the Open status filter with quotes encoded as %22, ascending title
		// order and page size 2. The select list may come in either order, so both are accepted.
		String query = "&oslc.where=oslc_cm:status=%22Open%22&oslc.orderBy=+dcterms:title&oslc.pageSize=2";
		assertTrue(run.messages.stream().anyMatch(m -> m.endsWith("/cr?oslc.select=dcterms:identifier,dcterms:title" + query)
			|| m.endsWith("/cr?oslc.select=dcterms:title,dcterms:identifier" + query)), run.messages.toString());
	}

	@Test
	void withoutSelectSupportTheFallbackQueryGivesTheSameRecords() throws Exception
	{
		assertEquals(RPEEngine.EngineStatus.finished, publish("", "secret", "false"));
		assertTrue(Files.readString(dir.resolve("out.html")).contains(RECORDS), Files.readString(dir.resolve("out.html")));
		// Without select support, select falls back to * while the filter, order and page size
		// stay the same.
		assertTrue(run.messages.stream().anyMatch(m -> m.endsWith("/cr?oslc.select=*&oslc.where=oslc_cm:status=%22Open%22"
			+ "&oslc.orderBy=+dcterms:title&oslc.pageSize=2")), run.messages.toString());
	}

	@Test
	void aWrongPasswordEndsTheRunInErrorOrLeavesTheDataOut() throws Exception
	{
		// With the wrong password the server answers 401. The run ends in error with a message
		// naming the URI and the HTTP status.
		assertEquals(RPEEngine.EngineStatus.error, publish("", "wrong", "true"));
		assertTrue(run.messages.stream().anyMatch(m -> m.startsWith("Cannot access the data source http://localhost:" + server.getPort()
			+ "/cr: HTTP 401")), run.messages.toString());
		// With "ignore data source configuration errors", the same failure lets the run finish.
		// The heading is written, but no records are.
		assertEquals(RPEEngine.EngineStatus.finished, publish(prop("ignore data source configuration errors", "true"), "wrong", "true"));
		assertTrue(Files.readString(dir.resolve("out.html")).contains("Change requests</span></h1>"));
		assertTrue(!Files.readString(dir.resolve("out.html")).contains("Change A"));
	}

	/** example/changes with a schema whose member is no property: the native sort finds no part to go to and is left out. */
	@Test
	void aNativeSortWithNoCompositePartOnItsPathIsLeftOut() throws Exception
	{
		Path folder = Files.createDirectories(dir.resolve("changes"));
		Files.copy(Path.of("example/changes/template.xml"), folder.resolve("template.xml"));
		// The copied schema loses the <isProperty>true</isProperty> just before <isMember>, so
		// that member is no longer a property.
		Files.writeString(folder.resolve("changes.xsd"),
			Files.readString(Path.of("example/changes/changes.xsd")).replace("<isProperty>true</isProperty><isMember>", "<isMember>"));
		String source = prop("name", "CR") + prop("type", "REST v2") + prop("URI", "http://localhost:" + server.getPort() + "/cr") + prop("username", "rpe")
			+ prop("password", "secret") + prop("oslc.orderBySupported", "true");
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, "", "<feature tag='Template'>" + prop("path", pack(dir, folder.toString()))
			+ "<feature tag='Data sources'><feature tag='Source'>" + source + "</feature></feature></feature>")), run.messages.toString());
		// The logged query ends right after "?", with no orderBy even though oslc.orderBySupported
		// is set.
		assertTrue(run.messages.stream().anyMatch(m -> m.endsWith("/cr?")), run.messages.toString());
	}

	/** The closed change requests, in each of them all of them, through a native filter that is blank. */
	@Test
	void aBlankNativeFilterAddsNoWhereClauseWhenTheQueryIsReadAgain() throws Exception
	{
		Path folder = Files.createDirectories(dir.resolve("twice"));
		Files.copy(Path.of("example/changes/changes.xsd"), folder.resolve("changes.xsd"));
		// The outer container and the inner paragraph query the same schema path. The handle is o
		// for the outer one and c for the inner one, added after the open quote.
		String query = "query='RDF/Description/member/ChangeRequest' handle='";
		// The outer container on Out filters on status Closed. The inner paragraph on CR uses
		// ${none}, a variable with an empty value. Inside each outer record, the inner query is
		// therefore read again with no where clause and lists every record.
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Out' type='REST v2' schema='changes.xsd'/>"
			+ "<dataSource id='CR' type='REST v2' schema='changes.xsd'/></dataSources><variables><variable name='none'><value></value></variable>"
			+ "</variables><content><container " + query + "o' source='Out'><property name='native filter'>oslc_cm:status=\"Closed\"</property>"
			+ "<paragraph><text><value type='data' context='o'>identifier</value></text></paragraph><paragraph " + query + "c' source='CR'>"
			+ "<property name='native filter'>${none}</property><text><value type='data' context='c'>identifier</value></text></paragraph>"
			+ "</container></content></template>");
		String sources = "";
		// Both sources point at the same /cr URI with where support on.
		for (String name : new String[] { "Out", "CR" })
		{
			sources += "<feature tag='Source'>" + prop("name", name) + prop("type", "REST v2") + prop("URI", "http://localhost:" + server.getPort() + "/cr")
				+ prop("username", "rpe") + prop("password", "secret") + prop("oslc.whereSupported", "true") + "</feature>";
		}
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, "", "<feature tag='Template'>" + prop("path", pack(dir, folder.toString()))
			+ "<feature tag='Data sources'>" + sources + "</feature></feature>")), run.messages.toString());
		String html = Files.readString(dir.resolve("out.html"));
		// The body text with tags stripped and spaces collapsed holds the closed records 2 and 4,
		// each followed by every identifier from 1 to 5. A where clause added to the inner query
		// would shorten those lists.
		assertEquals("2 1 2 3 4 5 4 1 2 3 4 5", html.substring(html.indexOf("<body>")).replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim(), run.messages.toString());
	}
}

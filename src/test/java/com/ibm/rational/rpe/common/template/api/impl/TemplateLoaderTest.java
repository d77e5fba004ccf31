/*
 * Tests template loading end to end. Most tests archive a folder into a zip in the JUnit temporary
 * directory. They get a loader for that path through the loader helper and then check the parsed
 * Template or the TemplateException it raises. The last test serves a file from a local HttpServer
 * instead. It checks that TemplateFileUtils.getAsFile sends the credential's basic authorization
 * and cookie: the expected pair yields the file, and a refused one raises RPEException.
 */
package com.ibm.rational.rpe.common.template.api.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.api.TemplateLoader;
import com.ibm.rational.rpe.common.template.api.TemplateLoaderFactory;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.TranslationUtils;
import com.ibm.rational.rpe.common.utils.ZipUtils;
import com.sun.net.httpserver.HttpServer;

public class TemplateLoaderTest
{
	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards. The zips and the
	 * loader work folder dir/work both live here.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a loader with an empty user and password and calls init at once, so callers get a
	 * loader ready for loadTemplate. A TemplateException from getLoader or init reaches the
	 * caller; a missing archive already fails here.
	 */
	private TemplateLoader loader(String path) throws TemplateException
	{
		TemplateLoader loader = TemplateLoaderFactory.getLoader(path, new Credential("", ""), new TranslationUtils());
		loader.init(path, dir.resolve("work").toString());
		return loader;
	}

	@Test
	public void loadsTheOutlineOfTheSampleTemplate() throws Exception
	{
		File zip = dir.resolve("simple.zip").toFile();
		// The sample folder is the classpath resource /templates/simple. Turning its URI into a
		// File only works while test resources sit on disk, not inside a jar.
		ZipUtils.archive(new File(getClass().getResource("/templates/simple").toURI()), zip);
		Template template = loader(zip.getPath()).loadTemplate();

		// Only the first metadata property, data source and variable are checked, so the test
		// relies on the list order in the sample template.
		assertEquals("Simple", template.getMetadata().getProperties().get(0).getValue().getRawValue());
		DataSource ds = template.getDataset().get(0);
		assertEquals("Books", ds.getDataSourceID());
		assertEquals("XML", ds.getModelSchema().getType());
		assertEquals("A list of books", ds.getDescription());
		// The schema must resolve to an existing file on disk, not merely to the name written in
		// the template.
		assertTrue(new File(ds.getModelSchema().getSchema()).isFile());
		assertEquals("URI", ds.getConfigurationMetadata().getProperties().get(0).getName());
		TemplateVariable var = template.getVariables().get(0);
		assertEquals("title", var.getName());
		assertEquals("external", var.getAccess().getRawValue());
		assertEquals("My books", var.getValue().getRawValue());
		assertEquals("string", var.getDefaultValue().getTag());
		assertEquals(3, var.getDefinition().getProperties().size());
	}

	@Test
	public void refusesAMissingFileAndAMissingSchema() throws Exception
	{
		// A nonexistent archive is refused when the loader is created and initialised, before any
		// loadTemplate call.
		assertThrows(TemplateException.class, () -> loader(dir.resolve("none.zip").toString()));

		Path src = Files.createDirectories(dir.resolve("src"));
		// A minimal template names a schema no.xsd that the archive does not contain. Loading must
		// fail with a message naming that file.
		Files.writeString(src.resolve("t.xml"),
			"<template><dataSources><dataSource id='a' type='XML' schema='no.xsd'/></dataSources></template>");
		File zip = dir.resolve("t.zip").toFile();
		ZipUtils.archive(src.toFile(), zip);
		TemplateException e = assertThrows(TemplateException.class, () -> loader(zip.getPath()).loadTemplate());
		assertTrue(e.getMessage().contains("no.xsd"));
	}

	@Test
	public void downloadsWithBasicAuthAndCookies() throws Exception
	{
		// Port 0 asks the system for a free port, read back later through getAddress. A backlog of
		// 0 lets the system pick its default.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/t.zip", exchange -> {
			// The handler answers 200 with the body only when both the fixed Authorization value
			// and the cookie s=1 arrive. Otherwise it answers 401 with no body, since a length of
			// -1 means none.
			boolean ok = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))
				&& "s=1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
			byte[] body = "zipdata".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			exchange.getResponseBody().write(ok ? body : new byte[0]);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://localhost:" + server.getAddress().getPort() + "/t.zip";
			// The third Credential argument travels as the Cookie header, which the handler
			// checks.
			File file = TemplateFileUtils.getAsFile(url, new Credential("u", "p", "s=1"));
			assertEquals("zipdata", Files.readString(file.toPath()));
			// The same URL and cookie but password x changes the Authorization header. The server
			// then answers 401, and getAsFile must raise RPEException.
			assertThrows(RPEException.class, () -> TemplateFileUtils.getAsFile(url, new Credential("u", "x", "s=1")));
		}
		finally
		{
			// Stopping with a delay of 0 in finally frees the port even when an assertion failed.
			server.stop(0);
		}
	}
}

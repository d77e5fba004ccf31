/*
 * Covers URLDataProvider.cacheResource against a local HttpServer that counts its requests. It
 * checks caching of an HTTP resource with a credential, plain local paths, file URIs, an
 * unsupported scheme, and cleanup removing the cached copy.
 */
package com.ibm.rational.rpe.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class URLDataProviderTest
{
	@Test
	void cachesHttpResourcesWithCredentialAndKeepsLocalFiles(@TempDir Path dir) throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A request is accepted only when Authorization is Basic over Base64Coder's encoding
			// of ann:pw and the cookie is s=1. The body "data" is sent with a 401 too, so a
			// refusal is seen from the status alone.
			boolean allowed = ("Basic " + Base64Coder.encodeString("ann:pw")).equals(exchange.getRequestHeaders().getFirst("Authorization"))
					&& "s=1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
			byte[] body = "data".getBytes();
			exchange.sendResponseHeaders(allowed ? 200 : 401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			URLDataProvider provider = new URLDataProvider();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a/pic.png";
			// Returns the path of a local copy of the downloaded resource.
			String cached = provider.cacheResource(url, new Credential("ann", "pw", "s=1"));
			assertEquals("data", Files.readString(Path.of(cached)));
			// A second call for the same URL returns the same path without a new request, so the
			// counter stays at 1.
			assertEquals(cached, provider.cacheResource(url, new Credential("ann", "pw", "s=1")));
			assertEquals(1, requests.get());
			// A different URL with an empty Credential gets a 401, and cacheResource must throw
			// IOException.
			assertThrows(IOException.class, () -> provider.cacheResource(url + "?x", new Credential()));
			Path local = Files.writeString(dir.resolve("f.txt"), "x");
			// A plain local path and its file: URI both come back as that same path, with no
			// credential needed.
			assertEquals(local.toString(), provider.cacheResource(local.toString(), null));
			assertEquals(local.toString(), provider.cacheResource(local.toUri().toString(), null));
			// The ftp scheme is not handled and raises RPEException.
			assertThrows(RPEException.class, () -> provider.cacheResource("ftp://host/f", null));
			provider.cleanup();
			// cleanup deletes the downloaded copy.
			assertFalse(new File(cached).exists());
		}
		finally
		{
			server.stop(0);
		}
	}
}

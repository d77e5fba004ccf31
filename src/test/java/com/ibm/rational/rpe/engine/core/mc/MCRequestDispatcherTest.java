/*
 * Checks when console reporting in MCData is turned off and on as MCEventListener reports progress
 * to a console server that is unreachable or running. One console server runs for the whole class
 * with user u and password p, and each test points MCData at it or at a closed port.
 */
package com.ibm.rational.rpe.engine.core.mc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.common.utils.RPEException;

import mcserver.MCStandInServer;

/** Console reporting as the calls to the stand-in console fail and succeed. */
class MCRequestDispatcherTest
{
	private static MCStandInServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new MCStandInServer(0, "u", "p");
		server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	private static MCData data(String host)
	{
		MCData data = new MCData();
		data.setHostURL(host);
		data.setUser("u");
		data.setPassword("p");
		return data;
	}

	@Test
	void unreachableConsoleTurnsReportingOffAndSuccessResets() throws Exception
	{
		// A port bound and then closed at once, used as the console address that cannot be
		// reached.
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		MCData data = data("http://localhost:" + closed);
		MCEventListener listener = new MCEventListener(data);
		// Failures one short of MAX_ERRORS leave reporting enabled.
		for (int i = 1; i < MCData.MAX_ERRORS; i++)
			listener.progress("event");
		assertTrue(data.isEnabled());
		// One event sent to the running server succeeds, which is what resets the failure count.
		data.setHostURL("http://localhost:" + server.getPort());
		listener.progress("event");
		data.setHostURL("http://localhost:" + closed);
		data.setJobURL(null);
		// After the success, another MAX_ERRORS - 1 failures still leave reporting on. This shows
		// that the count started again rather than adding to the earlier failures.
		for (int i = 1; i < MCData.MAX_ERRORS; i++)
			listener.progress("event");
		assertTrue(data.isEnabled());
		// The MAX_ERRORS-th failure in a row turns reporting off.
		listener.progress("event");
		assertFalse(data.isEnabled());
		// Creating a job against the closed port throws RPEException.
		assertThrows(RPEException.class, () -> MCRequestDispatcher.createJob(data));
	}
}

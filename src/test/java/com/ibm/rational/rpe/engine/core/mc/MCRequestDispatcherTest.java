package com.ibm.rational.rpe.engine.core.mc;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.common.utils.RPEException;

import mcserver.MCStandInServer;

/** The console calls in the engine's order, against the stand-in console. */
class MCRequestDispatcherTest
{
	private static final String MC = MCStandInServer.MC;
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

	private static String newJob(MCData data) throws RPEException
	{
		data.setJobURL(MCRequestDispatcher.createJob(data));
		return MCURLUtils.getLastSegment(data.getJobURL());
	}

	@Test
	void cancelRequestIsSeenAndKeptAgainstLive() throws Exception
	{
		MCData data = data("http://localhost:" + server.getPort());
		String id = newJob(data);
		server.requestCancel(id);
		MCRequestDispatcher.sendLiveSignal(data);
		assertEquals(MCStandInServer.REQUEST_CANCEL, MCRequestDispatcher.getJobStatus(data));
		MCRequestDispatcher.updateJobStatus(data, MC + "cancelled");
		assertEquals(MC + "cancelled", server.getStatus(id));
	}

	@Test
	void unreachableConsoleTurnsReportingOffAndSuccessResets() throws Exception
	{
		int closed;
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		MCData data = data("http://localhost:" + closed);
		MCEventListener listener = new MCEventListener(data);
		for (int i = 1; i < MCData.MAX_ERRORS; i++)
			listener.progress("event");
		assertTrue(data.isEnabled());
		data.setHostURL("http://localhost:" + server.getPort());
		listener.progress("event");
		data.setHostURL("http://localhost:" + closed);
		data.setJobURL(null);
		for (int i = 1; i < MCData.MAX_ERRORS; i++)
			listener.progress("event");
		assertTrue(data.isEnabled());
		listener.progress("event");
		assertFalse(data.isEnabled());
		assertThrows(RPEException.class, () -> MCRequestDispatcher.createJob(data));
	}
}

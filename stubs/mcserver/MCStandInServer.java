/*
 * STAND-IN for the management-console server, which can't be had here. Written from the calls
 * MCRequestDispatcher makes; it keeps jobs in memory and answers:
 *   POST /jobs                  create a job (status from its form); replies with the job's absolute URL
 *                               in the about attribute of a job element
 *   GET  /jobs                  one line per job: its URL and status (for people)
 *   GET  /jobs/<uuid>           XML holding the job's status URI in a status element
 *   PUT  /jobs/<uuid>           body status=<uri>; a requested cancel stays against a live signal
 *   POST /jobs/<uuid>/cancel    requests a cancel (status ...mc:request_cancel)
 *   GET  /jobs/<uuid>/events    the job's events, one a line
 *   POST /events                form content=<text>&jobUUID=<uuid>
 * Every request needs Basic authentication with the configured user and password.
 * Start: java -cp target/classes mcserver.MCStandInServer [port] (default 8091;
 * -Dmc.user and -Dmc.password set the credentials, default rpe/rpe).
 */
package mcserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MCStandInServer
{
	public static final String MC = "http://www.ibm.com/rational/rpe/mc:";
	public static final String REQUEST_CANCEL = MC + "request_cancel";

	private final HttpServer server;
	private final String auth;
	private final Map<String, String> statuses = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> events = new HashMap<String, List<String>>();

	/** Port 0 picks a free port; see getPort(). */
	public MCStandInServer(int port, String user, String password) throws IOException
	{
		auth = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mc.port", "8091"));
		MCStandInServer s = new MCStandInServer(port, System.getProperty("mc.user", "rpe"),
				System.getProperty("mc.password", "rpe"));
		s.start();
		System.out.println("Management console stand-in on http://localhost:" + s.getPort());
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public synchronized List<String> getJobIds()
	{
		return new ArrayList<String>(statuses.keySet());
	}

	public synchronized String getStatus(String uuid)
	{
		return statuses.get(uuid);
	}

	public synchronized List<String> getEvents(String uuid)
	{
		return new ArrayList<String>(events.get(uuid));
	}

	public synchronized void requestCancel(String uuid)
	{
		statuses.put(uuid, REQUEST_CANCEL);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String[] seg = path.substring(1).split("/");
			String id = seg.length > 1 ? seg[1] : null;
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"mc\"");
				reply(ex, 401, "");
			}
			else if (method.equals("POST") && path.equals("/jobs"))
			{
				id = UUID.randomUUID().toString();
				statuses.put(id, form(body).getOrDefault("status", MC + "running"));
				events.put(id, new ArrayList<String>());
				reply(ex, 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
						+ " xmlns:mc=\"urn:mc-stand-in\"><mc:job rdf:about=\"" + jobURL(ex, id) + "\"/></rdf:RDF>");
			}
			else if (method.equals("GET") && path.equals("/jobs"))
			{
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : statuses.entrySet())
					sb.append(jobURL(ex, e.getKey())).append(' ').append(e.getValue()).append('\n');
				reply(ex, 200, sb.toString());
			}
			else if (method.equals("POST") && path.equals("/events"))
			{
				Map<String, String> f = form(body);
				List<String> list = events.get(f.get("jobUUID"));
				if (list != null)
					list.add(f.get("content"));
				reply(ex, list != null ? 200 : 404, "");
			}
			else if (!seg[0].equals("jobs") || !statuses.containsKey(id))
				reply(ex, 404, "");
			else if (seg.length == 2 && method.equals("GET"))
				reply(ex, 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
						+ " xmlns:mc=\"urn:mc-stand-in\"><mc:job><mc:status>" + statuses.get(id)
						+ "</mc:status></mc:job></rdf:RDF>");
			else if (seg.length == 2 && method.equals("PUT"))
			{
				String status = form(body).get("status");
				if (!(REQUEST_CANCEL.equals(statuses.get(id)) && (MC + "live").equals(status)))
					statuses.put(id, status);
				reply(ex, 200, "");
			}
			else if (seg.length == 3 && seg[2].equals("cancel") && method.equals("POST"))
			{
				requestCancel(id);
				reply(ex, 200, "");
			}
			else if (seg.length == 3 && seg[2].equals("events") && method.equals("GET"))
				reply(ex, 200, String.join("\n", events.get(id)) + "\n");
			else
				reply(ex, 404, "");
		}
		finally
		{
			ex.close();
		}
	}

	private static String jobURL(HttpExchange ex, String id)
	{
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/jobs/" + id;
	}

	private static Map<String, String> form(String body)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "application/xml" : "text/plain");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
	}
}

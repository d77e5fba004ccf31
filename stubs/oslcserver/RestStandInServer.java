/*
 * STAND-IN for the OSLC 2.0 REST services that REST v2 data sources query, which can't be had here.
 * Written from what RESTv2LoadDriver and XMLGenericLoadDriver send and read. It serves RDF/XML
 * resources from a folder of files, one resource a file (the first element under rdf:RDF):
 *   GET /<file>      that resource; oslc.properties (or oslc.select) keeps the properties listed
 *   GET /<folder>    an OSLC query over the folder's files, answered as an rdf:Description holding
 *                    one rdfs:member per resource (only a reference unless oslc.select is given)
 * Query parameters: oslc.select / oslc.properties  p:a,p:b{q:c},* (nested lists select inside
 * inline resources); oslc.where  p:a="text" and p:b>=3 (= != < > <= >=, numbers compare as
 * numbers); oslc.orderBy  +p:a,-p:b,p:c{+q:d}; oslc.pageSize  N, with an oslc:ResponseInfo whose
 * oslc:nextPage links the next page (parameter page=N). Prefixes are those the files declare.
 * Every request needs Basic authentication (else 401) and the header OSLC-Core-Version: 2.0 (else 400).
 * Start: java -cp target/classes oslcserver.RestStandInServer [port] [folder] (default 8092 and the
 * current folder; -Drest.port, -Drest.folder, -Drest.user and -Drest.password, default rpe/rpe).
 */
package oslcserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RestStandInServer
{
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
	private static final String OSLC = "http://open-services.net/ns/core#";
	private static final String[] OPS = { "!=", "<=", ">=", "=", "<", ">" };

	private final HttpServer server;
	private final File folder;
	private final String auth;

	/** Port 0 picks a free port; see getPort(). */
	public RestStandInServer(int port, File folder, String user, String password) throws IOException
	{
		this.folder = folder;
		auth = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("rest.port", "8092"));
		File folder = new File(args.length > 1 ? args[1] : System.getProperty("rest.folder", "."));
		RestStandInServer s = new RestStandInServer(port, folder, System.getProperty("rest.user", "rpe"),
				System.getProperty("rest.password", "rpe"));
		s.start();
		System.out.println("REST stand-in on http://localhost:" + s.getPort() + "/ serving " + folder.getAbsolutePath());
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

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			File file = new File(folder, ex.getRequestURI().getPath());
			if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"oslc\"");
				reply(ex, 401, "Authentication required");
			}
			else if (!"2.0".equals(ex.getRequestHeaders().getFirst("OSLC-Core-Version")))
				reply(ex, 400, "The header OSLC-Core-Version: 2.0 is required");
			else if (!file.exists() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
				reply(ex, 404, "Not found");
			else
				reply(ex, 200, answer(ex, file, params(ex.getRequestURI().getRawQuery())));
		}
		catch (Exception e)
		{
			reply(ex, 400, String.valueOf(e.getMessage()));
		}
		finally
		{
			ex.close();
		}
	}

	private String answer(HttpExchange ex, File file, Map<String, String> p) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		DocumentBuilder builder = f.newDocumentBuilder();
		Document out = builder.newDocument();
		Element root = (Element) out.appendChild(out.createElementNS(RDF, "rdf:RDF"));
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		if (file.isFile())
		{
			Element r = (Element) out.importNode(resource(builder, file), true);
			String sel = p.containsKey("oslc.properties") ? p.get("oslc.properties") : p.get("oslc.select");
			if (sel != null)
				select(r, parseList(sel));
			root.appendChild(r);
			return write(out);
		}
		List<Element> members = new ArrayList<Element>();
		File[] files = file.listFiles(File::isFile);
		Arrays.sort(files);
		for (File each : files)
		{
			Element r = resource(builder, each);
			if (p.get("oslc.where") == null || matches(r, p.get("oslc.where")))
				members.add(r);
		}
		// Of the OSLC query parameters, only oslc.where, oslc.orderBy, oslc.select and
		// oslc.pageSize shape a query answer. Others that OSLC defines, such as oslc.searchTerms
		// or oslc.prefix, are ignored here without error.
		if (p.get("oslc.orderBy") != null)
			sort(members, parseList(p.get("oslc.orderBy")));
		int size = p.get("oslc.pageSize") == null ? 0 : Integer.parseInt(p.get("oslc.pageSize"));
		int page = p.get("page") == null ? 1 : Integer.parseInt(p.get("page"));
		int from = size > 0 ? Math.min((page - 1) * size, members.size()) : 0;
		int to = size > 0 ? Math.min(from + size, members.size()) : members.size();
		Element desc = (Element) root.appendChild(out.createElementNS(RDF, "rdf:Description"));
		desc.setAttributeNS(RDF, "rdf:about", url);
		for (Element m : members.subList(from, to))
		{
			Element member = (Element) desc.appendChild(out.createElementNS(RDFS, "rdfs:member"));
			if (p.get("oslc.select") == null)
				member.setAttributeNS(RDF, "rdf:resource", m.getAttributeNS(RDF, "about"));
			else
				select((Element) member.appendChild(out.importNode(m, true)), parseList(p.get("oslc.select")));
		}
		if (to < members.size())
		{
			String query = ex.getRequestURI().getRawQuery().replaceAll("(^|&)page=\\d+", "");
			Element info = (Element) root.appendChild(out.createElementNS(OSLC, "oslc:ResponseInfo"));
			info.setAttributeNS(RDF, "rdf:about", url + "?" + ex.getRequestURI().getRawQuery());
			Element next = (Element) info.appendChild(out.createElementNS(OSLC, "oslc:nextPage"));
			next.setAttributeNS(RDF, "rdf:resource", url + "?" + query + "&page=" + (page + 1));
		}
		return write(out);
	}

	private static Element resource(DocumentBuilder builder, File file) throws Exception
	{
		Element root = builder.parse(file).getDocumentElement();
		return RDF.equals(root.getNamespaceURI()) && "RDF".equals(root.getLocalName()) ? firstChild(root) : root;
	}

	/** Keeps the properties the list names (all for *), selecting inside inline resources for nested lists. */
	private static void select(Element resource, Map<String, Map<String, ?>> list)
	{
		for (Element prop : children(resource))
		{
			String key = key(prop, list.keySet());
			if (key == null && !list.containsKey("*"))
				resource.removeChild(prop);
			else if (key != null && list.get(key) != null && firstChild(prop) != null)
				select(firstChild(prop), cast(list.get(key)));
		}
	}

	private static boolean matches(Element resource, String where)
	{
		// Only comparison terms joined by "and" are understood here, using = != < > <= >=. A term
		// with the OSLC "in" operator or a nested {…} term finds no operator or a wrong one, so
		// the request fails with 400 where an OSLC server would answer it.
		for (String term : where.split("\\s+and\\s+"))
		{
			String op = null;
			int at = -1;
			for (String o : OPS)
			{
				int i = term.indexOf(o);
				if (i > 0 && (at < 0 || i < at))
				{
					op = o;
					at = i;
				}
			}
			if (op == null)
				throw new IllegalArgumentException("Unsupported oslc.where term: " + term);
			String name = term.substring(0, at).trim();
			String wanted = term.substring(at + op.length()).trim().replaceAll("^[\"<](.*)[\">]$", "$1");
			String value = value(resource, new String[] { name });
			if (value == null)
				return false;
			int c = compare(value, wanted);
			boolean ok = op.equals("=") ? c == 0 : op.equals("!=") ? c != 0 : op.equals("<") ? c < 0
					: op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
			if (!ok)
				return false;
		}
		return true;
	}

	private static void sort(List<Element> members, Map<String, Map<String, ?>> orderBy)
	{
		List<String[]> keys = new ArrayList<String[]>();
		flatten(orderBy, new ArrayList<String>(), keys);
		members.sort((a, b) -> {
			for (String[] k : keys)
			{
				String va = value(a, k), vb = value(b, k);
				int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : compare(va, vb);
				if (c != 0)
					return k[k.length - 1].startsWith("-") ? -c : c;
			}
			return 0;
		});
	}

	private static void flatten(Map<String, Map<String, ?>> list, List<String> path, List<String[]> keys)
	{
		for (Map.Entry<String, Map<String, ?>> e : list.entrySet())
		{
			List<String> p = new ArrayList<String>(path);
			p.add(e.getKey());
			if (e.getValue() == null)
				keys.add(p.toArray(new String[0]));
			else
				flatten(cast(e.getValue()), p, keys);
		}
	}

	/** The text (or rdf:resource) of the property at the path of names (signs ignored), through inline resources. */
	private static String value(Element resource, String[] path)
	{
		Element e = resource;
		for (int i = 0; i < path.length && e != null; i++)
		{
			Element prop = null;
			for (Element c : children(e))
				if (key(c, List.of(path[i].replaceFirst("^[+-]", ""))) != null)
					prop = c;
			e = prop == null || i == path.length - 1 ? prop : firstChild(prop);
		}
		if (e == null)
			return null;
		return e.hasAttributeNS(RDF, "resource") ? e.getAttributeNS(RDF, "resource") : e.getTextContent().trim();
	}

	private static int compare(String a, String b)
	{
		try
		{
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}

	/** The name of the list (prefix:local, resolved by the prefixes in scope) that names the element. */
	private static String key(Element e, Iterable<String> names)
	{
		for (String n : names)
		{
			int colon = n.indexOf(':');
			if (colon > 0 && n.substring(colon + 1).equals(e.getLocalName())
					&& String.valueOf(e.lookupNamespaceURI(n.substring(0, colon))).equals(e.getNamespaceURI()))
				return n;
		}
		return null;
	}

	/** Parses a,b{c,d{e}} into names mapped to their nested lists (null when none). */
	private static Map<String, Map<String, ?>> parseList(String s)
	{
		int[] at = { 0 };
		return parseList(s.trim(), at);
	}

	private static Map<String, Map<String, ?>> parseList(String s, int[] at)
	{
		Map<String, Map<String, ?>> list = new LinkedHashMap<String, Map<String, ?>>();
		while (at[0] < s.length() && s.charAt(at[0]) != '}')
		{
			int start = at[0];
			while (at[0] < s.length() && ",{}".indexOf(s.charAt(at[0])) < 0)
				at[0]++;
			String name = s.substring(start, at[0]).trim();
			Map<String, Map<String, ?>> nested = null;
			if (at[0] < s.length() && s.charAt(at[0]) == '{')
			{
				at[0]++;
				nested = parseList(s, at);
				at[0]++;
			}
			if (name.length() > 0)
				list.put(name, nested);
			if (at[0] < s.length() && s.charAt(at[0]) == ',')
				at[0]++;
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, ?>> cast(Map<String, ?> m)
	{
		return (Map<String, Map<String, ?>>) m;
	}

	private static List<Element> children(Element e)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element firstChild(Element e)
	{
		List<Element> list = children(e);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Query parameters; a + stays a + (orderBy signs may come unencoded). */
	private static Map<String, String> params(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String write(Document doc) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bytes));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/rdf+xml" : "text/plain");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}

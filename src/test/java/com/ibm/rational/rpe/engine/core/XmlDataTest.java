/*
 * Publishes small templates against XML data through PublishRun and checks the words of the
 * generated HTML. Each test writes a schema and template.xml into a folder under the temporary
 * directory. It packs that folder with pack and wraps the result with source into a Template
 * feature naming one XML source, its driver and its URI. It then publishes that with spec and
 * reduces out.html to plain words with text() before comparing. Both the "XML.Basic.Driver" and
 * "eval" drivers are run, and some tests serve the data from a local HttpServer to cover paging,
 * credentials and headers.
 */
package com.ibm.rational.rpe.engine.core;

import static com.ibm.rational.rpe.engine.core.PublishRun.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.log.RPELog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Templates reading XML data sources through the XML load drivers. */
class XmlDataTest
{
	/**
	 * JUnit gives each test its own temporary directory, so out.html, the data files and the
	 * template folders of one test never reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Both catalog and feed use the Catalog type, so one template can read either root by changing
	 * only its prefix. A Catalog holds sections of records, each with a title element and an id
	 * attribute, and an optional note. It ends with an optional folder whose Folder type nests
	 * folders in itself, which is what the recursive property walks.
	 */
	static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='catalog' type='Catalog'/>"
		+ "<xs:element name='feed' type='Catalog'/><xs:complexType name='Catalog'><xs:sequence>"
		+ "<xs:element name='section' maxOccurs='unbounded'><xs:complexType><xs:sequence><xs:element name='record' maxOccurs='unbounded'>"
		+ "<xs:complexType><xs:sequence><xs:element name='title'/></xs:sequence><xs:attribute name='id'/></xs:complexType></xs:element>"
		+ "<xs:element name='note' minOccurs='0'/></xs:sequence><xs:attribute name='name'/></xs:complexType></xs:element>"
		+ "<xs:element name='folder' type='Folder' minOccurs='0'/></xs:sequence></xs:complexType><xs:complexType name='Folder'><xs:sequence>"
		+ "<xs:element name='folder' type='Folder' minOccurs='0' maxOccurs='unbounded'/></xs:sequence><xs:attribute name='name'/></xs:complexType></xs:schema>";

	/**
	 * Records are out of id order, and x9 does not start with r. In the filtered table, Saw,
	 * Hammer and Drill pass the filter, sorting by title gives Drill, Hammer, Saw, and the limit
	 * of two leaves "r2 Drill r1 Hammer".
	 */
	static final String TOOLS = "<section name='Tools'>" + record("r3", "Saw") + record("r1", "Hammer") + record("r2", "Drill") + record("x9", "Broken")
		+ "<note>n</note></section>";

	/**
	 * Sorting by title puts Hose before Rake, so the filtered table reads "r4 Hose r5 Rake", the
	 * reverse of document order.
	 */
	static final String GARDEN = "<section name='Garden'>" + record("r5", "Rake") + record("r4", "Hose") + "</section>";

	static String record(String id, String title)
	{
		// The id goes in an attribute and the title in a child element, matching the record type
		// in XSD.
		return "<record id='" + id + "'><title>" + title + "</title></record>";
	}

	static String cells(String handle)
	{
		// Two cells showing the id and the title of whatever record is bound to the given handle.
		return "<cell><value type='data' context='" + handle + "'>id</value></cell><cell><value type='data' context='" + handle + "'>title</value></cell>";
	}

	/**
	 * Each section with a table of its records and one of its records whose id starts with r, by
	 * title, two at most; then the folders, at any depth.
	 */
	String catalogTemplate(String root) throws Exception
	{
		Path folder = Files.createDirectories(dir.resolve("catalog"));
		Files.writeString(folder.resolve("catalog.xsd"), XSD);
		// The root is prefixed only to the two top-level queries. The record queries are relative
		// and run inside the section bound to handle s. The id used by the filter script comes
		// from the part bound to handle r. The dataSource id Catalog must match the source name
		// written by source().
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Catalog' type='XML' schema='catalog.xsd'/>"
			+ "</dataSources><content><container query='" + root + "/section' handle='s'><paragraph><text><value type='data' context='s'>name</value>"
			+ "</text></paragraph><table><row query='record' handle='a'>" + cells("a") + "</row></table><table><row query='record' handle='r'>"
			+ "<property name='sort'>title</property><property name='limit'>2</property><filter type='script'>"
			+ "<part kind='data' name='id' context='r'/>id.charAt(0) == 'r'</filter>" + cells("r") + "</row></table></container>"
			+ "<paragraph query='" + root + "/folder' handle='f'><property name='recursive'>5</property><text><value type='data' context='f'>name</value>"
			+ "</text></paragraph></content></template>");
		// pack turns the folder into the template path that source() puts in its path property.
		return pack(dir, folder.toString());
	}

	static String source(String template, String driver, String uri, String... settings)
	{
		// Extra settings become more properties of the same Source feature, after the name, type,
		// driver and URI.
		return "<feature tag='Template'>" + prop("path", template) + "<feature tag='Data sources'><feature tag='Source'>" + prop("name", "Catalog")
			+ prop("type", "XML") + prop("driver", driver) + prop("URI", uri) + String.join("", settings) + "</feature></feature></feature>";
	}

	/** Serves the page at /page&lt;i&gt;; a request without the credential and headers gets 401. */
	static void page(HttpServer server, int i, String page)
	{
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		server.createContext("/page" + i, exchange -> {
			// All three headers must match exactly, so a driver that drops any one of them gets
			// 401 and the page content never reaches the document.
			boolean allowed = "Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))
				&& "blue".equals(exchange.getRequestHeaders().getFirst("X-Team")) && "text/xml".equals(exchange.getRequestHeaders().getFirst("Accept"));
			// A length of -1 tells HttpServer there is no response body.
			exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? bytes.length : -1);
			exchange.getResponseBody().write(allowed ? bytes : new byte[0]);
			exchange.close();
		});
	}

	/**
	 * These are the extra Source settings whose header values page() checks: an Accept of text/xml
	 * and an X-Team header given as "name: value".
	 */
	static final String[] CREDENTIAL = { prop("username", "u"), prop("password", "p"), prop("accept header", "text/xml"), prop("extra headers", "X-Team: blue") };

	String text() throws Exception
	{
		String html = Files.readString(dir.resolve("out.html"));
		// Everything before the body is cut off, each tag becomes a space, and runs of spaces
		// collapse. For example, "<p>Tools</p><td>r3</td>" ends up as "Tools r3".
		return html.substring(html.indexOf("<body>")).replaceAll("<[^>]*>", " ").replaceAll(" +", " ").trim();
	}

	@Test
	void aTableRowPerRecordWithNestingFilterSortLimitAndRecursion() throws Exception
	{
		// The folders nest root > a > a1 and root > b, so a recursive walk in document order
		// yields "root a a1 b".
		Files.writeString(dir.resolve("catalog.xml"), "<catalog>" + TOOLS + GARDEN
			+ "<folder name='root'><folder name='a'><folder name='a1'/></folder><folder name='b'/></folder></catalog>");
		PublishRun run = new PublishRun();
		assertEquals(RPEEngine.EngineStatus.finished,
			run.publish(spec(dir, "", source(catalogTemplate("catalog"), "XML.Basic.Driver", dir.resolve("catalog.xml").toString()))));
		// For each section the text is its name, then every record in document order, then the
		// filtered, sorted and limited pair, and finally the folders.
		assertEquals("Tools r3 Saw r1 Hammer r2 Drill x9 Broken r2 Drill r1 Hammer Garden r5 Rake r4 Hose r4 Hose r5 Rake root a a1 b", text());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void aFeedOfThreePagesIsReadWhole(boolean oslc) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the page
		// URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort() + "/page";
		String[] pages = { TOOLS, GARDEN, "<section name='Kitchen'>" + record("r6", "Pan") + "</section>" };
		for (int i = 0; i < 3; i++)
		{
			// Pages 0 and 1 link to the next page, and page 2 has no link, which ends the feed.
			String next = i < 2 ? base + (i + 1) : null;
			// The oslc variant puts an oslc:nextPage inside oslc:ResponseInfo under a catalog
			// root. The other variant uses an Atom link with rel='next' under a feed root. The
			// template root passed at the publish call matches whichever is used.
			page(server, i, oslc ? "<catalog xmlns:oslc='http://open-services.net/ns/core#' xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
				+ (next == null ? "" : "<oslc:ResponseInfo><oslc:nextPage rdf:resource='" + next + "'/></oslc:ResponseInfo>") + pages[i] + "</catalog>"
				: "<feed xmlns='http://www.w3.org/2005/Atom'>" + (next == null ? "" : "<link rel='next' href='" + next + "'/>") + pages[i] + "</feed>");
		}
		try
		{
			PublishRun run = new PublishRun();
			assertEquals(RPEEngine.EngineStatus.finished,
				run.publish(spec(dir, "", source(catalogTemplate(oslc ? "catalog" : "feed"), "eval", base + 0, CREDENTIAL))));
			// The Kitchen section comes only from page 2, so its presence shows that both next
			// links were followed with the credential and headers.
			assertEquals("Tools r3 Saw r1 Hammer r2 Drill x9 Broken r2 Drill r1 Hammer Garden r5 Rake r4 Hose r4 Hose r5 Rake Kitchen r6 Pan r6 Pan",
				text());
		}
		finally
		{
			// The server is stopped with no delay, even when an assertion throws, so its port is
			// released.
			server.stop(0);
		}
	}

	@Test
	void theBasicDriverSendsTheCredentialAndHeadersWhenAsked() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// This page answers 401 unless the credential and headers match, so the Garden text can
		// appear only if the basic driver sent them.
		page(server, 0, "<catalog>" + GARDEN + "</catalog>");
		server.start();
		try
		{
			PublishRun run = new PublishRun();
			String uri = "http://localhost:" + server.getAddress().getPort() + "/page0";
			assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, "", source(catalogTemplate("catalog"), "XML.Basic.Driver", uri, CREDENTIAL))));
			assertEquals("Garden r5 Rake r4 Hose r4 Hose r5 Rake", text());
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * Books with typed attributes and elements, filtered on an element's value, after a query of
	 * topics that come later in the file.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "XML.Basic.Driver", "eval" })
	void typedValuesAreFormattedAndAnEarlierQueryDoesNotHideRecords(String driver) throws Exception
	{
		// year is untyped, while ad and at are typed as xs:date and xs:time, so only those two get
		// the date and time patterns.
		String typed = "<xs:attribute name='year'/><xs:attribute name='ad' type='xs:date'/><xs:attribute name='at' type='xs:time'/>";
		Path folder = Files.createDirectories(dir.resolve("library"));
		Files.writeString(folder.resolve("library.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='library'>"
			+ "<xs:complexType><xs:sequence><xs:element name='shelf'><xs:complexType><xs:sequence><xs:element name='book' maxOccurs='unbounded'>"
			+ "<xs:complexType><xs:sequence><xs:element name='pages'/><xs:element name='d' type='xs:dateTime'/><xs:element name='n' type='xs:decimal'/>"
			+ "</xs:sequence>" + typed + "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element><xs:element name='topics'>"
			+ "<xs:complexType><xs:sequence><xs:element name='topic' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
			+ "</xs:sequence></xs:complexType></xs:element></xs:schema>");
		StringBuilder cells = new StringBuilder();
		for (String name : new String[] { "year", "ad", "at", "d", "n" })
		{
			cells.append("<cell><value type='data' context='b'>").append(name).append("</value></cell>");
		}
		// The topics paragraph comes before the book table in the template even though topics
		// follow the shelf in the data. Its output must not keep the later book query from finding
		// records. The filter keeps books with more than 100 pages.
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Catalog' type='XML' schema='library.xsd'/>"
			+ "</dataSources><content><paragraph query='library/topics/topic' handle='t'><text><value type='data' context='t'>_value</value></text>"
			+ "</paragraph><table><row query='library/shelf/book' handle='b'><filter type='script'><part kind='data' name='pages' context='b'/>"
			+ "Number(pages) &gt; 100</filter>" + cells + "</row></table></content></template>");
		// Shared tail of both books: an xs:dateTime d, an xs:decimal n, and the closing tag.
		String book = "<d>2024-03-01T14:05:09</d><n>2.5</n></book>";
		// Only the first book (300 pages) passes the filter; the second (50 pages) has no ad or at
		// attributes and does not appear.
		Files.writeString(dir.resolve("library.xml"), "<library><shelf><book year='2001' ad='2024-03-01' at='14:05:09'><pages>300</pages>" + book
			+ "<book year='1999'><pages>50</pages>" + book + "</shelf><topics><topic>History</topic><topic>Art</topic></topics></library>");
		// With de_DE output, 2024-03-01 under "EEEE d MMMM yyyy" gives "Freitag 1 März 2024".
		// 14:05:09 under "HH 'h' mm" gives "14 h 05". The dateTime gives "1.3.2024 14:05", and the
		// decimal 2.5 gives "2,5".
		assertEquals(RPEEngine.EngineStatus.finished, new PublishRun().publish(spec(dir, prop("date pattern", "EEEE d MMMM yyyy")
			+ prop("time pattern", "HH 'h' mm") + prop("dateTime pattern", "d.M.yyyy HH:mm") + prop("output locale", "de_DE"),
			source(pack(dir, folder.toString()), driver, dir.resolve("library.xml").toString()))));
		assertEquals("History Art 2001 Freitag 1 März 2024 14 h 05 1.3.2024 14:05 2,5", text());
	}

	/**
	 * The Garden section with its records, its record r4, the cast type of its records and its note;
	 * two queries of folders. Each query of a path keeps its own filter and cast; the note of a
	 * section filtered out is skipped.
	 */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void queriesOfOnePathKeepTheirFiltersWithAndWithoutTracing(boolean trace) throws Exception
	{
		// Only Garden gets a note (g) and an xsi:type on each of its records. Tools keeps its note
		// n, which must not show because the container filter drops Tools.
		Files.writeString(dir.resolve("catalog.xml"), "<catalog xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" + TOOLS
			+ GARDEN.replace("</section>", "<note>g</note></section>").replace("<record ", "<record xsi:type='c:Tool' ") + "<folder name='root'/></catalog>");
		Path folder = Files.createDirectories(dir.resolve("shared"));
		Files.writeString(folder.resolve("catalog.xsd"), XSD);
		// The queries on record within one section each keep their own filter or cast: all
		// records, only r4, and the Tool cast. The two catalog/folder queries use different
		// handles and must each yield the folder.
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Catalog' type='XML' schema='catalog.xsd'/>"
			+ "</dataSources><content><container query='catalog/section' handle='s'><filter type='script'><part kind='data' name='name' context='s'/>"
			+ "name == 'Garden'</filter><paragraph query='record' handle='a'><text><value>*</value></text></paragraph><paragraph query='record' "
			+ "handle='r'><filter type='script'><part kind='data' name='id' context='r'/>id == 'r4'</filter><text><value type='data' context='r'>id"
			+ "</value></text></paragraph><paragraph query='record(Tool)' handle='c'><text><value type='data' context='c'>xsi:type</value></text></paragraph>"
			+ "<paragraph query='note' handle='n'><text><value type='data' context='n'>_value</value></text></paragraph>"
			+ "</container><paragraph query='catalog/folder' handle='f'><text><value type='data' context='f'>name</value></text></paragraph>"
			+ "<paragraph query='catalog/folder' handle='g'><text><value type='data' context='g'>name</value></text></paragraph></content></template>");
		PublishRun run = new PublishRun();
		// The expected text must hold whether or not debug mode is on.
		run.engine.setDebugMode(trace);
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, "", source(pack(dir, folder.toString()), "XML.Basic.Driver",
			dir.resolve("catalog.xml").toString()))), run.messages.toString());
		// Two stars for the two Garden records, r4 from the filtered query, Tool once per cast
		// record, the Garden note, and root once for each folder query.
		assertEquals("* * r4 Tool Tool g root root", text());
	}

	@ParameterizedTest
	@ValueSource(strings = { "XML.Basic.Driver", "eval" })
	void aMissingDataFileFailsTheRunUnlessConfigurationErrorsAreIgnored(String driver) throws Exception
	{
		String template = catalogTemplate("catalog");
		String missing = dir.resolve("none.xml").toString();
		PublishRun failed = new PublishRun();
		// A data file that does not exist ends the run with the error status.
		assertEquals(RPEEngine.EngineStatus.error, failed.publish(spec(dir, "", source(template, driver, missing))));
		assertTrue(failed.messages.contains("The data source Catalog is not configured correctly"), failed.messages.toString());
		// Only the basic driver is checked for the log line naming the unread URI; the eval driver
		// is exempt.
		assertTrue(driver.equals("eval") || Files.readString(Path.of(RPELog.getInstance().getLogPath())).contains("The data source Catalog can't be read from " + missing));
		PublishRun ignored = new PublishRun();
		assertEquals(RPEEngine.EngineStatus.finished,
			ignored.publish(spec(dir, prop("ignore data source configuration errors", "true"), source(template, driver, missing))));
		assertTrue(ignored.messages.contains("The data source Catalog is not configured correctly"), ignored.messages.toString());
		// No data is read, so no words are left in the body.
		assertEquals("", text());
	}

	@Test
	void anOuterQueryInEachInstanceOfAnotherSourcesQueryIsReadAgain() throws Exception
	{
		Files.writeString(dir.resolve("catalog.xml"), "<catalog>" + GARDEN + "</catalog>");
		Files.writeString(dir.resolve("folders.xml"), "<catalog><folder name='F1'/><folder name='F2'/></catalog>");
		Path folder = Files.createDirectories(dir.resolve("two"));
		Files.writeString(folder.resolve("catalog.xsd"), XSD);
		// The container iterates folders from the Folders source. The inner paragraph queries the
		// Catalog source by an absolute path.
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Catalog' type='XML' schema='catalog.xsd'/>"
			+ "<dataSource id='Folders' type='XML' schema='catalog.xsd'/></dataSources><content><container query='catalog/folder' handle='f' source='Folders'>"
			+ "<paragraph><text><value type='data' context='f'>name</value></text></paragraph><paragraph query='catalog/section/record' handle='r' source='Catalog'>"
			+ "<text><value type='data' context='r'>id</value></text></paragraph></container></content></template>");
		String spec = source(pack(dir, folder.toString()), "XML.Basic.Driver", dir.resolve("catalog.xml").toString());
		// A second Source for Folders is inserted inside the Data sources feature, just before its
		// closing tags.
		spec = spec.replace("</feature></feature></feature>", "</feature><feature tag='Source'>" + prop("name", "Folders") + prop("type", "XML")
			+ prop("driver", "XML.Basic.Driver") + prop("URI", dir.resolve("folders.xml").toString()) + "</feature></feature></feature>");
		assertEquals(RPEEngine.EngineStatus.finished, new PublishRun().publish(spec(dir, "", spec)));
		// The Catalog query runs again for each folder, so its records repeat after F1 and after
		// F2.
		assertEquals("F1 r5 r4 F2 r5 r4", text());
	}

	@Test
	void imagesOfXhtmlDataAreFoundBesideTheData() throws Exception
	{
		// Creates data/img and keeps data itself, so the image sits at img/logo.svg relative to
		// docs.xml.
		Path data = Files.createDirectories(dir.resolve("data/img")).getParent();
		// The path is relative to the working directory the tests run in.
		Files.copy(Path.of("example/intro/resources/logo.svg"), data.resolve("img/logo.svg"));
		// The XHTML paragraph has a run of spaces and an image src relative to the data file.
		Files.writeString(data.resolve("docs.xml"), "<catalog><section name='Docs'><record id='d1'><title><p xmlns='http://www.w3.org/1999/xhtml'>"
			+ "The   logo: <img src='img/logo.svg'/></p></title></record></section></catalog>");
		Path folder = Files.createDirectories(dir.resolve("docs"));
		// The title takes one XHTML element, left unvalidated, in place of plain text.
		Files.writeString(folder.resolve("docs.xsd"), XSD.replace("<xs:element name='title'/>", "<xs:element name='title'><xs:complexType>"
			+ "<xs:sequence><xs:any namespace='http://www.w3.org/1999/xhtml' processContents='skip'/></xs:sequence></xs:complexType></xs:element>"));
		Files.writeString(folder.resolve("template.xml"), "<template><dataSources><dataSource id='Catalog' type='XML' schema='docs.xsd'/></dataSources>"
			+ "<content><text query='catalog/section/record' handle='d'><value type='data' context='d'>title</value></text></content></template>");
		PublishRun run = new PublishRun();
		assertEquals(RPEEngine.EngineStatus.finished, run.publish(spec(dir, "", source(pack(dir, folder.toString()), "eval", data.resolve("docs.xml").toString()))));
		String html = Files.readString(dir.resolve("out.html"));
		// The image is copied into an img folder beside out.html under a new name; the first entry
		// in that folder is the one checked.
		String copied = dir.resolve("img").toFile().list()[0];
		// The output must point at the copied name, carry the image class, and have the run of
		// spaces collapsed to one.
		assertTrue(copied.endsWith("_logo.svg") && html.contains("<p>The logo: <img class=\"image_class1\" src=\"img/" + copied + "\"></img></p>"), html);
	}
}

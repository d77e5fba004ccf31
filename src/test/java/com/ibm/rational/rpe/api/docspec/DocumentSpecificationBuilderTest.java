/*
 * Exercises the document specification builder against the installed configuration and small
 * template archives built on the fly. It covers creating, saving and reloading, version checks,
 * syncing and replacing templates, adding outputs, packing and unpacking, and the legacy PDF
 * configurator. Each template is a zip of one template.xml holding the data sources and variables
 * of V1 or V2. A test can therefore change a template in place by rebuilding its archive at the
 * same path.
 */
package com.ibm.rational.rpe.api.docspec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.ZipUtils;
import com.ibm.rational.rpe.engine.core.CoreUtils;
import com.ibm.rational.rpe.engine.output.configurator.impl.LegacyPdfOutputConfigurator;

public class DocumentSpecificationBuilderTest
{
	/**
	 * Two XML data sources, Books and Old, and two external variables: title with a string default
	 * of T, and old with none.
	 */
	private static final String V1 = "<dataSources>" + ds("Books", "XML") + ds("Old", "XML") + "</dataSources><variables>"
		+ "<variable name='title' access='external'><defaultValue tag='string'>T</defaultValue></variable>"
		+ "<variable name='old' access='external'/></variables>";
	/**
	 * Books stays, Old gives way to a REST v2 source named New, title loses its default, and an
	 * internal variable named added appears.
	 */
	private static final String V2 = "<dataSources>" + ds("Books", "XML") + ds("New", "REST v2") + "</dataSources><variables>"
		+ "<variable name='title' access='external'/><variable name='added' access='internal'/></variables>";

	@TempDir
	Path dir;

	private DocumentSpecificationBuilder builder = new DocumentSpecificationBuilder();

	/**
	 * Each data source takes its id as description and id.xml as URI, so Books gets Books.xml.
	 */
	private static String ds(String id, String type)
	{
		return "<dataSource id='" + id + "' type='" + type + "'><description>" + id
			+ "</description><configuration><property name='URI'>" + id + ".xml</property></configuration></dataSource>";
	}

	/** A template archive whose description holds the given data sources and variables. */
	private String template(String name, String body) throws Exception
	{
		// Building the same name again rewrites this folder and the archive at dir/name.dta. The
		// sync test relies on this to change a template under an existing specification.
		Path src = Files.createDirectories(dir.resolve("src-" + name));
		Files.writeString(src.resolve("template.xml"), "<template><metadata><property name='name'>" + name
			+ "</property></metadata>" + body + "</template>");
		File zip = dir.resolve(name + ".dta").toFile();
		ZipUtils.archive(src.toFile(), zip);
		return zip.getPath();
	}

	private String config() throws RPEException
	{
		return AppUtils.getConfigFileURI().toString();
	}

	private String raw(RPEDocumentElement element, String name)
	{
		return PropertyUtils.getPropertyRawValue(element.getProperty(name), null);
	}

	private List<String> names(List<? extends RPEDocumentElement> elements)
	{
		// Names come back in element order, so the assertions also check order.
		List<String> names = new ArrayList<String>();
		for (RPEDocumentElement element : elements)
		{
			names.add(raw(element, "name"));
		}
		return names;
	}

	@Test
	public void createsFromTheConfigurationAndTemplates() throws Exception
	{
		RPEDocumentSpecification spec = builder.create(config(), List.of(template("t", V1)));
		RPERuntime runtime = spec.getRuntime();
		// A new specification takes version 1.1 and does not ignore data source configuration
		// errors.
		assertEquals("1.1", raw(runtime.getMetadata(), "version"));
		assertEquals("false", raw(runtime.getMetadata(), "ignore data source configuration errors"));
		// The runtime gets the four configured outputs in configuration order, and the first one's
		// path is required.
		assertEquals("[HTML, Word, PDF, Legacy PDF]", runtime.getOutputs().stream().map(o -> raw(o, "type")).toList().toString());
		assertEquals("Legacy.Pdf.Driver", raw(runtime.getOutputs().get(3), "driver"));
		assertTrue(runtime.getOutputs().get(0).getProperty("path").isRequired());

		RPETemplate template = runtime.getTemplates().get(0);
		// The template's password property is typed password, and its name metadata cannot be
		// edited.
		assertEquals("password", template.getProperty("password").getType());
		assertFalse(template.getMetadata().getProperty("name").isEditable());
		RPEDataSource books = template.getDataSources().get(0);
		assertEquals(List.of("Books", "Old"), names(template.getDataSources()));
		// An XML source gets the eval driver and keeps the URI from the template description,
		// marked required.
		assertEquals("eval", raw(books, "driver"));
		assertEquals("Books.xml", raw(books, "URI"));
		assertTrue(books.getProperty("URI").isRequired());
		assertEquals(List.of("title", "old"), names(template.getVariables()));
		// The variable's value carries the string tag of its default value.
		assertEquals("string", template.getVariables().get(0).getProperty("value").getValue().getTag());
		assertTrue(builder.create(config()).getRuntime().getTemplates().isEmpty());
	}

	@Test
	public void savesAndLoadsTheSameSpecification() throws Exception
	{
		RPEDocumentSpecification spec = builder.create(config(), List.of(template("t", V1)));
		RPETemplate template = spec.getRuntime().getTemplates().get(0);
		template.getDataSources().get(0).getProperty("URI").setValue(new Value(null, "mine.xml"));
		template.getVariables().get(0).getProperty("value").setValue(new Value("string", "Mine"));
		File first = dir.resolve("a.dsx").toFile();
		builder.save(spec, first.toURI().toString());

		RPEDocumentSpecification back = builder.load(config(), first.toURI().toString());
		RPETemplate loaded = back.getRuntime().getTemplates().get(0);
		assertEquals("mine.xml", raw(loaded.getDataSources().get(0), "URI"));
		assertEquals("Mine", raw(loaded.getVariables().get(0), "value"));
		assertTrue(loaded.getVariables().get(0).getProperty("value").isRequired());
		File second = dir.resolve("b.dsx").toFile();
		builder.save(back, second.toURI().toString());
		// Saving what was loaded gives identical text, so a load followed by a save changes
		// nothing.
		assertEquals(Files.readString(first.toPath()), Files.readString(second.toPath()));
		// Loading the configuration alone yields four output configurations.
		assertEquals(4, builder.load(config()).getOutputConfig().getOutputConfigurations().size());
	}

	@Test
	public void checksTheSpecificationVersion() throws Exception
	{
		String report = "<feature tag='Report'><feature tag='Runtime'><feature tag='Metadata'>"
			+ "<property name='build'><value>7</value></property>%s</feature></feature></feature>";
		// Without a version property the runtime loads as version 1.0, but loading the same file
		// as a configuration throws.
		Path noVersion = Files.writeString(dir.resolve("old.dsx"), String.format(report, ""));
		Feature runtime = new CoreUtils().loadRuntime(noVersion.toUri().toString());
		assertEquals("1.0", PropertyUtils.findPropertyDeep(runtime, "version").getValue().getRawValue());
		assertThrows(RPEException.class, () -> new CoreUtils().loadConfiguration(noVersion.toUri().toString()));
		Path newer = Files.writeString(dir.resolve("new.dsx"),
			String.format(report, "<property name='version'><value>1.2</value></property>"));
		// Version 1.2 is refused, and the error names that version.
		RPEException e = assertThrows(RPEException.class, () -> new CoreUtils().loadRuntime(newer.toUri().toString()));
		assertTrue(e.getMessage().contains("1.2"));
	}

	@Test
	public void syncsAndReplacesAChangedTemplate() throws Exception
	{
		String path = template("t", V1);
		RPEDocumentSpecification spec = builder.create(config(), List.of(path));
		RPETemplate old = spec.getRuntime().getTemplates().get(0);
		old.getDataSources().get(0).getProperty("URI").setValue(new Value(null, "mine.xml"));
		old.getVariables().get(0).getProperty("value").setValue(new Value(null, "Mine"));
		// copy is built from the V1 archive before it is rebuilt, so it still holds Old and old
		// for the replace below.
		RPEDocumentSpecification copy = builder.create(config(), List.of(path));

		template("t", V2);
		// Syncing changes the template objects in place, so old, taken earlier, shows the result:
		// Old is dropped, New is added, and the edited Books URI and title value stay.
		builder.syncDocumentSpecification(spec, config());
		assertEquals(List.of("Books", "New"), names(old.getDataSources()));
		assertEquals("mine.xml", raw(old.getDataSources().get(0), "URI"));
		assertEquals(List.of("title", "added"), names(old.getVariables()));
		assertEquals("Mine", raw(old.getVariables().get(0), "value"));

		copy.getRuntime().getTemplates().get(0).getDataSources().get(0).getProperty("URI").setValue(new Value(null, "mine.xml"));
		// The replacement fills the previous template's slot and lists New before Books. Books
		// keeps the URI edited in copy, and title follows added.
		RPETemplate replaced = builder.replaceTemplate(copy, path, template("t2", V2), config());
		assertSame(replaced, copy.getRuntime().getTemplates().get(0));
		assertEquals(List.of("New", "Books"), names(replaced.getDataSources()));
		assertEquals("mine.xml", raw(replaced.getDataSources().get(1), "URI"));
		assertEquals(List.of("added", "title"), names(replaced.getVariables()));

		// The credential's user lands in the username property, and the sources are those of the
		// rebuilt V2 archive at path.
		RPETemplate loaded = builder.loadTemplate(config(), path, new Credential("u", "p"));
		assertEquals("u", raw(loaded, "username"));
		assertEquals(List.of("Books", "New"), names(loaded.getDataSources()));
	}

	@Test
	public void addsOutputsAndGivesDataSourceConfigurations() throws Exception
	{
		RPEDocumentSpecification spec = builder.create(config());
		// Added outputs follow the four configured ones at indexes 4 and 5. With a null driver,
		// Word gets Word.Driver and update fields false.
		builder.addOutput(spec, "Word", null);
		builder.addOutput(spec, "PDF", "Legacy.Pdf.Driver");
		List<RPEOutput> outputs = spec.getRuntime().getOutputs();
		assertEquals("Word.Driver", raw(outputs.get(4), "driver"));
		assertEquals("false", raw(outputs.get(4), "update fields"));
		assertEquals("Legacy.Pdf.Driver", raw(outputs.get(5), "driver"));
		assertTrue(outputs.get(5).getProperty("path").isRequired());
		// An unknown type throws and adds nothing, leaving six outputs.
		RPEException e = assertThrows(RPEException.class, () -> builder.addOutput(spec, "Fax", null));
		assertTrue(e.getMessage().contains("No matching output driver"));
		assertEquals(6, outputs.size());

		// A data source type's configuration lists its own properties, such as oslc.pageSize, with
		// URI required.
		Feature rest = builder.getConfigurationForDatasource(config(), "REST v2");
		assertNotNull(PropertyUtils.findProperty(rest, "oslc.pageSize"));
		assertTrue(PropertyUtils.findProperty(rest, "URI").isRequired());
	}

	@Test
	public void packsAndUnpacks() throws Exception
	{
		RPEDocumentSpecification spec = builder.create(config(), List.of(template("t", V1)));
		// The equals sign in the file name checks that packing keeps such names.
		Path css = Files.writeString(dir.resolve("style=a.css"), "p{}");
		spec.getRuntime().getOutputs().get(0).getProperty("stylesheet").setValue(new Value(null, css.toString()));
		File zip = builder.packDocumentSpecification(spec);
		List<String> entries = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip))
		{
			// Entry names carry a prefix of two digit runs, each followed by an underscore;
			// stripping it leaves the plain file names.
			file.stream().forEach(entry -> entries.add(entry.getName().replaceAll("^\\d+_\\d+_", "")));
		}
		entries.sort(null);
		// The pack holds the specification, a mappings file, the stylesheet and the template
		// archive.
		assertEquals(List.of("docSpec.dsx", "mappings.txt", "style=a.css", "t.dta"), entries);

		RPEDocumentSpecification unpacked = builder.unpackDocumentSpecification(zip.toURI());
		File tmpl = new File(raw(unpacked.getRuntime().getTemplates().get(0), "path"));
		File style = new File(raw(unpacked.getRuntime().getOutputs().get(0), "stylesheet"));
		// Unpacking points the template and stylesheet paths at files extracted into one
		// directory.
		assertTrue(tmpl.isFile() && style.isFile());
		assertEquals(tmpl.getParentFile(), style.getParentFile());
		assertEquals(List.of("Books", "Old"), names(unpacked.getRuntime().getTemplates().get(0).getDataSources()));
	}

	@Test
	public void makesASpecificationFromAPackedDefinition() throws Exception
	{
		Path def = Files.createDirectories(dir.resolve("def"));
		// The definition folder holds the template archive plus a config.xml that names the
		// specification to write, the template, and a URI for its Old source.
		Files.copy(Path.of(template("t", V1)), def.resolve("t.dta"));
		Files.writeString(def.resolve("config.xml"), "<feature tag='Definition'>"
			+ "<property name='docspec'><value>out/made.dsx</value></property>"
			+ "<feature tag='Template'><property name='path'><value>t.dta</value></property></feature>"
			+ "<feature tag='Data source'><property name='name'><value>Old</value></property>"
			+ "<property name='type'><value>XML</value></property><property name='URI'><value>d.xml</value></property></feature>"
			+ "</feature>");
		File zip = dir.resolve("def.zip").toFile();
		ZipUtils.archive(def.toFile(), zip);

		// Unpacking a definition builds a specification. Sources the definition does not set keep
		// the template's URI, Old takes d.xml, and the docspec path is written relative to the
		// template's folder.
		RPEDocumentSpecification spec = builder.unpackDocumentSpecification(zip.toURI());
		RPETemplate template = spec.getRuntime().getTemplates().get(0);
		assertEquals("Books.xml", raw(template.getDataSources().get(0), "URI"));
		assertEquals("d.xml", raw(template.getDataSources().get(1), "URI"));
		assertTrue(new File(new File(raw(template, "path")).getParentFile(), "out/made.dsx").isFile());
	}

	@Test
	public void legacyPdfConfiguratorFillsUpdatesAndValidates() throws Exception
	{
		RPEConfiguration configuration = builder.load(config());
		LegacyPdfOutputConfigurator configurator = new LegacyPdfOutputConfigurator();
		RPEOutput output = new RPEOutput();
		// configure fills a blank output with the legacy PDF properties. path is required and,
		// having no value, is the first property validation reports.
		configurator.configure(output, configuration);
		assertTrue(output.getProperty("path").isRequired());
		assertEquals("path", configurator.validate(output, configuration).getProperties().get(0).getName());

		output.getProperty("path").setValue(new Value(null, "out.pdf"));
		output.removeProperty(output.getProperty("cookies"));
		output.getProperty("path").setRequired(false);
		// update restores the configured shape: the removed cookies property and the required flag
		// come back, while the path value set above is kept.
		configurator.update(output, configuration);
		assertEquals("out.pdf", raw(output, "path"));
		assertTrue(output.getProperty("path").isRequired());
		assertNotNull(output.getProperty("cookies"));
		// With a path set, validation reports no properties.
		assertTrue(configurator.validate(output, configuration).getProperties().isEmpty());
	}
}

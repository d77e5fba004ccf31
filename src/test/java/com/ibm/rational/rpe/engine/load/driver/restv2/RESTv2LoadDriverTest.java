package com.ibm.rational.rpe.engine.load.driver.restv2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.load.LoadException;
import com.ibm.rational.rpe.engine.load.LoadSession;
import com.ibm.rational.rpe.engine.load.model.ElementDescription;

import oslcserver.RestStandInServer;

/** REST v2 data sources read from the stand-in REST server. */
public class RESTv2LoadDriverTest
{
	private static RestStandInServer server;
	private final List<String> progress = new ArrayList<String>();

	@BeforeAll
	static void start() throws Exception
	{
		server = new RestStandInServer(0, new File("src/test/resources/restv2"), "rpe", "secret");
		server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** Reads the change requests of status Open sorted by title; returns "identifier:title" per record. */
	private List<String> read(String password, String supported, RPEMetadata metadata)
	{
		DataSource ds = new DataSource();
		ds.setDataSourceID("CR");
		ds.setURI("http://localhost:" + server.getPort() + "/cr");
		ds.getModelSchema().setSchema("src/test/resources/restv2/changes.xsd");
		ds.setConfigurationMetadata(new ConfigurationMetadata());
		String[] props = { "username", "rpe", "password", password, "oslc.whereSupported", "true",
				"oslc.orderBySupported", "true", "oslc.selectSupported", supported, "oslc.propertiesSupported",
				supported, "oslc.pageSize", "2" };
		for (int i = 0; i < props.length; i += 2)
			ds.getConfigurationMetadata().addProperty(new Property(props[i], new Value("", props[i + 1])));
		ExecutionToken et = new ExecutionToken();
		et.setId("1");
		et.setDataLink(new DataLink("cr", "RDF/Description/member/ChangeRequest", null, ds));
		for (String n : new String[] { "identifier", "title" })
		{
			et.getReferences().add(new DataExpression(n, "cr"));
			et.getAttributeElements().add(new ElementDescription(n, n, "_value"));
		}
		et.getFilter().setNativeFilter("oslc_cm:status=\"${state}\"");
		et.getSort().setNativeSort("+dcterms:title");
		Template template = new Template();
		TemplateVariable state = new TemplateVariable();
		state.setName("state");
		state.setValue(new Value("", "Open"));
		template.getVariables().add(state);
		RPEDocumentSpecification spec = new RPEDocumentSpecification();
		spec.setRuntime(new RPERuntime());
		spec.getRuntime().setMetadata(metadata);
		RESTv2LoadDriver driver = new RESTv2LoadDriver();
		driver.register(et);
		driver.initDriver(ds);
		EvaluationContext ctx = new EvaluationContext();
		ctx.setTemplateVariables(template.getVariables());
		driver.prepareDriver(new LoadSession(spec, template, new URLDataProvider(), progress::add, null), ctx);
		List<String> records = new ArrayList<String>();
		while (driver.hasNext("1", 0, 0, ctx))
		{
			List<Property> p = driver.getData("1", 0).getProperties();
			records.add(p.get(0).getValue().getValues().get(0).getRawValue() + ":"
					+ p.get(1).getValue().getValues().get(0).getRawValue());
		}
		return records;
	}

	@Test
	void queryCarriesSelectWhereOrderByAndPageSizeAndAllPagesAreRead()
	{
		assertEquals(List.of("5:Change A", "3:Change B", "1:Change E"), read("secret", "true", new RPEMetadata()));
		assertTrue(progress.get(0).endsWith("/cr?oslc.select=dcterms:identifier,dcterms:title&oslc.where="
				+ "oslc_cm:status=%22Open%22&oslc.orderBy=+dcterms:title&oslc.pageSize=2")
				|| progress.get(0).endsWith("/cr?oslc.select=dcterms:title,dcterms:identifier&oslc.where="
						+ "oslc_cm:status=%22Open%22&oslc.orderBy=+dcterms:title&oslc.pageSize=2"), progress.get(0));
	}

	@Test
	void unsupportedSelectFallsBackToSelectAllWithTheSameRecords()
	{
		assertEquals(List.of("5:Change A", "3:Change B", "1:Change E"), read("secret", "false", new RPEMetadata()));
		assertTrue(progress.get(0).contains("/cr?oslc.select=*&oslc.where="), progress.get(0));
	}

	@Test
	void wrongPasswordIsReportedAndEndsTheRunOrGivesNoData()
	{
		assertEquals(List.of(), read("wrong", "true", new RPEMetadata()));
		assertTrue(progress.get(1).startsWith("Cannot access the data source") && progress.get(1).contains("HTTP 401"),
				progress.get(1));
		RPEMetadata strict = new RPEMetadata();
		strict.addProperty(new Property("ignore data source configuration errors", new Value("", "false")));
		assertThrows(LoadException.class, () -> read("wrong", "true", strict));
	}
}

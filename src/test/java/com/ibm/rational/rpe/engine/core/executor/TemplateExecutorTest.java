/*
 * Checks that UniqueRowProcessor drops a row whose content repeats within one table, and that
 * consuming a table again starts a fresh record of rows. Templates are built in memory from
 * Element trees with constant expressions, and a TemplateExecutor with an empty specification is
 * set up for each check.
 */
package com.ibm.rational.rpe.engine.core.executor;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.engine.core.executor.ext.UniqueRowProcessor;
import com.ibm.rational.rpe.engine.output.OutputController;


import org.junit.jupiter.api.Test;

class TemplateExecutorTest
{
	private static TemplateExecutor executor(Template template)
	{
		// The runtime and its metadata are set before initializeSession, and the output controller
		// is set on the executor; messages are discarded.
		RPEDocumentSpecification docSpec = new RPEDocumentSpecification();
		docSpec.setRuntime(new RPERuntime());
		docSpec.getRuntime().setMetadata(new RPEMetadata());
		TemplateExecutor executor = new TemplateExecutor();
		executor.setOutputController(new OutputController());
		executor.initializeSession(docSpec, new RPETemplate("t"), template, message -> {}, 0, null, null);
		return executor;
	}

	private static Element element(String kind, String value, Element... children)
	{
		Element element = new Element();
		element.setName(kind);
		// A null value leaves the element with no expression, as with the table and row here.
		element.setExpression(value == null ? null : new ConstantExpression(value));
		for (Element child : children)
		{
			element.getElements().add(child);
		}
		return element;
	}

	@Test
	void aRowRepeatedWithTheSameContentInOneTableIsDropped() throws Exception
	{
		Element row = element("row", null, element("cell", "a"));
		Element table = element("table", null, row);
		TemplateExecutor executor = executor(new Template());
		UniqueRowProcessor unique = new UniqueRowProcessor();
		// Trace: the table starts the record, and row "a" is new. The same "a" again is dropped.
		// After the cell changes to "b" the row is new. Consuming the table again resets the
		// record, so "b" is accepted once more.
		assertTrue(unique.consume(table, executor));
		assertTrue(unique.consume(row, executor));
		assertFalse(unique.consume(row, executor));
		row.getElements().get(0).setExpression(new ConstantExpression("b"));
		assertTrue(unique.consume(row, executor));
		assertTrue(unique.consume(table, executor));
		assertTrue(unique.consume(row, executor));
	}
}

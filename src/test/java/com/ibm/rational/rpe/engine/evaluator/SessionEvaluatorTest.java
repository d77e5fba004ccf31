/*
 * Calls SessionEvaluator directly with a JavaScript engine set up for de_DE. It has a missing-data
 * text, one template variable and one document property. An Entity bound to the context name "req"
 * holds string properties whose types come from a small schema, so data expressions are formatted
 * by their declared type. setUp runs before each test, so assignments and properties added by one
 * test do not reach the next.
 */
package com.ibm.rational.rpe.engine.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.DocumentPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.data.expression.ResultType;
import com.ibm.rational.rpe.common.data.expression.ScriptExpression;
import com.ibm.rational.rpe.common.data.expression.ScriptExpressionPart;
import com.ibm.rational.rpe.common.data.expression.ScriptExpressionPart.Kind;
import com.ibm.rational.rpe.common.data.expression.StyledTextExpression;
import com.ibm.rational.rpe.common.data.expression.SystemPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.VariableExpression;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.data.model.Entity;

public class SessionEvaluatorTest
{
	/**
	 * n is an int, d a decimal, t a dateTime, and x mixed content that allows XHTML elements.
	 */
	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
			+ "<xs:element name='n' type='xs:int'/><xs:element name='d' type='xs:decimal'/><xs:element name='t' type='xs:dateTime'/>"
			+ "<xs:element name='x'><xs:complexType mixed='true'><xs:sequence>"
			+ "<xs:any namespace='http://www.w3.org/1999/xhtml' minOccurs='0' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	private SessionEvaluator evaluator;
	private EvaluationContext context;
	private Entity entity;
	private XSDSchema schema;

	@BeforeEach
	public void setUp() throws Exception
	{
		evaluator = SessionEvaluator.createEngine("JavaScript");
		// The patterns are for date, time and dateTime, in that order; t below shows the third
		// pattern.
		evaluator.configureLocaleSettings(new ULocale("de_DE"), new String[] { "dd.MM.yyyy", "HH:mm", "dd.MM.yyyy HH:mm" });
		evaluator.setMissingDataText("n/a");
		TemplateVariable variable = new TemplateVariable();
		variable.setName("Project");
		variable.setValue(new Value("", "Apollo"));
		evaluator.setVariables(List.of(variable));
		evaluator.setDocumentProperties(List.of(new Property("title", new Value("", "Report"))));

		context = new EvaluationContext();
		entity = new Entity();
		// The space in this name is why the script test refers to it as the_title.
		entity.addProperty(new Property("the title", new Value("", "hello")));
		entity.addProperty(new Property("n", new Value("", "1234567")));
		entity.addProperty(new Property("d", new Value("", "3.5")));
		entity.addProperty(new Property("t", new Value("", "2020-01-02T10:30:00")));
		context.setEntity("req", entity);

		XSDResourceImpl resource = new XSDResourceImpl(URI.createURI("test.xsd"));
		// The schema is parsed from the string; the URI only names the resource.
		resource.load(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), null);
		schema = resource.getSchema();
	}

	private DataExpression data(String name)
	{
		return data(name, "req");
	}

	private DataExpression data(String name, String context)
	{
		DataExpression expression = new DataExpression(name, context);
		// Attaching the declaration gives the expression a type for formatting. A name with no
		// declaration, such as "missing", is still evaluated for the missing-data case.
		expression.setElement(schema.resolveElementDeclaration(name));
		return expression;
	}

	private String eval(IExpression expression) throws RPEException
	{
		return evaluator.evaluate(expression, context).getRawValue();
	}

	@Test
	public void constantsVariablesAndProperties() throws RPEException
	{
		assertEquals("abc", eval(new ConstantExpression("abc")));
		// The lowercase name still finds Project, so the lookup ignores case.
		assertEquals("Apollo", eval(new VariableExpression("project")));
		// An assignment made in the context takes precedence over the template variable of the
		// same name.
		context.getAssignments().put("Project", new Value("", "Gemini"));
		context.setVariable("date", "today");
		assertEquals("Gemini", eval(new VariableExpression("Project")));
		// A context variable set as "date" is read back under the rpe_ prefix.
		assertEquals("today", eval(new VariableExpression("rpe_date")));
		// An unknown variable gives an empty string, not the missing-data text.
		assertEquals("", eval(new VariableExpression("unknown")));
		assertEquals("Report", eval(new DocumentPropertyExpression("title")));
		assertEquals(System.getenv("PATH"), eval(new SystemPropertyExpression("PATH")));
	}

	@Test
	public void dataFormattedByTypeAndLocale() throws RPEException
	{
		// The int is printed with no grouping, the decimal gets the German comma, and the dateTime
		// uses the third configured pattern.
		assertEquals("1234567", eval(data("n")));
		assertEquals("3,5", eval(data("d")));
		assertEquals("02.01.2020 10:30", eval(data("t")));
		FormatInfo format = new FormatInfo();
		format.addProperty(new Property("date pattern", new Value("", "yyyy/MM/dd")));
		// A date pattern in the FormatInfo replaces the configured dateTime pattern for this call.
		assertEquals("2020/01/02", evaluator.evaluate(data("t"), context, true, format).getRawValue());
		// A property the entity lacks gives the configured missing-data text.
		assertEquals("n/a", eval(data("missing")));
	}

	@Test
	public void xhtmlDataIsCleaned() throws RPEException
	{
		Value p = new Value("p", null);
		p.addValue(new Value("text", "  a\n  b"));
		p.addValue(new Value("br", null));
		p.addValue(new Value("text", " c "));
		p.addValue(new Value("br", null));
		Value root = new Value("COMPLEX_VALUE", null);
		root.addValue(p);
		entity.addProperty(new Property("x", root));

		// Of the four children, the leading spaces and newline of the first text collapse to "a
		// b". The first br is kept and marked with an attribute of "true". The second text loses
		// only its leading space, and the trailing br is dropped, leaving three children.
		List<Value> children = evaluator.evaluate(data("x"), context).getValues().get(0).getValues();
		assertEquals(3, children.size());
		assertEquals("a b", children.get(0).getRawValue());
		assertEquals("true", children.get(1).getAttributes().get(0).getValue().getRawValue());
		assertEquals("c ", children.get(2).getRawValue());
		// A context name with no bound entity gives null rather than a value.
		assertNull(evaluator.evaluate(data("x", "nothing"), context));
	}

	@Test
	public void scriptBindsItsParts() throws RPEException
	{
		// the_title comes from "the title", num is the alias of n, Project is the variable, and x
		// comes from a context with no entity.
		ScriptExpression script = new ScriptExpression("the_title.toUpperCase() + '-' + num + '-' + Project + '-' + x");
		script.getParts().add(new ScriptExpressionPart(Kind.data, "the title", "req"));
		ScriptExpressionPart number = new ScriptExpressionPart(Kind.data, "n", "req");
		number.setAlias("num");
		script.getParts().add(number);
		script.getParts().add(new ScriptExpressionPart(Kind.variable, "Project", null));
		script.getParts().add(new ScriptExpressionPart(Kind.data, "x", "nothing"));
		script.getDataReferences().add(data("n"));
		script.getDataReferences().add(data("x", "nothing"));
		// The unbound x is rendered as "<x>" in the script's result.
		assertEquals("HELLO-1234567-Apollo-<x>", eval(script));

		// A script that does not parse evaluates to an empty string.
		assertEquals("", eval(new ScriptExpression("1 +")));
	}

	@Test
	public void styledTextBuildsTheStyleTree() throws RPEException
	{
		// The escaped tags become a strong element holding an i element holding "Hi". The color
		// tag becomes an element styled "color:red" whose br splits "a" and "b" with an empty
		// value between them.
		Value styled = evaluator.evaluate(new StyledTextExpression(
				"<range>&lt;strong&gt;&lt;i&gt;Hi</range><range><color=\"red\">a<br>b</color></range>"), context);
		Value strong = styled.getValues().get(0);
		assertEquals("strong", strong.getTag());
		assertEquals("Hi", strong.getValues().get(0).getValues().get(0).getRawValue());
		Value span = styled.getValues().get(1);
		assertEquals("color:red", span.getAttributes().get(0).getValue().getRawValue());
		assertEquals("[a, , b]", span.getValues().toString());
		StyledTextExpression open = new StyledTextExpression("<range>c</range><range>d");
		// The second range is never closed; the timeout makes sure evaluation still returns,
		// keeping only the closed range "c".
		Value closed = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> evaluator.evaluate(open, context));
		assertEquals(1, closed.getValues().size());
		assertEquals("[c]", closed.getValues().get(0).getValues().toString());
	}

	@Test
	public void resultTypesApplyPatternAndLocale() throws RPEException
	{
		ConstantExpression date = new ConstantExpression("2020-01-02");
		date.setResultType(ResultType.date);
		date.setProperty("pattern", "d. MMMM yyyy");
		date.setProperty("locale", "de_DE");
		// The German locale with pattern "d. MMMM yyyy" turns 2020-01-02 into "2. Januar 2020".
		assertEquals("2. Januar 2020", eval(date));
		ConstantExpression number = new ConstantExpression("1234.5");
		number.setResultType(ResultType.number);
		number.setProperty("pattern", "#,##0.00");
		number.setProperty("locale", "de_DE");
		// The German locale swaps the separators: "#,##0.00" formats 1234.5 as "1.234,50".
		assertEquals("1.234,50", eval(number));
		ConstantExpression currency = new ConstantExpression("1234.5");
		currency.setResultType(ResultType.currency);
		currency.setProperty("locale", "en_US");
		// With no pattern, the currency format of the en_US locale gives "$1,234.50".
		assertEquals("$1,234.50", eval(currency));
	}
}

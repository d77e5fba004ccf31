package com.ibm.rational.rpe.common.template.api.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.BaseExpression;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.DocumentPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.ResultType;
import com.ibm.rational.rpe.common.data.expression.ScriptExpression;
import com.ibm.rational.rpe.common.data.expression.ScriptExpressionPart;
import com.ibm.rational.rpe.common.data.expression.StyledTextExpression;
import com.ibm.rational.rpe.common.data.expression.SystemPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.VariableExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.api.TemplateLoader;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Style;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.TranslationUtils;

/**
 * Loads a template archive: unpacks it into the work folder and reads the one XML file at its root
 * that describes the template:
 * 
 * <pre>
 * &lt;template&gt;
 *   &lt;metadata&gt;&lt;property name="..."&gt;text&lt;/property&gt;...&lt;/metadata&gt;
 *   &lt;dataSources&gt;
 *     &lt;dataSource id="..." type="XML" schema="entry.xsd"&gt;
 *       &lt;description&gt;...&lt;/description&gt; &lt;configuration&gt;properties&lt;/configuration&gt;
 *     &lt;/dataSource&gt;
 *   &lt;/dataSources&gt;
 *   &lt;variables&gt;
 *     &lt;variable name="..." access="external" (more attributes)&gt;
 *       properties, &lt;value tag=".."&gt;, &lt;defaultValue tag=".."&gt;, &lt;configuration&gt;
 *     &lt;/variable&gt;
 *   &lt;/variables&gt;
 *   &lt;styles&gt;&lt;style id="..."&gt;format&lt;/style&gt;&lt;/styles&gt;
 *   &lt;masterPages&gt;&lt;masterPage name="..."&gt;format, &lt;pageHeader&gt;, &lt;pageFooter&gt;&lt;/masterPage&gt;&lt;/masterPages&gt;
 *   &lt;content&gt;elements&lt;/content&gt;
 * &lt;/template&gt;
 * </pre>
 * 
 * The variable's attributes and properties make its definition. An element's tag names its kind
 * in camel case (tableOfContents is the kind "table of contents"); its optional attribute query
 * names the data it iterates over: a path of element names below the query it is nested in (from
 * the root of the data for an outer query), read from the data source named by the attribute
 * source (by default, that of the enclosing query, else the first data source), whose instance the
 * data values of attribute handle read. The element is written once per instance; its properties
 * sort (property names, "-" before a descending one, comma separated), limit (the most instances)
 * and recursive (the depth to which the path's last element is looked for in itself) shape the
 * query; native filter and native sort are texts a REST data source passes on in its query
 * (${name} in the filter stands for the value of a variable). Its children are:
 * <ul>
 * <li>&lt;filter&gt;: the expression (as a value) an instance must make "true";</li>
 * <li>&lt;property name=".."&gt; and &lt;feature tag=".."&gt; (properties and features again): its format;</li>
 * <li>&lt;value&gt;: its value, and &lt;assign variable=".."&gt;: a value assigned to a variable, both
 * expressions: attribute type is constant (the default), variable, documentProperty, systemProperty,
 * styledText, data (attribute context is the query handle) or script (the code, with a
 * &lt;part kind=".." name=".." context=".." alias=".."/&gt; per value it uses); optional attributes
 * resultType, pattern and locale;</li>
 * <li>any other tag: a child element.</li>
 * </ul>
 * Other sections are skipped. When the template is translated to a locale, the
 * template_&lt;locale&gt;.properties at the root of the archive (or that of the nearest parent locale)
 * gives the translations: a constant value that is a key of it is replaced by its translation.
 */
public class TemplateLoaderImpl implements TemplateLoader
{
	private Credential credential = null;
	private TranslationUtils translationUtils = null;
	private File workDir = null;
	private List<DataSource> dataSources = null;
	private DataLink queryContext = null;
	private Properties translations = new Properties();

	public TemplateLoaderImpl(Credential credential, TranslationUtils translationUtils)
	{
		this.credential = credential;
		this.translationUtils = translationUtils;
	}

	public void init(String templatePath, String workDir) throws TemplateException
	{
		this.workDir = new File(workDir);
		try
		{
			ArchiveAccessImpl archive = new ArchiveAccessImpl();
			archive.init(TemplateFileUtils.getAsFile(templatePath, credential), workDir);
			archive.unzipAll();
		}
		catch (RPEException | IOException e)
		{
			throw new TemplateException(templatePath, e);
		}
	}

	public String getEntryPath(String entry) throws TemplateException
	{
		File file = new File(workDir, entry);
		if (!file.exists())
		{
			throw new TemplateException(Messages.getInstance().getMessage("template.load.error.no_entry", new String[] { entry }));
		}
		return file.getAbsolutePath();
	}

	public Template loadTemplate() throws TemplateException
	{
		File[] descriptions = workDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (descriptions == null || descriptions.length != 1)
		{
			throw new TemplateException(Messages.getInstance().getMessage("template.load.error.no_description"));
		}
		Template template = new Template();
		template.setLoader(this);
		dataSources = template.getDataset();
		try (InputStream in = new FileInputStream(descriptions[0]))
		{
			loadTranslations();
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			reader.nextTag();
			while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
			{
				String tag = reader.getLocalName();
				if ("metadata".equals(tag))
				{
					readProperties(reader, template.getMetadata());
				}
				else if ("dataSources".equals(tag))
				{
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
					{
						template.getDataset().add(readDataSource(reader));
					}
				}
				else if ("variables".equals(tag))
				{
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
					{
						template.getVariables().add(readVariable(reader));
					}
				}
				else if ("styles".equals(tag))
				{
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
					{
						Style style = new Style();
						style.setId(reader.getAttributeValue(null, "id"));
						style.setFormatInfo(readElement(reader).getFormatInfo());
						template.getStyles().add(style);
					}
				}
				else if ("masterPages".equals(tag))
				{
					while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
					{
						MasterPage page = new MasterPage();
						page.setName(reader.getAttributeValue(null, "name"));
						Element element = readElement(reader);
						page.setLayout(element.getFormatInfo());
						for (Element child : element.getElements())
						{
							if ("page header".equals(child.getName()))
							{
								page.setHeader(child);
							}
							else if ("page footer".equals(child.getName()))
							{
								page.setFooter(child);
							}
						}
						template.getMasterPages().put(page.getName(), page);
					}
				}
				else if ("content".equals(tag))
				{
					template.getContent().getElements().addAll(readElement(reader).getElements());
				}
				else
				{
					skip(reader);
				}
			}
		}
		catch (IOException | XMLStreamException e)
		{
			throw new TemplateException(descriptions[0].getName(), e);
		}
		return template;
	}

	private void loadTranslations() throws IOException
	{
		for (ULocale locale = translationUtils == null ? null : translationUtils.Template_Locale; locale != null; locale = locale.getFallback())
		{
			File file = new File(workDir, "template_" + locale + ".properties");
			if (file.isFile())
			{
				try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
				{
					translations.load(in);
				}
				return;
			}
		}
	}

	private DataSource readDataSource(XMLStreamReader reader) throws XMLStreamException, TemplateException
	{
		DataSource dataSource = new DataSource();
		dataSource.setDataSourceID(reader.getAttributeValue(null, "id"));
		dataSource.getModelSchema().setType(reader.getAttributeValue(null, "type"));
		String schema = reader.getAttributeValue(null, "schema");
		if (schema != null)
		{
			dataSource.getModelSchema().setSchema(getEntryPath(schema));
		}
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			if ("description".equals(reader.getLocalName()))
			{
				dataSource.setDescription(reader.getElementText());
			}
			else
			{
				dataSource.setConfigurationMetadata(readConfiguration(reader));
			}
		}
		return dataSource;
	}

	private TemplateVariable readVariable(XMLStreamReader reader) throws XMLStreamException
	{
		TemplateVariable variable = new TemplateVariable();
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			variable.getDefinition().addProperty(
				PropertyUtils.makeProperty(reader.getAttributeLocalName(i), null, reader.getAttributeValue(i)));
		}
		variable.setName(reader.getAttributeValue(null, "name"));
		variable.setAccess(new Value(null, reader.getAttributeValue(null, "access")));
		variable.setDefaultValue(new Value(null, ""));
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			String tag = reader.getLocalName();
			if ("property".equals(tag))
			{
				variable.getDefinition().addProperty(readProperty(reader));
			}
			else if ("value".equals(tag))
			{
				variable.setValue(new Value(reader.getAttributeValue(null, "tag"), reader.getElementText()));
			}
			else if ("defaultValue".equals(tag))
			{
				variable.setDefaultValue(new Value(reader.getAttributeValue(null, "tag"), reader.getElementText()));
			}
			else
			{
				variable.setConfigurationMetadata(readConfiguration(reader));
			}
		}
		return variable;
	}

	private ConfigurationMetadata readConfiguration(XMLStreamReader reader) throws XMLStreamException
	{
		ConfigurationMetadata configuration = new ConfigurationMetadata();
		readProperties(reader, configuration);
		return configuration;
	}

	private void readProperties(XMLStreamReader reader, Feature feature) throws XMLStreamException
	{
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			feature.addProperty(readProperty(reader));
		}
	}

	private Property readProperty(XMLStreamReader reader) throws XMLStreamException
	{
		String name = reader.getAttributeValue(null, "name");
		return PropertyUtils.makeProperty(name, null, reader.getElementText());
	}

	private Element readElement(XMLStreamReader reader) throws XMLStreamException
	{
		Element element = new Element();
		element.setName(reader.getLocalName().replaceAll("([A-Z])", " $1").toLowerCase());
		element.setQuery(reader.getAttributeValue(null, "query"));
		DataLink outer = queryContext;
		if (element.getQuery() != null)
		{
			String id = reader.getAttributeValue(null, "source");
			DataSource source = id == null && outer != null ? outer.getSource() : id == null && !dataSources.isEmpty() ? dataSources.get(0) : null;
			for (DataSource dataSource : dataSources)
			{
				source = dataSource.getDataSourceID().equals(id) ? dataSource : source;
			}
			if (source == null)
			{
				throw new XMLStreamException(Messages.getInstance().getMessage("template.load.error.no_datasource", new String[] { id }), reader.getLocation());
			}
			queryContext = new DataLink(reader.getAttributeValue(null, "handle"), element.getQuery(),
				outer != null && outer.getSource() == source ? outer : null, source);
			element.setDataLink(queryContext);
		}
		element.setFormatInfo(new FormatInfo(null, "format"));
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			String tag = reader.getLocalName();
			if ("value".equals(tag))
			{
				element.setExpression(readExpression(reader));
			}
			else if ("assign".equals(tag))
			{
				element.getAssignments().put(reader.getAttributeValue(null, "variable"), readExpression(reader));
			}
			else if ("filter".equals(tag))
			{
				element.setFilter(readExpression(reader));
			}
			else if (!readFormat(reader, element.getFormatInfo()))
			{
				element.getElements().add(readElement(reader));
			}
		}
		queryContext = outer;
		return element;
	}

	/** Reads a property or feature into the format; false when the tag is neither. */
	private boolean readFormat(XMLStreamReader reader, FormatInfo format) throws XMLStreamException
	{
		if ("property".equals(reader.getLocalName()))
		{
			format.addProperty(readProperty(reader));
			return true;
		}
		if (!"feature".equals(reader.getLocalName()))
		{
			return false;
		}
		FormatInfo feature = new FormatInfo(null, reader.getAttributeValue(null, "tag"));
		while (reader.nextTag() == XMLStreamConstants.START_ELEMENT)
		{
			readFormat(reader, feature);
		}
		format.addFeature(feature);
		return true;
	}

	private BaseExpression readExpression(XMLStreamReader reader) throws XMLStreamException
	{
		String type = reader.getAttributeValue(null, "type");
		String context = reader.getAttributeValue(null, "context");
		String resultType = reader.getAttributeValue(null, "resultType");
		String pattern = reader.getAttributeValue(null, "pattern");
		String locale = reader.getAttributeValue(null, "locale");
		StringBuilder text = new StringBuilder();
		List<ScriptExpressionPart> parts = new ArrayList<ScriptExpressionPart>();
		for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				ScriptExpressionPart part = new ScriptExpressionPart(ScriptExpressionPart.Kind.valueOf(reader.getAttributeValue(null, "kind")),
					reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "context"));
				part.setAlias(reader.getAttributeValue(null, "alias"));
				parts.add(part);
				skip(reader);
			}
			else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
			{
				text.append(reader.getText());
			}
		}
		String value = text.toString();
		BaseExpression expression = null;
		if ("script".equals(type))
		{
			ScriptExpression script = new ScriptExpression(value);
			script.getParts().addAll(parts);
			for (ScriptExpressionPart part : parts)
			{
				if (part.isData())
				{
					script.getDataReferences().add(new DataExpression(part.getName(), part.getContext()));
				}
			}
			expression = script;
		}
		else if ("variable".equals(type))
		{
			expression = new VariableExpression(value.trim());
		}
		else if ("documentProperty".equals(type))
		{
			expression = new DocumentPropertyExpression(value.trim());
		}
		else if ("systemProperty".equals(type))
		{
			expression = new SystemPropertyExpression(value.trim());
		}
		else if ("data".equals(type))
		{
			expression = new DataExpression(value.trim(), context);
		}
		else if ("styledText".equals(type))
		{
			expression = new StyledTextExpression(value);
		}
		else
		{
			expression = new ConstantExpression(translations.getProperty(value, value));
		}
		if (resultType != null)
		{
			expression.setResultType(ResultType.valueOf(resultType));
		}
		if (pattern != null)
		{
			expression.setProperty("pattern", pattern);
		}
		if (locale != null)
		{
			expression.setProperty("locale", locale);
		}
		return expression;
	}

	private void skip(XMLStreamReader reader) throws XMLStreamException
	{
		for (int depth = 1; depth > 0;)
		{
			int event = reader.next();
			depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
		}
	}
}

package com.ibm.rational.rpe.common.template.api.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.api.TemplateLoader;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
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
 * &lt;/template&gt;
 * </pre>
 * 
 * The variable's attributes and properties make its definition. Other sections are skipped.
 */
public class TemplateLoaderImpl implements TemplateLoader
{
	private Credential credential = null;
	private TranslationUtils translationUtils = null;
	private File workDir = null;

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
			throw new TemplateException("No entry " + entry + " in the template");
		}
		return file.getAbsolutePath();
	}

	public Template loadTemplate() throws TemplateException
	{
		File[] descriptions = workDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (descriptions == null || descriptions.length != 1)
		{
			throw new TemplateException("The template must hold one XML description at its root");
		}
		Template template = new Template();
		template.setLoader(this);
		try (InputStream in = new FileInputStream(descriptions[0]))
		{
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

	private void skip(XMLStreamReader reader) throws XMLStreamException
	{
		for (int depth = 1; depth > 0;)
		{
			int event = reader.next();
			depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
		}
	}
}

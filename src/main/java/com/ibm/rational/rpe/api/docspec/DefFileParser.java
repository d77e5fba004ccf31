package com.ibm.rational.rpe.api.docspec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.api.impl.ReportParser;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Reads a definition file, from which makeDocSpec makes a document specification. It is a
 * feature file (see ReportParser) with the root tag "Definition":
 * <pre>
 * &lt;feature tag="Definition"&gt;
 *   &lt;property name="docspec"&gt;&lt;value&gt;out/report.dsx&lt;/value&gt;&lt;/property&gt;
 *   &lt;feature tag="Template"&gt;&lt;property name="path"&gt;&lt;value&gt;report.dta&lt;/value&gt;&lt;/property&gt;&lt;/feature&gt;
 *   &lt;feature tag="Data source"&gt;
 *     &lt;property name="name"&gt;..&lt;/property&gt; &lt;property name="type"&gt;..&lt;/property&gt; &lt;property name="URI"&gt;..&lt;/property&gt;
 *   &lt;/feature&gt;
 * &lt;/feature&gt;
 * </pre>
 * "docspec", where the specification is saved, may be absent. Relative template and docspec
 * paths are taken from the folder of the definition file.
 */
public class DefFileParser
{
	private File defFile = null;
	private String docSpecPath = "";
	private List<String> templates = new ArrayList<String>();
	private List<Feature> dataSources = new ArrayList<Feature>();

	public DefFileParser(String defFilePath)
	{
		this.defFile = new File(defFilePath).getAbsoluteFile();
	}

	public void parse() throws RPEException
	{
		ReportParser parser = new ReportParser();
		parser.initDriver(defFile.toURI(), null);
		Feature root = parser.parseFeatureFile();
		String docSpec = PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(root, "docspec"), "");
		if (docSpec.length() != 0)
		{
			docSpecPath = resolve(docSpec);
		}
		for (Feature template : FeatureUtils.findFeatures(root, root.getTag() + "->Template"))
		{
			templates.add(resolve(PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(template, "path"), "")));
		}
		dataSources = FeatureUtils.findFeatures(root, root.getTag() + "->Data source");
	}

	private String resolve(String path)
	{
		File file = new File(path);
		return file.isAbsolute() || path.contains("://") ? path : new File(defFile.getParentFile(), path).getAbsolutePath();
	}

	public List<String> getTemplates()
	{
		return templates;
	}

	/**
	 * @return where the specification is saved, or "" when the definition names no place
	 */
	public String getDocSpecPath()
	{
		return docSpecPath;
	}

	/**
	 * Sets the properties the definition gives for the data source of the same name and type.
	 */
	public void configureDataSource(RPEDataSource ds)
	{
		String name = PropertyUtils.getPropertyRawValue(ds.getProperty("name"), "");
		String type = PropertyUtils.getPropertyRawValue(ds.getProperty("type"), "");
		for (Feature source : dataSources)
		{
			if (name.equals(PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(source, "name"), ""))
					&& type.equals(PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(source, "type"), "")))
			{
				for (Property prop : source.getProperties())
				{
					Property target = ds.getProperty(prop.getName());
					if (target == null)
					{
						ds.addProperty(prop);
					}
					else
					{
						target.setValue(new Value(null, PropertyUtils.getPropertyRawValue(prop, "")));
					}
				}
			}
		}
	}
}

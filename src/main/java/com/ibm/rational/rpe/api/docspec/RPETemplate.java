/*
 * A template entry: its properties, plus data sources and variables in the order added, an
 * optional metadata element and an availability flag that defaults to true. accept visits every
 * data source before any variable, between the template's begin and end callbacks. The metadata is
 * not visited, so the writer leaves it out of the file.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * A template of a document specification: its properties (path first), its read-only metadata,
 * and the data sources and variables it takes.
 */
public class RPETemplate extends RPEDocumentElement
{
	private List<RPEDataSource> dataSources = new ArrayList<RPEDataSource>();
	private List<RPEVariable> variables = new ArrayList<RPEVariable>();
	private RPEMetadata metadata = null;
	private boolean available = true;

	public RPETemplate(String path)
	{
		// Added before any other property, so path is the first property written, because
		// properties keep the order in which they were added.
		addProperty(PropertyUtils.makeProperty("path", null, path));
		getProperty("path").setRequired(true);
	}

	public List<RPEDataSource> getDataSources()
	{
		return dataSources;
	}

	public List<RPEVariable> getVariables()
	{
		return variables;
	}

	public void addDataSource(RPEDataSource ds)
	{
		dataSources.add(ds);
	}

	public void addVariable(RPEVariable variable)
	{
		variables.add(variable);
	}

	public RPEMetadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(RPEMetadata metadata)
	{
		this.metadata = metadata;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}

	@Override
	public void accept(DocumentSpecificationVisitor v) throws RPEException
	{
		v.beginVisitTemplate(this);
		for (RPEDataSource ds : dataSources)
		{
			ds.accept(v);
		}
		for (RPEVariable variable : variables)
		{
			variable.accept(v);
		}
		v.endVisitTemplate(this);
	}
}

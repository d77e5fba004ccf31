package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitable;
import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * An element of a document specification: a set of properties, kept in the order they were added.
 */
public class RPEDocumentElement implements DocumentSpecificationVisitable
{
	private Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public Property getProperty(String name)
	{
		return properties.get(name);
	}

	public void addProperty(Property property)
	{
		properties.put(property.getName(), property);
	}

	public void removeProperty(Property property)
	{
		properties.remove(property.getName());
	}

	/**
	 * The names of the properties: a copy, so that properties may be removed while it is walked.
	 */
	public Iterable<String> getProperties()
	{
		return new ArrayList<String>(properties.keySet());
	}

	/**
	 * A feature with the given tag that holds this element's properties.
	 */
	public Feature makeFeature(String tag)
	{
		Feature feature = new Feature(null, tag);
		for (Property property : properties.values())
		{
			feature.addProperty(property);
		}
		return feature;
	}

	public void accept(DocumentSpecificationVisitor v) throws RPEException
	{
	}
}

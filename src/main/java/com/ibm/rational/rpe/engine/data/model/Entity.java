package com.ibm.rational.rpe.engine.data.model;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.data.Property;

/**
 * One instance of a query's data: its properties in the order the load driver read them.
 */
public class Entity
{
	private List<Property> properties = new ArrayList<Property>();

	public List<Property> getProperties()
	{
		return properties;
	}

	public void addProperty(Property property)
	{
		properties.add(property);
	}
}

package com.ibm.rational.rpe.engine.load.model;

import com.ibm.rational.rpe.common.data.Property;

/**
 * A property waiting for its value (the content of an element still being read), with the
 * context of the entity it goes to.
 */
public class StackProperty
{
	private ContextToken context = null;
	private Property property = null;

	public StackProperty(ContextToken context, Property property)
	{
		this.context = context;
		this.property = property;
	}

	public ContextToken getContext()
	{
		return context;
	}

	public Property getProperty()
	{
		return property;
	}
}

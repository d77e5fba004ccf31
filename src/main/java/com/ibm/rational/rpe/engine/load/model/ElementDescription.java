package com.ibm.rational.rpe.engine.load.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A child element read as a property of its parent's instance: the child's local name, the
 * property name, what to take (an XML attribute of the child, or "_value" for its content) and
 * the conditions on the child's attributes.
 */
public class ElementDescription
{
	private String elementQuery = null;
	private String attributeName = null;
	private String elementValue = null;
	private List<AliasValue> clauses = new ArrayList<AliasValue>();

	public ElementDescription(String elementQuery, String attributeName, String elementValue)
	{
		this.elementQuery = elementQuery;
		this.attributeName = attributeName;
		this.elementValue = elementValue;
	}

	public String getElementQuery()
	{
		return elementQuery;
	}

	public String getAttributeName()
	{
		return attributeName;
	}

	public String getElementValue()
	{
		return elementValue;
	}

	public List<AliasValue> getClauses()
	{
		return clauses;
	}
}

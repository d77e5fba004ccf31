package com.ibm.rational.rpe.common.data.expression;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;

/**
 * A property of the current instance of a query: the query's handle (context) and the property's
 * name, with the schema declaration that gives its type.
 */
public class DataExpression extends BaseExpression
{
	private String qName = null;
	private String context = null;
	private XSDElementDeclaration element = null;
	private XSDAttributeDeclaration attribute = null;

	public DataExpression(String qName, String context)
	{
		this.qName = qName;
		this.context = context;
	}

	public String getQName()
	{
		return qName;
	}

	public String getContext()
	{
		return context;
	}

	public XSDElementDeclaration getElement()
	{
		return element;
	}

	public void setElement(XSDElementDeclaration element)
	{
		this.element = element;
	}

	public XSDAttributeDeclaration getAttribute()
	{
		return attribute;
	}

	public void setAttribute(XSDAttributeDeclaration attribute)
	{
		this.attribute = attribute;
	}
}

package com.ibm.rational.rpe.common.data.expression;

/**
 * A property of the output document.
 */
public class DocumentPropertyExpression extends BaseExpression
{
	private String name = null;

	public DocumentPropertyExpression(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

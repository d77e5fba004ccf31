/*
 * Holds the name of an environment variable, fixed at construction; nothing here looks the
 * variable up.
 */
package com.ibm.rational.rpe.common.data.expression;

/**
 * An environment variable.
 */
public class SystemPropertyExpression extends BaseExpression
{
	private String name = null;

	public SystemPropertyExpression(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

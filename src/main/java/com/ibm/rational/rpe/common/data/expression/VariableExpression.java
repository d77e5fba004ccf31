package com.ibm.rational.rpe.common.data.expression;

/**
 * A variable of the template or of the run.
 */
public class VariableExpression extends BaseExpression
{
	private String name = null;

	public VariableExpression(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

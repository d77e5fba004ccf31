/*
 * Keeps a fixed text, which may be null; it is set once in the constructor and never changed.
 */
package com.ibm.rational.rpe.common.data.expression;

/**
 * A text given as is.
 */
public class ConstantExpression extends BaseExpression
{
	private String value = null;

	public ConstantExpression(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}

package com.ibm.rational.rpe.common.data.expression;

/**
 * A text made of &lt;range&gt; parts, each with its style tags (strong, i, u, strike, color).
 */
public class StyledTextExpression extends ConstantExpression
{
	public StyledTextExpression(String value)
	{
		super(value);
	}
}

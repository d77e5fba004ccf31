/*
 * Holds what every expression kind shares: a result type that starts as auto, and a map of named
 * text properties.
 */
package com.ibm.rational.rpe.common.data.expression;

import java.util.HashMap;
import java.util.Map;

/**
 * The result type and the properties (pattern, locale) every expression has.
 */
public abstract class BaseExpression implements IExpression
{
	private ResultType resultType = ResultType.auto;
	private Map<String, String> properties = new HashMap<String, String>();

	public ResultType getResultType()
	{
		return resultType;
	}

	public void setResultType(ResultType resultType)
	{
		this.resultType = resultType;
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		// A repeated name replaces the earlier text, and HashMap also accepts a null name or
		// value.
		properties.put(name, value);
	}
}

package com.ibm.rational.rpe.common.data.expression;

/**
 * An expression of a template: a constant, a variable, a property, a data reference or a script,
 * evaluated by the engine into a value of its result type.
 */
public interface IExpression
{
	ResultType getResultType();

	/**
	 * @param name The property name, e.g. "pattern" or "locale".
	 * @return The property's text, or null if it is not set.
	 */
	String getProperty(String name);
}

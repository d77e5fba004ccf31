package com.ibm.rational.rpe.common.data.expression;

/**
 * The type an expression's result is converted to.
 */
public enum ResultType
{
	auto, text, date, currency, number
}

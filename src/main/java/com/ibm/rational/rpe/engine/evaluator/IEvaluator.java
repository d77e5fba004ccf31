package com.ibm.rational.rpe.engine.evaluator;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Evaluates the expressions of a template in an evaluation context.
 */
public interface IEvaluator
{
	Value evaluate(IExpression expression, EvaluationContext context) throws RPEException;

	Value evaluate(IExpression expression, EvaluationContext context, boolean useAssignments, FormatInfo fi) throws RPEException;
}

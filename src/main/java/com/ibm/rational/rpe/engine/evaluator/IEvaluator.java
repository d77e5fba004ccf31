package com.ibm.rational.rpe.engine.evaluator;

/**
 * Evaluates the expressions of a template in an evaluation context.
 */
public interface IEvaluator
{
}

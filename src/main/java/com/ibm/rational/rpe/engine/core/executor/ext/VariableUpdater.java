/*
 * Evaluates each of an element's variable assignments with the element's format info and stores
 * the result in the executor's assignments under the variable's name.
 */
package com.ibm.rational.rpe.engine.core.executor.ext;

import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.core.executor.IElementConsumer;
import com.ibm.rational.rpe.engine.core.executor.TemplateExecutor;

import java.util.Map;

/**
 * Applies an element's variable assignments, in their order, before the element is written.
 */
public class VariableUpdater implements IElementConsumer
{
	public boolean consume(Element element, TemplateExecutor executor) throws RPEException
	{
		for (Map.Entry<String, IExpression> assignment : element.getAssignments().entrySet())
		{
			// put replaces any value the name already held, so the latest element to assign a
			// variable sets what it holds.
			executor.getAssignments().put(assignment.getKey(), executor.evaluate(assignment.getValue(), element.getFormatInfo()));
		}
		// Always true: assignments never stop the element from being written.
		return true;
	}
}

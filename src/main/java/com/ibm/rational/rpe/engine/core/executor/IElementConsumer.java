package com.ibm.rational.rpe.engine.core.executor;

import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Sees each template element before the executor writes it.
 */
public interface IElementConsumer
{
	/**
	 * @return false to leave the element, with its children, out of the output.
	 */
	boolean consume(Element element, TemplateExecutor executor) throws RPEException;
}

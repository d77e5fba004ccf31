package com.ibm.rational.rpe.engine.core.executor.ext;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.core.executor.IElementConsumer;
import com.ibm.rational.rpe.engine.core.executor.TemplateExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Drops a table row that a template row element writes again, in the same table, with the same
 * content as before.
 */
public class UniqueRowProcessor implements IElementConsumer
{
	/** Per row element, the contents it was written with in its current table. */
	private Map<Element, Set<String>> written = new HashMap<Element, Set<String>>();

	public boolean consume(Element element, TemplateExecutor executor) throws RPEException
	{
		if ("table".equals(element.getName()))
		{
			for (Element row : element.getElements())
			{
				written.remove(row);
			}
			return true;
		}
		if (!"row".equals(element.getName()))
		{
			return true;
		}
		StringBuilder content = new StringBuilder();
		collect(element, executor, content);
		return written.computeIfAbsent(element, row -> new HashSet<String>()).add(content.toString());
	}

	private void collect(Element element, TemplateExecutor executor, StringBuilder content) throws RPEException
	{
		if (element.getExpression() != null)
		{
			append(executor.evaluate(element.getExpression(), element.getFormatInfo()), content);
		}
		content.append('\u0000');
		for (Element child : element.getElements())
		{
			collect(child, executor, content);
		}
	}

	private void append(Value value, StringBuilder content)
	{
		content.append(value.getTag()).append('\u0001').append(value.getRawValue());
		for (Value child : value.getValues())
		{
			append(child, content);
		}
	}
}

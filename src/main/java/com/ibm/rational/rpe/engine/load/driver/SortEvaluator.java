package com.ibm.rational.rpe.engine.load.driver;

import java.util.Comparator;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;

/**
 * Orders the instances of a data query by its sort clauses: numbers by value, other texts
 * alphabetically; a missing property sorts as an empty text.
 */
public class SortEvaluator implements Comparator<Entity>
{
	private ExecutionToken executionToken = null;

	public SortEvaluator(ExecutionToken executionToken)
	{
		this.executionToken = executionToken;
	}

	public int compare(Entity first, Entity second)
	{
		for (Pair<String, Boolean> clause : executionToken.getSort().getClauses())
		{
			String a = getText(first, clause.getFirst());
			String b = getText(second, clause.getFirst());
			int result;
			try
			{
				result = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			}
			catch (NumberFormatException e)
			{
				result = a.compareTo(b);
			}
			if (result != 0)
			{
				return clause.getSecond().booleanValue() ? result : -result;
			}
		}
		return 0;
	}

	private static String getText(Entity entity, String name)
	{
		Property property = PropertyUtils.findProperty(entity.getProperties(), name);
		return property == null || property.getValue() == null ? "" : getText(property.getValue()).trim(); //$NON-NLS-1$
	}

	/**
	 * The text of a value and of the values in it (an element's content).
	 */
	private static String getText(Value value)
	{
		StringBuilder text = new StringBuilder(value.getRawValue());
		for (Value child : value.getValues())
		{
			text.append(getText(child));
		}
		return text.toString();
	}
}

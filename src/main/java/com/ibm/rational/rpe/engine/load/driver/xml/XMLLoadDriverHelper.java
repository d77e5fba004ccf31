package com.ibm.rational.rpe.engine.load.driver.xml;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;

/**
 * What the XML load drivers share: the registered execution tokens, in the order they came, and
 * the entity the last hasNext found.
 */
public abstract class XMLLoadDriverHelper
{
	protected List<ExecutionToken> registeredExecutionTokens = new ArrayList<ExecutionToken>();
	protected Entity currentEntity = null;

	/**
	 * @return true if the token reads the property (an XML attribute's local name, or "_value").
	 */
	protected boolean isReferenceAttribute(ExecutionToken et, String name)
	{
		for (DataExpression reference : et.getReferences())
		{
			if (reference.getQName().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The nearest registered token whose query the token's query is nested in (through
	 *         the handles of its data link's contexts), or null for a query from the root.
	 */
	protected ExecutionToken getFirstRegisteredParent(ExecutionToken et)
	{
		for (DataLink context = et.getDataLink().getContext(); context != null; context = context.getContext())
		{
			for (ExecutionToken registered : registeredExecutionTokens)
			{
				if (registered.getDataLink().getHandle().equals(context.getHandle()))
				{
					return registered;
				}
			}
		}
		return null;
	}

	/**
	 * "a/b/c" gives "c".
	 */
	protected String getLastTokenFromQuery(String query)
	{
		return query.substring(query.lastIndexOf('/') + 1);
	}
}

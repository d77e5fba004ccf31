package com.ibm.rational.rpe.engine.data.execution;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.engine.load.model.ElementDescription;

/**
 * What a template asks of a load driver for one data query: the query (its data link), the
 * properties it reads (references, and child elements read as properties), its filter, sort and
 * limit (0 is no limit), its recursion, and the queries nested in it.
 */
public class ExecutionToken
{
	private String id = null;
	private int nrElements = 0;
	private DataLink dataLink = null;
	private boolean complexValue = false;
	private boolean elementInSequance = false;
	private int recursiveLevel = 0;
	private int recursiveSegments = 0;
	private TokenFilter filter = new TokenFilter();
	private TokenSort sort = new TokenSort();
	private List<ElementDescription> attributeElements = new ArrayList<ElementDescription>();
	private List<DataExpression> references = new ArrayList<DataExpression>();
	private List<ExecutionToken> executionTokens = new ArrayList<ExecutionToken>();

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getNrElements()
	{
		return nrElements;
	}

	public void setNrElements(int nrElements)
	{
		this.nrElements = nrElements;
	}

	public DataLink getDataLink()
	{
		return dataLink;
	}

	public void setDataLink(DataLink dataLink)
	{
		this.dataLink = dataLink;
	}

	public boolean isComplexValue()
	{
		return complexValue;
	}

	public void setComplexValue(boolean complexValue)
	{
		this.complexValue = complexValue;
	}

	public boolean isElementInSequance()
	{
		return elementInSequance;
	}

	public void setElementInSequance(boolean elementInSequance)
	{
		this.elementInSequance = elementInSequance;
	}

	/**
	 * @return The deepest level a recursive query reads; 0 for a query that is not recursive.
	 */
	public int getRecursiveLevel()
	{
		return recursiveLevel;
	}

	public void setRecursiveLevel(int recursiveLevel)
	{
		this.recursiveLevel = recursiveLevel;
	}

	/**
	 * @return How many segments at the end of the query repeat at each level.
	 */
	public int getRecursiveSegments()
	{
		return recursiveSegments;
	}

	public void setRecursiveSegments(int recursiveSegments)
	{
		this.recursiveSegments = recursiveSegments;
	}

	public boolean isRecursive()
	{
		return recursiveLevel > 0;
	}

	public TokenFilter getFilter()
	{
		return filter;
	}

	public void setFilter(TokenFilter filter)
	{
		this.filter = filter;
	}

	public TokenSort getSort()
	{
		return sort;
	}

	public void setSort(TokenSort sort)
	{
		this.sort = sort;
	}

	public List<ElementDescription> getAttributeElements()
	{
		return attributeElements;
	}

	public List<DataExpression> getReferences()
	{
		return references;
	}

	public List<ExecutionToken> getExecutionTokens()
	{
		return executionTokens;
	}

	public void addExecutionToken(ExecutionToken executionToken)
	{
		executionTokens.add(executionToken);
	}
}

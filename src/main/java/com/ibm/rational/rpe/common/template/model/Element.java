package com.ibm.rational.rpe.common.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.rational.rpe.common.data.expression.IExpression;

/**
 * A node of a template's content: its kind, its format and its children.
 */
public class Element
{
	private String name = null;
	private FormatInfo formatInfo = null;
	private List<Element> elements = new ArrayList<Element>();
	private IExpression expression = null;
	private Map<String, IExpression> assignments = new LinkedHashMap<String, IExpression>();
	private String query = null;
	private DataLink dataLink = null;
	private IExpression filter = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public FormatInfo getFormatInfo()
	{
		return formatInfo;
	}

	public void setFormatInfo(FormatInfo formatInfo)
	{
		this.formatInfo = formatInfo;
	}

	public List<Element> getElements()
	{
		return elements;
	}

	/** The element's value (text, path, URL, name...), or null. */
	public IExpression getExpression()
	{
		return expression;
	}

	public void setExpression(IExpression expression)
	{
		this.expression = expression;
	}

	/** Variable name to the expression assigned to it when the element is written, in order. */
	public Map<String, IExpression> getAssignments()
	{
		return assignments;
	}

	/** The data query the element iterates over, or null. */
	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}

	/** The data query the element is written once per instance of, or null. */
	public DataLink getDataLink()
	{
		return dataLink;
	}

	public void setDataLink(DataLink dataLink)
	{
		this.dataLink = dataLink;
	}

	/** The expression an instance of the data query must make "true" to be written, or null. */
	public IExpression getFilter()
	{
		return filter;
	}

	public void setFilter(IExpression filter)
	{
		this.filter = filter;
	}
}

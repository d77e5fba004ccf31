package com.ibm.rational.rpe.common.template.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a template's content: its kind, its format and its children.
 */
public class Element
{
	private String name = null;
	private FormatInfo formatInfo = null;
	private List<Element> elements = new ArrayList<Element>();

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
}

package com.ibm.rational.rpe.common.template.model;

/**
 * A page layout of a template, with its page header and footer.
 */
public class MasterPage
{
	private String name = null;
	private FormatInfo layout = null;
	private Element header = null;
	private Element footer = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public FormatInfo getLayout()
	{
		return layout;
	}

	public void setLayout(FormatInfo layout)
	{
		this.layout = layout;
	}

	/** The "page header" element, or null. */
	public Element getHeader()
	{
		return header;
	}

	public void setHeader(Element header)
	{
		this.header = header;
	}

	/** The "page footer" element, or null. */
	public Element getFooter()
	{
		return footer;
	}

	public void setFooter(Element footer)
	{
		this.footer = footer;
	}
}

/*
 * Pairs a style id with the FormatInfo holding its format; both start null until the setters are
 * called.
 */
package com.ibm.rational.rpe.common.template.model;

/**
 * A named style of a template.
 */
public class Style
{
	private String id = null;
	private FormatInfo formatInfo = null;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public FormatInfo getFormatInfo()
	{
		return formatInfo;
	}

	public void setFormatInfo(FormatInfo formatInfo)
	{
		this.formatInfo = formatInfo;
	}
}

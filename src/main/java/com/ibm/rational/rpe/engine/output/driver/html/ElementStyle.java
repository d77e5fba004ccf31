package com.ibm.rational.rpe.engine.output.driver.html;

/**
 * The CSS classes given to a format, and the element name they were made for (null: any).
 */
public class ElementStyle
{
	private final String elemName;
	private final String classes;

	public ElementStyle(String elemName, String classes)
	{
		this.elemName = elemName;
		this.classes = classes;
	}

	public String getElemName()
	{
		return elemName;
	}

	public String getClasses()
	{
		return classes;
	}
}

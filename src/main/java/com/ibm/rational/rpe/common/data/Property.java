/*
 * A named value with the flags a specification stores: required (default false), editable and
 * visible (default true), and an optional tag and type. The three-argument constructor delegates
 * to the two-argument one, then sets the tag. The value may be null, and the writer then writes no
 * value element.
 */
package com.ibm.rational.rpe.common.data;

/**
 * A named value with the flags that the document specification keeps.
 */
public class Property
{
	private String name = null;
	private String tag = null;
	private String type = null;
	private Value value = null;
	/**
	 * These defaults match what DocumentSpecificationWriter omits, so a property whose flags keep
	 * their defaults is written with no flag attributes.
	 */
	private boolean required = false;
	private boolean editable = true;
	private boolean visible = true;

	public Property()
	{
	}

	public Property(String name, Value value)
	{
		this.name = name;
		this.value = value;
	}

	public Property(String name, String tag, Value value)
	{
		this(name, value);
		this.tag = tag;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTag()
	{
		return tag;
	}

	public Value getValue()
	{
		return value;
	}

	public void setValue(Value value)
	{
		this.value = value;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isRequired()
	{
		return required;
	}

	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}

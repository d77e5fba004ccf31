package com.ibm.rational.rpe.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A value: a tag (may be null or "") and a content, which is a raw string for
 * plain values. A value may hold child values and attributes (styled text, XHTML).
 */
public class Value
{
	private String tag = null;
	private Object content = null;
	private List<Value> values = new ArrayList<Value>();
	private List<Property> attributes = new ArrayList<Property>();

	public Value()
	{
	}

	public Value(String tag, Object content)
	{
		this.tag = tag;
		this.content = content;
	}

	public String getTag()
	{
		return tag;
	}

	public Object getContent()
	{
		return content;
	}

	public void setContent(Object content)
	{
		this.content = content;
	}

	public String getRawValue()
	{
		return content == null ? "" : content.toString();
	}

	public List<Value> getValues()
	{
		return values;
	}

	public void addValue(Value value)
	{
		values.add(value);
	}

	public List<Property> getAttributes()
	{
		return attributes;
	}

	public void addAttribute(Property attribute)
	{
		attributes.add(attribute);
	}

	@Override
	public String toString()
	{
		return getRawValue();
	}
}

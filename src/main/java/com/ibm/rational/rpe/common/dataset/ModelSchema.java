package com.ibm.rational.rpe.common.dataset;

/**
 * The schema of a data source: its type (XML, REST v2...) and its XSD schema location.
 */
public class ModelSchema
{
	private String type = null;
	private String schema = null;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}
}

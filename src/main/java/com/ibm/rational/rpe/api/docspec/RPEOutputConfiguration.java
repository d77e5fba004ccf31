/*
 * Configuration of one output type: its properties, the type name it applies to, and that type's
 * configurator element. Both stay null until they are set.
 */
package com.ibm.rational.rpe.api.docspec;

/**
 * The configuration properties of one output type and its configurator.
 */
public class RPEOutputConfiguration extends RPEDocumentElement
{
	private String type = null;
	private RPEOutputConfigurator configurator = null;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public RPEOutputConfigurator getConfigurator()
	{
		return configurator;
	}

	public void setConfigurator(RPEOutputConfigurator configurator)
	{
		this.configurator = configurator;
	}
}

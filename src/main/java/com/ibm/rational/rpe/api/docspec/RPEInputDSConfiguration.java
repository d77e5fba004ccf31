/*
 * Configuration of one data-source type: its properties, the type name it applies to, and that
 * type's configurator element. Both type and configurator stay null until they are set.
 */
package com.ibm.rational.rpe.api.docspec;

/**
 * The configuration properties of one data-source type and its configurator.
 */
public class RPEInputDSConfiguration extends RPEDocumentElement
{
	private String type = null;
	private RPEInputDSConfigurator dsConfigurator = null;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public RPEInputDSConfigurator getDSConfigurator()
	{
		return dsConfigurator;
	}

	public void setDSConfigurator(RPEInputDSConfigurator dsConfigurator)
	{
		this.dsConfigurator = dsConfigurator;
	}
}

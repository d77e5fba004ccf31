/*
 * Describes one template variable: its name, its access, current and default values as Value
 * objects, a definition feature and optional configuration metadata.
 */
package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Value;

/**
 * A variable declared by a template.
 */
public class TemplateVariable
{
	private String name = null;
	private Value access = null;
	private Value value = null;
	private Value defaultValue = null;
	/**
	 * Created eagerly, so getDefinition never returns null and callers fill it in place; every
	 * other field starts null until its setter is called.
	 */
	private Feature definition = new Feature();
	private ConfigurationMetadata configurationMetadata = null;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Value getAccess()
	{
		return access;
	}

	public void setAccess(Value access)
	{
		this.access = access;
	}

	public Value getValue()
	{
		return value;
	}

	public void setValue(Value value)
	{
		this.value = value;
	}

	public Value getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(Value defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public Feature getDefinition()
	{
		return definition;
	}

	public ConfigurationMetadata getConfigurationMetadata()
	{
		return configurationMetadata;
	}

	public void setConfigurationMetadata(ConfigurationMetadata configurationMetadata)
	{
		this.configurationMetadata = configurationMetadata;
	}
}

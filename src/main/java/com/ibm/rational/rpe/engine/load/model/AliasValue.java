package com.ibm.rational.rpe.engine.load.model;

/**
 * A condition on an attribute: its name and the value it must have.
 */
public class AliasValue
{
	private String aliasName = null;
	private String aliasValue = null;

	public AliasValue(String aliasName, String aliasValue)
	{
		this.aliasName = aliasName;
		this.aliasValue = aliasValue;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public String getAliasValue()
	{
		return aliasValue;
	}
}

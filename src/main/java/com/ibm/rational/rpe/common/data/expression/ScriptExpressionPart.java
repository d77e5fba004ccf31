package com.ibm.rational.rpe.common.data.expression;

/**
 * A value a script uses: bound as a script variable under its name (spaces as "_") or its alias.
 */
public class ScriptExpressionPart
{
	public enum Kind
	{
		data, variable, documentProperty, systemProperty
	}

	private Kind kind = null;
	private String name = null;
	private String context = null;
	private String alias = null;

	/**
	 * @param kind What the name refers to.
	 * @param name The name of the property or variable.
	 * @param context The query handle of a data part, else null.
	 */
	public ScriptExpressionPart(Kind kind, String name, String context)
	{
		this.kind = kind;
		this.name = name;
		this.context = context;
	}

	public boolean isData()
	{
		return kind == Kind.data;
	}

	public boolean isVariable()
	{
		return kind == Kind.variable;
	}

	public boolean isDocumentProperty()
	{
		return kind == Kind.documentProperty;
	}

	public boolean isSystemProperty()
	{
		return kind == Kind.systemProperty;
	}

	public String getName()
	{
		return name;
	}

	public String getContext()
	{
		return context;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}
}

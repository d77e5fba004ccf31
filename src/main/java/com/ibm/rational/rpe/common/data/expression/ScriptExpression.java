package com.ibm.rational.rpe.common.data.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * A JavaScript snippet, the parts it uses, and the data expressions that type its data parts.
 */
public class ScriptExpression extends BaseExpression
{
	private String code = null;
	private List<ScriptExpressionPart> parts = new ArrayList<ScriptExpressionPart>();
	private List<DataExpression> dataReferences = new ArrayList<DataExpression>();

	public ScriptExpression(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public List<ScriptExpressionPart> getParts()
	{
		return parts;
	}

	public List<DataExpression> getDataReferences()
	{
		return dataReferences;
	}
}

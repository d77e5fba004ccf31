package com.ibm.rational.rpe.engine.data.execution;

import com.ibm.rational.rpe.common.data.expression.IExpression;

/**
 * The filter of a data query: an expression each instance must make "true", or none.
 */
public class TokenFilter
{
	private IExpression altairFilter = null;

	public boolean isAltairFiler()
	{
		return altairFilter != null;
	}

	public IExpression getAltairFilter()
	{
		return altairFilter;
	}

	public void setAltairFilter(IExpression altairFilter)
	{
		this.altairFilter = altairFilter;
	}
}

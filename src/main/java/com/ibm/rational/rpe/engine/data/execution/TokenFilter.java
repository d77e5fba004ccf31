package com.ibm.rational.rpe.engine.data.execution;

import com.ibm.rational.rpe.common.data.expression.IExpression;

/**
 * The filter of a data query: an expression each instance must make "true", or none; or a native
 * filter, a query text the data source applies itself.
 */
public class TokenFilter
{
	private IExpression altairFilter = null;
	private String nativeFilter = null;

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

	public boolean isNative()
	{
		return nativeFilter != null;
	}

	public String getNativeFilter()
	{
		return nativeFilter;
	}

	public void setNativeFilter(String nativeFilter)
	{
		this.nativeFilter = nativeFilter;
	}
}

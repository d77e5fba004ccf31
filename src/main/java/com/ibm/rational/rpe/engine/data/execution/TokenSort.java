package com.ibm.rational.rpe.engine.data.execution;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.utils.Pair;

/**
 * The sort of a data query: property names, each ascending (true) or descending, most
 * significant first; or a native sort, a sort text the data source applies itself.
 */
public class TokenSort
{
	private List<Pair<String, Boolean>> clauses = new ArrayList<Pair<String, Boolean>>();
	private String nativeSort = null;

	public List<Pair<String, Boolean>> getClauses()
	{
		return clauses;
	}

	public boolean isNative()
	{
		return nativeSort != null;
	}

	public String getNativeSort()
	{
		return nativeSort;
	}

	public void setNativeSort(String nativeSort)
	{
		this.nativeSort = nativeSort;
	}
}

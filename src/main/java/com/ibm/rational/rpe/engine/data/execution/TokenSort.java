package com.ibm.rational.rpe.engine.data.execution;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.utils.Pair;

/**
 * The sort of a data query: property names, each ascending (true) or descending, most
 * significant first.
 */
public class TokenSort
{
	private List<Pair<String, Boolean>> clauses = new ArrayList<Pair<String, Boolean>>();

	public List<Pair<String, Boolean>> getClauses()
	{
		return clauses;
	}
}

package com.ibm.rational.rpe.engine.load.model;

import java.util.Objects;

/**
 * An element met in the data, or asked for: the id of its execution token (empty when no token
 * reads it), its recursion level and its path of local names. Equal when all three are equal.
 */
public class ContextToken
{
	private String id = null;
	private String level = null;
	private String query = null;

	public ContextToken(String id, String level, String query)
	{
		this.id = id;
		this.level = level;
		this.query = query;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getLevel()
	{
		return level;
	}

	public String getQuery()
	{
		return query;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ContextToken))
		{
			return false;
		}
		ContextToken other = (ContextToken) obj;
		return Objects.equals(id, other.id) && Objects.equals(level, other.level)
				&& Objects.equals(query, other.query);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, level, query);
	}

	@Override
	public String toString()
	{
		return id + "[" + level + "] " + query; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

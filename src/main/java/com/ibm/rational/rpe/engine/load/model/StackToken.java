package com.ibm.rational.rpe.engine.load.model;

import com.ibm.rational.rpe.engine.data.model.Entity;

/**
 * An entity parked until its element ends, with the context it belongs to.
 */
public class StackToken
{
	private ContextToken contextToken = null;
	private Entity entity = null;

	public StackToken(ContextToken contextToken, Entity entity)
	{
		this.contextToken = contextToken;
		this.entity = entity;
	}

	public ContextToken getContextToken()
	{
		return contextToken;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public void setEntity(Entity entity)
	{
		this.entity = entity;
	}
}

/*
 * Holds two values of possibly different types, set once at construction and read back unchanged.
 */
package com.ibm.rational.rpe.common.utils;

public class Pair<A, B>
{
	private A first;
	private B second;

	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}
}

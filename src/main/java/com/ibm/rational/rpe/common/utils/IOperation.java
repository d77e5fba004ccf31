package com.ibm.rational.rpe.common.utils;

/**
 * A piece of work handed to SynchronisedExecutor.
 */
public interface IOperation
{
	void execute();
}

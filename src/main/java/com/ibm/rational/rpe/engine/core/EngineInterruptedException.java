package com.ibm.rational.rpe.engine.core;

/**
 * Ends a run that was stopped or cancelled. It is no RPEException, so that the handlers of
 * those don't swallow it.
 */
public class EngineInterruptedException extends Exception
{
	private static final long serialVersionUID = 1L;
}

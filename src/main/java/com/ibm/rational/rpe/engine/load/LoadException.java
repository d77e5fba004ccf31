package com.ibm.rational.rpe.engine.load;

/**
 * A failure of a load driver: the data source can't be opened or read.
 */
public class LoadException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LoadException(Throwable cause)
	{
		super(cause);
	}

	public LoadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

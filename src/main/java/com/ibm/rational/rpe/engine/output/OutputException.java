package com.ibm.rational.rpe.engine.output;

/**
 * Unchecked failure of an output driver.
 */
public class OutputException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public OutputException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package com.ibm.rational.rpe.common.utils;

/**
 * Runs each operation on its own thread, one operation at a time.
 */
public class SynchronisedExecutor
{
	private static final SynchronisedExecutor instance = new SynchronisedExecutor();

	private final Object lock = new Object();

	public static SynchronisedExecutor getInstance()
	{
		return instance;
	}

	/** Starts a thread that runs the operation once no other operation runs; returns the thread. */
	public Thread execute(final IOperation operation)
	{
		Thread thread = new Thread(() -> {
			synchronized (lock)
			{
				operation.execute();
			}
		});
		thread.start();
		return thread;
	}
}

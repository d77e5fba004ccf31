/*
 * Checks that SynchronisedExecutor.getInstance().execute runs each operation on a new thread,
 * which it returns, and never lets two operations overlap.
 */
package com.ibm.rational.rpe.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SynchronisedExecutorTest
{
	@Test
	void runsOperationsOneAtATimeEachOnItsOwnThread() throws Exception
	{
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		IOperation operation = () -> {
			threads.add(Thread.currentThread());
			// running counts the operations in progress, and most keeps the largest count seen. A
			// value above 1 would mean two operations overlapped.
			most.accumulateAndGet(running.incrementAndGet(), Math::max);
			try
			{
				// The 50 ms sleep widens the window in which an overlap would show.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			running.decrementAndGet();
		};
		Thread[] started = new Thread[3];
		for (int i = 0; i < started.length; i++)
			started[i] = SynchronisedExecutor.getInstance().execute(operation);
		for (Thread t : started)
			t.join();
		assertEquals(1, most.get());
		// Three distinct threads, none of them the test thread, show that each call got a thread
		// of its own.
		assertEquals(3, threads.size());
		assertFalse(threads.contains(Thread.currentThread()));
	}
}

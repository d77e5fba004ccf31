package com.ibm.rational.rpe.engine.core.executor.ext;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.rational.rpe.common.log.RPELog;

/**
 * Writes the debug-mode trace lines of a run to the log file.
 */
public class TraceUtil
{
	public synchronized void trace(String message)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [trace] " + message; //$NON-NLS-1$ //$NON-NLS-2$
		try (PrintWriter out = new PrintWriter(new FileWriter(RPELog.getInstance().getLogPath(), true)))
		{
			out.println(line);
		}
		catch (IOException e)
		{
			System.err.println(line);
		}
	}
}

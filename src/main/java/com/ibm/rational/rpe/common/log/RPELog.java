package com.ibm.rational.rpe.common.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.AppUtils;

/**
 * The engine's log: one line per message, with its id, its text and its cause, appended to
 * the file named by the system property com.ibm.rational.rpe.log, else rpe.log in the
 * temporary area.
 */
public class RPELog
{
	public static final String LOG_PROPERTY = "com.ibm.rational.rpe.log";

	private static RPELog instance = null;

	public static synchronized RPELog getInstance()
	{
		if (instance == null)
		{
			instance = new RPELog();
		}
		return instance;
	}

	public String getLogPath()
	{
		return System.getProperty(LOG_PROPERTY, AppUtils.getProductTemparea() + "/rpe.log");
	}

	public synchronized void logMessage(String id, String[] args, Throwable cause, Messages messages)
	{
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		line.append(" [").append(id).append("] ").append(messages.getMessage(id, args));
		if (cause != null)
		{
			line.append(" - ").append(cause);
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(getLogPath(), true)))
		{
			out.println(line);
		}
		catch (IOException e)
		{
			System.err.println(line);
		}
	}
}

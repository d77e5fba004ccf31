package com.ibm.rational.rpe.common.utils;

import java.io.IOException;

import com.ibm.rational.rpe.common.resources.Messages;

/**
 * Runs an operating-system command line through the system shell.
 */
public class SystemRunner
{
	/** Runs the command, waits for it and fails when it exits with a non-zero code. */
	public static void runCommand(String command) throws IOException, InterruptedException
	{
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
		builder.inheritIO();
		int code = builder.start().waitFor();
		if (code != 0)
		{
			throw new IOException(Messages.getInstance().getMessage("utils.system.error.exit_code", new String[] { String.valueOf(code), command }));
		}
	}
}

package com.ibm.rational.rpe.common.utils;

/**
 * Facts about the system the engine runs on.
 */
public class SystemUtils
{
	public static boolean isOSWin()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}

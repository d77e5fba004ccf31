/*
 * Gives the engine version and the build number as fixed text constants through static getters.
 */
package com.ibm.rational.rpe.common.defs;

public class BuildInfo
{
	private static final String ENGINE_VERSION = "1.1.2.2";
	private static final String BUILD_NUMBER = "1";

	public static String getEngineVersion()
	{
		return ENGINE_VERSION;
	}

	public static String getBuildNumber()
	{
		return BUILD_NUMBER;
	}
}

package com.ibm.rational.rpe.engine.core.mc;

public class MCURLUtils
{
	/**
	 * Returns the last path segment of a URL, e.g. the job UUID of a job URL; a trailing "/" is
	 * ignored.
	 */
	public static String getLastSegment(String url)
	{
		String path = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		return path.substring(path.lastIndexOf('/') + 1);
	}
}

/*
 * Parses numbers from text, trimming it first and returning the caller's default instead of
 * throwing when the text does not hold a number of that kind.
 */
package com.ibm.rational.rpe.common.utils;

/**
 * Number parsing that gives the default for a null or malformed text.
 */
public class NumberUtils
{
	public static int parseInt(String text, int defaultValue)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static double parseDouble(String text, double defaultValue)
	{
		try
		{
			return Double.parseDouble(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static float parseFloat(String text, float defaultValue)
	{
		try
		{
			return Float.parseFloat(text.trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public static int parseHexa(String text, int defaultValue)
	{
		try
		{
			// Radix 16 accepts digits of either case and an optional sign but no "0x" prefix: "ff"
			// gives 255, while "0xff" gives the default.
			return Integer.parseInt(text.trim(), 16);
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}
}

package com.ibm.rational.rpe.common.utils;

import com.ibm.icu.lang.UCharacter;

/**
 * Locale-independent text helpers built on ICU.
 */
public class ICU4JUtils
{
	/**
	 * Compares two texts by their Unicode case folding, so e.g. "STRASSE" equals "straße".
	 * @return true if both are null or both fold to the same text.
	 */
	public static boolean equalsIgnoreCase(String first, String second)
	{
		if (first == null || second == null)
		{
			return first == second;
		}
		return UCharacter.foldCase(first, true).equals(UCharacter.foldCase(second, true));
	}
}

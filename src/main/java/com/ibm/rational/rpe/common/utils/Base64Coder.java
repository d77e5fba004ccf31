/*
 * Encodes text as standard Base64 of its UTF-8 bytes, e.g. "ab" gives "YWI=".
 */
package com.ibm.rational.rpe.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder
{
	public static String encodeString(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}

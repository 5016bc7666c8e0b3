package com.belrebex.android.bluriver;

/**
 * Base64 for the login credentials; lineSep breaks the output into MIME lines of 76 characters.
 */
public class Base64
{
	public static String encodeToString(byte[] input, boolean lineSep)
	{
		if (lineSep)
			return java.util.Base64.getMimeEncoder().encodeToString(input);
		return java.util.Base64.getEncoder().encodeToString(input);
	}
}

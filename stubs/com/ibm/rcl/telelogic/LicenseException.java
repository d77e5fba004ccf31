// Stand-in for the licence library, which can't be had here: it refuses every licence.
package com.ibm.rcl.telelogic;

public class LicenseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseException(String message)
	{
		super(message);
	}

	public String getLicenseError()
	{
		return getMessage();
	}
}

// Stand-in for the licence library, which can't be had here: it refuses every licence.
package com.ibm.rcl.telelogic;

public class License
{
	public void Out() throws LicenseException
	{
		throw new LicenseException("No licence is available");
	}

	public void In() throws LicenseException
	{
		throw new LicenseException("No licence is checked out");
	}
}

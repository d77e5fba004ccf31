// Stand-in for the licence library, which can't be had here: it refuses every licence.
package com.ibm.rcl.telelogic;

public class LicenseControlFactory
{
	public static LicenseControl getLicenseControl(String licenseFile, int[] date) throws LicenseException
	{
		throw new LicenseException("No licence server is available");
	}

	public static License newLicense(int[] feature, String key, int a, int b, int c, int[] days)
	{
		return new License();
	}
}

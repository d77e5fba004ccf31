// Stand-in for the licence library, which can't be had here: it refuses every licence.
package com.ibm.rcl.telelogic;

public class LicenseControl
{
	public void setHeartbeatListener(Object listener)
	{
	}
}

/*
 * Holds a user name, password and cookie string for a connection; each field may be null, and the
 * three-argument constructor delegates to the two-argument one before setting the cookies.
 */
package com.ibm.rational.rpe.common.utils;

public class Credential
{
	private String username = null;
	private String password = null;
	private String cookies = null;

	public Credential()
	{
	}

	public Credential(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public Credential(String username, String password, String cookies)
	{
		this(username, password);
		this.cookies = cookies;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getCookies()
	{
		return cookies;
	}

	public void setCookies(String cookies)
	{
		this.cookies = cookies;
	}
}

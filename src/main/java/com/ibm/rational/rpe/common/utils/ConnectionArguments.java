package com.ibm.rational.rpe.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers of the requests made to a data source, and how its credential is sent: "Basic"
 * (also when no method is named) sends the user name and password as Basic authentication, any
 * other method sends only the cookies.
 */
public class ConnectionArguments
{
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private String authenticationMethod = null;

	public void setAcceptHeader(String acceptHeader)
	{
		addHeader("Accept", acceptHeader); //$NON-NLS-1$
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	/**
	 * @param extraHeaders Headers, one a line, each "name: value".
	 */
	public void addExtraHeaders(String extraHeaders)
	{
		if (extraHeaders == null)
		{
			return;
		}
		for (String line : extraHeaders.split("\r?\n")) //$NON-NLS-1$
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * A header without a value is not sent.
	 */
	public void addHeader(String name, String value)
	{
		if (name != null && value != null && value.trim().length() > 0)
		{
			headers.put(name, value);
		}
	}

	public Iterable<String> getHeadersNames()
	{
		return headers.keySet();
	}

	public String getHeaderValue(String name)
	{
		return headers.get(name);
	}
}

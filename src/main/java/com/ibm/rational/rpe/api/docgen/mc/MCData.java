package com.ibm.rational.rpe.api.docgen.mc;

/**
 * Where and how a document generation reports to the management console: the console's host URL
 * (no trailing "/"), the credentials, the run's description fields and the URL of its job. Reporting
 * is enabled until MAX_ERRORS calls in a row have failed; any successful call resets the count.
 */
public class MCData
{
	public static final int MAX_ERRORS = 3;

	private String hostURL = null;
	private String user = null;
	private String password = null;
	private String executedFrom = "";
	private String executedBy = "";
	private String executedOn = "";
	private String docgenType = "";
	private String jobURL = null;
	private int errorCount = 0;

	public MCData()
	{
	}

	public String getHostURL()
	{
		return hostURL;
	}

	public void setHostURL(String hostURL)
	{
		this.hostURL = hostURL;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getExecutedFrom()
	{
		return executedFrom;
	}

	public void setExecutedFrom(String executedFrom)
	{
		this.executedFrom = executedFrom;
	}

	public String getExecutedBy()
	{
		return executedBy;
	}

	public void setExecutedBy(String executedBy)
	{
		this.executedBy = executedBy;
	}

	public String getExecutedOn()
	{
		return executedOn;
	}

	public void setExecutedOn(String executedOn)
	{
		this.executedOn = executedOn;
	}

	public String getDocgenType()
	{
		return docgenType;
	}

	public void setDocgenType(String docgenType)
	{
		this.docgenType = docgenType;
	}

	public String getJobURL()
	{
		return jobURL;
	}

	public void setJobURL(String jobURL)
	{
		this.jobURL = jobURL;
	}

	public synchronized boolean isEnabled()
	{
		return errorCount < MAX_ERRORS;
	}

	public synchronized void incErrorCount()
	{
		errorCount++;
	}

	public synchronized void resetErrorCount()
	{
		errorCount = 0;
	}
}

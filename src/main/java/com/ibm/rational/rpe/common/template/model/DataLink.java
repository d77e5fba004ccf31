package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.dataset.DataSource;

/**
 * A data query of a template: its handle, its path of element names below the query it is
 * nested in (its context; null for a query from the root of the data), and the data source it
 * reads. A segment may carry a cast, the type of the element, as in "items/item(Task)".
 */
public class DataLink
{
	private String handle = null;
	private String relativeQName = null;
	private DataLink context = null;
	private DataSource source = null;

	public DataLink(String handle, String relativeQName, DataLink context, DataSource source)
	{
		this.handle = handle;
		this.relativeQName = relativeQName;
		this.context = context;
		this.source = source;
	}

	public String getHandle()
	{
		return handle;
	}

	public String getRelativeQName()
	{
		return relativeQName;
	}

	public DataLink getContext()
	{
		return context;
	}

	public DataSource getSource()
	{
		return source;
	}

	public String getAbsoluteQName()
	{
		return context == null ? relativeQName : context.getAbsoluteQName() + "/" + relativeQName; //$NON-NLS-1$
	}

	public String getAbsoluteQNameNoCast()
	{
		return getAbsoluteQName().replaceAll("\\([^)]*\\)", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return The cast of the last segment, or null.
	 */
	public String getCast()
	{
		int start = relativeQName.lastIndexOf('(');
		return start > relativeQName.lastIndexOf('/') && relativeQName.endsWith(")") //$NON-NLS-1$
				? relativeQName.substring(start + 1, relativeQName.length() - 1) : null;
	}
}

/*
 * A configuration metadata element: its properties plus a stored type string.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEConfigMetadata extends RPEDocumentElement
{
	private String type = null;

	public void setType(String type)
	{
		this.type = type;
	}
}

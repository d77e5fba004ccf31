// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class WriteProtection
{
	private boolean readOnlyRecommended;
	public boolean getReadOnlyRecommended() { return readOnlyRecommended; }
	public void setReadOnlyRecommended(boolean value) { readOnlyRecommended = value; }
}

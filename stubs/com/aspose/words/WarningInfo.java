// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class WarningInfo
{
	public int getWarningType() { return 0; }
	public String getDescription() { return null; }
}

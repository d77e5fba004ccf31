// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class TabStopCollection
{
	public int getCount() { return 0; }
	public double getPositionByIndex(int index) { return 0; }
}

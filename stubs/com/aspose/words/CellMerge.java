// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class CellMerge
{
	public static final int NONE = 0;
	public static final int FIRST = 1;
	public static final int PREVIOUS = 2;
}

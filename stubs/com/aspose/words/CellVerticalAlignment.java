// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class CellVerticalAlignment
{
	public static final int TOP = 0;
	public static final int CENTER = 1;
	public static final int BOTTOM = 2;
}

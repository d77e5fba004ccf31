// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ShapeType
{
	public static final int IMAGE = 0;
	public static final int TEXT_PLAIN_TEXT = 1;
}

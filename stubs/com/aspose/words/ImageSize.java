// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ImageSize
{
	public double getWidthPoints() { return 0; }
	public double getHeightPoints() { return 0; }
}

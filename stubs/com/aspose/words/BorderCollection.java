// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class BorderCollection
{
	public Border getTop() { return null; }
	public Border getBottom() { return null; }
	public Border getLeft() { return null; }
	public Border getRight() { return null; }
	public void setLineWidth(double value) { }
	public void setDistanceFromText(double value) { }
	public void setLineStyle(int value) { }
	public void setColor(java.awt.Color value) { }
}

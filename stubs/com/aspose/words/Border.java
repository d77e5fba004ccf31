// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Border
{
	private int lineStyle;
	private double lineWidth;
	public int getLineStyle() { return lineStyle; }
	public void setLineStyle(int value) { lineStyle = value; }
	public double getLineWidth() { return lineWidth; }
	public void setLineWidth(double value) { lineWidth = value; }
	public void setColor(java.awt.Color value) { }
	public void setDistanceFromText(double value) { }
}

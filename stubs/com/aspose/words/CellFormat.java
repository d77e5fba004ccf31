// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class CellFormat
{
	private double width;
	private double leftPadding;
	private double rightPadding;
	public void clearFormatting() { }
	public BorderCollection getBorders() { return null; }
	public Shading getShading() { return null; }
	public void setHorizontalMerge(int value) { }
	public void setVerticalMerge(int value) { }
	public void setVerticalAlignment(int value) { }
	public double getWidth() { return width; }
	public void setWidth(double value) { width = value; }
	public void setPreferredWidth(PreferredWidth preferredWidth) { }
	public void setTopPadding(double value) { }
	public void setBottomPadding(double value) { }
	public double getLeftPadding() { return leftPadding; }
	public void setLeftPadding(double value) { leftPadding = value; }
	public double getRightPadding() { return rightPadding; }
	public void setRightPadding(double value) { rightPadding = value; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Shape extends CompositeNode
{
	private double width;
	private double height;
	public Shape(Document doc, int shapeType) { }
	public double getWidth() { return width; }
	public void setWidth(double value) { width = value; }
	public double getHeight() { return height; }
	public void setHeight(double value) { height = value; }
	public void setWrapType(int value) { }
	public void setRelativeHorizontalPosition(int value) { }
	public void setRelativeVerticalPosition(int value) { }
	public void setHorizontalAlignment(int value) { }
	public void setVerticalAlignment(int value) { }
	public void setRotation(double value) { }
	public void setStrokeColor(java.awt.Color value) { }
	public ImageData getImageData() { return null; }
	public TextPath getTextPath() { return null; }
	public Fill getFill() { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class PageSetup
{
	/**
	 * These start at zero here, whereas a new library section already has a default page size and
	 * margins.
	 */
	private double pageWidth;
	private double pageHeight;
	private double leftMargin;
	private double rightMargin;
	private double topMargin;
	private double bottomMargin;
	public void clearFormatting() { }
	public BorderCollection getBorders() { return null; }
	public double getPageWidth() { return pageWidth; }
	public void setPageWidth(double value) { pageWidth = value; }
	public double getPageHeight() { return pageHeight; }
	public void setPageHeight(double value) { pageHeight = value; }
	public double getLeftMargin() { return leftMargin; }
	public void setLeftMargin(double value) { leftMargin = value; }
	public double getRightMargin() { return rightMargin; }
	public void setRightMargin(double value) { rightMargin = value; }
	public double getTopMargin() { return topMargin; }
	public void setTopMargin(double value) { topMargin = value; }
	public double getBottomMargin() { return bottomMargin; }
	public void setBottomMargin(double value) { bottomMargin = value; }
	/**
	 * From here on the setters drop their values; only page size and margins are kept.
	 */
	public void setOrientation(int value) { }
	public void setPaperSize(int value) { }
	public void setVerticalAlignment(int value) { }
	public void setPageNumberStyle(int value) { }
	public void setPageStartingNumber(int value) { }
	public void setBorderDistanceFrom(int value) { }
	public void setBorderAppliesTo(int value) { }
	public void setHeaderDistance(double value) { }
	public void setFooterDistance(double value) { }
	public void setGutter(double value) { }
	public void setRestartPageNumbering(boolean value) { }
	public void setBorderAlwaysInFront(boolean value) { }
	public void setBorderSurroundsHeader(boolean value) { }
	public void setBorderSurroundsFooter(boolean value) { }
}

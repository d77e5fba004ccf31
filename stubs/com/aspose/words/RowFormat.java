// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class RowFormat
{
	private double topPadding;
	private double bottomPadding;
	private double leftPadding;
	private double rightPadding;
	/**
	 * Leaves the four paddings set here, unlike the library's reset; getBorders returns null and
	 * the other setters store nothing.
	 */
	public void clearFormatting() { }
	public BorderCollection getBorders() { return null; }
	public void setHeight(double value) { }
	public void setLeftIndent(double value) { }
	public void setCellSpacing(double value) { }
	public void setHeightRule(int value) { }
	public void setAlignment(int value) { }
	public void setAllowBreakAcrossPages(boolean value) { }
	public void setHeadingFormat(boolean value) { }
	public double getTopPadding() { return topPadding; }
	public void setTopPadding(double value) { topPadding = value; }
	public double getBottomPadding() { return bottomPadding; }
	public void setBottomPadding(double value) { bottomPadding = value; }
	public double getLeftPadding() { return leftPadding; }
	public void setLeftPadding(double value) { leftPadding = value; }
	public double getRightPadding() { return rightPadding; }
	public void setRightPadding(double value) { rightPadding = value; }
}

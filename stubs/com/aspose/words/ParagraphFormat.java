// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ParagraphFormat
{
	private Style style;
	private double leftIndent;
	/**
	 * Leaves style and left indent set here, unlike the library's reset; the other setters store
	 * nothing and the collection getters give null.
	 */
	public void clearFormatting() { }
	public Style getStyle() { return style; }
	public void setStyle(Style value) { style = value; }
	public void setStyleName(String styleName) { }
	public double getLeftIndent() { return leftIndent; }
	public void setLeftIndent(double value) { leftIndent = value; }
	public void setRightIndent(double value) { }
	public void setFirstLineIndent(double value) { }
	public void setSpaceBefore(double value) { }
	public void setSpaceAfter(double value) { }
	public void setLineSpacing(double value) { }
	public void setAlignment(int alignment) { }
	public void setBidi(boolean value) { }
	public void setPageBreakBefore(boolean value) { }
	public void setKeepWithNext(boolean value) { }
	public void setKeepTogether(boolean value) { }
	public void setWidowControl(boolean value) { }
	public void setNoSpaceBetweenParagraphsOfSameStyle(boolean value) { }
	public BorderCollection getBorders() { return null; }
	public Shading getShading() { return null; }
	public TabStopCollection getTabStops() { return null; }
}

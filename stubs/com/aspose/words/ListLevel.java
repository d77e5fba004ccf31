// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ListLevel
{
	private double numberPosition;
	private double textPosition;
	public Font getFont() { return null; }
	public double getNumberPosition() { return numberPosition; }
	public void setNumberPosition(double value) { numberPosition = value; }
	public double getTextPosition() { return textPosition; }
	public void setTextPosition(double value) { textPosition = value; }
	public void setTabPosition(double tabPosition) { }
	public void setNumberFormat(String numberFormat) { }
	public void setNumberStyle(int numberStyle) { }
	public void setAlignment(int alignment) { }
	public void setRestartAfterLevel(int restartAfterLevel) { }
}

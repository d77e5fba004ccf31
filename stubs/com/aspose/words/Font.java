// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Font
{
	/**
	 * Setters store nothing here, unlike the library's font, which applies each value to the text.
	 */
	public void setBold(boolean value) { }
	public void setBoldBi(boolean value) { }
	public void setItalic(boolean value) { }
	public void setItalicBi(boolean value) { }
	public void setStrikeThrough(boolean value) { }
	public void setDoubleStrikeThrough(boolean value) { }
	public void setSuperscript(boolean value) { }
	public void setSubscript(boolean value) { }
	public void setShadow(boolean value) { }
	public void setOutline(boolean value) { }
	public void setEmboss(boolean value) { }
	public void setEngrave(boolean value) { }
	public void setSmallCaps(boolean value) { }
	public void setAllCaps(boolean value) { }
	public void setHidden(boolean value) { }
	public void setBidi(boolean value) { }
	public void setName(String value) { }
	public void setNameBi(String value) { }
	public void setStyleName(String value) { }
	public void setSize(double value) { }
	public void setSizeBi(double value) { }
	public void setPosition(double value) { }
	public void setSpacing(double value) { }
	public void setKerning(double value) { }
	public void setScaling(int value) { }
	public void setUnderline(int value) { }
	public void setLocaleId(int value) { }
	public void setLocaleIdBi(int value) { }
	public void setColor(java.awt.Color value) { }
	public void setUnderlineColor(java.awt.Color value) { }
	public void setHighlightColor(java.awt.Color value) { }
	/**
	 * Null here, where the library returns the font's border.
	 */
	public Border getBorder() { return null; }
}

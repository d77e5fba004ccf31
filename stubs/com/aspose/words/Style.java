// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Style
{
	public int getType() { return 0; }
	public Font getFont() { return null; }
	public ParagraphFormat getParagraphFormat() { return null; }
	public ListFormat getListFormat() { return null; }
	public int getStyleIdentifier() { return 0; }
}

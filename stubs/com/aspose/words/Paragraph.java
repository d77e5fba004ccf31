// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Paragraph extends CompositeNode
{
	public Paragraph(Document doc) { }
	public RunCollection getRuns() { return null; }
	public ParagraphFormat getParagraphFormat() { return null; }
	public ListFormat getListFormat() { return null; }
	public Font getParagraphBreakFont() { return null; }
}

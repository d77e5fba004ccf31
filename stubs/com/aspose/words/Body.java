// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Body extends Story
{
	public Paragraph getLastParagraph() { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class HeaderFooter extends Story
{
	public HeaderFooter(Document doc, int headerFooterType) { }
	public void isLinkedToPrevious(boolean isLinkedToPrevious) { }
}

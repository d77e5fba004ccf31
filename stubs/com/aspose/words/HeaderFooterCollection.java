// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class HeaderFooterCollection
{
	public HeaderFooter getByHeaderFooterType(int headerFooterType) { return null; }
	public void add(HeaderFooter headerFooter) { }
	public void linkToPrevious(boolean isLinkToPrevious) { }
}

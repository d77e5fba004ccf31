// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Section extends CompositeNode
{
	public Body getBody() { return null; }
	public HeaderFooterCollection getHeadersFooters() { return null; }
	public PageSetup getPageSetup() { return null; }
}

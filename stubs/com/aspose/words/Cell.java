// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Cell extends CompositeNode
{
	public CellFormat getCellFormat() { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Row extends CompositeNode
{
	public CellCollection getCells() { return null; }
	public Cell getFirstCell() { return null; }
	public Cell getLastCell() { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class CellCollection implements Iterable<Cell>
{
	public java.util.Iterator<Cell> iterator() { return null; }
	public Cell get(int index) { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class RowCollection implements Iterable<Row>
{
	public java.util.Iterator<Row> iterator() { return null; }
	public int getCount() { return 0; }
	public Row get(int index) { return null; }
}

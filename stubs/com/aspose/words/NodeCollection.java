// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class NodeCollection
{
	public Node[] toArray() { return null; }
	public int getCount() { return 0; }
	public Node get(int index) { return null; }
}

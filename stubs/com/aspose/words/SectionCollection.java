// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class SectionCollection implements Iterable<Section>
{
	public java.util.Iterator<Section> iterator() { return null; }
	public int getCount() { return 0; }
	public Section get(int index) { return null; }
	public void add(Node node) { }
	public void remove(Node node) { }
}

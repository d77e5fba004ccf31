// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class RunCollection
{
	public Run get(int index) { return null; }
	public int getCount() { return 0; }
	public Run[] toArray() { return null; }
	public void add(Run run) { }
}

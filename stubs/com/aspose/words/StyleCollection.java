// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class StyleCollection
{
	public Style get(String name) { return null; }
	public Style getByStyleIdentifier(int styleIdentifier) { return null; }
	public Style add(int type, String name) { return null; }
}

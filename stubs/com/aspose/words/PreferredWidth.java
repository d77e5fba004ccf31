// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class PreferredWidth
{
	public static final PreferredWidth AUTO = new PreferredWidth();
	public static PreferredWidth fromPercent(double percent) { return null; }
	public static PreferredWidth fromPoints(double points) { return null; }
}

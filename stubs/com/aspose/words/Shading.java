// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Shading
{
	public void setTexture(int value) { }
	public void setForegroundPatternColor(java.awt.Color value) { }
	public void setBackgroundPatternColor(java.awt.Color value) { }
}

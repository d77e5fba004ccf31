// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class FontSettings
{
	public static FontSourceBase[] getFontsSources() { return null; }
	public static void setFontsSources(FontSourceBase[] sources) { }
	public static void setDefaultFontName(String defaultFontName) { }
}

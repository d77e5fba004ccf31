// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ControlChar
{
	public static final String PAGE_BREAK = "\f";
	public static final String LINE_BREAK = "\u000b";
}

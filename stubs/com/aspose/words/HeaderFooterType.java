// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class HeaderFooterType
{
	public static final int HEADER_EVEN = 0;
	public static final int HEADER_PRIMARY = 1;
	public static final int HEADER_FIRST = 2;
	public static final int FOOTER_PRIMARY = 3;
}

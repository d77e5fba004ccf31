// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class BreakType
{
	public static final int PARAGRAPH_BREAK = 0;
	public static final int PAGE_BREAK = 1;
	public static final int COLUMN_BREAK = 2;
	public static final int SECTION_BREAK_CONTINUOUS = 3;
	public static final int SECTION_BREAK_NEW_COLUMN = 4;
	public static final int SECTION_BREAK_NEW_PAGE = 5;
	public static final int SECTION_BREAK_EVEN_PAGE = 6;
	public static final int SECTION_BREAK_ODD_PAGE = 7;
}

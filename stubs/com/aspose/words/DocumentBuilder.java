// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class DocumentBuilder
{
	public DocumentBuilder(Document doc) { }
	/**
	 * These getters return null here, where the library returns the builder's current formatting
	 * and position objects, so calls made through them throw NullPointerException.
	 */
	public Font getFont() { return null; }
	public ParagraphFormat getParagraphFormat() { return null; }
	public ListFormat getListFormat() { return null; }
	public RowFormat getRowFormat() { return null; }
	public CellFormat getCellFormat() { return null; }
	public PageSetup getPageSetup() { return null; }
	public Paragraph getCurrentParagraph() { return null; }
	public Node getCurrentNode() { return null; }
	public Section getCurrentSection() { return null; }
	public Story getCurrentStory() { return null; }
	public boolean isAtStartOfParagraph() { return false; }
	public void moveTo(Node node) { }
	public boolean moveToBookmark(String bookmarkName, boolean isStart, boolean isAfter) { return false; }
	public void moveToDocumentEnd() { }
	public void moveToHeaderFooter(int headerFooterType) { }
	public void write(String text) { }
	public void writeln() { }
	public void insertBreak(int breakType) { }
	public Cell insertCell() { return null; }
	public Row endRow() { return null; }
	public Table startTable() { return null; }
	public Table endTable() { return null; }
	public void insertField(String fieldCode, String fieldValue) { }
	public Footnote insertFootnote(int footnoteType, String footnoteText) { return null; }
	public void insertHyperlink(String displayText, String urlOrBookmark, boolean isBookmark) { }
	/**
	 * Throws here, where the library inserts the image file inline.
	 */
	public Shape insertImage(String fileName) { throw new UnsupportedOperationException(); }
	public void insertTableOfContents(String switches) { }
	public BookmarkStart startBookmark(String bookmarkName) { return null; }
	public BookmarkEnd endBookmark(String bookmarkName) { return null; }
	public void pushFont() { }
	public void popFont() { }
	public void clearRunAttrs() { }
}

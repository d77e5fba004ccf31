// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Comment extends CompositeNode
{
	public Comment(Document doc) { }
	public void setAuthor(String author) { }
	public void setInitial(String initial) { }
	public ParagraphCollection getParagraphs() { return null; }
	public Paragraph getFirstParagraph() { return null; }
}

// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Run extends Node
{
	private String text;
	public Run(Document doc) { }
	public Run(Document doc, String text) { }
	public String getText() { return text; }
	public void setText(String value) { text = value; }
	public Font getFont() { return null; }
}

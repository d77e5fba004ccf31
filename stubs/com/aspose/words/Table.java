// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Table extends CompositeNode
{
	public RowCollection getRows() { return null; }
	public Row getFirstRow() { return null; }
	public Row getLastRow() { return null; }
	public void setPreferredWidth(PreferredWidth preferredWidth) { }
	public void autoFit(int behavior) { }
	public void setAllowAutoFit(boolean allowAutoFit) { }
}

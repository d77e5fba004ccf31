// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class ListFormat
{
	private List list;
	private int listLevelNumber;
	public List getList() { return list; }
	public void setList(List value) { list = value; }
	public int getListLevelNumber() { return listLevelNumber; }
	public void setListLevelNumber(int value) { listLevelNumber = value; }
	public ListLevel getListLevel() { return null; }
	public void applyNumberDefault() { }
	public void applyBulletDefault() { }
	public void listIndent() { }
	public void listOutdent() { }
}

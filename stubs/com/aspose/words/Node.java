// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Node
{
	public int getNodeType() { return 0; }
	public CompositeNode getParentNode() { return null; }
	public Node getPreviousSibling() { return null; }
	public Node getNextSibling() { return null; }
	public boolean isComposite() { return false; }
	public void remove() { }
	public Node deepClone(boolean isCloneChildren) { return null; }
	public Document getDocument() { return null; }
}

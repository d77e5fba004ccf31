// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class CompositeNode extends Node
{
	public NodeCollection getChildNodes() { return null; }
	public Node getFirstChild() { return null; }
	public Node getLastChild() { return null; }
	public boolean hasChildNodes() { return false; }
	public int getCount() { return 0; }
	public Node appendChild(Node newChild) { return null; }
	public Node insertBefore(Node newChild, Node refChild) { return null; }
	public Node insertAfter(Node newChild, Node refChild) { return null; }
	public void removeAllChildren() { }
}

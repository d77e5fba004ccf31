// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class Document extends CompositeNode
{
	public Document() { }
	/**
	 * Loading a file and every save overload throw here, where the library reads and writes real
	 * documents.
	 */
	public Document(String fileName) { throw new UnsupportedOperationException(); }
	public Section getFirstSection() { return null; }
	public Section getLastSection() { return null; }
	public SectionCollection getSections() { return null; }
	public StyleCollection getStyles() { return null; }
	public ListCollection getLists() { return null; }
	public double getDefaultTabStop() { return 0; }
	public WriteProtection getWriteProtection() { return null; }
	public BuiltInDocumentProperties getBuiltInDocumentProperties() { return null; }
	public Node importNode(Node srcNode, boolean isImportChildren, int importFormatMode) { return null; }
	public void save(String fileName) { throw new UnsupportedOperationException(); }
	public void save(String fileName, SaveOptions saveOptions) { throw new UnsupportedOperationException(); }
	public void save(java.io.OutputStream stream, SaveOptions saveOptions) { throw new UnsupportedOperationException(); }
	public void updateFields() { }
}

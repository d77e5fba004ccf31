// Stand-in for the document library: only the members the Word and PDF drivers call; no rendering, no file format.
package com.aspose.words;

public class License
{
	/** The stand-in has no licence to grant: it refuses every licence, so the drivers cannot be built. */
	public void setLicense(java.io.InputStream stream) { throw new IllegalStateException("the document library stand-in grants no licence"); }
}

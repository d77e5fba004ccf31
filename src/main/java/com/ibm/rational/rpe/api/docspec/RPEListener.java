package com.ibm.rational.rpe.api.docspec;

/**
 * Receives the progress messages of a document generation.
 */
public interface RPEListener
{
	void progress(String message);
}

/*
 * init stores the archive file and the target folder, and unzipAll then unpacks the whole archive
 * there through ZipUtils.
 */
package com.ibm.rational.rpe.common.template.api.impl;

import java.io.File;
import java.io.IOException;

import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.ZipUtils;

/**
 * Unpacks a template archive into a folder.
 */
public class ArchiveAccessImpl
{
	private File archive = null;
	private File folder = null;

	public void init(File archive, String folder)
	{
		this.archive = archive;
		this.folder = new File(folder);
	}

	public void unzipAll() throws IOException
	{
		try
		{
			ZipUtils.unpack(archive, folder);
		}
		catch (RPEException e)
		{
			// Turns RPEException into IOException, keeping its message and cause, so unzipAll
			// declares only IOException.
			throw new IOException(e.getMessage(), e);
		}
	}
}

/*
 * Packs a directory tree into a zip archive and unpacks an archive into a directory, reporting
 * each I/O failure as an RPEException wrapping it. archive walks the tree through addEntries,
 * which carries the relative path prefix down; unpack streams each entry to its own file.
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.ibm.rational.rpe.common.resources.Messages;

public class ZipUtils
{
	/**
	 * Zips the directory's files into the archive, with entry names relative to the directory.
	 */
	public static void archive(File directory, File zip) throws RPEException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			addEntries(out, directory, "");
		}
		catch (IOException e)
		{
			throw new RPEException(e);
		}
	}

	private static void addEntries(ZipOutputStream out, File directory, String prefix) throws IOException
	{
		File[] children = directory.listFiles();
		// listFiles gives null for a path that is not a readable directory; nothing is added then,
		// leaving an empty archive.
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				// Directories get no entry of their own, so an empty subdirectory is lost, and a
				// file a/b.txt is stored as "a/b.txt".
				addEntries(out, child, prefix + child.getName() + "/");
			}
			else
			{
				out.putNextEntry(new ZipEntry(prefix + child.getName()));
				Files.copy(child.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks the archive into the destination; a file that is not a zip archive gives an RPEException.
	 */
	public static void unpack(File zip, File destination) throws RPEException
	{
		boolean empty = true;
		try (InputStream fin = new FileInputStream(zip); ZipInputStream in = new ZipInputStream(fin))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				empty = false;
				File target = new File(destination, entry.getName());
				// Refuses an entry whose name, such as "../x", resolves outside the destination.
				if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath()))
				{
					throw new RPEException(Messages.getInstance().getMessage("utils.zip.error.bad_entry", new String[] { entry.getName() }));
				}
				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					target.getParentFile().mkdirs();
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		catch (IOException e)
		{
			throw new RPEException(e);
		}
		// A file from which ZipInputStream reads no entry, whether it is no zip or an empty
		// archive, is reported as not a zip.
		if (empty)
		{
			throw new RPEException(Messages.getInstance().getMessage("utils.zip.error.not_zip", new String[] { zip.getPath() }));
		}
	}
}

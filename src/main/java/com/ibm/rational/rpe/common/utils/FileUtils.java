/*
 * Static file helpers over java.io.File and NIO: existence checks, copying with parent creation,
 * recursive deletion, unique temporary names and splitting a path into directory, name and
 * extension.
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class FileUtils
{
	/**
	 * Seeded with the start time so names from separate runs rarely repeat; incrementAndGet gives
	 * each call in the JVM a distinct number, even across threads.
	 */
	private static final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

	public static boolean fileExists(String path)
	{
		return path != null && new File(path).exists();
	}

	public static void copyFile(String source, String destination) throws IOException
	{
		// Parent directories come first because Files.copy does not create them; an existing
		// destination is overwritten.
		createFileParent(destination);
		Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void createFileParent(String path)
	{
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
	}

	public static void deleteDirectory(File directory)
	{
		// listFiles gives null for a plain file, so the recursion stops there and the file itself
		// is deleted below.
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteDirectory(child);
			}
		}
		directory.delete();
	}

	/**
	 * A path in the temporary area that no other call returns; nothing is created there.
	 */
	public static String getTempFileName(String prefix)
	{
		return getTempFileName(prefix, "tmp");
	}

	public static String getTempFileName(String prefix, String extension)
	{
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File file;
		// A name already on disk is skipped by drawing the next number; nothing is created here.
		do
		{
			file = new File(dir, prefix + counter.incrementAndGet() + "." + extension);
		}
		while (file.exists());
		return file.getAbsolutePath();
	}

	public static String getFileName(String path)
	{
		return new File(path).getName();
	}

	public static String getFileNameNoExtension(String path)
	{
		String name = getFileName(path);
		// The last dot splits the name, e.g. "report.tar.gz" gives "report.tar" here and "gz" as
		// the extension; ".profile" gives an empty base name.
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	public static String getFileExtension(String path)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getFilePath(String path)
	{
		return new File(path).getAbsoluteFile().getParent();
	}
}

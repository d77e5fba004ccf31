package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes resources named by path or URL available as local files. Local files are used in place;
 * http and https resources are downloaded once (with the credential) into temporary files that
 * cleanup() deletes.
 */
public class URLDataProvider
{
	private final Map<String, String> cache = new HashMap<String, String>();

	/** The local path of the resource. */
	public synchronized String cacheResource(String url, Credential credential) throws IOException, RPEException
	{
		if (FileUtils.fileExists(url))
		{
			return url;
		}
		String cached = cache.get(url);
		if (cached != null && FileUtils.fileExists(cached))
		{
			return cached;
		}
		URI uri;
		try
		{
			uri = URIUtils.makeURI(url);
		}
		catch (Exception e)
		{
			throw new RPEException("Invalid resource location: " + url, e);
		}
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		if (scheme.equals("file"))
		{
			String path = new File(uri).getAbsolutePath();
			if (!FileUtils.fileExists(path))
			{
				throw new IOException("File not found: " + path);
			}
			return path;
		}
		if (!scheme.equals("http") && !scheme.equals("https"))
		{
			throw new RPEException("Unsupported resource location: " + url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		if (credential != null && credential.getUsername() != null && credential.getUsername().length() > 0)
		{
			String password = credential.getPassword() == null ? "" : credential.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(credential.getUsername() + ":" + password));
		}
		if (credential != null && credential.getCookies() != null && credential.getCookies().length() > 0)
		{
			connection.setRequestProperty("Cookie", credential.getCookies());
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + status + " for " + url);
		}
		String extension = FileUtils.getFileExtension(uri.getPath() == null ? "" : uri.getPath());
		String path = FileUtils.getTempFileName("rpecache", extension.length() > 0 ? extension : "tmp");
		try (InputStream in = connection.getInputStream())
		{
			Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		cache.put(url, path);
		return path;
	}

	/** Deletes the downloaded files. */
	public synchronized void cleanup()
	{
		for (String path : cache.values())
		{
			new File(path).delete();
		}
		cache.clear();
	}
}

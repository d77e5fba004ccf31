package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.ibm.rational.rpe.common.resources.Messages;

/**
 * Makes resources named by path or URL available as local files. Local files are used in place;
 * http and https resources are downloaded once (with the credential) into temporary files that
 * cleanup() deletes.
 */
public class URLDataProvider
{
	private final Map<String, String> cache = new HashMap<String, String>();
	private IConnectionConfigurator connectionConfigurator = null;

	/** The caller's connection settings, kept for the connections made here. */
	public void setConnectionConfigurator(IConnectionConfigurator connectionConfigurator)
	{
		this.connectionConfigurator = connectionConfigurator;
	}

	/** The local path of the resource. */
	public String cacheResource(String url, Credential credential) throws IOException, RPEException
	{
		return cacheResource(url, credential, null);
	}

	/**
	 * The local path of the resource; http and https resources are requested with the credential
	 * and the connection arguments (headers, authentication method), which may be null.
	 */
	public synchronized String cacheResource(String url, Credential credential, ConnectionArguments arguments)
			throws IOException, RPEException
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
		URI uri = toURI(url);
		if (isFile(uri))
		{
			String path = new File(uri).getAbsolutePath();
			if (!FileUtils.fileExists(path))
			{
				throw new IOException(Messages.getInstance().getMessage("utils.url.error.file_not_found", new String[] { path }));
			}
			return path;
		}
		String extension = FileUtils.getFileExtension(uri.getPath() == null ? "" : uri.getPath());
		String path = FileUtils.getTempFileName("rpecache", extension.length() > 0 ? extension : "tmp");
		try (InputStream in = open(uri, credential, arguments).getInputStream())
		{
			Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		cache.put(url, path);
		return path;
	}

	/**
	 * Opens the resource (a local file, or an http or https resource requested as cacheResource
	 * does) to read it once.
	 */
	public InputStream openDataStream(String url, Credential credential, ConnectionArguments arguments)
			throws IOException, RPEException
	{
		URI uri = toURI(url);
		return isFile(uri) ? new FileInputStream(new File(uri)) : open(uri, credential, arguments).getInputStream();
	}

	private static URI toURI(String url) throws RPEException
	{
		try
		{
			return URIUtils.makeURI(url);
		}
		catch (Exception e)
		{
			throw new RPEException(Messages.getInstance().getMessage("utils.url.error.invalid_location", new String[] { url }), e);
		}
	}

	private static boolean isFile(URI uri)
	{
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	private static HttpURLConnection open(URI uri, Credential credential, ConnectionArguments arguments)
			throws IOException, RPEException
	{
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
		if (!scheme.equals("http") && !scheme.equals("https"))
		{
			throw new RPEException(Messages.getInstance().getMessage("utils.url.error.unsupported_location", new String[] { uri.toString() }));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		String method = arguments == null ? null : arguments.getAuthenticationMethod();
		if (credential != null && credential.getUsername() != null && credential.getUsername().length() > 0
				&& (method == null || method.length() == 0 || method.equalsIgnoreCase("Basic")))
		{
			String password = credential.getPassword() == null ? "" : credential.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(credential.getUsername() + ":" + password));
		}
		if (credential != null && credential.getCookies() != null && credential.getCookies().length() > 0)
		{
			connection.setRequestProperty("Cookie", credential.getCookies());
		}
		if (arguments != null)
		{
			for (String name : arguments.getHeadersNames())
			{
				connection.setRequestProperty(name, arguments.getHeaderValue(name));
			}
		}
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK)
		{
			throw new IOException(Messages.getInstance().getMessage("utils.url.error.http", new String[] { String.valueOf(status), uri.toString() }));
		}
		return connection;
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

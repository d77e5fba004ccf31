/*
 * Returns any path that is not http or https as a plain File, without checking that it exists. For
 * http and https URLs it opens a connection and adds Basic and Cookie headers from the credential
 * when those are present. It then requires status 200 and copies the body into a new temporary
 * .zip file. Every IOException, from connecting through copying, becomes an RPEException naming
 * the path.
 */
package com.ibm.rational.rpe.common.template.api.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Base64Coder;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Gives a template file as a local file: a local path as it is, an http(s) URL downloaded with the
 * credential (Basic authentication and cookies) into the temporary area.
 */
public class TemplateFileUtils
{
	public static File getAsFile(String path, Credential credential) throws RPEException
	{
		String lower = path.toLowerCase();
		if (!lower.startsWith("http://") && !lower.startsWith("https://"))
		{
			return new File(path);
		}
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			if (credential != null && credential.getUsername() != null && credential.getUsername().length() > 0)
			{
				// A null password is sent as empty; for example, user "u" encodes the text "u:".
				String password = credential.getPassword() == null ? "" : credential.getPassword();
				connection.setRequestProperty("Authorization",
					"Basic " + Base64Coder.encodeString(credential.getUsername() + ":" + password));
			}
			if (credential != null && credential.getCookies() != null && credential.getCookies().length() > 0)
			{
				connection.setRequestProperty("Cookie", credential.getCookies());
			}
			// Any status other than 200, such as 201 or 404, fails, and the message reports the
			// code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new RPEException(Messages.getInstance().getMessage("template.file.error.http", new String[] { path, String.valueOf(connection.getResponseCode()) }));
			}
			// Each download gets a uniquely named file in the product temporary area; it is
			// returned to the caller and not deleted here.
			File file = File.createTempFile("template", ".zip", new File(AppUtils.getProductTemparea()));
			try (InputStream in = connection.getInputStream())
			{
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file;
		}
		catch (IOException e)
		{
			throw new RPEException(Messages.getInstance().getMessage("template.file.error.read", new String[] { path, e.getMessage() }), e);
		}
	}
}

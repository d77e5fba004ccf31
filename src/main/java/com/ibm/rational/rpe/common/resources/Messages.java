/*
 * Lazily created, process-wide singleton: loads both property files beside this class into one
 * table, read as UTF-8, and formats a key's text with MessageFormat.
 */
package com.ibm.rational.rpe.common.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the message keys (messages.properties) and of the log ids (log.properties),
 * with {0}, {1}... standing for the arguments.
 */
public class Messages
{
	private static Messages instance = null;

	private final Properties texts = new Properties();

	private Messages()
	{
		load("messages.properties");
		// Loaded second, so a key present in both files takes its text from log.properties.
		load("log.properties");
	}

	private void load(String name)
	{
		try (InputStream in = Messages.class.getResourceAsStream(name))
		{
			// A missing resource is skipped silently, leaving its keys without a text.
			if (in != null)
			{
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		catch (IOException e)
		{
			// the keys themselves are shown instead
		}
	}

	public static synchronized Messages getInstance()
	{
		if (instance == null)
		{
			instance = new Messages();
		}
		return instance;
	}

	public String getMessage(String key)
	{
		return getMessage(key, null);
	}

	public String getMessage(String key, String[] args)
	{
		String text = texts.getProperty(key);
		if (text == null)
		{
			// With an unknown key, the key itself is returned with the arguments joined by spaces;
			// for example, key "a.b" with arguments {"x","y"} gives "a.b x y".
			return args == null ? key : key + " " + String.join(" ", args);
		}
		return args == null ? text : MessageFormat.format(text, (Object[]) args);
	}
}

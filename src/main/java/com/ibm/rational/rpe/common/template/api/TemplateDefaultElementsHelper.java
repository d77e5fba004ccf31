/*
 * Builds the whole name-to-element map once, in the constructor, and getMap hands it out. Each
 * element gets its own format named "format", filled from the resource file. A missing or
 * unreadable resource makes the constructor throw TemplateException with a localized message
 * naming the file.
 */
package com.ibm.rational.rpe.common.template.api;

import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The default elements ("cell", "image", "list", "list-detail") with their default formats, read
 * from default-elements.properties beside this class.
 */
public class TemplateDefaultElementsHelper
{
	private static final String RESOURCE = "default-elements.properties";

	private final Map<String, Element> map = new HashMap<String, Element>();

	public TemplateDefaultElementsHelper() throws TemplateException
	{
		Properties formats = new Properties();
		try (InputStream in = TemplateDefaultElementsHelper.class.getResourceAsStream(RESOURCE))
		{
			if (in == null)
			{
				// Thrown inside the try, but it is not an IOException, so it passes through the
				// catch below unchanged.
				throw new TemplateException(Messages.getInstance().getMessage("template.defaults.error.missing", new String[] { RESOURCE }));
			}
			formats.load(in);
		}
		catch (IOException e)
		{
			throw new TemplateException(Messages.getInstance().getMessage("template.defaults.error.read", new String[] { RESOURCE }), e);
		}
		for (String name : formats.stringPropertyNames())
		{
			FormatInfo format = new FormatInfo(null, "format");
			// Each value is a comma-separated list; "a, b" yields the properties "a" and "b" after
			// trimming, each passed to makeProperty with two empty strings.
			for (String property : formats.getProperty(name).split(","))
			{
				format.addProperty(PropertyUtils.makeProperty(property.trim(), "", ""));
			}
			Element element = new Element();
			element.setName(name);
			element.setFormatInfo(format);
			map.put(name, element);
		}
	}

	/** Element name to element. */
	public Map<String, Element> getMap()
	{
		// Returns the live map, so a caller's changes affect this helper.
		return map;
	}
}

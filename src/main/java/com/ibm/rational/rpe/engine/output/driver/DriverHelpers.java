package com.ibm.rational.rpe.engine.output.driver;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;

import java.util.List;

/**
 * Format walking shared by the output drivers.
 */
public class DriverHelpers
{
	private static final String STYLE_NAME = "style name";

	/** True when the format sets a property other than its style name. */
	public static boolean isCustomFormatting(Feature format)
	{
		if (format == null)
		{
			return false;
		}
		for (Property property : format.getProperties())
		{
			if (!STYLE_NAME.equals(property.getName()) && property.getValue() != null && property.getValue().getRawValue().length() > 0)
			{
				return true;
			}
		}
		for (Feature feature : format.getFeatures())
		{
			if (isCustomFormatting(feature))
			{
				return true;
			}
		}
		return false;
	}

	/** The format of the first element with that name, searched depth first; null if none. */
	public static FormatInfo getElementFormat(List<Element> elements, String name)
	{
		if (elements == null)
		{
			return null;
		}
		for (Element element : elements)
		{
			if (name.equals(element.getName()))
			{
				return element.getFormatInfo();
			}
			FormatInfo format = getElementFormat(element.getElements(), name);
			if (format != null)
			{
				return format;
			}
		}
		return null;
	}

	/** Hands every property of the format, nested ones included, to driver.handleProperty. */
	public static void parseFormat(OutputElementType element, Feature format, IOutputDriver driver, Object hint)
	{
		if (format == null)
		{
			return;
		}
		for (Property property : format.getProperties())
		{
			if (property.getName() != null && property.getValue() != null)
			{
				driver.handleProperty(element, property.getName(), property.getValue().getRawValue(), hint);
			}
		}
		for (Feature feature : format.getFeatures())
		{
			parseFormat(element, feature, driver, hint);
		}
	}
}

package com.ibm.rational.rpe.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;

public class PropertyUtils
{
	private static final Pattern SYSTEM_VARIABLE = Pattern.compile("%([^%\\s]+)%");

	public static Property findProperty(List<Property> properties, String name)
	{
		if (properties == null)
		{
			return null;
		}
		for (Property property : properties)
		{
			if (name.equals(property.getName()))
			{
				return property;
			}
		}
		return null;
	}

	/**
	 * The feature's own property of that name, or null.
	 */
	public static Property findProperty(Feature feature, String name)
	{
		return feature == null ? null : findProperty(feature.getProperties(), name);
	}

	/**
	 * The first property of that name in the feature or, depth first, its children; or null.
	 */
	public static Property findPropertyDeep(Feature feature, String name)
	{
		if (feature == null)
		{
			return null;
		}
		Property property = findProperty(feature, name);
		for (int i = 0; property == null && i < feature.getFeatures().size(); i++)
		{
			property = findPropertyDeep(feature.getFeatures().get(i), name);
		}
		return property;
	}

	/**
	 * Every property of that name in the feature and its children.
	 */
	public static List<Property> findPropertiesByName(Feature feature, String name)
	{
		List<Property> result = new ArrayList<Property>();
		if (feature != null)
		{
			for (Property property : feature.getProperties())
			{
				if (name.equals(property.getName()))
				{
					result.add(property);
				}
			}
			for (Feature child : feature.getFeatures())
			{
				result.addAll(findPropertiesByName(child, name));
			}
		}
		return result;
	}

	public static Property makeProperty(String name, String valueTag, String rawValue)
	{
		return new Property(name, new Value(valueTag, rawValue));
	}

	public static String getPropertyRawValue(Property property, String defaultValue)
	{
		if (property == null || property.getValue() == null)
		{
			return defaultValue;
		}
		return property.getValue().getRawValue();
	}

	/**
	 * Replaces each %NAME% by the environment variable, else the system property, of that name.
	 * Unknown names stay as they are.
	 */
	public static String extractSystemVariables(String text)
	{
		if (text == null)
		{
			return null;
		}
		Matcher matcher = SYSTEM_VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find())
		{
			String name = matcher.group(1);
			String value = System.getenv(name);
			if (value == null)
			{
				value = System.getProperty(name, matcher.group());
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}

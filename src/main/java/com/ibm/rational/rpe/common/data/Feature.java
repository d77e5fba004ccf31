package com.ibm.rational.rpe.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A tagged node of properties and child features: the form in which
 * configurations, document specifications and formats are read and written.
 */
public class Feature
{
	private String id = null;
	private String tag = null;
	private List<Property> properties = new ArrayList<Property>();
	private List<Feature> features = new ArrayList<Feature>();

	public Feature()
	{
	}

	public Feature(String id, String tag)
	{
		this.id = id;
		this.tag = tag;
	}

	public String getId()
	{
		return id;
	}

	public String getTag()
	{
		return tag;
	}

	public List<Property> getProperties()
	{
		return properties;
	}

	public List<Feature> getFeatures()
	{
		return features;
	}

	public void addProperty(Property property)
	{
		if (property != null)
		{
			properties.add(property);
		}
	}

	public void addFeature(Feature feature)
	{
		features.add(feature);
	}

	/**
	 * Adds the property after the anchor, or at the end when the anchor is null or not here.
	 */
	public void addPropertyAfter(Property property, Property anchor)
	{
		int index = properties.indexOf(anchor);
		if (index < 0)
		{
			addProperty(property);
		}
		else
		{
			properties.add(index + 1, property);
		}
	}
}

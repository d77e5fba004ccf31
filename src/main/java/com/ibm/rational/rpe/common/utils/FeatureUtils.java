package com.ibm.rational.rpe.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;

public class FeatureUtils
{
	/**
	 * The features reached by a path of tags "A->B->C", whose first segment is the root's own tag.
	 * Never null.
	 */
	public static List<Feature> findFeatures(Feature root, String path)
	{
		List<Feature> current = new ArrayList<Feature>();
		String[] tags = path.split("->");
		if (root == null || !tags[0].equals(root.getTag()))
		{
			return current;
		}
		current.add(root);
		for (int i = 1; i < tags.length; i++)
		{
			List<Feature> next = new ArrayList<Feature>();
			for (Feature feature : current)
			{
				for (Feature child : feature.getFeatures())
				{
					if (tags[i].equals(child.getTag()))
					{
						next.add(child);
					}
				}
			}
			current = next;
		}
		return current;
	}

	/** Structural equality: same tags, same property names and raw values, same children, in order. */
	public static boolean compare(Feature first, Feature second)
	{
		if (first == null || second == null)
		{
			return first == second;
		}
		if (!String.valueOf(first.getTag()).equals(String.valueOf(second.getTag()))
				|| first.getProperties().size() != second.getProperties().size()
				|| first.getFeatures().size() != second.getFeatures().size())
		{
			return false;
		}
		for (int i = 0; i < first.getProperties().size(); i++)
		{
			Property a = first.getProperties().get(i);
			Property b = second.getProperties().get(i);
			if (!String.valueOf(a.getName()).equals(String.valueOf(b.getName()))
					|| !PropertyUtils.getPropertyRawValue(a, "").equals(PropertyUtils.getPropertyRawValue(b, "")))
			{
				return false;
			}
		}
		for (int i = 0; i < first.getFeatures().size(); i++)
		{
			if (!compare(first.getFeatures().get(i), second.getFeatures().get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives each property of target (nested ones included) the non-empty value of the parent's
	 * property of the same name, except for the names that are keys of notInherited.
	 */
	public static void copyFromParent(Feature target, Feature parent, Map<String, String> notInherited)
	{
		for (Property property : target.getProperties())
		{
			if (notInherited != null && notInherited.containsKey(property.getName()))
			{
				continue;
			}
			String value = PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(parent, property.getName()), "");
			if (value.length() > 0)
			{
				property.setValue(new Value("", value));
			}
		}
		for (Feature feature : target.getFeatures())
		{
			copyFromParent(feature, parent, notInherited);
		}
	}
}

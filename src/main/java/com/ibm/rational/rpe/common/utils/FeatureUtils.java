package com.ibm.rational.rpe.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.common.data.Feature;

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
}

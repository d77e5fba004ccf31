/*
 * Holds a template element's format as a Feature tree and makes deep copies of it. copyFormatInfo
 * starts a new root with the same id and tag, then copyInto walks the properties and child
 * features recursively while copyValue rebuilds each value tree, so the copy shares no Feature,
 * Property or Value object with the original.
 */
package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;

/**
 * The format of a template element: its properties, grouped in child features.
 */
public class FormatInfo extends Feature
{
	public FormatInfo()
	{
	}

	public FormatInfo(String id, String tag)
	{
		super(id, tag);
	}

	/**
	 * A deep copy: new features, properties and values.
	 */
	public FormatInfo copyFormatInfo()
	{
		FormatInfo copy = new FormatInfo(getId(), getTag());
		copyInto(this, copy);
		return copy;
	}

	private static void copyInto(Feature source, Feature target)
	{
		for (Property property : source.getProperties())
		{
			// Carries over the name, tag, copied value and the type, required, editable and
			// visible flags.
			Property p = new Property(property.getName(), property.getTag(), copyValue(property.getValue()));
			p.setType(property.getType());
			p.setRequired(property.isRequired());
			p.setEditable(property.isEditable());
			p.setVisible(property.isVisible());
			target.addProperty(p);
		}
		for (Feature child : source.getFeatures())
		{
			// A child that is a FormatInfo stays a FormatInfo in the copy; any other child becomes
			// a plain Feature.
			Feature c = child instanceof FormatInfo ? new FormatInfo(child.getId(), child.getTag())
				: new Feature(child.getId(), child.getTag());
			copyInto(child, c);
			target.addFeature(c);
		}
	}

	private static Value copyValue(Value value)
	{
		// A property or attribute without a value gets none in the copy either.
		if (value == null)
		{
			return null;
		}
		Value copy = new Value(value.getTag(), value.getContent());
		for (Value child : value.getValues())
		{
			copy.addValue(copyValue(child));
		}
		for (Property attribute : value.getAttributes())
		{
			// Attributes are rebuilt from their name and copied value only.
			copy.addAttribute(new Property(attribute.getName(), copyValue(attribute.getValue())));
		}
		return copy;
	}
}

package com.ibm.rational.rpe.engine.output.configurator.impl;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEDocumentElement;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEOutputConfiguration;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

/**
 * What the output configurators share: the properties of an output type come from the
 * type's section of the configuration (Config->Output->Configuration->type).
 */
public class OutputConfiguratorImpl
{
	/**
	 * Adds to the element a copy, flags included, of each configured property it lacks.
	 */
	public static void configure(RPEDocumentElement element, RPEDocumentElement configured)
	{
		for (String name : configured.getProperties())
		{
			Property confProp = configured.getProperty(name);
			Property prop = element.getProperty(name);
			if (prop == null)
			{
				prop = PropertyUtils.makeProperty(name, null, PropertyUtils.getPropertyRawValue(confProp, ""));
				element.addProperty(prop);
			}
			prop.setRequired(confProp.isRequired());
			prop.setEditable(confProp.isEditable());
			prop.setVisible(confProp.isVisible());
			prop.setType(confProp.getType());
		}
	}

	private static RPEOutputConfiguration find(RPEConfiguration configuration, String type)
	{
		for (RPEOutputConfiguration outConfiguration : configuration.getOutputConfig().getOutputConfigurations())
		{
			if (type.equals(outConfiguration.getType()))
			{
				return outConfiguration;
			}
		}
		return new RPEOutputConfiguration();
	}

	public static void configure(RPEOutput output, RPEConfiguration configuration, String type)
	{
		configure(output, find(configuration, type));
	}

	/**
	 * Adds the configured properties the output lacks and takes the configuration's flags;
	 * the output's values stay.
	 */
	public static void update(RPEOutput output, RPEConfiguration configuration, String type)
	{
		configure(output, find(configuration, type));
	}
}

package com.ibm.rational.rpe.engine.output.configurator;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEOutputConfiguration;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

/**
 * Gives the configurator of an output type: the class named by the "class" property of the
 * type's Configurator in the configuration.
 */
public class OutputConfiguratorManager
{
	private RPEConfiguration configuration = null;

	private OutputConfiguratorManager(RPEConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public static OutputConfiguratorManager getInstance(RPEConfiguration configuration)
	{
		return new OutputConfiguratorManager(configuration);
	}

	/**
	 * @return the configurator of the type, or null when the configuration names none
	 */
	public IOutputConfigurator getConfigurator(String type)
	{
		for (RPEOutputConfiguration outConfiguration : configuration.getOutputConfig().getOutputConfigurations())
		{
			if (type.equals(outConfiguration.getType()) && outConfiguration.getConfigurator() != null)
			{
				String className = PropertyUtils.getPropertyRawValue(outConfiguration.getConfigurator().getProperty("class"), "");
				try
				{
					return (IOutputConfigurator) Class.forName(className).getDeclaredConstructor().newInstance();
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		return null;
	}
}

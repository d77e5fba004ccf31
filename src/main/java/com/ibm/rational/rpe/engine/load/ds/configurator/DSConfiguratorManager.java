package com.ibm.rational.rpe.engine.load.ds.configurator;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEInputDSConfiguration;
import com.ibm.rational.rpe.common.utils.PropertyUtils;

/**
 * Gives the configurator of a data-source type: the class named by the "class" property of the
 * type's Configurator in the configuration.
 */
public class DSConfiguratorManager
{
	private RPEConfiguration configuration = null;

	private DSConfiguratorManager(RPEConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public static DSConfiguratorManager getInstance(RPEConfiguration configuration)
	{
		return new DSConfiguratorManager(configuration);
	}

	/**
	 * @return the configurator of the type, or null when the configuration names none
	 */
	public IDataSourceConfigurator getConfigurator(String type)
	{
		for (RPEInputDSConfiguration dsConfiguration : configuration.getInputConfig().getDSConfigurations())
		{
			if (type.equals(dsConfiguration.getType()) && dsConfiguration.getDSConfigurator() != null)
			{
				String className = PropertyUtils.getPropertyRawValue(dsConfiguration.getDSConfigurator().getProperty("class"), "");
				try
				{
					return (IDataSourceConfigurator) Class.forName(className).getDeclaredConstructor().newInstance();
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

/*
 * Configures data sources of one type from that type's section of the configuration. find picks
 * the first section whose type equals the one given to the constructor, and both configure and
 * validate read through it. prePopulate copies the template's configuration hints onto the data
 * source's properties of the same names. validate collects the required properties of the section
 * whose value on the data source is empty.
 */
package com.ibm.rational.rpe.engine.load.ds.configurator.impl;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEInputDSConfiguration;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.load.ds.configurator.IDataSourceConfigurator;
import com.ibm.rational.rpe.engine.output.configurator.impl.OutputConfiguratorImpl;

/**
 * A data-source configurator: the properties of the type come from its section of the
 * configuration (Config->Load->Configuration->type).
 */
public abstract class DataSourceConfiguratorImpl implements IDataSourceConfigurator
{
	private String type = null;

	protected DataSourceConfiguratorImpl(String type)
	{
		this.type = type;
	}

	private RPEInputDSConfiguration find(RPEConfiguration configuration)
	{
		for (RPEInputDSConfiguration dsConfiguration : configuration.getInputConfig().getDSConfigurations())
		{
			if (type.equals(dsConfiguration.getType()))
			{
				return dsConfiguration;
			}
		}
		// When no section has this type, a new empty section stands in, so configure and validate
		// never get null.
		return new RPEInputDSConfiguration();
	}

	public void configure(RPEDataSource ds, RPEConfiguration configuration)
	{
		OutputConfiguratorImpl.configure(ds, find(configuration));
	}

	/**
	 * The configuration hints the template gives for the data source (e.g. its URI) become the
	 * values of the properties of the same names.
	 */
	public void prePopulate(RPEDataSource ds, DataSource source)
	{
		if (source.getConfigurationMetadata() == null)
		{
			return;
		}
		for (Property hint : source.getConfigurationMetadata().getProperties())
		{
			Property prop = ds.getProperty(hint.getName());
			// A hint whose name the data source has no property for is skipped, not added.
			if (prop != null)
			{
				// The hint's raw text replaces whatever value the property had.
				prop.setValue(new Value(null, PropertyUtils.getPropertyRawValue(hint, "")));
			}
		}
	}

	public Feature validate(RPEDataSource ds, RPEConfiguration configuration)
	{
		Feature result = new Feature();
		RPEInputDSConfiguration dsConfiguration = find(configuration);
		for (String name : dsConfiguration.getProperties())
		{
			// Only the length is checked, so a value of spaces counts as given.
			if (dsConfiguration.getProperty(name).isRequired()
					&& PropertyUtils.getPropertyRawValue(ds.getProperty(name), "").length() == 0)
			{
				result.addProperty(dsConfiguration.getProperty(name));
			}
		}
		return result;
	}
}

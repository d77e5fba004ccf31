package com.ibm.rational.rpe.common.utils;

import com.ibm.rational.rpe.common.dataset.DataSource;

public class DatasourceUtils
{
	/**
	 * @return The value the run gives the data source's property (the run's settings are the data
	 *         source's configuration), or null when it has none.
	 */
	public static String getDataSourceProperty(DataSource dataSource, String name)
	{
		if (dataSource.getConfigurationMetadata() == null)
		{
			return null;
		}
		return PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(dataSource.getConfigurationMetadata(), name), null);
	}
}

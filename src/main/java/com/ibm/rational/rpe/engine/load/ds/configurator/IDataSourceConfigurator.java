package com.ibm.rational.rpe.engine.load.ds.configurator;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.dataset.DataSource;

/**
 * Fills and checks the properties of a data source of one type.
 */
public interface IDataSourceConfigurator
{
	/** Adds the configured properties of the type, with their defaults, that the data source lacks. */
	void configure(RPEDataSource ds, RPEConfiguration configuration);

	/** Fills the data source from what the template declares for it. */
	void prePopulate(RPEDataSource ds, DataSource source);

	/** @return a feature holding the required properties left empty */
	Feature validate(RPEDataSource ds, RPEConfiguration configuration);
}

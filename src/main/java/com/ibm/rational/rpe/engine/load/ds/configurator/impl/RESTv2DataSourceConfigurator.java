/*
 * Configurator for "REST v2" data sources, configured from that type's section.
 */
package com.ibm.rational.rpe.engine.load.ds.configurator.impl;

public class RESTv2DataSourceConfigurator extends DataSourceConfiguratorImpl
{
	public RESTv2DataSourceConfigurator()
	{
		super("REST v2");
	}
}

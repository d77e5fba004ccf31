/*
 * Configurator for "XML" data sources, configured from that type's section.
 */
package com.ibm.rational.rpe.engine.load.ds.configurator.impl;

public class XMLDataSourceConfigurator extends DataSourceConfiguratorImpl
{
	public XMLDataSourceConfigurator()
	{
		super("XML");
	}
}

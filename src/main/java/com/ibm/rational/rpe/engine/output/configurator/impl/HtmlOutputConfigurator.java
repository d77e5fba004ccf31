/*
 * Configures outputs of type HTML by passing that type to OutputConfiguratorImpl, which adds the
 * configured properties an output lacks and copies their flags.
 */
package com.ibm.rational.rpe.engine.output.configurator.impl;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.engine.output.configurator.IOutputConfigurator;

public class HtmlOutputConfigurator implements IOutputConfigurator
{
	/**
	 * Matched case-sensitively against each output configuration's type; with no match, an empty
	 * RPEOutputConfiguration is used.
	 */
	private static final String TYPE = "HTML";

	public void configure(RPEOutput output, RPEConfiguration configuration)
	{
		OutputConfiguratorImpl.configure(output, configuration, TYPE);
	}

	public void update(RPEOutput output, RPEConfiguration configuration)
	{
		OutputConfiguratorImpl.update(output, configuration, TYPE);
	}
}

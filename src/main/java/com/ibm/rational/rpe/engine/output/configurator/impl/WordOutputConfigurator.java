/*
 * Configures outputs of type Word by passing that type to OutputConfiguratorImpl for both
 * configure and update, which do the same work.
 */
package com.ibm.rational.rpe.engine.output.configurator.impl;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.engine.output.configurator.IOutputConfigurator;

public class WordOutputConfigurator implements IOutputConfigurator
{
	/**
	 * Matched case-sensitively against each output configuration's type; with no match, an empty
	 * RPEOutputConfiguration is used.
	 */
	private static final String TYPE = "Word";

	public void configure(RPEOutput output, RPEConfiguration configuration)
	{
		OutputConfiguratorImpl.configure(output, configuration, TYPE);
	}

	public void update(RPEOutput output, RPEConfiguration configuration)
	{
		OutputConfiguratorImpl.update(output, configuration, TYPE);
	}
}

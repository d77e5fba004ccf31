package com.ibm.rational.rpe.engine.output.configurator;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEOutput;

/**
 * Fills the properties of an output of one type from the configuration.
 */
public interface IOutputConfigurator
{
	/** Adds the configured properties of the type, with their defaults, that the output lacks. */
	void configure(RPEOutput output, RPEConfiguration configuration);

	/** Brings an existing output in line with the configuration, keeping its values. */
	void update(RPEOutput output, RPEConfiguration configuration);
}

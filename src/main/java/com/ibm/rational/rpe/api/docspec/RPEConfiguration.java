/*
 * Holds the configuration a specification was made with: metadata elements in the order added, and
 * one input and one output configuration, both null until set. The getters return the live list
 * and objects, so callers change the configuration in place.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine configuration: its metadata, and the input and output configurations.
 */
public class RPEConfiguration
{
	private List<RPEConfigMetadata> metadataList = new ArrayList<RPEConfigMetadata>();
	private RPEInputConfig inputConfig = null;
	private RPEOutputConfig outputConfig = null;

	public void addMetadata(RPEConfigMetadata metadata)
	{
		metadataList.add(metadata);
	}

	public List<RPEConfigMetadata> getMetadataList()
	{
		return metadataList;
	}

	public RPEInputConfig getInputConfig()
	{
		return inputConfig;
	}

	public void setInputConfig(RPEInputConfig inputConfig)
	{
		this.inputConfig = inputConfig;
	}

	public RPEOutputConfig getOutputConfig()
	{
		return outputConfig;
	}

	public void setOutputConfig(RPEOutputConfig outputConfig)
	{
		this.outputConfig = outputConfig;
	}
}

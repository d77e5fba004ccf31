/*
 * Output-side configuration: its own properties, plus output drivers, value renderers, node
 * renderers and per-type output configurations, each kept in a list in the order added. Each
 * getter returns the live list, so changes made through it are seen by the configuration. Nothing
 * here checks for duplicates, so adding the same driver twice stores it twice.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

/**
 * The output side of the configuration: registered output drivers, value and node renderers,
 * and the per-type output configurations.
 */
public class RPEOutputConfig extends RPEDocumentElement
{
	private List<RPEOutputDriver> outputDrivers = new ArrayList<RPEOutputDriver>();
	private List<RPEOutputValueRenderer> valueRenderers = new ArrayList<RPEOutputValueRenderer>();
	private List<RPEOutputNodeRenderer> nodeRenderers = new ArrayList<RPEOutputNodeRenderer>();
	/**
	 * One entry per output type, each with its own configurator; see RPEOutputConfiguration.
	 */
	private List<RPEOutputConfiguration> outputConfigurations = new ArrayList<RPEOutputConfiguration>();

	public void addOutputDriver(RPEOutputDriver driver)
	{
		outputDrivers.add(driver);
	}

	public List<RPEOutputDriver> getOutputDrivers()
	{
		return outputDrivers;
	}

	public void addValueRenderer(RPEOutputValueRenderer renderer)
	{
		valueRenderers.add(renderer);
	}

	public List<RPEOutputValueRenderer> getValueRenderers()
	{
		return valueRenderers;
	}

	public void addNodeRenderer(RPEOutputNodeRenderer renderer)
	{
		nodeRenderers.add(renderer);
	}

	public List<RPEOutputNodeRenderer> getNodeRenderers()
	{
		return nodeRenderers;
	}

	public void addOutputConfiguration(RPEOutputConfiguration configuration)
	{
		outputConfigurations.add(configuration);
	}

	public List<RPEOutputConfiguration> getOutputConfigurations()
	{
		return outputConfigurations;
	}
}

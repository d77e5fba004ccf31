/*
 * Load-side configuration: its own properties as a document element, plus input drivers, driver
 * validators and data-source configurations, each kept in a list in the order added. The getters
 * return the live lists, so changes made through them are seen by the configuration. Nothing here
 * checks for duplicates.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

/**
 * The load side of the configuration: registered input drivers, their validators, and the
 * per-type data-source configurations.
 */
public class RPEInputConfig extends RPEDocumentElement
{
	private List<RPEInputDriver> inputDrivers = new ArrayList<RPEInputDriver>();
	private List<RPEInputDriverValidator> inputDriverValidators = new ArrayList<RPEInputDriverValidator>();
	/**
	 * One entry per data-source type; see RPEInputDSConfiguration.
	 */
	private List<RPEInputDSConfiguration> dsConfigurations = new ArrayList<RPEInputDSConfiguration>();

	public void addInputDriver(RPEInputDriver driver)
	{
		inputDrivers.add(driver);
	}

	public List<RPEInputDriver> getInputDrivers()
	{
		return inputDrivers;
	}

	public void addInputDriverValidator(RPEInputDriverValidator validator)
	{
		inputDriverValidators.add(validator);
	}

	public void addDSConfiguration(RPEInputDSConfiguration configuration)
	{
		dsConfigurations.add(configuration);
	}

	public List<RPEInputDSConfiguration> getDSConfigurations()
	{
		return dsConfigurations;
	}
}

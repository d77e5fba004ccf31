/*
 * Validates a Legacy PDF output against the configuration that the shared OutputConfiguratorImpl
 * builds for that type, and configure and update delegate to it with the fixed type name. validate
 * calls configure on a fresh output to get the reference properties, checks each required one
 * against the caller's properties, and returns a Feature holding every required property it finds
 * empty.
 */
package com.ibm.rational.rpe.engine.output.configurator.impl;

import com.ibm.rational.rpe.api.docspec.RPEConfiguration;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.engine.output.configurator.IOutputConfigurator;

public class LegacyPdfOutputConfigurator implements IOutputConfigurator {

	private static final String TYPE= "Legacy PDF";

	public void configure(RPEOutput properties, RPEConfiguration configuration) {
		OutputConfiguratorImpl.configure(properties, configuration, TYPE);
	}
	
	public void update(RPEOutput properties, RPEConfiguration configuration) {
		OutputConfiguratorImpl.update(properties, configuration, TYPE);
	}

	public Feature validate(RPEOutput properties, RPEConfiguration configuration) {
		
		//get the processed output configuration, 
		//then validate fields against it
		
		Feature result= new Feature();
		
		RPEOutput configurationProperties= new RPEOutput();
		configure(configurationProperties, configuration);
		
		// An error is recorded only when a caller property has the same name and an empty raw
		// value. The inner break stops at the first such match, so each failing reference property
		// is added once.
		for (String name: configurationProperties.getProperties()) {
			Property	property= configurationProperties.getProperty(name);
			boolean		error= false;
			if (property.isRequired()) {
				for (String targetName: properties.getProperties()) {
					Property targetProperty= properties.getProperty(targetName);
					if (targetProperty.getName().equals(name)) {
						if (targetProperty.getValue().getRawValue().length() == 0) {
							error= true;
							break;
						}
					}
				}
				if (error) {
					result.addProperty(property);
				}
			}
		}
		
		return result;
	}
}

package com.ibm.rational.rpe.common.config;

public class RPEConfigConstants
{
	/** The kinds of feature file: the configuration (root "Config") and the specification (root "Report"). */
	public enum schemaType
	{
		CONFIG, REPORT
	}
}

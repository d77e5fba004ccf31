package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.data.Feature;

/**
 * Configuration hints that a template gives for one of its data sources or variables.
 */
public class ConfigurationMetadata extends Feature
{
}

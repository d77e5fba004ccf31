/*
 * Mutable holder for one data source's identifier, description, URI, source information, schema
 * and configuration metadata; every field starts null except the schema.
 */
package com.ibm.rational.rpe.common.dataset;

import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;

/**
 * A data source that a template declares, with its schema.
 */
public class DataSource
{
	private String dataSourceID = null;
	private String description = null;
	private String URI = null;
	private String sourceInformation = null;
	/**
	 * Created up front and has no setter, so callers fill in the returned ModelSchema in place
	 * instead of replacing it.
	 */
	private ModelSchema modelSchema = new ModelSchema();
	private ConfigurationMetadata configurationMetadata = null;

	public String getDataSourceID()
	{
		return dataSourceID;
	}

	public void setDataSourceID(String dataSourceID)
	{
		this.dataSourceID = dataSourceID;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getURI()
	{
		return URI;
	}

	public void setURI(String uri)
	{
		this.URI = uri;
	}

	public String getSourceInformation()
	{
		return sourceInformation;
	}

	public void setSourceInformation(String sourceInformation)
	{
		this.sourceInformation = sourceInformation;
	}

	/**
	 * Returns this object's own field, so changes made through it change this data source.
	 */
	public ModelSchema getModelSchema()
	{
		return modelSchema;
	}

	public ConfigurationMetadata getConfigurationMetadata()
	{
		return configurationMetadata;
	}

	public void setConfigurationMetadata(ConfigurationMetadata configurationMetadata)
	{
		this.configurationMetadata = configurationMetadata;
	}
}

/*
 * Holds one loaded template as mutable containers: the getters hand out the live lists, map,
 * metadata feature and content element, so callers fill and edit the template through them, and
 * only the loader is replaced through a setter.
 */
package com.ibm.rational.rpe.common.template.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.template.api.TemplateLoader;

/**
 * A loaded template: its metadata, data sources, variables, styles and content.
 */
public class Template
{
	private Feature metadata = new Feature();
	private List<DataSource> dataset = new ArrayList<DataSource>();
	private List<TemplateVariable> variables = new ArrayList<TemplateVariable>();
	private List<Style> styles = new ArrayList<Style>();
	/**
	 * Insertion-ordered, so master pages come back in the order they were put; putting the same
	 * name again replaces the page but keeps its first position.
	 */
	private Map<String, MasterPage> masterPages = new LinkedHashMap<String, MasterPage>();
	private Element content = new Element();
	private TemplateLoader loader = null;

	public Feature getMetadata()
	{
		return metadata;
	}

	public List<DataSource> getDataset()
	{
		return dataset;
	}

	public List<TemplateVariable> getVariables()
	{
		return variables;
	}

	public List<Style> getStyles()
	{
		return styles;
	}

	/** Name to master page, in the template's order. */
	public Map<String, MasterPage> getMasterPages()
	{
		return masterPages;
	}

	public Element getContent()
	{
		return content;
	}

	public TemplateLoader getLoader()
	{
		return loader;
	}

	public void setLoader(TemplateLoader loader)
	{
		this.loader = loader;
	}
}

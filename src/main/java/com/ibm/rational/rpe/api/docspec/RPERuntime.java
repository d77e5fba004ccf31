/*
 * The part of a specification that is published: an optional metadata element, plus outputs, logs
 * and templates, each list in the order added. accept visits them between the runtime's begin and
 * end callbacks in a fixed order: metadata, then all outputs, then all logs, then all templates.
 * The getters for outputs and templates return the live lists.
 */
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitable;
import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * What a document specification runs: its metadata, outputs, logs and templates.
 */
public class RPERuntime implements DocumentSpecificationVisitable
{
	private RPEMetadata metadata = null;
	private List<RPEOutput> outputs = new ArrayList<RPEOutput>();
	private List<RPELogging> logs = new ArrayList<RPELogging>();
	private List<RPETemplate> templates = new ArrayList<RPETemplate>();

	public RPEMetadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(RPEMetadata metadata)
	{
		this.metadata = metadata;
	}

	public List<RPEOutput> getOutputs()
	{
		return outputs;
	}

	public List<RPETemplate> getTemplates()
	{
		return templates;
	}

	public void addOutput(RPEOutput output)
	{
		outputs.add(output);
	}

	public void addLog(RPELogging log)
	{
		logs.add(log);
	}

	public void addTemplate(RPETemplate template)
	{
		templates.add(template);
	}

	public void accept(DocumentSpecificationVisitor v) throws RPEException
	{
		v.beginVisitRuntime(this);
		if (metadata != null)
		{
			metadata.accept(v);
		}
		// Each kind is visited as one unbroken run, which lets DocumentSpecificationWriter write a
		// single Output, a single Log and a single Templates element.
		for (RPEOutput output : outputs)
		{
			output.accept(v);
		}
		for (RPELogging log : logs)
		{
			log.accept(v);
		}
		for (RPETemplate template : templates)
		{
			template.accept(v);
		}
		v.endVisitRuntime(this);
	}
}

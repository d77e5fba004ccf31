/*
 * Carries one value together with the format, metadata and source context its rendering needs.
 * RendererUtils.downloadArtifact reads the value's raw text as the resource location, and reads
 * the source context for credentials and a base URI.
 */
package com.ibm.rational.rpe.engine.output.render;

import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;

/**
 * A value to render with its format, metadata and the source context it came from.
 */
public class RenderToken
{
	private final Value value;
	private final FormatInfo format;
	private final RPEMetadata metadata;
	/**
	 * May be null; downloadArtifact then uses an empty username, password, cookies and URI, so it
	 * makes no relative retry.
	 */
	private final Feature sourceContext;

	public RenderToken(Value value, FormatInfo format, RPEMetadata metadata, Feature sourceContext)
	{
		this.value = value;
		this.format = format;
		this.metadata = metadata;
		this.sourceContext = sourceContext;
	}

	public Value getValue()
	{
		return value;
	}

	public FormatInfo getFormat()
	{
		return format;
	}

	public RPEMetadata getMetadata()
	{
		return metadata;
	}

	public Feature getSourceContext()
	{
		return sourceContext;
	}
}

/*
 * Root of a specification tree, pairing the runtime with the configuration; only the runtime is
 * traversed. accept always calls the begin and end callbacks, with the runtime visited between
 * them when one is set.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitable;
import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * A document specification: the runtime to publish and the configuration it was made with.
 */
public class RPEDocumentSpecification implements DocumentSpecificationVisitable
{
	private RPERuntime runtime = null;
	private RPEConfiguration config = null;

	public RPERuntime getRuntime()
	{
		return runtime;
	}

	public void setRuntime(RPERuntime runtime)
	{
		this.runtime = runtime;
	}

	public RPEConfiguration getConfig()
	{
		return config;
	}

	public void setConfig(RPEConfiguration config)
	{
		this.config = config;
	}

	public void accept(DocumentSpecificationVisitor v) throws RPEException
	{
		v.beginVisitDocumentSpecification(this);
		if (runtime != null)
		{
			runtime.accept(v);
		}
		// The end callback runs even without a runtime; DocumentSpecificationWriter depends on it
		// to close its file.
		v.endVisitDocumentSpecification(this);
	}
}

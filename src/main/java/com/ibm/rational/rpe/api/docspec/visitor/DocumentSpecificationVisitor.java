/*
 * Callbacks for a depth-first walk of a specification, driven by the nodes' accept methods. Calls
 * nest from the specification to the runtime, then to metadata, outputs, logs and templates, and
 * within each template to its data sources and variables. Each begin is matched by its end before
 * the parent's end.
 */
package com.ibm.rational.rpe.api.docspec.visitor;

import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPELogging;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPERuntime;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Walks a document specification: each element is begun, its children visited, then ended.
 */
public interface DocumentSpecificationVisitor
{
	void beginVisitDocumentSpecification(RPEDocumentSpecification docSpec) throws RPEException;

	void endVisitDocumentSpecification(RPEDocumentSpecification docSpec) throws RPEException;

	void beginVisitRuntime(RPERuntime runtime) throws RPEException;

	/**
	 * Called after all of the runtime's children, so an implementation can close any grouping it
	 * opened for them.
	 */
	void endVisitRuntime(RPERuntime runtime) throws RPEException;

	/**
	 * Metadata, outputs, logs, data sources and variables have no children, so each end follows
	 * its begin at once.
	 */
	void beginVisitMetadata(RPEMetadata metadata) throws RPEException;

	void endVisitMetadata(RPEMetadata metadata) throws RPEException;

	void beginVisitOutput(RPEOutput output) throws RPEException;

	void endVisitOutput(RPEOutput output) throws RPEException;

	void beginVisitLogging(RPELogging logging) throws RPEException;

	void endVisitLogging(RPELogging logging) throws RPEException;

	void beginVisitTemplate(RPETemplate template) throws RPEException;

	/**
	 * Called after the template's data sources and variables; template metadata is never passed to
	 * the visitor.
	 */
	void endVisitTemplate(RPETemplate template) throws RPEException;

	void beginVisitDataSource(RPEDataSource ds) throws RPEException;

	void endVisitDataSource(RPEDataSource ds) throws RPEException;

	void beginVisitVariable(RPEVariable variable) throws RPEException;

	void endVisitVariable(RPEVariable variable) throws RPEException;
}

/*
 * Document specification element that carries the ConfigurationMetadata of one variable and takes
 * part in visitor traversal of the specification.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitable;
import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
import com.ibm.rational.rpe.common.utils.RPEException;

public class RPEVariable extends RPEDocumentElement implements DocumentSpecificationVisitable {

	/**
	 * Null until setConfigurationMetadata is called.
	 */
	private ConfigurationMetadata configurationMetadata = null;

	/**
	 * @return the configurationMetadata
	 */
	public ConfigurationMetadata getConfigurationMetadata() {
		return configurationMetadata;
	}

	/**
	 * @param configurationMetadata the configurationMetadata to set
	 */
	public void setConfigurationMetadata(
			ConfigurationMetadata configurationMetadata) {
		this.configurationMetadata = configurationMetadata;
	}

	/**
	 * There are no child elements to walk, so the visitor sees a begin call immediately followed
	 * by the matching end call.
	 */
	@Override
	public void accept(DocumentSpecificationVisitor v) throws RPEException {
		v.beginVisitVariable(this);
		v.endVisitVariable(this);

	}
	
	
}

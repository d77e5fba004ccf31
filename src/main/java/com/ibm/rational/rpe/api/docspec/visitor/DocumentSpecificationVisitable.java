/*
 * Implemented by each node that a DocumentSpecificationVisitor can walk.
 */
package com.ibm.rational.rpe.api.docspec.visitor;

import com.ibm.rational.rpe.common.utils.RPEException;

public interface DocumentSpecificationVisitable
{
	void accept(DocumentSpecificationVisitor v) throws RPEException;
}

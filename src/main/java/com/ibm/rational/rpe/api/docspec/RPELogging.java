/*
 * A log destination of the runtime. accept begins and ends it at once, since it has no children.
 */
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.utils.RPEException;

public class RPELogging extends RPEDocumentElement
{
	@Override
	public void accept(DocumentSpecificationVisitor v) throws RPEException
	{
		v.beginVisitLogging(this);
		v.endVisitLogging(this);
	}
}

package com.ibm.rational.rpe.common.utils;

import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;

/**
 * Answers questions about the declarations of a data source's XML schema.
 */
public class XSDSchemaAccessImpl
{
	public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

	/**
	 * Does the element hold XHTML? That is: its type is an XHTML type, or its content admits XHTML
	 * elements (an XHTML element or a wildcard that allows the XHTML namespace).
	 * @param element The element declaration, or null.
	 * @return false for null.
	 */
	public boolean isXHTML(XSDElementDeclaration element)
	{
		if (element == null)
		{
			return false;
		}
		XSDTypeDefinition type = element.getResolvedElementDeclaration().getTypeDefinition();
		if (type != null && XHTML_NAMESPACE.equals(type.getTargetNamespace()))
		{
			return true;
		}
		return type instanceof XSDComplexTypeDefinition && ((XSDComplexTypeDefinition) type).getContentType() instanceof XSDParticle
				&& admitsXHTML(((XSDParticle) ((XSDComplexTypeDefinition) type).getContentType()).getTerm());
	}

	private boolean admitsXHTML(XSDTerm term)
	{
		if (term instanceof XSDWildcard)
		{
			return ((XSDWildcard) term).getNamespaceConstraint().contains(XHTML_NAMESPACE);
		}
		if (term instanceof XSDElementDeclaration)
		{
			return XHTML_NAMESPACE.equals(((XSDElementDeclaration) term).getResolvedElementDeclaration().getTargetNamespace());
		}
		if (term instanceof XSDModelGroup)
		{
			for (XSDParticle particle : ((XSDModelGroup) term).getContents())
			{
				if (admitsXHTML(particle.getTerm()))
				{
					return true;
				}
			}
		}
		return false;
	}
}

package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDCompositor;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTerm;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.XSDWildcard;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * Answers questions about the declarations of a data source's XML schema.
 */
public class XSDSchemaAccessImpl
{
	public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

	private XSDSchema schema = null;

	public XSDSchemaAccessImpl()
	{
	}

	/**
	 * @param schemaLocation The path of the XSD file, or null for none.
	 */
	public XSDSchemaAccessImpl(String schemaLocation)
	{
		if (schemaLocation != null)
		{
			ResourceSet resourceSet = new ResourceSetImpl();
			resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XSDResourceFactoryImpl()); //$NON-NLS-1$
			schema = ((XSDResourceImpl) resourceSet.getResource(URI.createFileURI(new File(schemaLocation).getAbsolutePath()), true)).getSchema();
		}
	}

	/**
	 * @param path The element names from the root, e.g. "/a/b(cast)/c": a cast is the type the
	 *            element's children are looked for in.
	 * @return The element's declaration, or null if the schema has none.
	 */
	public XSDElementDeclaration getElementDecl(String path)
	{
		XSDElementDeclaration element = getUnresolvedElementDecl(path);
		return element == null ? null : element.getResolvedElementDeclaration();
	}

	/**
	 * @param path The path of an element, then "/" and the name of one of its attributes.
	 * @return The attribute's declaration, or null if the schema has none.
	 */
	public XSDAttributeDeclaration getAttributeDecl(String path)
	{
		XSDElementDeclaration element = getElementDecl(path.substring(0, path.lastIndexOf('/')));
		if (element != null && element.getTypeDefinition() instanceof XSDComplexTypeDefinition)
		{
			for (XSDAttributeUse use : ((XSDComplexTypeDefinition) element.getTypeDefinition()).getAttributeUses())
			{
				if (path.substring(path.lastIndexOf('/') + 1).equals(use.getAttributeDeclaration().getName()))
				{
					return use.getAttributeDeclaration();
				}
			}
		}
		return null;
	}

	/**
	 * @return The declaration where the element stands in its parent: for a reference (ref=), the
	 *         referring declaration; null if the schema has none.
	 */
	public XSDElementDeclaration getUnresolvedElementDecl(String path)
	{
		if (schema == null)
		{
			return null;
		}
		XSDElementDeclaration element = null;
		XSDTypeDefinition type = null;
		for (String segment : path.split("/")) //$NON-NLS-1$
		{
			if (segment.length() == 0)
			{
				continue;
			}
			int cast = segment.indexOf('(');
			String name = cast < 0 ? segment : segment.substring(0, cast);
			if (element == null)
			{
				element = schema.resolveElementDeclaration(schema.getTargetNamespace(), name);
				if (element.getContainer() == null)
				{
					return null;
				}
			}
			else
			{
				element = type instanceof XSDComplexTypeDefinition && ((XSDComplexTypeDefinition) type).getContentType() instanceof XSDParticle
						? findElement(((XSDParticle) ((XSDComplexTypeDefinition) type).getContentType()).getTerm(), name) : null;
				if (element == null)
				{
					return null;
				}
			}
			XSDElementDeclaration resolved = element.getResolvedElementDeclaration();
			type = cast < 0 ? resolved.getTypeDefinition()
					: schema.resolveTypeDefinition(resolved.getTargetNamespace(), segment.substring(cast + 1, segment.indexOf(')')));
		}
		return element;
	}

	/**
	 * @return The names of the elements that follow the element in its parent's sequence; none
	 *         if the schema has no such element.
	 */
	public Collection<String> getSeqAfterElemList(String path)
	{
		List<String> result = new ArrayList<String>();
		XSDElementDeclaration element = getUnresolvedElementDecl(path);
		if (element != null && element.getContainer() instanceof XSDParticle
				&& element.getContainer().getContainer() instanceof XSDModelGroup
				&& ((XSDModelGroup) element.getContainer().getContainer()).getCompositor() == XSDCompositor.SEQUENCE_LITERAL)
		{
			List<XSDParticle> siblings = ((XSDModelGroup) element.getContainer().getContainer()).getContents();
			for (XSDParticle sibling : siblings.subList(siblings.indexOf(element.getContainer()) + 1, siblings.size()))
			{
				collectNames(sibling.getTerm(), result);
			}
		}
		return result;
	}

	private XSDElementDeclaration findElement(XSDTerm term, String name)
	{
		if (term instanceof XSDElementDeclaration)
		{
			return name.equals(((XSDElementDeclaration) term).getResolvedElementDeclaration().getName()) ? (XSDElementDeclaration) term : null;
		}
		if (term instanceof XSDModelGroup)
		{
			for (XSDParticle child : ((XSDModelGroup) term).getContents())
			{
				XSDElementDeclaration found = findElement(child.getTerm(), name);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private void collectNames(XSDTerm term, Collection<String> names)
	{
		if (term instanceof XSDElementDeclaration)
		{
			names.add(((XSDElementDeclaration) term).getResolvedElementDeclaration().getName());
		}
		else if (term instanceof XSDModelGroup)
		{
			for (XSDParticle child : ((XSDModelGroup) term).getContents())
			{
				collectNames(child.getTerm(), names);
			}
		}
	}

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

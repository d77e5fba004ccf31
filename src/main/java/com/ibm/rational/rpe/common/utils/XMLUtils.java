package com.ibm.rational.rpe.common.utils;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLResolver;

/**
 * Settings for reading XML data.
 */
public class XMLUtils
{
	/**
	 * @return true: the DTDs that XML data names are not fetched.
	 */
	public static boolean ignoreExternalDTD()
	{
		return true;
	}

	/**
	 * @return A resolver that gives every external resource as empty.
	 */
	public static XMLResolver getNullXMLResolver()
	{
		return (publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]);
	}
}

/*
 * A node renderer element of the output configuration, holding only properties.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEOutputNodeRenderer extends RPEDocumentElement
{
}

/*
 * An output driver element of the configuration, holding only properties.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEOutputDriver extends RPEDocumentElement
{
}

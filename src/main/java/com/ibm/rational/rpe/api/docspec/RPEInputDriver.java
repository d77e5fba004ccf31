/*
 * An input driver element of the configuration, holding only properties.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEInputDriver extends RPEDocumentElement
{
}

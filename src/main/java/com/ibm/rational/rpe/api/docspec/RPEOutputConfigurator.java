/*
 * A configurator element for an output type, holding only properties.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEOutputConfigurator extends RPEDocumentElement
{
}

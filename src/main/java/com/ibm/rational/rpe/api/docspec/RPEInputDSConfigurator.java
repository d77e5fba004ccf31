/*
 * A configurator element for a data-source type, holding only properties.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEInputDSConfigurator extends RPEDocumentElement
{
}

/*
 * An input driver validator element, holding only properties as a document element.
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEInputDriverValidator extends RPEDocumentElement
{
}

/*
 * A publication result; callers read properties such as "type" and "path".
 */
package com.ibm.rational.rpe.api.docspec;

public class RPEResult extends RPEDocumentElement
{
}

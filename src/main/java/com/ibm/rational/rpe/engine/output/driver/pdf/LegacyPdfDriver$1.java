/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.rational.rpe.engine.output.driver.pdf;

class LegacyPdfDriver$1 
{
}

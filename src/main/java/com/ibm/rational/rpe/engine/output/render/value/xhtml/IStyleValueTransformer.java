package com.ibm.rational.rpe.engine.output.render.value.xhtml;

/**
 * Turns a CSS value into a template value; null drops the property.
 */
public interface IStyleValueTransformer
{
	String transform(String propValue);
}

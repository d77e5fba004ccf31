package com.ibm.rational.rpe.engine.output.render.value.xhtml;

import java.util.Map;

/**
 * Turns one CSS declaration into CSS-named properties holding template values.
 */
public interface IStylePropertyTransformer
{
	/** styleProperties holds the whole style, for properties read in pairs. */
	Map<String, String> transform(String propName, String propValue, Map<String, String> styleProperties);
}

package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStyleValueTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value.XHTMLColorTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value.XHTMLFontSizeTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.value.XHTMLTextAlignTransformer;

/**
 * Base of the property transformers: picks the value transformer of a CSS property.
 */
public class XHTMLBaseTransformer
{
	/** The value transformer for the CSS name, or null when the value is kept as it is. */
	protected IStyleValueTransformer getStyleValueRenderer(String cssName)
	{
		String name = cssName.toLowerCase();
		if (name.equals("text-align"))
		{
			return XHTMLTextAlignTransformer.getInstance();
		}
		if (name.endsWith("color"))
		{
			return XHTMLColorTransformer.getInstance();
		}
		if (name.endsWith("size") || name.endsWith("width") || name.endsWith("spacing") || name.endsWith("indent") || name.startsWith("margin"))
		{
			return XHTMLFontSizeTransformer.getInstance();
		}
		return null;
	}

	/** The value after its transformer; null drops it. */
	protected String transformValue(String cssName, String value)
	{
		IStyleValueTransformer transformer = getStyleValueRenderer(cssName);
		return transformer == null ? value : transformer.transform(value);
	}
}

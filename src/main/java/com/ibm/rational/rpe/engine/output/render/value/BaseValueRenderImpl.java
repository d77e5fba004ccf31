package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.engine.output.render.RenderToken;

/**
 * Base of the XHTML value renderers.
 */
public abstract class BaseValueRenderImpl implements IValueRenderer
{
	/** The text of the value followed by the text of its children, each by its own renderer. */
	public String render(Value value, ValueRendererManager valueRendererManager)
	{
		StringBuilder text = new StringBuilder(value.getRawValue());
		for (Value child : value.getValues())
		{
			IValueRenderer renderer = valueRendererManager.getValueRenderer(child.getTag());
			if (renderer == null)
			{
				renderer = valueRendererManager.getDefaultRenderer();
			}
			text.append(renderer != null ? renderer.render(child, valueRendererManager) : child.getRawValue());
		}
		return text.toString();
	}

	/** The style attribute of the value, "" when it has none. */
	protected String getStyleAttribute(RenderToken token)
	{
		for (Property attribute : token.getValue().getAttributes())
		{
			if ("style".equalsIgnoreCase(attribute.getName()) && attribute.getValue() != null)
			{
				return attribute.getValue().getRawValue();
			}
		}
		return "";
	}
}

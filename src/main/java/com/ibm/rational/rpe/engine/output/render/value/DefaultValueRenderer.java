package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;

import java.util.Map;

/**
 * Renders the values no renderer is registered for, as styled texts and XHTML give them: the
 * value's text, then each child by the renderer of its tag. Inline tags (span, strong, em, u,
 * strike, sub, sup...) become texts with the matching format, p, div and h1..h6 paragraphs (h
 * with its level as style name), br new lines, ul lists, table and tr tables and rows, a
 * hyperlinks; other tags only hand their format on.
 */
public class DefaultValueRenderer extends BaseValueRenderImpl
{
	/** Inline tag to the text format property it sets, "" for none. */
	private static final Map<String, String> INLINE = Map.ofEntries(Map.entry("span", ""), Map.entry("font", ""),
		Map.entry("strong", "bold"), Map.entry("b", "bold"), Map.entry("em", "italic"), Map.entry("i", "italic"),
		Map.entry("u", "underline"), Map.entry("strike", "strikethrough"), Map.entry("s", "strikethrough"),
		Map.entry("del", "strikethrough"), Map.entry("sub", "subscript"), Map.entry("sup", "superscript"));

	public void render(RenderToken token, IOutputDriver driver, ValueRendererManager manager)
	{
		Value value = token.getValue();
		String tag = value.getTag() == null ? "" : value.getTag().toLowerCase();
		FormatInfo format = token.getFormat() == null ? new FormatInfo(null, "format") : token.getFormat().copyFormatInfo();
		RenderToken inner = new RenderToken(value, format, token.getMetadata(), token.getSourceContext());
		if (INLINE.containsKey(tag))
		{
			set(format, INLINE.get(tag), "true");
			String style = getStyleAttribute(token);
			if (style.trim().startsWith("color:"))
			{
				set(format, "font color", style.trim().substring(6).replace(";", "").trim());
			}
			driver.beginText(format);
			content(inner, driver, manager);
			driver.endText(format);
		}
		else if (tag.matches("p|div|h[1-6]"))
		{
			if (tag.startsWith("h"))
			{
				set(format, "style name", tag.substring(1));
			}
			driver.beginParagraph(format);
			content(inner, driver, manager);
			driver.endParagraph(format);
		}
		else if (tag.equals("br"))
		{
			driver.beginNewLine(format);
			driver.endNewLine(format);
		}
		else if (tag.equals("ul"))
		{
			driver.beginList(format);
			content(inner, driver, manager);
			driver.endList(format);
		}
		else if (tag.equals("table"))
		{
			driver.beginTable(format);
			content(inner, driver, manager);
			driver.endTable(format);
		}
		else if (tag.equals("tr"))
		{
			driver.beginRow(format);
			content(inner, driver, manager);
			driver.endRow(format);
		}
		else if (tag.equals("a"))
		{
			set(format, "display", render(value, manager));
			driver.beginHyperlink(format);
			driver.putHyperlink(attribute(value, "href"), format);
			driver.endHyperlink(format);
		}
		else
		{
			content(inner, driver, manager);
		}
	}

	/** The value's text, then its children. */
	private void content(RenderToken token, IOutputDriver driver, ValueRendererManager manager)
	{
		if (token.getValue().getRawValue().length() > 0)
		{
			driver.putText(token.getValue().getRawValue(), token.getFormat());
		}
		for (Value child : token.getValue().getValues())
		{
			IValueRenderer renderer = manager.getValueRenderer(child.getTag());
			(renderer != null ? renderer : this).render(new RenderToken(child, token.getFormat(), token.getMetadata(), token.getSourceContext()), driver, manager);
		}
	}

	private static void set(FormatInfo format, String name, String value)
	{
		if (name.length() == 0)
		{
			return;
		}
		Property property = PropertyUtils.findPropertyDeep(format, name);
		if (property != null)
		{
			property.setValue(new Value("", value));
		}
		else
		{
			format.addProperty(PropertyUtils.makeProperty(name, "", value));
		}
	}

	private static String attribute(Value value, String name)
	{
		Property attribute = PropertyUtils.findProperty(value.getAttributes(), name);
		return attribute == null ? "" : attribute.getValue().getRawValue();
	}
}

/*
 * Keeps named styles in a map from style name to StyleObject; adding a name again replaces its
 * style, and looking up an unknown name gives null.
 */
package com.ibm.rational.rpe.engine.output.driver;

import com.ibm.rational.rpe.common.template.model.FormatInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The named styles of the templates being written, looked up by style name.
 */
public class StyleManager
{
	public static class StyleObject
	{
		private final FormatInfo formatInfo;
		private final String type;

		/**
		 * The FormatInfo is held by reference, not copied, so later changes to it show through
		 * getFormatInfo.
		 */
		public StyleObject(FormatInfo formatInfo, String type)
		{
			this.formatInfo = formatInfo;
			this.type = type;
		}

		public FormatInfo getFormatInfo()
		{
			return formatInfo;
		}

		/** "paragraph", "text", ... */
		public String getType()
		{
			return type;
		}
	}

	/**
	 * A HashMap, so null is accepted as a name, and the map is not synchronized.
	 */
	private final Map<String, StyleObject> styles = new HashMap<String, StyleObject>();

	public void addStyle(String name, StyleObject style)
	{
		styles.put(name, style);
	}

	public StyleObject getStyle(String styleName)
	{
		return styles.get(styleName);
	}
}

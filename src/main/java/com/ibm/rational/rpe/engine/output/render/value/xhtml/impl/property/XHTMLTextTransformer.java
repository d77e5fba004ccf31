/*
 * Turns one style property into a map of output properties. A text-decoration value is split on
 * spaces into separate true flags. Any other property goes through the value transformer that the
 * base class finds for its name, if there is one, and is then kept under its own name.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property;

import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStylePropertyTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.IStyleValueTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class XHTMLTextTransformer extends XHTMLBaseTransformer implements IStylePropertyTransformer {

	public Map<String, String> transform(String propName, String propValue, Map<String,String> styleProperties) {
		Map<String, String> resultMap = new HashMap<String, String>();
		if (propName.equalsIgnoreCase("text-decoration")) {
			StringTokenizer st = new StringTokenizer(propValue, " ");
			while (st.hasMoreTokens()) {
				String partValue = st.nextToken().trim();
				// Tokens other than underline, overline and line-through add nothing, so
				// "underline none" gives only text-decoration-underline=true.
				if (partValue.equals("underline"))
					resultMap.put("text-decoration-underline", "true");
				else if (partValue.equals("overline"))
					resultMap.put("text-decoration-overline", "true");
				else if (partValue.equals("line-through"))
					resultMap.put("text-decoration-strikethrough", "true");
			}
		} else {
			IStyleValueTransformer valueRenderer =  getStyleValueRenderer(propName);
			if (valueRenderer != null)
			    propValue = valueRenderer.transform(propValue);
			// A value transformer may return null to drop the property, and then the returned map
			// is empty.
			if (propValue != null)
			    resultMap.put(propName, propValue);		
		}
		return resultMap;
	}

}

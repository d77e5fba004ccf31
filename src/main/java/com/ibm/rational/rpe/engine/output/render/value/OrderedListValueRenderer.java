/*
 * Renders an ordered list. A "list" format is built from the list's style alone and always given a
 * numbering style, and the default renderer's output is wrapped between beginList and endList.
 */
package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.XHTMLStyleProcessor;

public class OrderedListValueRenderer extends BaseValueRenderImpl {

	@Override
	public void render(RenderToken token, IOutputDriver driverProxy,ValueRendererManager valueRendererManager) {
		String style = getStyleAttribute(token);
		// For example "font-size:12pt" becomes "numbering-font-size:12pt", so the size goes to the
		// numbering, where ItemValueRenderer looks for it.
		if ( style != null && style.contains("font-size") ) {
			// the list's font size applies to the numbering
			style = style.replace("font-size", "numbering-font-size");
		}
		FormatInfo format = XHTMLStyleProcessor.getInstance().processXHTMLStyle("list", style, null);
		RenderToken newtoken = new RenderToken(token.getValue(), format, token.getMetadata(),token.getSourceContext());
		Property numbering = PropertyUtils.findPropertyDeep(format,"numbering style");
		if (numbering == null) {
			numbering = PropertyUtils.makeProperty("numbering style", "", "");
			format.addProperty(numbering);
		}
		// The numbering becomes arabic unless the style names list-style-type. The property is
		// created just above, so this call never meets null.
		if (style == null || style.equals("") || style.contains("list-style-type")==false) {
			numbering.setValue(new Value("", "arabic"));
		}
		driverProxy.beginList(format);
		valueRendererManager.getDefaultRenderer().render(newtoken, driverProxy, valueRendererManager);
		driverProxy.endList(format);
	}

}

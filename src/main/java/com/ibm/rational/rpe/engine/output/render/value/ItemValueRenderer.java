/*
 * Renders one list item. The item's style and the parent token's format are merged into a
 * "list-detail" format, and the default renderer draws the content between beginListDetail and
 * endListDetail. When the item's style sets no font-size, the parent format's "numbering font
 * size" becomes the item's font size. That is the property OrderedListValueRenderer fills from a
 * list's font-size.
 */
package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.XHTMLStyleProcessor;

public class ItemValueRenderer extends BaseValueRenderImpl {

	@Override
	public void render(RenderToken token, IOutputDriver driverProxy,ValueRendererManager valueRendererManager) {
		String style = getStyleAttribute(token);
		FormatInfo format = XHTMLStyleProcessor.getInstance().processXHTMLStyle("list-detail", style, token.getFormat());
		Property fontSize = PropertyUtils.findPropertyDeep(format,"font size");
		// An item font-size in the style wins, and a null style counts as having none.
		if ( style == null || ! style.contains("font-size") ) {		
			Property parentProperty= PropertyUtils.findPropertyDeep(token.getFormat(),"numbering font size");
			if (parentProperty != null && parentProperty.getValue() != null)
				fontSize.setValue(new Value("",parentProperty.getValue().getRawValue()));
		}

		RenderToken newtoken = new RenderToken(token.getValue(), format, token.getMetadata(),token.getSourceContext());
		driverProxy.beginListDetail(format);
		valueRendererManager.getDefaultRenderer().render(newtoken, driverProxy, valueRendererManager);
		driverProxy.endListDetail(format);
	}
}

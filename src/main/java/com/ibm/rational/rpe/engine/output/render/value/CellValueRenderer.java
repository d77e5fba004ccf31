/*
 * Renders one XHTML table cell. The cell's style attribute and the token's format are merged into
 * a "cell" format, header cells get centred alignment when none is set, and a colspan attribute is
 * copied into the format's "col span" property. The default renderer draws the content between
 * beginCell and endCell. Then span minus one empty cells follow, so the row keeps its column
 * count.
 */
package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.XHTMLStyleProcessor;

public class CellValueRenderer extends BaseValueRenderImpl {
	public CellValueRenderer() {
	}

	public void render(RenderToken token, IOutputDriver driverProxy,ValueRendererManager valueRendererManager) {
		String style = getStyleAttribute(token);
		FormatInfo format = XHTMLStyleProcessor.getInstance().processXHTMLStyle("cell", style, token.getFormat());
		RenderToken newToken = new RenderToken(token.getValue(), format,token.getMetadata(),token.getSourceContext());
		// Only a th cell gets the center default, and an explicit non-empty alignment is kept.
		if (token.getValue().getTag().equals("th")){
			Property cellAlignProp = PropertyUtils.findPropertyDeep(format,"cell alignment");
			if (cellAlignProp == null)
				format.addProperty(PropertyUtils.makeProperty("cell alignment", "", "center"));
			else {
				if (cellAlignProp.getValue() == null || cellAlignProp.getValue().getRawValue().length() == 0)
					cellAlignProp.setValue(new Value("","center"));
			}
		}		
		//handle col span property
		String colSpan = "";
		//copy format info before the "col span" property is set,
		//so the filler cells emitted below don't carry it
		FormatInfo originalFormat = format.copyFormatInfo();
		for (Property prop : newToken.getValue().getAttributes()) {
			if (prop.getName() != null && prop.getValue() != null) {
				if (prop.getName().equalsIgnoreCase("colspan")){
					colSpan = prop.getValue().getRawValue();
				}
			}
			// Attributes before colspan are skipped. Once it is found, every later attribute
			// re-runs the update below, which does no harm because it only fills an empty value.
			if (colSpan == null || colSpan.length() == 0) continue;
		
			Property propColSpan = PropertyUtils.findPropertyDeep(format,"col span");
			// The span is written only into a "col span" property the format already has; none is
			// added here.
			if (propColSpan != null && propColSpan.getValue()!=null){
				if (propColSpan.getValue().getRawValue()==null ||
						(propColSpan.getValue().getRawValue()!=null && 
								propColSpan.getValue().getRawValue().length()==0)){
					propColSpan.setValue(new Value("",colSpan));
				}
			}
		}    
		//call "beginCell", render content, "endCell"
		driverProxy.beginCell(format);
		valueRendererManager.getDefaultRenderer().render(newToken, driverProxy, valueRendererManager);
		driverProxy.endCell(format);
		//emit empty cells for the remaining spanned columns
		if (colSpan != null && colSpan.length() != 0){
			// For colspan="3" the loop runs for i=2 and i=3, emitting two empty cells after the
			// real one. A parsed value of 1 or less emits none.
			int span = NumberUtils.parseInt(colSpan, 0);
				for ( int i = 2; i <= span; ++i ){
					driverProxy.beginCell( originalFormat );
					driverProxy.endCell( originalFormat );
				}
		}
	}
}

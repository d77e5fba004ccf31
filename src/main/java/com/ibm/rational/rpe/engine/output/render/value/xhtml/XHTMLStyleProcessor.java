/*
 * Turns an inline style string for an XHTML element into a FormatInfo. It starts from a copy of
 * the default format stored for the element type, optionally inherits from a parent format, then
 * parses the style into name/value pairs. Each name is sent to a transformer, and the
 * transformer's output names are mapped to template property names whose values are set on the
 * copy. The single instance loads the defaults once in its constructor, and the static lookup maps
 * are shared by all calls.
 */
package com.ibm.rational.rpe.engine.output.render.value.xhtml;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateDefaultElementsHelper;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property.XHTMLBorderRenderer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property.XHTMLFontTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property.XHTMLListTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property.XHTMLParagraphTransformer;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.impl.property.XHTMLTextTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * this class is responsible for processing the style attributes and creating
 * the associated elementFormatInfo
 * 
 */
public class XHTMLStyleProcessor {

	/**
	 * Keys are the names that transformers emit, which are not always raw style names (for example
	 * cell-align or text-decoration-underline). Values are the template property names searched
	 * for in the FormatInfo.
	 */
	private static Map<String, String> stylePropertiesMap = new HashMap<String, String>();
	/**
	 * Used only when stylePropertiesMap has no entry for an emitted name.
	 */
	private static Map<String, String> pairPropertiesMap = new HashMap<String, String>();
	/**
	 * Default elements keyed by element type; the private constructor fills it once, and
	 * processXHTMLStyle copies from it.
	 */
	private static Map<String, Element> elMap = null;
	private static XHTMLStyleProcessor styleHandler = null;
	/**
	 * Keys are template property names for borders, margins and paddings, and values are the
	 * matching style names. It is handed to FeatureUtils.copyFromParent whenever a parent format
	 * is given.
	 */
	private static Map<String,String> cannotInheritedProperties = new HashMap<String, String>();
	
	 /**
	  * Per-call record of whether text-indent and margin-left have been applied. A fresh instance
	  * is made for each populatePropertiesFromStyle call, so one style never affects another.
	  */
	 private class PairProperties {
		
		/**
		 * The string "false" means the pair is still open; once any member is applied, every entry
		 * becomes "true".
		 */
		private Map<String, String> indentPairPropertiesMapHandling = new HashMap<String, String>();
		
		public PairProperties() {
			this.indentPairPropertiesMapHandling.put(
					"text-indent", "false");
			this.indentPairPropertiesMapHandling.put(
					"margin-left", "false");
		}
	}
	
	
	
	static {
		
		// No key in stylePropertiesMap is hanging-indent, so this entry is reached only when a
		// transformer emits that name.
		pairPropertiesMap.put("hanging-indent", "hanging indent");
		
		
		cannotInheritedProperties.put("all borders color", "border-color");
		cannotInheritedProperties.put("all borders style", "border-style");
		cannotInheritedProperties.put("top border color", "border-top-color");
		cannotInheritedProperties.put("right border color", "border-right-color");
		cannotInheritedProperties.put("bottom border color", "border-bottom-color");
		cannotInheritedProperties.put("left border color", "border-left-color");
		cannotInheritedProperties.put("top border style", "border-top-style");
		cannotInheritedProperties.put("right border style", "border-right-style");
		cannotInheritedProperties.put("bottom border style", "border-bottom-style");
		cannotInheritedProperties.put("left border style", "border-left-style");
		cannotInheritedProperties.put("top border width", "border-top-width");
		cannotInheritedProperties.put("right border width", "border-right-width");
		cannotInheritedProperties.put("bottom border width", "border-bottom-width");
		cannotInheritedProperties.put("left border width", "border-left-width");
		cannotInheritedProperties.put("all borders width", "border-width");
		cannotInheritedProperties.put("border", "border");
		cannotInheritedProperties.put("right border margin", "margin-right");
		cannotInheritedProperties.put("left border margin", "margin-left");
		cannotInheritedProperties.put("top border margin", "margin-top");
		cannotInheritedProperties.put("bottom border margin", "margin-bottom");
		cannotInheritedProperties.put("all borders margin", "margin");
		cannotInheritedProperties.put("top paragraph padding", "padding-top");
		cannotInheritedProperties.put("right paragraph padding", "padding-right");
		cannotInheritedProperties.put("bottom paragraph padding", "padding-bottom");
		cannotInheritedProperties.put("left paragraph padding", "padding-left");
		cannotInheritedProperties.put("all paragraph paddings", "padding");
		
		// A raw style name such as text-decoration-underline has no renderer in getStyleRenderer,
		// so such keys are matched only through transformer output.
		stylePropertiesMap.put("color", "font color");
		stylePropertiesMap.put("text-background-color", "text background color");
		stylePropertiesMap.put("paragraph-background-color", "paragraph background color");
		stylePropertiesMap.put("cell-background-color", "cell background color");
		stylePropertiesMap.put("font-size", "font size");
		stylePropertiesMap.put("font-family", "font family");
		stylePropertiesMap.put("font-weight", "bold");
		stylePropertiesMap.put("font-style", "italic");
		stylePropertiesMap.put("font", "font");
		stylePropertiesMap.put("letter-spacing", "character spacing");
		stylePropertiesMap.put("text-align", "paragraph alignment");
		stylePropertiesMap.put("cell-align", "cell alignment");
		stylePropertiesMap.put("text-decoration-underline", "underline");
		stylePropertiesMap.put("text-decoration-overline", "overline");
		stylePropertiesMap.put("text-decoration-strikethrough", "strikethrough");
		stylePropertiesMap.put("text-indent", "first line indent");
		stylePropertiesMap.put("margin-left", "left indent");
		stylePropertiesMap.put("border-style", "all borders style");
		stylePropertiesMap.put("border-width", "all borders width");
		stylePropertiesMap.put("border-color", "all borders color");
		stylePropertiesMap.put("border-bottom-color", "bottom border color");
		stylePropertiesMap.put("border-top-color", "top border color");
		stylePropertiesMap.put("border-right-color", "right border color");
		stylePropertiesMap.put("border-left-color", "left border color");
		stylePropertiesMap.put("border-bottom-width", "bottom border width");
		stylePropertiesMap.put("border-top-width", "top border width");	
		stylePropertiesMap.put("border-right-width", "right border width");
		stylePropertiesMap.put("border-left-width", "left border width");
		stylePropertiesMap.put("border-bottom-style", "bottom border style");
		stylePropertiesMap.put("border-top-style", "top border style");	
		stylePropertiesMap.put("border-right-style", "right border style");
		stylePropertiesMap.put("border-left-style", "left border style");
		stylePropertiesMap.put("list-style-type", "numbering style");
		stylePropertiesMap.put("numbering-font-size", "numbering font size");
		
		
	}
	
	/**
	 * On TemplateException the failure is logged under message 3029 and elMap keeps its previous
	 * value.
	 */
	private XHTMLStyleProcessor() {
		try {
			TemplateDefaultElementsHelper helper = new TemplateDefaultElementsHelper();
			elMap = helper.getMap();
		} catch (TemplateException e) {
			RPELog.getInstance().logMessage(
					"3029", null,
					e, Messages.getInstance());
		}
	}

	/**
	 * Created lazily on the first call; every later call returns that same object, so the defaults
	 * are loaded only once.
	 */
	public static XHTMLStyleProcessor getInstance() {
		if(styleHandler==null){
			styleHandler = new XHTMLStyleProcessor();
		}
		return styleHandler;
	}
	
	/**
	 * elementType must be a key of elMap. The default is copied so that the shared default stays
	 * unchanged. Inheritance runs before the style is applied, so the element's own style values
	 * overwrite inherited ones.
	 */
	public FormatInfo processXHTMLStyle(String elementType, String style, FormatInfo parentFormatInfo) {
		FormatInfo elementFormatInfo = elMap.get(elementType).getFormatInfo().copyFormatInfo();
		Map<String, String> styleProperties = getStyleProperties(style);
		if (parentFormatInfo != null){
			FeatureUtils.copyFromParent(elementFormatInfo, parentFormatInfo, cannotInheritedProperties);
		}
		populatePropertiesFromStyle(elementFormatInfo, styleProperties);
		return elementFormatInfo;
	}

	/**
	 * Splits on ';' and then at the first ':' of each token, trimming both sides. Tokens without a
	 * colon are skipped, and a repeated name keeps its last value. For example, "color: red; ;
	 * a:b:c" gives {color=red, a=b:c}. Names keep their case.
	 */
	private Map<String, String> getStyleProperties(String style) {
		Map<String, String> propMap = new HashMap<String, String>();
		StringTokenizer st = new StringTokenizer(style, ";");
		while (st.hasMoreTokens()) {
			String property = st.nextToken().trim();
			int index = property.indexOf(":");
			if(index==-1){
				continue;
			}
			String key = property.substring(0, index).trim();
			String value = property.substring(index+1).trim();
			propMap.put(key, value);
		}
		return propMap;
	}

	/**
	 * Iterates a HashMap, so the processing order of the style names is not fixed. Only names that
	 * getStyleRenderer recognises are processed, and only properties already present in elementFi
	 * are changed.
	 */
	private void populatePropertiesFromStyle(FormatInfo elementFi, Map<String, String> styleProperties) {
		PairProperties pairProperties = new PairProperties();
		for(String styleProp : styleProperties.keySet()){
			String propValue = styleProperties.get(styleProp);
			IStylePropertyTransformer propRender = getStyleRenderer(styleProp);
			if(propRender!=null){
				// handle pair values
				boolean isPairProperty = false;
				boolean indentPairPropertyMustBeHandled = false;
				// Non-null only for text-indent and margin-left, the two names tracked as an
				// indent pair.
				String indentPairPropertyValue = pairProperties.indentPairPropertiesMapHandling.get(styleProp);
				if (indentPairPropertyValue != null) {
					isPairProperty = true;
					if (indentPairPropertyValue.equals("false")) {
						indentPairPropertyMustBeHandled = true;
					}
				}	
				
				// This reduces to not a pair member, or a pair member whose pair is still open. As
				// a result, whichever of text-indent and margin-left comes first is transformed,
				// and the other is skipped.
				if (!isPairProperty || (isPairProperty && indentPairPropertyMustBeHandled)) {
					// The transformer receives the whole style map along with the current name,
					// and returns output names with their values.
					Map<String,String> resultMap = propRender.transform(styleProp, propValue,styleProperties);
					
					for(Map.Entry<String, String> entry: resultMap.entrySet()) {
						
						String xhtmlPropertyName = entry.getKey();
						// background-color is renamed to the last background property found in the
						// format, checked in the order text, paragraph, cell, so cell wins if
						// several exist. If none exists the name stays background-color, which
						// neither map holds, and the entry is dropped.
						if ( xhtmlPropertyName.equals("background-color")) {
							Property colorProp = PropertyUtils
									.findPropertyDeep(elementFi,
											"text background color");
							if (colorProp != null) {
								xhtmlPropertyName = "text-background-color";
							}
							colorProp = PropertyUtils.findPropertyDeep(
									elementFi, "paragraph background color");
							if (colorProp != null) {
								xhtmlPropertyName = "paragraph-background-color";
							}
							colorProp = PropertyUtils.findPropertyDeep(
									elementFi, "cell background color");
							if (colorProp != null) {
								xhtmlPropertyName = "cell-background-color";
							}
						} else if (xhtmlPropertyName.equals("text-align")) {
							Property alignProp = PropertyUtils.findPropertyDeep(elementFi, "cell alignment");
							if (alignProp != null) {
								xhtmlPropertyName = "cell-align";
							}
						}
						
						String templatePropertyValue = entry.getValue();
						String templatePropertyName = stylePropertiesMap.get(xhtmlPropertyName);
						
						if(templatePropertyName==null){
							templatePropertyName = pairPropertiesMap.get(xhtmlPropertyName);
							// Names unknown to both maps are silently ignored.
							if(templatePropertyName==null)
								continue;
						}
						
					
						// The search is deep, so a property nested inside the format can be
						// matched. A style cannot add properties that the format lacks.
						Property fiProperty = PropertyUtils.findPropertyDeep(elementFi, templatePropertyName);
						if(fiProperty!=null){
							
							// Cell alignment values are rewritten: left becomes "center left",
							// right becomes "center right", and center and any other value pass
							// through unchanged.
							if (templatePropertyName.equals("cell alignment")) {
								if (templatePropertyValue.equals("left")) {
									templatePropertyValue = "center left";
								} else if (templatePropertyValue.equals("right")) {
									templatePropertyValue = "center right";
								} else if (templatePropertyValue
										.equals("center")) {
									templatePropertyValue = "center";
								}
							}
							fiProperty.setValue(new Value("", templatePropertyValue));
							// Marks the emitted name as applied; this matters only when that name
							// is one of the pair keys.
							if (isPairProperty) {
								pairProperties.indentPairPropertiesMapHandling
										.put(xhtmlPropertyName, "true");
							}
						}
					}
				}
				
				// Mark all indent pair properties as handled.
				if (indentPairPropertyMustBeHandled) {
					// After the first pair member is processed, both flags become "true", even if
					// nothing was set, so the second member is skipped.
					for (Map.Entry<String, String> entry : pairProperties.indentPairPropertiesMapHandling
							.entrySet()) {
						entry.setValue("true");
					}

				}
			}
		}
		
	}

	/**
	 * Matches case-insensitively and returns a new transformer on each call. numbering-font-size
	 * shares the font transformer.
	 */
	private IStylePropertyTransformer getStyleRenderer(String propName) {
		
			if (propName.equalsIgnoreCase("font") || propName.equalsIgnoreCase("font-family") || propName.equalsIgnoreCase("font-size")
					|| propName.equalsIgnoreCase("font-weight") || propName.equalsIgnoreCase("font-style")) {
				return new XHTMLFontTransformer();
			} else if (propName.equalsIgnoreCase("border") || propName.equalsIgnoreCase("border-width") || propName
					.equalsIgnoreCase("border-color") || propName.equalsIgnoreCase("border-style")
					|| propName.equalsIgnoreCase("border-bottom") || propName.equalsIgnoreCase("border-bottom-color")
					|| propName.equalsIgnoreCase("border-bottom-style") || propName.equalsIgnoreCase("border-bottom-width")
					|| propName.equalsIgnoreCase("border-top") || propName.equalsIgnoreCase("border-top-color")
					|| propName.equalsIgnoreCase("border-top-style") || propName.equalsIgnoreCase("border-top-width") 
					|| propName.equalsIgnoreCase("border-left") || propName.equalsIgnoreCase("border-left-color")
					|| propName.equalsIgnoreCase("border-left-style") || propName.equalsIgnoreCase("border-left-width")
					|| propName.equalsIgnoreCase("border-right") || propName.equalsIgnoreCase("border-right-color")
					|| propName.equalsIgnoreCase("border-right-style") || propName.equalsIgnoreCase("border-right-width")) {
				return new XHTMLBorderRenderer();
			} else if (propName.equalsIgnoreCase("color") || propName.equalsIgnoreCase("background-color") 
					|| propName.equalsIgnoreCase("letter-spacing") || propName.equalsIgnoreCase("text-align") 
					|| propName.equalsIgnoreCase("text-decoration")) {
				return new XHTMLTextTransformer();
			} else if (propName.equalsIgnoreCase("text-indent") || propName.equalsIgnoreCase("margin-left")) {
				return new XHTMLParagraphTransformer();
			} else if (propName.equalsIgnoreCase("list-style-type")) {
				return new XHTMLListTransformer();
			} else if (propName.equalsIgnoreCase("numbering-font-size")) {
				return new XHTMLFontTransformer();
			}
			// Unsupported names give null, and populatePropertiesFromStyle then ignores that style
			// entry.
			return null;
		
		
	}

}

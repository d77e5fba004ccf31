package com.ibm.rational.rpe.engine.output.driver.html;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns template format properties into CSS declarations written to cssWriterTemplateStyles.
 * Properties with no HTML counterpart have empty handlers and produce nothing. Every value must be
 * non-null, since handlers call methods on it directly.
 */
public class HtmlDriver implements IOutputDriver {
	private Writer cssWriterTemplateStyles = null;
	private String ALTAIR_NONE_VALUE = "";
	
	private Frame toc = null;
	private String outputDir = null;
	private String stylesheet = null;
	private String whiteSpaceSubstitute = "";
	private Frame currentFrame = null;
	private boolean split = false;
	private Map<String, String> specialProperties = new HashMap<String, String>();

	private Borders borders = null;
	
	public void handleInheritedStyleNameProperty(String value) {
		//ignoring for time being
	}

	public void handleInheritedStyleTypeProperty(String value) {
		//ignoring for time being
	}

	public void handleInsideMirrorIndentProperty(String value) {
		//ignore for time being
	}

	/**
	 * Only "true" or "false" (any case) write anything, and every other value is ignored.
	 */
	public void handleItalicProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("font-style : italic", cssWriterTemplateStyles);
			//start new line ;
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) {
			writeToCssFile("font-style: normal", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleLeftBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-left-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleLeftBorderMarginProperty(String value) {
		
		// The -1 default means unparsable and negative input are both skipped, while zero is
		// written. No unit is appended, and a float prints with a decimal, so "12" becomes
		// "margin-left : 12.0".
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	// returns null if not handled
	private String getBorderStyle(String value) {
		if (value.equalsIgnoreCase("single")) {
			return "solid";
		} else if (value.equalsIgnoreCase("dotted")) {
			return "dotted";
		} else if (value.equalsIgnoreCase("dashed")) {
			return "dashed";
		} else if (value.equalsIgnoreCase("outset")) {
			return "outset";
		} else if (value.equalsIgnoreCase("inset")) {
			return "inset";
		} else if (value.equalsIgnoreCase("double")) {
			return "double";
		} else if (value.equalsIgnoreCase("groove")) {
			return "groove";
		} else if (value.equalsIgnoreCase("ridge")) {
			return "ridge";
		} else if (value.equalsIgnoreCase("hidden")) {
			return "hidden";
		} else if (value.equalsIgnoreCase("none")) {
			return "none";
		} else {
			return null;
		}
	}
	
	public void handleLeftBorderStyleProperty(String value) {
		
		// The style is checked before the borders flag is set, so an unknown style leaves both the
		// flag and the CSS untouched.
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.leftBorderStyleIsSet = true;
		}
		writeToCssFile("border-left-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	/**
	 * Width is not validated. The flag is set and the value is written exactly as given.
	 */
	public void handleLeftBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.leftBorderWidthIsSet = true;
		}
		writeToCssFile("border-left-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleLeftIndentProperty(String value) {
		
		// Parsed as int, so "12" is written as "margin-left :12" with no decimal and no unit.
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleRightIndentProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-right :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleLevelIndentProperty(String value) {
	}

	public void handleLevelNumberProperty(String value) {
	}

	public void handleMasterpageProperty(String value) {
	}

	public void handleMultipleLineSpacingProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 130) {
			return;
		}
		double percent = val * 100;
		writeToCssFile("line-height: " + String.valueOf(percent) + "%", cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleNumberAlignmentProperty(String value) {
	}

	public void handleNumberingFontColorProperty(String value) {
	}

	public void handleNumberingStyleProperty(String value) {
		
		String val = getNumberingStyle(value);
		if (val != null) {
			writeToCssFile("list-style-type: " + val, cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	// returns null if no type found
	private String getNumberingStyle(String value) {
		if (value.equalsIgnoreCase("bullet")) {
			return "disc";
		} else if (value.equalsIgnoreCase("arabic")) {
			return "decimal";
		} else if (value.equalsIgnoreCase("uppercase roman")) {
			return "upper-roman";
		} else if (value.equalsIgnoreCase("lowercase roman")) {
			return "lower-roman";
		} else if (value.equalsIgnoreCase("uppercase alpha")) {
			return "upper-alpha";
		} else if (value.equalsIgnoreCase("lowercase alpha")) {
			return "lower-alpha";
		} else {
			return null;
		}
	}

	public void handleOleAlignmentProperty(String value) {
	}

	public void handleOleAutostartProperty(String value) {
	}

	public void handleOleControllerProperty(String value) {
	}

	public void handleOleControlsCountProperty(String value) {
	}

	public void handleOleEndTimeProperty(String value) {
	}

	public void handleOleHeightProperty(String value) {
	}

	public void handleOleHiddenProperty(String value) {
	}

	public void handleOleHrefProperty(String value) {
	}

	public void handleOleLoopProperty(String value) {
	}

	public void handleOleMastersoundProperty(String value) {
	}

	public void handleOleNameProperty(String value) {
	}

	public void handleOlePlayCountProperty(String value) {
	}

	public void handleOlePluginspaceProperty(String value) {
	}

	public void handleOleStartTimeProperty(String value) {
	}

	public void handleOleTargetProperty(String value) {
	}

	public void handleOleTypeProperty(String value) {
	}

	public void handleOleVolumeProperty(String value) {
	}

	public void handleOleWidthProperty(String value) {
	}

	public void handleOutlineProperty(String value) {
	}

	public void handleOutsideMirrorIndentProperty(String value) {
	}

	public void handleOverlineProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			// Text decorations are not written to the CSS here. They are collected in
			// specialProperties under "text-decoration" and joined with spaces, because CSS takes
			// all of them in a single declaration. Underline then overline gives "underline
			// overline". Repeating a call appends the word again.
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "overline");
			} else {
				val += " overline";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	/**
	 * "true" forces a break with always, "false" discourages one with avoid, and any other value
	 * writes nothing.
	 */
	public void handlePageBreakAfterProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("page-break-after : always", cssWriterTemplateStyles);
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) {
			writeToCssFile("page-break-after : avoid", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handlePageBreakBeforeProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("page-break-before : always", cssWriterTemplateStyles);
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) { 
			writeToCssFile("page-break-before : avoid", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleParagraphAlignmentProperty(String value) {
		String val = getAlignment(value);
		if (val != null) {
  			writeToCssFile("text-align : " + val, cssWriterTemplateStyles);
  			setLineEnd();
		}

	}

	public void handleParagraphOutlineLevelProperty(String value) {
	}

	public void handleRightBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-right-color : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleRightBorderMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-right : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightBorderStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.rightBorderStyleIsSet = true;
		}
		writeToCssFile("border-right-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.rightBorderWidthIsSet = true;
		}
		writeToCssFile("border-right-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleShadowProperty(String value) {
	}

	public void handleStriketroughProperty(String value) {
		
		if (value.equalsIgnoreCase("true")) {
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "line-through");
			} else {
				val += " line-through";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	/**
	 * Relative positioning shifts the glyphs without changing the line height. A positive top
	 * moves them 0.2em down, and the font shrinks to 80%.
	 */
	public void handleSubscriptProperty(String value) {
		
		if (value.equalsIgnoreCase("false")) {
			return;
		} else if (value.equalsIgnoreCase("true")) { 
			//set position for sub script
			writeToCssFile("position : relative", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("top : 0.2em", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("font-size : 0.8em", cssWriterTemplateStyles);
			setLineEnd();

		}

	}

	/**
	 * A positive bottom moves the text 0.5em up, at 80% font size.
	 */
	public void handleSuperscriptProperty(String value) {
		
		if (value.equalsIgnoreCase("false")) {
			return;
		} else if (value.equalsIgnoreCase("true")) {
			//set position for super script
			writeToCssFile("position : relative", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("bottom : 0.5em", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("font-size : 0.8em", cssWriterTemplateStyles);
			setLineEnd();

		}
		
	}

	/**
	 * Adds a level-0 TOC item with a fresh id before the TOC tags are written into the HTML file.
	 */
	public void handleTOCProperty() {
		
		setTocItemInTocFile(0, null, getNextTocItemId());
		setTocTagsInHtmlFile(true);
		
	}

	public void handleTableAlignmentProperty(String value) {
	}

	public void handleTableHeightProperty(String value) {
	}

	public void handleTableIndentProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTableWidthProperty(String value) {
	}

	public void handleTightWrapProperty(String value) {
	}

	public void handleAllBordersColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-top-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-top-color : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllBordersMarginProperty(String value) {
		
		// The number only gates the call. The original text is written on all four sides, so its
		// own formatting is kept.
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-top: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-left: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-right: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-bottom: " + value, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllBordersStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		// Flags for all four sides are set together with the four declarations, and only when
		// borders exists.
		if (borders != null) {
			borders.topBorderStyleIsSet = true;
			borders.leftBorderStyleIsSet = true;
			borders.rightBorderStyleIsSet = true;
			borders.bottomBorderStyleIsSet = true;
		}
		writeToCssFile("border-top-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.topBorderStyleIsSet = true;
		}
		writeToCssFile("border-top-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllBordersWidthProperty(String value) {
		
		if (borders != null) {
			borders.topBorderWidthIsSet = true;
			borders.rightBorderWidthIsSet = true;
			borders.leftBorderWidthIsSet = true;
			borders.bottomBorderWidthIsSet = true;
		}
		writeToCssFile("border-top-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTopBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.topBorderWidthIsSet = true;
		}
		writeToCssFile("border-top-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllParagraphPaddings(String value) {
		
		// As with margins, the parsed value only validates, and the raw text is written to all
		// four padding sides.
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		// set padding for all the sides
		writeToCssFile("padding-top: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-left: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-right: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-bottom: " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTopParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleBottomParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleLeftParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleUnderlineColorProperty(String value) {
	}

	public void handleUnderlineProperty(String value) {
		
		// Unlike the other boolean handlers, this match is case-sensitive. Only "true" or "single"
		// add an underline.
		if (value.equals("true") || value.equals("single")) {
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "underline");
			} else {
				val += " underline";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	public void handleWordSpacingProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("word-spacing : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllImageCropsProperty(String value) {
		//not implemented
	}

	public void handleBottomImageCropProperty(String value) {
		//not implemented
	}

	public void handleImageAlignmentProperty(String value) {
		
		String val = getAlignment(value);
		if (val == null) {
			return;
		}
		writeToCssFile("align : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleImageConstrainProportionsProperty(String value) {
		//not implemented
	}

	/**
	 * Zero is accepted. The value is written as a double with no unit, so "40" becomes "height :
	 * 40.0".
	 */
	public void handleImageHeightProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val >= 0) {
			writeToCssFile("height : " + String.valueOf(val), cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	/**
	 * Image indent follows the same rule as left indent: an int, with negatives ignored.
	 */
	public void handleImageIndentProperty(String value) {
		
		handleLeftIndentProperty(value);

	}

	public void handleImageWidthProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val >= 0) {
			writeToCssFile("width : " + String.valueOf(val), cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleLeftImageCropProperty(String value) {
	}

	public void handleRightImageCropProperty(String value) {
	}

	public void handleTopImageCropProperty(String value) {
	}



	/**
	 * Only files with extension exactly "css" are used. A file already at its place in outputDir
	 * is not copied onto itself. stylesheet is set only after a successful copy. On IOException
	 * the copy is logged with source and target, and stylesheet keeps its old value.
	 */
	public void processStyleFile(String styleFile) {
		String ext = FileUtils.getFileExtension(styleFile);
		if(!ext.equals("css"))
			return;
		String fileName = FileUtils.getFileName(styleFile);
		try{
			if(!styleFile.equals(outputDir + File.separator + fileName)){
				FileUtils.copyFile(styleFile, outputDir + File.separator + fileName); 
			}
			stylesheet = fileName;
		}catch(IOException io){
			RPELog.getInstance().logMessage("3231", new String[]{styleFile,outputDir + File.separator + fileName},
					io, Messages.getInstance());
		}
	}

	public void handleStyleTypeProperty(String value) {
	}


	public void handleStyleNameProperty(String value) {
		
		// Opens a class rule, ".name" followed by "{", and the property handlers that follow write
		// their declarations into it. Spaces in the name are replaced by whiteSpaceSubstitute,
		// because a class selector cannot contain spaces.
		writeToCssFile("\r\n." + value.replace(" ", whiteSpaceSubstitute) + "\r\n", cssWriterTemplateStyles);

		writeToCssFile("{\r\n", cssWriterTemplateStyles);

	}


	public void handleTableAutoFitProperty(String value) {
		//to auto fit the window 100%
		
		if (value.equals("autofit to window")) {
			
			writeToCssFile("width : 100%", cssWriterTemplateStyles);
			setLineEnd();
		}
	}

	public void handleImageMaxHeightProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val >= 0) {
			//to set maximum height
			writeToCssFile("max-height : " + val, cssWriterTemplateStyles);
			setLineEnd();
			// expression() is evaluated only by Internet Explorer, and other browsers drop this
			// declaration and use max-height. For 200 it writes "height: expression(this.height >
			// 200 ? 200 : true)".
			writeToCssFile("height: expression(this.height > " + val + " ? " + val + " : true)", cssWriterTemplateStyles);
			setLineEnd();
		} 
	}

	public void handleImageMaxWidthProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val >= 0) {
			//to set maximum width
			writeToCssFile("max-width : " + val, cssWriterTemplateStyles);
			setLineEnd();
			// Same Internet Explorer-only fallback as for max height, here applied to width.
			writeToCssFile("width: expression(this.width > " + val + " ? " + val + " : true)", cssWriterTemplateStyles);
			setLineEnd();
		} 
	}

	public void handleTextWrappingProperty(String value) {
	}

	public void handleRegionIdProperty(String value) {
	}

	public void handleRegionNameProperty(String value) {
	}

	public void handleTargetRegionProperty(String value) {
	}

	/**
	 * Writes a complete body rule with its own braces, so setLineEnd is not called after it.
	 */
	public void handlePageColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("body {background-color: " + val + "}", cssWriterTemplateStyles);

	}

	public void handlePageNumberingStyleProperty(String value) {
	}

	public void handlePageStartingNumberProperty(String value) {
	}

	public void handleRestartPageNumberingProperty(String value) {
	}
	public void beginField(FormatInfo format){
		//not clear yet at this time we may ignore

	}
	

	public void endField(FormatInfo format){
		//not clear yet at this time we may ignore
	}

	public void handleFieldTypeProperty(String value){
		//not clear yet at this time we may ignore

	}


	public void beginIncludeFile(FormatInfo format) {
	}
	
	/**
	 * An alternate value makes the include render as an image built from that alternate, and path
	 * is then not used. Otherwise the include becomes a hyperlink whose target and visible text
	 * are both the path.
	 */
	public void putIncludeFile(String path, String cache, String alternate,FormatInfo format) {
		if(alternate != null) {
			beginImage(format);
			putImage(alternate, format);
			endImage(format);
		}
		else{
			beginHyperlink(format);
			// A path equal to ALTAIR_NONE_VALUE produces an anchor with no href, no text and no
			// TOC item.
			if(!path.equals(ALTAIR_NONE_VALUE)) {
				writeAttribute(currentFrame.xmlWriter,"href","file:" + File.separator + File.separator + path);
				//write to toc 
				boolean tocStyle = false;
				String inheritedStyleName = getInheritedStyleName(format);
				// The TOC-style check takes precedence over isTocEntry, so one include adds at
				// most one TOC item.
				if (isTocStyle(inheritedStyleName)) {
					tocStyle = true;
				}
				//generate the toc id before writing the link text
				if(tocStyle) {
				    	setTocItemInTocFile(0, null, getNextTocItemId());
				    setTocTagsInHtmlFile(false);
				}
				writeCharacters(currentFrame.xmlWriter,path);
			    if (tocStyle) {
			    		// Without splitting, the path text goes straight into the TOC writer and
			    		// two open elements there are closed. In split mode, handleTocItem takes
			    		// the path instead.
			    		if (!split) {
			    			writeCharacters(toc.xmlWriter,path);
        	    			writeEndElement(toc.xmlWriter);
            	    			writeEndElement(toc.xmlWriter);
			    		} else {
						handleTocItem(path);
			    		}
				} else if (isTocEntry(format)) {
        	    			if (!split) {
						writeCharacters(toc.xmlWriter, path);
						writeEndElement(toc.xmlWriter);
						writeEndElement(toc.xmlWriter);
					} else {
						handleTocItem(path);
					}
				}
			}
            endHyperlink(format);
		}
	}
	
    
	public void endIncludeFile(FormatInfo format) {
         
	}
	
	public void handleTableAutoFitToWindowProperty(String value) {

	}

	public void handleRowHeightProperty(String value)
   {
        // Rows take integer heights only. Negative or unparsable input writes nothing.
        int val = NumberUtils.parseInt (value, -1);
		if (val < 0) {
			return;
		} 
		writeToCssFile ("height :"  + String.valueOf (val), cssWriterTemplateStyles);
        setLineEnd ();
   }

   
   public void handleRowHeightSpecifierProperty(String value)
   {
   }

   public void foundVerticalBorderStyleProperty (String value)
   {
   }
	
}

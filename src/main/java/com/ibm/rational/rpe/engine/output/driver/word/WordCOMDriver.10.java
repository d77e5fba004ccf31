package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.List;
import com.aspose.words.Node;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * Output driver that writes the document through an Aspose.Words DocumentBuilder, tracking the
 * element type and paragraph state between calls.
 */
public class WordCOMDriver implements IOutputDriver {	

	protected Document doc = null;

	protected DocumentBuilder docBuilder = null;
	
	private List listNumberedParagraphs = null;
	private List defList = null;
	
	private Shape imageShape = null;
	
	/**
	 * Where writing resumes after output has been redirected into a bookmark region. It is null
	 * when not redirected.
	 */
	private Node curNodeForRegions = null;
	
	/**
	 * Set once any field is written. insertSection relies on it to decide whether the first
	 * section can still be reused.
	 */
	private boolean documentHasContent = false;
	
	boolean previousElementActsLikeAParagraph = false;
	boolean waitingDirectTextChild = true;
	
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;
	
	/** Multi-section support **/
	private int currentSectionIndex = 0;
	/**
	 * Maps each section to its index. It is filled only in multi-part mode.
	 */
	private HashMap<Section, Integer> sectionIndexes = new HashMap<Section, Integer>();
	
	private enum MultiPartMode {
		NONE,
		DYNAMIC,
		STATIC
	}
	
	public void handleImageAlignmentProperty(String value) {
		// Image properties are ignored until an image shape exists. Alignment is applied to the
		// builder's paragraph, not to the shape.
		if (imageShape == null) return;
		int val = getImageAlignment(value);
		if (val != -1) {
			docBuilder.getParagraphFormat().setAlignment(val);
		}
	}
	

	public void handleImageConstrainProportionsProperty(String value) {
	}

	
	public void handleImageHeightProperty(String value) {
		if (imageShape == null) return;
		// Zero or unparsable height is ignored, so the shape keeps its size.
		double val = NumberUtils.parseDouble(value, 0);
		if (val > 0) {
			imageShape.setHeight(val);
		}
	}

	
	public void handleImageIndentProperty(String value) {
		if (imageShape == null) return;
		
		// An indent of 0 is accepted. Only negative or unparsable values are ignored.
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
				
		docBuilder.getParagraphFormat().setLeftIndent(val);
	}

	
	public void handleImageWidthProperty(String value) {
		if (imageShape == null) return;
		
		double val = NumberUtils.parseDouble(value, 0);
		if (val > 0) {
			imageShape.setWidth(val);
		}
	}

	
	public void handleLeftImageCropProperty(String value) {
	}

	
	public void handleRightImageCropProperty(String value) {
	}

	
	public void handleTopImageCropProperty(String value) {
	}



	/**
	 * Returns null when there is no "style type" property, when the type is not exactly
	 * "paragraph", "character" or "list" (case-sensitive), or when adding the style fails.
	 */
	private Style createWordStyle(String id, Feature format) {
		Property prop = null;
		String name = id;
		
		prop = PropertyUtils.findPropertyDeep(format, "style type");
		if (prop == null) return null;
		
		String type = prop.getValue().getRawValue();
		
		Style docStyle = null;
		try {
			// Style types: 1 = paragraph, 2 = character, 4 = list
			if (type.equals("paragraph")) {
				docStyle = doc.getStyles().add(1, name);
			} else if (type.equals("character")) {
				docStyle = doc.getStyles().add(2, name);
			} else if (type.equals("list")) {
				docStyle = doc.getStyles().add(4, name);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3326",new String[]{name}, e, Messages.getInstance());
			docStyle = null;
		}
		return docStyle;
	}


	public void setTargetRegion(String bookmarkName, boolean newRegion) {
		if (bookmarkName == null || bookmarkName.length() == 0) {
			if (curNodeForRegions != null) {
				try {
					docBuilder.moveTo(curNodeForRegions);
					curNodeForRegions = null;
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3283",null, e, Messages.getInstance());
				}
			}

		} else {

			// Store current node
			if (curNodeForRegions == null) {

				// The position is saved only when none is held yet, so switching from one bookmark
				// straight to another still returns to where writing was before the first switch.
				// A call with a null or empty name moves back there and clears it.
				curNodeForRegions = docBuilder.getCurrentNode();
				if (curNodeForRegions == null) {
					// Falls back to the current paragraph when the builder reports no current
					// node, so there is still a position to return to.
					curNodeForRegions = docBuilder.getCurrentParagraph();
				}

			}

			// Move to bookmark
			if (newRegion) {
				try {
					boolean bmkExist = docBuilder.moveToBookmark(bookmarkName, false, false);
					// A missing bookmark sends the builder back to the saved position and clears
					// it, so output continues where it was instead of staying at an unknown place.
					if (!bmkExist && curNodeForRegions != null) {
						try {
							docBuilder.moveTo(curNodeForRegions);
							curNodeForRegions = null;
						} catch (Exception e) {
							RPELog.getInstance().logMessage("3181",null, e, Messages.getInstance());
						}
					}

				} catch (Exception e) {
					RPELog.getInstance().logMessage("3182",null, e, Messages.getInstance());
				}

			}
		}
	}

	public void setCustomFormat(boolean customFormat) {
		// Do nothing
	}

	public void setMasterPage(String masterPageName) {
		// Do nothing
	}

	public void notifyParseFormat(boolean start) {
		// ignore
	}

	public void handleTextWrappingProperty(String value) {
	}

	
	public void handleRowRepeatAtPageBeginingProperty(String value, Object hint) {
		// Only "true" or "false", in any case, are acted on. The heading flag is set only when no
		// hint is given.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		boolean val = value.equalsIgnoreCase("true");
		if (hint == null) {
			docBuilder.getRowFormat().setHeadingFormat(val);
		}
	}


	public void handleRegionIdProperty(String value) {
	}


	public void handleRegionNameProperty(String value) {
	}


	public void handleTargetRegionProperty(String value) {
	}


	public void insertSection() {
		// The first section has no content yet, so the properties about to be set can apply to it
		// directly. A break here would leave an empty leading section.
		if (doc.getSections().get(0).equals(docBuilder.getCurrentSection()) && !documentHasContent) {
			// We are in first section with nothing yet inserted.
			// Current section break properties will apply to this section,
			// so do nothing more.
			return;
		}
		
		try {
			docBuilder.insertBreak(5);
			
			MultiPartMode mode = getMultiPartMode();
			if (mode != MultiPartMode.NONE) {
				// Index new section
				this.currentSectionIndex += 1;
				sectionIndexes.put(docBuilder.getCurrentSection(), new Integer(currentSectionIndex));
				
				if (mode == MultiPartMode.DYNAMIC) {
					// Serialize current sections model
					try {	
						serializeSectionsDynamic(docBuilder.getCurrentSection());
					} catch (Exception e) {
						RPELog.getInstance().logMessage("3131",null, e, Messages.getInstance());
					}
				}
			}
			
			/* Disconnect headers/footers from previous section */
			if (doc.getLastSection() != null && doc.getLastSection().getHeadersFooters() != null) {
				// The new section is the last one. Unlinking it means headers and footers set
				// later for it neither come from nor change the previous section.
				doc.getLastSection().getHeadersFooters().linkToPrevious(false);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3173",null, e, Messages.getInstance());
		}
	}
	
	public void handlePageOrientationProperty(String value) {
		try {
			// Orientation: 1 = portrait, 2 = landscape
			if (value.equalsIgnoreCase("landscape")) {
				docBuilder.getCurrentSection().getPageSetup().setOrientation(2);
			} else if (value.equalsIgnoreCase("portrait")) {
				docBuilder.getCurrentSection().getPageSetup().setOrientation(1);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3327",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderColorProperty(String value) {
		// An unparsable colour gives null, and the border is left unchanged.
		Color color = getColor(value);
		
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3328",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		// Both -1 and 0 from getBorderStyle leave the border unchanged.
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3332",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		// Widths above 31 are clamped, so "40" becomes 31. Negative or unparsable input, which
		// parses as -1, leaves the border as it is. The other border-width handlers follow the
		// same rule.
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3336",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setColor(color);	
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3330",null, e, Messages.getInstance());
		}
	}

	public void handleLeftPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3334",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3338",null, e, Messages.getInstance());
		}
	}


	public void handleRightPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3331",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3335",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3339",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().setColor(color);	
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3341",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3329",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3342",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);	
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3333",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().setLineWidth(val);	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3340",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3337",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageMarginProperty(String value) {
		// "none" leaves the margin unchanged. Any other unparsable value sets the margin to 0.
		if (value.equalsIgnoreCase("none")) return ;
	
		try {
			docBuilder.getCurrentSection().getPageSetup().setBottomMargin(NumberUtils.parseDouble(value, 0.0));
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3337",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageMarginsProperty(String value) {
		if (value.equalsIgnoreCase("none")) return ;
		// Negative or unparsable input changes no margin. Otherwise all four margins get the same
		// value.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setLeftMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setRightMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setTopMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setBottomMargin(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3346",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageMarginProperty(String value) {
		if (value.equalsIgnoreCase("none")) return ;
		
		try {
			docBuilder.getCurrentSection().getPageSetup().setLeftMargin(NumberUtils.parseDouble(value, 0.0));	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3345",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageMarginProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < -1) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setRightMargin(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3346",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageMarginProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < -1) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setTopMargin(val);	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3344",null, e, Messages.getInstance());
		}
	}

	
	private void insertPageField() {
		try {
			docBuilder.insertField("PAGE", "");	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3353",null, e, Messages.getInstance());
		}
	}

	private void insertTotalPagesNumberField() {
		try {
			docBuilder.insertField("NUMPAGES", "");
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3284",null, e, Messages.getInstance());
		}
	}
	
	private void insertIncludeTextField(String path) {
		// The "< file>" placeholder is replaced by the path as a file URL. For example,
		// "/tmp/a.doc" becomes "file:/tmp/a.doc".
		String include_field = "INCLUDETEXT  \"< file>\"  \\* MERGEFORMAT";
		try {
			File f = new File(path);
			URL url= f.toURL();
			path = url.toString();
			include_field = include_field.replace("< file>", path);
			docBuilder.insertField(include_field, "");
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3285",null, e, Messages.getInstance());
		}
	}

	
	public void handlePageNumberingStyleProperty(String value) {
		int numberStyle = getNumberStyle(value);
		try {
			docBuilder.getCurrentSection().getPageSetup().setPageNumberStyle(numberStyle);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3354",null, e, Messages.getInstance());
		}
	}


	public void handlePageStartingNumberProperty(String value) {		
		try {
			// Restart is switched on together with the starting number, because the starting
			// number only applies when numbering restarts in this section. Unparsable input gives
			// 0.
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(true);
			docBuilder.getCurrentSection().getPageSetup().setPageStartingNumber(NumberUtils.parseInt(value, 0));
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3355",null, e, Messages.getInstance());
		}
	}

	public void handleRestartPageNumberingProperty(String value) {
		// Any value other than "true", in any case, turns restart off.
		if (value.equalsIgnoreCase("true")) {
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(true);
		} else {
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(false);
		}
	}

	
	public void beginField(FormatInfo format) {
		String textTocStyleName = getTocItemStyleName(format);

		boolean insertNewLine = false;
		// A new line is needed after a table-of-contents item or a paragraph-like element, but
		// never while still waiting for the first direct text child.
		if (textTocStyleName != null && !waitingDirectTextChild) {
			insertNewLine = true;
		}
		if (this.previousElementActsLikeAParagraph && !this.waitingDirectTextChild) {
			insertNewLine = true;
		}

		if (insertNewLine) {
			try {
				// writeln is skipped on the first paragraph so the document does not start with an
				// empty paragraph.
				if (!isFirstParagraph()) {
					docBuilder.writeln();	
				}
				try {
					// Moves the new paragraph off the numbered-paragraph list so the field does
					// not continue that numbering.
					if (docBuilder.getListFormat() != null && listNumberedParagraphs != null
							&& docBuilder.getListFormat().getList() == listNumberedParagraphs) {
						docBuilder.getListFormat().setList(defList);
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3356",null, e, Messages.getInstance());
					return;
				}	
				
				// Resets paragraph and run formatting to Normal so the field does not inherit the
				// previous paragraph's look.
				docBuilder.getParagraphFormat().clearFormatting();
				Style style = doc.getStyles().get("Normal");
				if (style != null) {
					docBuilder.getParagraphFormat().setStyle(style);
				}
				docBuilder.clearRunAttrs();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3357",null, e, Messages.getInstance());
				return;
			}
		}

		handleContextFormats(OutputElementType.field);

		try {
			// endField pops this font, so each beginField must be matched by exactly one endField.
			docBuilder.pushFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3358",null, e, Messages.getInstance());
			return;
		}

		writeFormatting(OutputElementType.field, format, null);
		previousElementActsLikeAParagraph = false;
		currentElementType = OutputElementType.field;

		// Only "page number" and "total pages number" insert a field. Any other type inserts
		// nothing.
		Property propFieldType = PropertyUtils.findPropertyDeep(format, "field type");
		if (propFieldType != null) {
			String fieldType = propFieldType.getValue().getRawValue();
			if (fieldType != null && fieldType.length() != 0) {
				handleFieldTypeProperty(fieldType);
			}
		}


		currentElementType = OutputElementType.field;
		// Once this is true, the next insertSection call adds a real break instead of reusing the
		// first section.
		documentHasContent = true;
	}


	private void handleFieldCodeProperty(String value) {
		if (value != null && value.length() != 0) {
			try {
				docBuilder.insertField(value, "");
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3174",new String[]{value}, e, Messages.getInstance());
			}
		}
	}


	public void endField(FormatInfo format) {
		try {
			// Restores the font pushed in beginField before run attributes are cleared.
			docBuilder.popFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3359",null, e, Messages.getInstance());
			return;
		}
		docBuilder.clearRunAttrs();
		previousElementActsLikeAParagraph = false;

		String textTocStyleName = getTocItemStyleName(format);
		// A field styled as a table-of-contents item behaves like a paragraph, so the next field
		// starts on a new line.
		if (textTocStyleName != null) {
			previousElementActsLikeAParagraph = true;	
		}

		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.field;
	}

	public void handleFieldTypeProperty(String value) {
		if (value.equalsIgnoreCase("page number")) {
			insertPageField();
		} else if (value.equalsIgnoreCase("total pages number")) {
			insertTotalPagesNumberField();
		}
	}


	public void handleRowBreakAcrossPagesProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			docBuilder.getRowFormat().setAllowBreakAcrossPages(true);
		} else {
			docBuilder.getRowFormat().setAllowBreakAcrossPages(false);
		}
	}

	
	public void handleRowHeightProperty(String value) {
		// Negative or unparsable height sets the row height to 0 instead of keeping the previous
		// value.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			docBuilder.getRowFormat().setHeight(0);
			return;	
		} 
		docBuilder.getRowFormat().setHeight(val);
	}

	
	public void handleRowHeightSpecifierProperty(String value) {
		// Height rules: 0 = at least, 1 = exactly, 2 = auto
		if (value.equalsIgnoreCase("auto")) {
			docBuilder.getRowFormat().setHeightRule(2);
		} else if (value.equalsIgnoreCase("exactly")) {
			docBuilder.getRowFormat().setHeightRule(1);
		} else /* "at least" */{
			// Any value other than "auto" or "exactly" falls back to "at least".
			docBuilder.getRowFormat().setHeightRule(0);
		}
	}
	
}

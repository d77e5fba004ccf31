package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.CellMerge;
import com.aspose.words.CellVerticalAlignment;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.util.ArrayList;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver {
	private enum MultiPartMode {NONE, DYNAMIC, STATIC}
	
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
		
	private Template template = null;
	private OutputSession session = null;
	
	private Boolean isBidi = false;
	
	// Table of contents styles
	private ArrayList<String> tocStyleNames = new ArrayList();
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList();
	
	// Text related properties
	private Run runObject = null;
	private boolean documentHasContent = false;
	private boolean testListIndentIsSet = false;
	boolean previousElementActsLikeAParagraph = false;	
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;
	private boolean mustSave = false;
	
	private ArrayList<BookmarkStart> regionStartMarkers = new ArrayList();
	private ArrayList<BookmarkStart> regionBookmarkStarts = new ArrayList();
	private ArrayList<Node> regionBookmarkStartNodes = new ArrayList();
	private ArrayList<Node> regionBookmarkEndNodes = new ArrayList();

	public void endText(FormatInfo fm) {
		// Font
		try {
			// Undoes the font pushed for this text element. A failure is logged and the remaining
			// cleanup still runs.
			docBuilder.popFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3256", null, e, Messages.getInstance());
		}

		// Paragraph
		try {
			docBuilder.clearRunAttrs();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3257", null, e, Messages.getInstance());
		}

		// Text carrying a TOC item style counts as paragraph-like for the next element.
		previousElementActsLikeAParagraph = false;
		String textTocStyleName = getTocItemStyleName(fm);
		if (textTocStyleName != null) {
			previousElementActsLikeAParagraph = true;
		}

		// List indent
		if (testListIndentIsSet) {
			Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listFormatInfo != null) {
					Formats listFormat = formatsStackCurrent.peek();
					String indentValue = null;
					Property listIndent = PropertyUtils.findPropertyDeep(listFormat.listFormatInfo, "list indent");
					if (listIndent != null && listIndent.getValue() != null) {
						indentValue = listIndent.getValue().getRawValue();
					}
					if (indentValue != null && indentValue.length() != 0) {
						testListIndentIsSet = false;
					}
				}
			}
		}

		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.text;
		// Popped last, so the peek above still sees this text's formats.
		popFromFormatsStack();
	}

	public void beginTableOfContents(FormatInfo fm) {
		buildToc(fm);
		writeFormatting(OutputElementType.table_of_contents, fm, null);
		documentHasContent = true;
	}
	
	public void endTableOfContents(FormatInfo fm) {}
	
	public void beginRegion(FormatInfo fm) {
		documentHasContent = true;
	}
	
	public void endRegion(FormatInfo fm) {
		Property prop = PropertyUtils.findPropertyDeep(fm, "region name");
		if (prop == null) {
			return;
		}
		// Assumes a found "region name" property always carries a value.
		String name = prop.getValue().getRawValue();

		// Region names may have been renamed to keep them unique. Only entries from this driver's
		// template count, and the first matching original name wins. If nothing matches, the name
		// from the format is used unchanged.
		if (session.hasUniqueRegions()) {
			// look up the new name given to the region in the current template
			for (OutputSession.RegionData regionData : session.getRegionDataArray()) {
				if (regionData.template == this.template) {
					if (regionData.originalName.equals(name)) {
						name = regionData.newName;
						break;
					}
				}
			}
		}
		
		try {
			// The flags select the bookmark end and the position after it, so the next output goes
			// past the region instead of into it. If the bookmark is missing or the move fails,
			// this is only logged and the cursor stays where it was.
			docBuilder.moveToBookmark(name,false,true);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3258", null, e, Messages.getInstance());
		}
	}
	
	
	public void registerRegion(String bookmarkName) {
		Node position = null;
		try {
			// Saves the cursor so the bookmark can be placed at the end of the document and output
			// can carry on where it was.
			position = docBuilder.getCurrentNode();
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			
			
			// The start is followed at once by its end, so the bookmark is empty at first. The
			// node is recorded in several lists that are kept side by side.
			BookmarkStart bkm = docBuilder.startBookmark(bookmarkName);
			regionBookmarkStarts.add(bkm);
			regionBookmarkStartNodes.add(bkm);
			
			// Start markers are only collected when output is split into parts.
			if (getMultiPartMode() != MultiPartMode.NONE) {
				regionStartMarkers.add(bkm);
			}
			
			BookmarkEnd bkmEnd = docBuilder.endBookmark(bookmarkName);
			regionBookmarkEndNodes.add(bkmEnd);
			
			// With no saved node, the cursor is parked on the new bookmark start instead.
			if (position != null) {
				docBuilder.moveTo(position);
			} else {
				docBuilder.moveTo(bkm);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3259", null, e, Messages.getInstance());
		}
	}
	
	private void buildToc(FormatInfo formatInfo) {
		// First we will try using the provided Toc code
		Property propTocCode = PropertyUtils.findPropertyDeep(formatInfo, "toc code");
		String tocCode = null;
		if (propTocCode != null) {
			tocCode = propTocCode.getValue().getRawValue();
			if (tocCode != null && tocCode.trim().length() != 0) {
				try {
					docBuilder.insertTableOfContents(tocCode);
					return;
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3260", null, e, Messages.getInstance());
				}
			}
		}		

		// Then we will try using the level setting to construct a Toc
		Property propLevel = PropertyUtils.findPropertyDeep(formatInfo, "level");
		if (propLevel != null) {
			String level = propLevel.getValue().getRawValue();
			if (level != null && level.trim().length() != 0) {
				// Blank, unparseable or non-positive levels insert no table of contents. For
				// example, "3" gives the switch \o "1,3" and the style names "1", "Heading1", "2",
				// "Heading2", "3", "Heading3".
				int headingLevel = NumberUtils.parseInt(level, 0);
				if (headingLevel > 0) {
					tocStyleNames.clear();
					for (int i = 1; i <= headingLevel; i++) {
						tocStyleNames.add(String.valueOf(i));
						tocStyleNames.add("Heading" + String.valueOf(i));					
					}
					
					try {
						docBuilder.insertTableOfContents("\\o \"1," + String.valueOf(headingLevel) + "\" \\h \\z \\t ");
					} catch (Exception e) {
						RPELog.getInstance().logMessage("3261", null, e, Messages.getInstance());
					}
				}
			}
		}
	}

	public void handleAllCapsProperty(OutputElementType elementType, String value, Object hint) {
		// All Caps property values: true, false
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		boolean val = value.equalsIgnoreCase("true");
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getFont().setAllCaps(val);
		} else {
			//		 Make sure we are only setting font if we are still within a text box. If we are after it then just add the properties to the property list
			if (elementType.equals(OutputElementType.text) || elementType.equals(OutputElementType.hyperlink) || elementType.equals(OutputElementType.field)) { 
				docBuilder.getFont().setAllCaps(val);
				handleTextProperty(formatsStackCurrent, "all caps", value);
			} else if (elementType.equals(OutputElementType.footnote) || elementType.equals(OutputElementType.comment)) {
				if (runObject != null) {
					runObject.getFont().setAllCaps(val);
				}
			} else {
				if (formatsStackCurrent.size() > 0) {
					// Assumes the top entry's fontFormatInfo is non-null; the helper methods check
					// this first.
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("all caps", new Value("", value)));
				}
			}
		}
	}
	
	public void handleBackgroundColorProperty(String value) {
		// Not yet used
	}
	
	public void handleBeforeSpacingProperty(String value, Object hint) {
		// Unparseable or negative input is ignored; zero is applied.
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getParagraphFormat().setSpaceBefore(val);
		} else {
			docBuilder.getParagraphFormat().setSpaceBefore(val);
			
			// we don't know yet if this is a list item or a real paragraph
			// try to add the property to both the current paragraph and list format info. We will check later whether there is a list used or not
			handleParagraphProperty(getCurrentFormatsStack(), "before spacing", value);
			handleListDetailProperty(getCurrentFormatsStack(), "before spacing", value);
		}
	}
	
	public void handleAfterSpacingProperty(String value, Object hint) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getParagraphFormat().setSpaceAfter(val);
		} else {		
			docBuilder.getParagraphFormat().setSpaceAfter(val);
			
			// we don't know yet if this is a list item or a real paragraph
			// try to add the property to both the current paragraph and list format info. We will check later whether there is a list used or not
			handleParagraphProperty(getCurrentFormatsStack(), "after spacing", value);
			handleListDetailProperty(getCurrentFormatsStack(), "after spacing", value);
		}
	}
	
	/**
	 * Each of these helpers records a property only while mustSave is set, the stack is not empty,
	 * and the matching format info on top exists. Otherwise the value is dropped.
	 */
	private void handleListProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listFormatInfo != null) {
					formatsStackCurrent.peek().listFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleTextProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().fontFormatInfo != null) {
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleParagraphProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().paragraphFormatInfo != null) {
					formatsStackCurrent.peek().paragraphFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleListDetailProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listDetailFormatInfo != null) {
					formatsStackCurrent.peek().listDetailFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}			
	
	private void handleCommonProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().commonFormatInfo != null) {
					formatsStackCurrent.peek().commonFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleImageProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().imageFormatInfo != null) {
					formatsStackCurrent.peek().imageFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleTableProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().tableFormatInfo != null) {
					formatsStackCurrent.peek().tableFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}	
	
	public void handleBoldProperty(OutputElementType elementType, String value, Object hint) {
		// Bold property values: true, false
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		boolean val = value.equalsIgnoreCase("true");
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getFont().setBold(val);
			// For bidirectional documents the complex-script bold is set as well.
			if(isBidi) {
				docStyle.getFont().setBoldBi(val);
			}
		} else {
			//		 Make sure we are only setting font if we are still within a text box. If we are after it then just add the properties to the property list
			if (elementType.equals(OutputElementType.text) || elementType.equals(OutputElementType.hyperlink) || elementType.equals(OutputElementType.field)) { 
				docBuilder.getFont().setBold(val);
				if(isBidi) {
					docBuilder.getFont().setBoldBi(val);
				}
				handleTextProperty(formatsStackCurrent, "bold", value);
			} else if (elementType.equals(OutputElementType.footnote) || elementType.equals(OutputElementType.comment)) {
				if (runObject != null) {
					runObject.getFont().setBold(val);
					if(isBidi) {
						runObject.getFont().setBoldBi(val);
					}
				}
			} else if (elementType.equals(OutputElementType.table_of_contents)) {
				try {
					Style tocStyle = null;
					// Applies to every style listed in tocStylesIdentifiers; identifiers with no
					// style are skipped. The first exception stops the loop and leaves later
					// styles unchanged.
					for (int i = 0; i < tocStylesIdentifiers.size(); i++) {
						tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i));
						if (tocStyle != null) {
							tocStyle.getFont().setBold(val);
							if(isBidi) {
								tocStyle.getFont().setBoldBi(val);
							}
						}
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3154", null, e, Messages.getInstance());
				}
			} else if (elementType.equals(OutputElementType.table_of_figures) || elementType.equals(OutputElementType.table_of_tables)) {
				try {
					Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
					if (tofStyle != null) {
						tofStyle.getFont().setBold(val);
						if(isBidi) {
							tofStyle.getFont().setBoldBi(val);
						}
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3155", null, e, Messages.getInstance());
				}
			} else {
				if (formatsStackCurrent.size() > 0) {
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("bold", new Value("", value)));
				}
			}
		}
	}
	
	
	public void handleBottomBorderMarginProperty(OutputElementType elementType, String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		// Margins above 1500 are clamped; for example, "2000" becomes 1500. Negative or
		// unparseable values are ignored, and only paragraphs are affected.
		if (val > 1500) {
			val = 1500;
		}	
		
		if (elementType != OutputElementType.table && elementType == OutputElementType.paragraph) {		
			docBuilder.getParagraphFormat().setSpaceAfter(val);
			handleParagraphProperty(getCurrentFormatsStack(), "bottom border margin", value);
		}
	}
	
	/**
	 * Matching ignores case. "dash small gap" and "dashed" share a code, 4 is never returned, and
	 * unknown names give -1.
	 */
	private int getBorderStyle(String value) {
		if (value.equalsIgnoreCase("none")) {
			return 0;
		} else if (value.equalsIgnoreCase("single")) {
			return 1;
		} else if (value.equalsIgnoreCase("thick")) {
			return 2;
		} else if (value.equalsIgnoreCase("double")) {
			return 3;
		} else if (value.equalsIgnoreCase("hairline")) {
			return 5;
		} else if (value.equalsIgnoreCase("dotted")) {
			return 6;
		} else if (value.equalsIgnoreCase("dash large gap")) {
			return 7;
		} else if (value.equalsIgnoreCase("dot dash")) {
			return 8;
		} else if (value.equalsIgnoreCase("dot dot dash")) {
			return 9;
		} else if (value.equalsIgnoreCase("triple")) {
			return 10;
		} else if (value.equalsIgnoreCase("thin thick small gap")) {
			return 11;
		} else if (value.equalsIgnoreCase("thick thin small gap")) {
			return 12;
		} else if (value.equalsIgnoreCase("thin thick thin small gap")) {
			return 13;
		} else if (value.equalsIgnoreCase("thin thick medium gap")) {
			return 14;
		} else if (value.equalsIgnoreCase("thick thin medium gap")) {
			return 15;
		} else if (value.equalsIgnoreCase("thin thick thin medium gap")) {
			return 16;
		} else if (value.equalsIgnoreCase("thin thick large gap")) {
			return 17;
		} else if (value.equalsIgnoreCase("thick thin large gap")) {
			return 18;
		} else if (value.equalsIgnoreCase("thin thick thin large gap")) {
			return 19;
		} else if (value.equalsIgnoreCase("wave")) {
			return 20;
		} else if (value.equalsIgnoreCase("double wave")) {
			return 21;
		} else if (value.equalsIgnoreCase("dash small gap")) {
			return 22;
		} else if (value.equalsIgnoreCase("dashed")) {
			return 22;
		} else if (value.equalsIgnoreCase("dash dot stroker")) {
			return 23;
		} else if (value.equalsIgnoreCase("emboss 3d")) {
			return 24;
		} else if (value.equalsIgnoreCase("engrave 3d")) {
			return 25;
		} else if (value.equalsIgnoreCase("outset")) {
			return 26;
		} else if (value.equalsIgnoreCase("inset")) {
			return 27;
		}
		return -1;
	}	
	
	public void handleBulletAlignmentProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleBulletImageProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleBulletShapeProperty(String value) {
		String bulletCode = getBulletCode(value);
		// getBulletCode returns this same literal for unknown shapes, so the identity comparison
		// matches it and nothing is applied.
		if (bulletCode == "none") {
			return;
		}
		
		try {
			// Applies the default bullet list first, then replaces the current level's symbol.
			docBuilder.getListFormat().applyBulletDefault();
			docBuilder.getListFormat().getListLevel().setNumberFormat(bulletCode); 
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3262", null, e, Messages.getInstance());
		}
	}
	
	private String getBulletCode(String value) {
		if (value.equalsIgnoreCase("disc")) {
			return "\u00b7";
		} else if (value.equalsIgnoreCase("diamond")) {
			return "\u00a8";
		} else if (value.equalsIgnoreCase("circle")) {
			return "o";
		} 
		return "none";
	}
	
	public void handleBulletSymbolProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleCellAlignmentProperty(OutputElementType elementType, String value, Object hint) {
		int hAlign = -1;
		String horizAlign = "";
		// Values name a vertical and a horizontal position together; "center" alone means centered
		// both ways.
		if (value.equalsIgnoreCase("center right") || value.equalsIgnoreCase("top right") || value.equalsIgnoreCase("bottom right")) {
			hAlign = ParagraphAlignment.RIGHT;
			horizAlign = "right";
		} else if (value.equalsIgnoreCase("center left") || value.equalsIgnoreCase("top left") || value.equalsIgnoreCase("bottom left")) {
			hAlign = ParagraphAlignment.LEFT;
			horizAlign = "left";
		} else if (value.equalsIgnoreCase("top center") || value.equalsIgnoreCase("center") || value.equalsIgnoreCase("bottom center")) {
			hAlign = ParagraphAlignment.CENTER;
			horizAlign = "center";
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		// For tables the value is only stored for later cells. The horizontal part is also stored
		// as paragraph alignment, even when no vertical position is recognised.
		if (elementType.equals(OutputElementType.table) && formatsStackCurrent.size() > 0) {
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("cell alignment", new Value("", value))); 
			if (horizAlign.length() != 0) {
				formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("paragraph alignment", new Value("", horizAlign)));
			}
			return;
		}
		
		int vAlign = -1;
		if (value.equalsIgnoreCase("top center") || value.equalsIgnoreCase("top right") || value.equalsIgnoreCase("top left")) {
			vAlign = CellVerticalAlignment.TOP;
		} else if (value.equalsIgnoreCase("center") || value.equalsIgnoreCase("center left") || value.equalsIgnoreCase("center right")) {
			vAlign = CellVerticalAlignment.CENTER;
		} else if (value.equalsIgnoreCase("bottom center") || value.equalsIgnoreCase("bottom left") || value.equalsIgnoreCase("bottom right")) {
			vAlign = CellVerticalAlignment.BOTTOM;
		}
		
		// Both parts must be recognised; a partly recognised value changes nothing.
		if (vAlign == -1 || hAlign == -1) {
			//make sure we are not just setting the vAlign or hAlign and forgetting the other one then we exit
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			// A style only takes the horizontal alignment. Outside a style only the vertical
			// alignment goes to the cell, and the horizontal one is kept for the cell's text.
			docStyle.getParagraphFormat().setAlignment(hAlign);
		} else {
			//Check to see if we are copying in a cell
			if (elementType.equals(OutputElementType.cell) && formatsStackCurrent.size() > 0 && horizAlign.length() != 0) {
				formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("paragraph alignment", new Value("", horizAlign)));
			}
			docBuilder.getCellFormat().setVerticalAlignment(vAlign);
		}
	}
	
	public void handleCellSpacingProperty(String value) {
		int spacing = NumberUtils.parseInt(value, -1);
		if (spacing < 0) {
			return;
		}
		// Integer halving; for example, "5" gives 2 and "1" gives 0. Negative or unparseable input
		// is ignored.
		docBuilder.getRowFormat().setCellSpacing(spacing / 2);
	}
	
	public void handleCellHorizontalMergeProperty(String value) {
		// Unrecognised merge values leave the current merge setting unchanged.
		if (value.equalsIgnoreCase("first")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.FIRST);
		} else if (value.equalsIgnoreCase("previous")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.PREVIOUS);
		} else if (value.equalsIgnoreCase("none")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.NONE);
		}
	}
	
	public void handleCellVerticalMergeProperty(String value) {
		if (value.equalsIgnoreCase("first")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.FIRST);
		} else if (value.equalsIgnoreCase("previous")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.PREVIOUS);
		} else if (value.equalsIgnoreCase("none")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.NONE);
		}
	}

}

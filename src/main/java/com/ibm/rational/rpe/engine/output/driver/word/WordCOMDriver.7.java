package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.List;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver {
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	private OutputSession session = null;
	/**
	 * When true, font name and size are also written to the bidi font attributes.
	 */
	private Boolean isBidi = false;
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList<Integer>();
	/**
	 * Target for font settings on footnotes and comments. While null, those settings are dropped.
	 */
	private Run runObject = null;
	/**
	 * Stack of heading style numbers with their lists. handleHeadingsList expects the deepest
	 * level on top.
	 */
	private Stack<HeadingListObj> headingsListsStack = new Stack<HeadingListObj>();
	// Key: table number
	// Value: cell widths
	private HashMap<Integer, TableCellsWidths> tableColWidthMap = new HashMap<Integer, TableCellsWidths>();
	private class HeadingListObj{
		int styleNumber = -1;
		List list = null;
		
		public HeadingListObj(int styleNumber, List list){
			this.styleNumber = styleNumber;
			this.list = list;
		}	
	}

	private class TableCellsWidths {
		// indicates whether the cells of a column share one fixed width
		boolean fixedCellWidthInColumn = true;
		ArrayList<CellData> tableCells = null; 
		
		public TableCellsWidths(boolean fixedCellWidthInColumn){
			this.fixedCellWidthInColumn = fixedCellWidthInColumn;
			tableCells = new ArrayList<CellData>();
		}
	};
	
	private class CellData {
		// cell width
		double width = -1; 
		// col index
		int colIndex = 0;
		// row index
		int rowIndex = 0;
	
		public CellData(double width, int colIndex, int rowIndex){
			this.colIndex = colIndex;
			this.rowIndex = rowIndex;
			this.width = width;
		}
	}

	/**
	 * Records cell widths only for tables already present in tableColWidthMap. Unparsable or
	 * negative values give -1 and are ignored, as is a call while the table has no data yet.
	 */
	public void handleCellWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0d);
		
		if(val < 0){
			// invalid number
			return;
		}

		if(session.getTableData().data.size() == 0){
			return;
		}

		// table widths
		TableCellsWidths tableCellWidths = tableColWidthMap.get(new Integer(session.getTableData().getTable())); 
		if(tableCellWidths != null){
			ArrayList<CellData> tableCells = tableCellWidths.tableCells; 
			if(tableCells != null){
					// In fixed mode one entry per column is kept, with row 0, holding the largest
					// width seen. Widths 2.0 then 3.5 in the same column leave a single entry of
					// 3.5.
					if(tableCellWidths.fixedCellWidthInColumn ){
						boolean found = false;
						// check if there are another cells in the same column
						for(CellData other : tableCells){
							if(other.colIndex == session.getTableData().getCell()){
								found = true;
								if(other.width < val){
									// set to max
									other.width = val;
								}
							}
						}
						
						if(!found){
							CellData data = new CellData(val, session.getTableData().getCell(), 0);
							tableCells.add(data);
						}
					} else{
						// add new cell to list
						CellData data = new CellData(val, session.getTableData().getCell(), session.getTableData().getRow());
						tableCells.add(data);
					}
			}
		}
	}
	
	/**
	 * Values outside 33..200 are ignored, as is unparsable input, which parses to 0. A non-null
	 * hint must be a Style and takes precedence over element. Text, hyperlink and field go to the
	 * builder font, and footnote and comment go to runObject. All other elements only record the
	 * raw string on the top formats entry, if any.
	 */
	private void handleCharacterScaleProperty(OutputElementType element, String value, Object hint) {
		int val = NumberUtils.parseInt(value, 0);
		if(val < 33 || val > 200){
			return;
		}
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setScaling(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setScaling(val);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setScaling(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("character scale", new Value("", value)));
				}
			}
		}
	}

	/**
	 * Values outside 8..72 are ignored, and unparsable input parses to 0 and is ignored too.
	 * Routing is the same as for character scale.
	 */
	public void handleCharacterKerningProperty(OutputElementType element, String value, Object hint) {
		int val = NumberUtils.parseInt(value, 0);
		if(val < 8 || val > 72){
			return;
		}
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setKerning(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setKerning(val);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setKerning(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("character kerning", new Value("", value)));
				}
			}
		}
	}

	public void handleCharacterPositionProperty(OutputElementType element, String value, Object hint) {
		// The default -10000 lies outside -1500..1500, so unparsable input is ignored.
		double val = NumberUtils.parseDouble(value, -10000.0d);

		if(val < -1500 || val > 1500){
			return;
		}
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setPosition(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setPosition(val);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setPosition(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("character position", new Value("", value)));
				}
			}
		}
	}

	public void handleCharacterSpacingProperty(OutputElementType element, String value, Object hint) {
		// The default -300000 marks unparsable input. Any real number is clamped rather than
		// rejected.
		double val = NumberUtils.parseDouble(value, -300000.0d);
		if(val == -300000.0d){
			// invalid number
			return;
		}
		
		// clamp to -1500..1500
		if(val < -1500){
			val = -1500;
		}

		if(val > 1500){
			val = 1500;
		}
		
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setSpacing(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setSpacing(val);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setSpacing(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					// Records the original string, not the clamped number: "2000" is applied as
					// 1500 elsewhere but stored here as "2000".
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("character spacing", new Value("", value)));
				}
			}
		}
	}

	public void handleDirectionProperty(String value) {
		// Not supported
	}

	public void handleEmbossProperty(OutputElementType element, String value, Object hint) {
		// Only "true" or "false" in any letter case are accepted. Anything else leaves the
		// formatting unchanged.
		if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")){
			return;
		}

		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		boolean val = value.equalsIgnoreCase("true");
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setEmboss(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				// Text-like elements get the font set on the builder and also recorded through
				// handleTextProperty. Footnotes and comments only change runObject.
				docBuilder.getFont().setEmboss(val);
				handleTextProperty(formatsStackCurrent, "emboss", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setEmboss(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("emboss", new Value("", value)));
				}
			}
		}
	}
	
	public void handleEngraveProperty(OutputElementType element, String value, Object hint) {
		if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")){
			return;
		}

		boolean val = value.equalsIgnoreCase("true");
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setEngrave(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setEngrave(val);
				handleTextProperty(formatsStackCurrent, "engrave", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setEngrave(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("engrave", new Value("", value)));
				}
			}
		}
	}

	/**
	 * Accepts 0..1500, and unparsable input gives -1 and is ignored. Without a hint, the value
	 * goes to the builder and is recorded for both paragraph and list-detail formats.
	 */
	public void handleFirstLineIndentProperty(String value, Object hint) {
		double indent = NumberUtils.parseDouble(value, -1.0d);
		if(indent < 0 || indent > 1500){
			return;
		}
		
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getParagraphFormat().setFirstLineIndent(indent);
		} else{
			docBuilder.getParagraphFormat().setFirstLineIndent(indent);

			// handle paragraph property
			handleParagraphProperty(getCurrentFormatsStack(), "first line indent", value);
			handleListDetailProperty(getCurrentFormatsStack(), "first line indent", value);
		}
	}

	/**
	 * Parses the value as hexadecimal RGB, so "FF0000" gives red. A "#" prefix or a value beyond
	 * the int range fails, is logged and yields null, and callers then skip the property.
	 */
	private Color getColor(String value){
		Color color = null;
		
		try{
			color = new Color(Integer.parseInt(value, 16));
		}
		catch(Exception e){
			RPELog.getInstance().logMessage("3156", new String[]{value}, e, Messages.getInstance());
		}
		
		return color;
	}
	
	public void handleFontColorProperty(OutputElementType element, String value, Object hint) {
		Color color = getColor(value);
		if (color == null){
			return;
		}

		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setColor(color);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setColor(color);
				handleTextProperty(formatsStackCurrent, "font color", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setColor(color);
				}
			} else{
				if (element.equals(OutputElementType.table_of_contents)){
					try{
						Style tocStyle = null;
						// A table of contents spans several styles. Each identifier in
						// tocStylesIdentifiers that resolves to a style is recoloured.
						for(int i=0; i<tocStylesIdentifiers.size(); i++){
							tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i).intValue());
							if(tocStyle != null){
								tocStyle.getFont().setColor(color);
							}
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3157", null, e, Messages.getInstance());
					}
				} else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)){
					try{
						// Table of figures and table of tables both use the single style
						// identifier 35, so setting one affects the other.
						Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
						if(tofStyle != null){
							tofStyle.getFont().setColor(color);
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3158", null, e, Messages.getInstance());
					}
				} else{
					if(formatsStackCurrent.size() > 0){
						formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("font color", new Value("", value)));
					}
				}
			}
		}
		
		if (element != null && element.equals(OutputElementType.field)){
		}
	}

	public void handleFontFamilyProperty(OutputElementType element, String value, Object hint) {
		// The family name is applied as given, with no check. The bidi name is set as well only
		// when isBidi is true.
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setName(value);
			if(isBidi){
				docStyle.getFont().setNameBi(value);
			}
		} else{
			final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setName(value);
				if(isBidi){
					docBuilder.getFont().setNameBi(value);
				}
				handleTextProperty(formatsStackCurrent, "font family", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setName(value);
					if(isBidi){
						runObject.getFont().setNameBi(value);
					}
				}
			} else{
				if (element.equals(OutputElementType.table_of_contents)){
					try{
						Style tocStyle = null;
						for(int i=0; i<tocStylesIdentifiers.size(); i++){
							tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i).intValue());
							if(tocStyle != null){
								tocStyle.getFont().setName(value);
								if(isBidi){
									tocStyle.getFont().setNameBi(value);
								}
							}
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3159", null, e, Messages.getInstance());
					}
				} else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)){
					try{
						Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
						if(tofStyle != null){
							tofStyle.getFont().setName(value);
							if(isBidi){
								tofStyle.getFont().setNameBi(value);
							}
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3160", null, e, Messages.getInstance());
					}
				} else{
					if(formatsStackCurrent.size() > 0){
						// For cells the font is also applied to the current paragraph's break,
						// besides being recorded for later.
						if (element.equals(OutputElementType.cell)){
							// also apply the font to the paragraph break of the current paragraph
							final Paragraph currentParagraph = docBuilder.getCurrentParagraph();
							if(currentParagraph != null){
								currentParagraph.getParagraphBreakFont().setName(value);

								if(isBidi){
									currentParagraph.getParagraphBreakFont().setNameBi(value);
								}
							}
						}
							
						formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("font family", new Value("", value)));
					}
				}
			}
		}
	}

	public void handleFontSizeProperty(OutputElementType element, String value, Object hint) {
		// Sizes below 1 are ignored, including unparsable input, which parses to 0.
		double size = NumberUtils.parseDouble(value, 0.0d);

		if (size < 1){
			return;
		}

		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if (hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setSize(size);
			if(isBidi){
				docStyle.getFont().setSizeBi(size);
			}
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setSize(size);
				if(isBidi){
					docBuilder.getFont().setSizeBi(size);
				}
				handleTextProperty(formatsStackCurrent, "font size", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setSize(size);
					if(isBidi){
						runObject.getFont().setSizeBi(size);
					}
				}
			} else{
				if (element.equals(OutputElementType.table_of_contents)){
					try{
						Style tocStyle = null;
						for(int i=0; i<tocStylesIdentifiers.size(); i++){
							tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i).intValue());
							if(tocStyle != null){
								tocStyle.getFont().setSize(size);
								if(isBidi){
									tocStyle.getFont().setSizeBi(size);
								}
							}
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3161", null, e, Messages.getInstance());
					}
				} else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)){
					try{
						Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
						if(tofStyle != null){
							tofStyle.getFont().setSize(size);
							if(isBidi){
								tofStyle.getFont().setSizeBi(size);
							}
						}
					} catch(Exception e){
						RPELog.getInstance().logMessage("3162", null, e, Messages.getInstance());
					}
				} else{
					if(formatsStackCurrent.size() > 0){
						if (element.equals(OutputElementType.cell)){
							// also apply the size to the paragraph break of the current paragraph
							final Paragraph currentParagraph = docBuilder.getCurrentParagraph();
							if(currentParagraph != null){
								currentParagraph.getParagraphBreakFont().setSize(size);

								if(isBidi){
									currentParagraph.getParagraphBreakFont().setSizeBi(size);
								}
							}
						}
						
						formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("font size", new Value("", value)));
					}
				}
			}
		}
	}

	public void handleHangingIndentProperty(OutputElementType element, String value, Object hint) {
		double indent = NumberUtils.parseDouble(value, -1.0d);
		if(indent < 0 || indent > 1500){
			return;
		}
		
		// A hanging indent is a negative first-line indent plus a left indent larger by the same
		// amount. For a style with left indent 10 and indent 18, the first line is set to -18 and
		// the left indent to 28, so the first line still starts at 10.
		final double indentNegative = -indent;
		if(hint != null){
			final Style docStyle = (Style) hint;
			
			docStyle.getParagraphFormat().setFirstLineIndent(indentNegative);
			
			double leftIndent = 0;
			try{
				leftIndent = docStyle.getParagraphFormat().getLeftIndent(); 
			} catch(final IllegalStateException e){
				RPELog.getInstance().logMessage("3163", null, e, Messages.getInstance());
			} catch(final Exception e){
				RPELog.getInstance().logMessage("3164", null, e, Messages.getInstance());
			}
			
			docStyle.getParagraphFormat().setLeftIndent(leftIndent + indent);
		} else{

			docBuilder.getParagraphFormat().setFirstLineIndent(indentNegative);
			
			double leftIndent = 0;
			if(!element.equals(OutputElementType.list_detail)){
				// Outside a list the left indent is set to the indent itself, since leftIndent is
				// 0 here. Any existing left indent of the builder is not added.
				docBuilder.getParagraphFormat().setLeftIndent(leftIndent + indent);
			} else{
				try{
					// In a list the text is indented relative to the number position
					double numberingPos = 0;
					// For example, with number position 18 and indent 18, the left indent becomes
					// 36, so wrapped lines start 18 after the number.
					numberingPos = docBuilder.getListFormat().getListLevel().getNumberPosition();
					docBuilder.getParagraphFormat().setLeftIndent(indent + numberingPos);
				}
				catch(Exception e){
					RPELog.getInstance().logMessage("3323", null, e, Messages.getInstance());
					// On failure the first-line indent is already changed, but nothing is recorded
					// in the formats stacks.
					return;
				}
			}

			// handle paragraph property
			handleParagraphProperty(getCurrentFormatsStack(), "hanging indent", value);
			handleListDetailProperty(getCurrentFormatsStack(), "hanging indent", value);
		}
	}

	/**
	 * Only "true" or "false" in any letter case are accepted. Routing matches emboss.
	 */
	public void handleHiddenProperty(OutputElementType element, String value, Object hint) {
		if(!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")){
			return;
		}

		boolean val = value.equalsIgnoreCase("true");
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(hint != null){
			final Style docStyle = (Style)hint;
			docStyle.getFont().setHidden(val);
		} else{
			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)){
				docBuilder.getFont().setHidden(val);
				handleTextProperty(formatsStackCurrent, "hidden", value);
			} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)){
				if(runObject != null){
					runObject.getFont().setHidden(val);
				}
			} else{
				if(formatsStackCurrent.size() > 0){
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("hidden", new Value("", value)));
				}
			}
		}
	}
	
	/**
	 * Drops stack entries for heading levels deeper than styleNumber and makes the list of the
	 * entry that remains on top current. For example, with entries at style numbers 1, 2, 3 and
	 * styleNumber 2, the entry for 3 is popped and the list for 2 is applied.
	 */
	private void handleHeadingsList(int styleNumber){
		if(headingsListsStack == null || headingsListsStack.size() <= 0){
			return;
		}

		HeadingListObj headingList = null;
		int itemsToBeRemoved = 0;
		// Scans from the top down and stops at the first entry whose style number is not greater
		// than styleNumber. After the loop, headingList holds the last entry examined.
		for(int i = headingsListsStack.size() - 1; i >= 0; i--){
			headingList = headingsListsStack.get(i);
			if(headingList != null){
				if(headingList.styleNumber <= styleNumber){
					break;
				}
				else{
					itemsToBeRemoved++;
				}
			}
		}
		
		// Remove the items of deeper heading levels
		for(int i = 0; i < itemsToBeRemoved; i++){
			headingsListsStack.pop();
		}
		
		if(headingList != null){
			final List list = headingList.list;
			if(list != null){
				try {
					docBuilder.getListFormat().setList(list);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}
}

package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.List;
import com.aspose.words.ListLevel;
import com.aspose.words.Node;
import com.aspose.words.PreferredWidth;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.aspose.words.Table;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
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

	// list used for numbered paragraphs
	private List listNumberedParagraphs = null;

	private Template template = null;

	// list number level
	private int listLevel = 0;

	// whether the next list detail is the first one
	private boolean firstListDetail = true;

	// reference to the current OutputSession instance
	private OutputSession session = null;

	// contains the style names used in the TOC
	private ArrayList<String> tocStyleNames = new ArrayList<String>();

	private boolean mustSave = false;
	
	// per-table cell widths and whether widths are fixed per column
	private class TableCellsWidths {
			/**
			 * Fixed per-column widths unless the template turns them off.
			 */
			boolean fixedCellWidthInColumn = true;
			ArrayList<CellData> tableCells = null;
			
			public TableCellsWidths(boolean fixedCellWidthInColumn) {
				this.fixedCellWidthInColumn = fixedCellWidthInColumn;
				tableCells = new ArrayList<CellData>();
			}
		}
	
	// class/stack used to store number of cells per row. it's used to see if an empty cell
	// needs to be inserted per row or not.
	private class RowContent {
		private int cellsNo = 0;

		public RowContent() {
		}
	}
	
	// a cell width together with its column and row index
	private class CellData {
		/**
		 * -1 until a width is recorded.
		 */
		double width = -1;
		int colIndex = 0;
		int rowIndex = 0;

		public CellData(double width, int colIndex, int rowIndex) {
			super();
			this.colIndex = colIndex;
			this.rowIndex = rowIndex;
			this.width = width;
		}
	}

	public void beginList(FormatInfo format) {
		listLevel++;
		try {
			// write a new line after the previous element if necessary.
			if (!currentElementType.equals(OutputElementType.text)
					&& !currentElementType.equals(OutputElementType.list)
					&& (listLevel <= 1 || !docBuilder.isAtStartOfParagraph())) {
				Property propNewLine = PropertyUtils.findPropertyDeep(format,
						"internal new line");
				// a missing property also writes the new line
				if (propNewLine == null
						|| propNewLine.getValue() == null
						|| propNewLine.getValue().getRawValue()
								.equalsIgnoreCase("true"))
					docBuilder.writeln();
			}

			// Paragraph formatting is cleared only for the outermost list, so nested lists keep
			// their parent's settings.
			if (listLevel == 1)
				docBuilder.getParagraphFormat().clearFormatting();
			try {
				Style style = doc.getStyles().get("Normal");
				if (style != null)
					docBuilder.getParagraphFormat().setStyle(style);
				docBuilder.clearRunAttrs();
			} catch (Exception e1) {
				RPELog.getInstance().logMessage("3138", null, e1,
						Messages.getInstance());
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3139", null, e,
					Messages.getInstance());
		}

		try {
			boolean isNumberStyle = getIsNumberDefault(format);
			ListLevel listLevelObj = docBuilder.getListFormat().getListLevel();
			boolean listLevelWasNull = false;
			if (listLevelObj == null){
				listLevelWasNull = true;
				// no list level yet: start a numbered list.
				docBuilder.getListFormat().applyNumberDefault();
			} else if (listLevel == 1) {
				docBuilder.getListFormat().applyNumberDefault();
			}

			// check DOORS indent
			handleDOORSIndentsForLists();
			
			// switch to the next list level
			if (listLevel > 1 && !listLevelWasNull)
				docBuilder.getListFormat().listIndent();
			else if (listLevelWasNull) {
				// With no list level before, the default numbered list starts at the outermost
				// level, so it is indented listLevel - 1 times to reach the nesting depth; at
				// listLevel 3 that is two listIndent calls.
				for (int i = 1; i < listLevel; i++)
					docBuilder.getListFormat().listIndent();
			}
			// differentiate list levels
			if (!isNumberStyle && docBuilder.getListFormat().getListLevel() != null) {
				docBuilder.getListFormat().getListLevel().setNumberStyle(23);
				// Bullets cycle every three levels: levels 1, 4 and 7 get the first symbol, 2 and
				// 5 the second, and 3 and 6 the third.
				if (listLevel % 3 == 1) {
					// Middle dot.
					docBuilder.getListFormat().getListLevel()
							.setNumberFormat("\u00b7");
					docBuilder.getListFormat().getListLevel().getFont()
							.setName("Symbol");
				} else if (listLevel % 3 == 2) {
					docBuilder.getListFormat().getListLevel()
							.setNumberFormat("o");
					docBuilder.getListFormat().getListLevel().getFont()
							.setName("Courier New");
				} else {
					// Square symbol.
					docBuilder.getListFormat().getListLevel()
							.setNumberFormat("\u00A7");
					docBuilder.getListFormat().getListLevel().getFont()
							.setName("Wingdings");
				}
			}
			if (docBuilder.getListFormat().getListLevel() != null) {
				int listLevelNumber = docBuilder.getListFormat()
						.getListLevelNumber();
				// Each nested level restarts its numbering after the level above it; at level
				// number 2 it restarts after level 1. Level 0 has no parent and is left alone.
				if (listLevelNumber > 0)
					docBuilder.getListFormat().getListLevel()
							.setRestartAfterLevel(listLevelNumber - 1);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3203", null, e,
					Messages.getInstance());
		}

		handleContextFormats(OutputElementType.list);
		// mustSave is true only for the length of this writeFormatting call.
		mustSave = true;
		writeFormatting(OutputElementType.list, format, null);
		mustSave = false;

		firstListDetail = true;
		previousElementActsLikeAParagraph = false;
		currentElementType = OutputElementType.list;
		documentHasContent = true;
	}

	private boolean isFirstParagraph() {
		// checks for:
		// - page break in current paragraph
		// - 1st child node in current paragraph
		if (docBuilder.getCurrentParagraph().getCount() > 0) {
			if (docBuilder.getCurrentParagraph().getRuns().toArray().length > 0) {
				int i = docBuilder.getCurrentParagraph().getRuns().toArray().length;
				Run run = docBuilder.getCurrentParagraph().getRuns().get(i - 1);
				// A page break only counts when the last run is also the paragraph's last child;
				// any other node after it means content follows the break.
				if (docBuilder.getCurrentParagraph().getLastChild().equals(run)) {
					if (run.getText().contains(ControlChar.PAGE_BREAK))
						return true;
				}
			}

			Node[] nodeCol = docBuilder.getCurrentParagraph().getChildNodes()
					.toArray();
			if (nodeCol.length > 0)
				return false;
		}

		// If the paragraph has no child nodes, is the current paragraph the
		// first item in its parent?
		Node parent = docBuilder.getCurrentParagraph().getParentNode();
		if (parent == null)
			return false;
		if (!parent.isComposite())
			return false;
		CompositeNode composite = (CompositeNode) parent;
		// Reference comparison: true only if this exact paragraph is the parent's first child.
		return composite.getFirstChild() == docBuilder.getCurrentParagraph();
	}

	private String getTocItemStyleName(FormatInfo format) {
		if (format == null)
			return null;
		Property prop = PropertyUtils.findPropertyDeep(format, "style name");
		if (prop != null) {
			String styleName = prop.getValue().getRawValue();
			if (styleName == null || styleName.length() == 0)
				return null;
			for (String stlName : tocStyleNames) {
				if (stlName.equals(styleName)
						|| ("Heading" + stlName).equals(styleName)
						|| stlName.equals("Heading" + stlName))
					return styleName;
			}
		}
		return null;
	}

	private void handleFirstParagraph(FormatInfo format) {
		String regionNewName = null;
		Property propTargetRegion = PropertyUtils.findPropertyDeep(format,
				"target region");
		if (propTargetRegion != null && propTargetRegion.getValue() != null) {
			String regionName = propTargetRegion.getValue().getRawValue();
			if (regionName == null || regionName.length() == 0)
				return;
			// A region whose template matches the current one wins; otherwise the first region
			// with the matching original name is used.
			if (session.hasUniqueRegions()) {
				for (OutputSession.RegionData regionData : session
						.getRegionDataArray()) {
					if (regionData.originalName.equals(regionName)) {
						if (regionNewName == null)
							regionNewName = regionData.newName;
						if (regionData.template == template) {
							regionNewName = regionData.newName;
							break;
						}
					}
				}
			}
			// A paragraph is written only when a renamed region was found; a missing or empty
			// target region writes nothing.
			if (regionNewName != null && regionNewName.length() != 0) {
				try {
					// insert a paragraph for the region already set
					docBuilder.writeln();
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3140", null, e,
							Messages.getInstance());
				}
			}
		}
	}

	private ArrayList<BookmarkStart> regionBookmarkStarts = new ArrayList<BookmarkStart>();
	private ArrayList<Node> regionBookmarkStartNodes = new ArrayList<Node>();
	private ArrayList<Node> regionBookmarkEndNodes = new ArrayList<Node>();
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;

	public void beginParagraph(FormatInfo format) {
		boolean paraInList = false;
		try {
			// check whether paragraph is part of list and has a style name (or heading style)
			Property styleProp = PropertyUtils.findPropertyDeep(format, "style name");
			// A missing or empty style name counts as no style.
			boolean hasStyle = PropertyUtils.getPropertyRawValue(styleProp, "").length() > 0;
			// Compared by reference against the list created for numbered paragraphs.
			boolean isListparaNumbering = (listNumberedParagraphs != null && docBuilder.getListFormat().getList() == listNumberedParagraphs);
			
			if (!isFirstParagraph()) {
				// If current paragraph is not blank, add a new paragraph.
				if (!(currentElementType == OutputElementType.text && docBuilder.getCurrentParagraph().getRuns().getCount() == 0)) {
					// An empty paragraph already carrying a list level, and not part of the
					// numbered-paragraph list, becomes the list item itself.
					if (!isListparaNumbering && docBuilder.getListFormat().getListLevel() != null && docBuilder.getCurrentParagraph().getRuns().getCount() == 0) {
						paraInList = true;
					} else if ((listLevel > 0) && !hasStyle) { 
						paraInList = true;
						docBuilder.write(ControlChar.LINE_BREAK);
					} else {
						// Directly after a table, no new paragraph is written in either branch.
						if (regionBookmarkStarts.isEmpty() && previousElementType != OutputElementType.table) {
							docBuilder.writeln();
						} else {
							// no new paragraph when the current node is a region
							// bookmark start (node type 9) opening the paragraph
							Node curNode = docBuilder.getCurrentNode();
							if ((curNode == null || !regionBookmarkStartNodes.contains(curNode) || !curNode.equals(docBuilder.getCurrentParagraph().getFirstChild()) || curNode.getNodeType() != 9) && previousElementType != OutputElementType.table) {
								docBuilder.writeln();
							}
						}
					}
				}
			} else {
				handleFirstParagraph(format);
			}
			// Unstyled paragraphs inside a list skip paragraph numbering, so they don't get
			// numbers of their own.
			if (!paraInList || hasStyle) {
				// if paragraph is part of list but has a text style - treat it as a normal paragraph
				handleParagraphNumberings(format);
			}

			// Normal style and cleared run attributes give writeFormatting a clean base, so
			// settings from the previous element do not leak in.
			Style style = doc.getStyles().get("Normal");
			if (style != null)
				docBuilder.getParagraphFormat().setStyle(style);
			docBuilder.clearRunAttrs();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3204", null, e,
					Messages.getInstance());
		}

		handleContextFormats(OutputElementType.paragraph);
		mustSave = true;
		writeFormatting(OutputElementType.paragraph, format, null);
		mustSave = false;

		// The paragraph stays open and waits for text until endParagraph clears this flag.
		waitingDirectTextChild = true;
		currentElementType = OutputElementType.paragraph;
		documentHasContent = true;
	}

	boolean previousElementActsLikeAParagraph = false;
	boolean waitingDirectTextChild = true;

	public void endParagraph(FormatInfo format) {
		previousElementActsLikeAParagraph = true;
		waitingDirectTextChild = false;
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.paragraph;

		popFromFormatsStack();
	}

	private Stack<RowContent> rowContentStack = new Stack<RowContent>();

	public void beginRow(FormatInfo format) {
		// A stack, so a nested table's rows do not overwrite the cell count of the enclosing row;
		// endRow pops it.
		rowContentStack.push(new RowContent());
		try {
			// Row format persists across rows in the builder, so the height is reset to 0 to keep
			// an earlier row's height out of this one.
			docBuilder.getRowFormat().setHeight(0);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3446", null, e,
					Messages.getInstance());
		}
		
		handleContextFormats(OutputElementType.row);
		writeFormatting(OutputElementType.row, format, null);
		currentElementType = OutputElementType.row;
		documentHasContent = true;
	}

	private boolean documentHasContent = false;
	private boolean mustWriteDoorsIndentForText = false;

	private HashMap<Integer, TableCellsWidths> tableColWidthMap = new HashMap<Integer, TableCellsWidths>();

	public void beginTable(FormatInfo format) {
		try {
			// A break is inserted only when the current paragraph is empty, is not the first, and
			// follows something paragraph-like other than a table.
			if (!docBuilder.getCurrentParagraph().hasChildNodes()
					&& !isFirstParagraph()
					&& previousElementType != OutputElementType.table
					&& previousElementActsLikeAParagraph)
				docBuilder.insertBreak(0);
			List list = docBuilder.getListFormat().getList();
			// Inside a list the table starts in a new paragraph, so it does not open in the
			// current list item.
			if (list != null && listLevel > 0) {
				docBuilder.writeln();
				docBuilder.startTable();
			} else {
				// new paragraph after a region bookmark end (node type 10)
				Node curNode = docBuilder.getCurrentNode();
				if (regionBookmarkEndNodes.contains(curNode)
						&& curNode.getNodeType() == 10)
					docBuilder.writeln();
				docBuilder.startTable();
				docBuilder.getParagraphFormat().clearFormatting();
			}

			Style style = doc.getStyles().get("Normal");
			if (style != null)
				docBuilder.getParagraphFormat().setStyle(style);
			docBuilder.clearRunAttrs();

			resetCellFormatting();
			resetRowFormatting();

			// cell format width is dimensioned based on the number that has
			// less cells
			boolean fixedCellWidthInColumn = true;
			Property propHandleDifferentNumberOfCells = PropertyUtils
					.findPropertyDeep(format, "fixed cell width in column");
			if (propHandleDifferentNumberOfCells != null
					&& propHandleDifferentNumberOfCells.getValue() != null
					&& propHandleDifferentNumberOfCells.getValue()
							.getRawValue() != null
					&& propHandleDifferentNumberOfCells.getValue()
							.getRawValue().equalsIgnoreCase("false"))
				fixedCellWidthInColumn = false;
			TableCellsWidths tableCellWidths = new TableCellsWidths(
					fixedCellWidthInColumn);
			// The entry is keyed by the session's table index; handleColumnWidths later looks it
			// up by that same index.
			tableColWidthMap.put(session.getTableData().getTable(),
					tableCellWidths);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3205", null, e,
					Messages.getInstance());
		}
		
		handleContextFormats(OutputElementType.table);
		mustSave = true;
		writeFormatting(OutputElementType.table, format, null);
		mustSave = false;

		currentElementType = OutputElementType.table;
		previousElementActsLikeAParagraph = false;
		documentHasContent = true;
	}

	private void handleAutomaticallyResizeToFitContents(String value) {
	}

	public void endCell(FormatInfo format) {
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.cell;

		popFromFormatsStack();
	}

	public void endColumn(FormatInfo format) {
	}

	public void endList(FormatInfo format) {
		boolean lastDetailMissing = false;
		if (listLevel > 1) {
			try {
				// The trailing paragraph is closed only when at least one detail was written in
				// this level.
				if (!firstListDetail)
					docBuilder.writeln();
				docBuilder.getListFormat().listOutdent();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3206", null, e,
						Messages.getInstance());
			}
		} else if (listLevel == 1 && docBuilder.getCurrentParagraph() != null) {
			Node[] nodeCol = docBuilder.getCurrentParagraph().getChildNodes()
					.toArray();
			// At the outermost level an empty last paragraph has its list formatting cleared, and
			// it is not counted as a paragraph afterwards.
			if (nodeCol.length == 0) {
				lastDetailMissing = true;
				docBuilder.getParagraphFormat().clearFormatting();
			}
		}
		// Decremented on every call, so each endList has to pair with a beginList.
		listLevel--;
		firstListDetail = true;
		previousElementActsLikeAParagraph = false;
		if (listLevel == 0 && !lastDetailMissing)
			previousElementActsLikeAParagraph = true;
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.list;

		int indent = session.getIndent();
		// A positive session indent makes the next text write its indent again after the list.
		if (indent > 0)
			mustWriteDoorsIndentForText = true;

		popFromFormatsStack();
	}

	public void endRow(FormatInfo format) {
		try {
			// A row with no cells gets one empty cell before it is ended.
			if (rowContentStack.size() != 0
					&& rowContentStack.peek().cellsNo == 0) {
				docBuilder.insertCell(); 
			}
			Property proprepeat = PropertyUtils.findPropertyDeep(format,
					"row repeat at page begining");
			String rowrepeatval = PropertyUtils.getPropertyRawValue(proprepeat,
					"");
			// Only "true", in any case, turns this on; a missing property turns it off.
			docBuilder.getRowFormat().setHeadingFormat(
					rowrepeatval.equalsIgnoreCase("true"));

			Property propbreak = PropertyUtils.findPropertyDeep(format,
					"row break across pages");
			String rowbreakval = PropertyUtils.getPropertyRawValue(propbreak, "");
			docBuilder.getRowFormat().setAllowBreakAcrossPages(
					rowbreakval.equalsIgnoreCase("true"));

			Property propheight = PropertyUtils.findPropertyDeep(format,
					"row height");
			String rowheightval = PropertyUtils.getPropertyRawValue(propheight, "");
			handleRowHeightProperty(rowheightval);

			Property propheightspecific = PropertyUtils.findPropertyDeep(format,
					"row height specifier");
			String rowheightspecificval = PropertyUtils.getPropertyRawValue(
					propheightspecific, "");
			handleRowHeightSpecifierProperty(rowheightspecificval);

			docBuilder.endRow();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3207", null, e,
					Messages.getInstance());
		}
		if (rowContentStack.size() != 0)
			rowContentStack.pop();
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.row;

		popFromFormatsStack();
	}

	// works only on the values it receives and holds no table-specific
	// variables
	protected void handleColumnWidths(Table table, int tableIndex,  
			 String autofitBehavior, boolean resizeToFitContents) throws Exception {
		// A table with no rows is left untouched, including its autofit flag.
		if (table.getRows().getCount() == 0)
			return;
		
		// Set out table width.
		if (autofitBehavior.equals("autofit to window"))
			table.setPreferredWidth(PreferredWidth.fromPercent(100.0));
		else if (autofitBehavior.equals("autofit to contents")) {
			table.setPreferredWidth(PreferredWidth.AUTO);
			table.autoFit(0);
		} else
			table.setPreferredWidth(PreferredWidth.AUTO);
		
		// Set out column widths
		TableCellsWidths tableCellWidths = tableColWidthMap
				.get(new Integer(tableIndex));
		if (tableCellWidths != null) {
			ArrayList<CellData> colWidthsArray = tableCellWidths.tableCells;
			if (colWidthsArray != null) {
				// A later CellData with the same column index overwrites an earlier one, so the
				// last recorded width per column is applied to every row's cell in that column.
				if (tableCellWidths.fixedCellWidthInColumn) {
					// Collect the widths per column index (so we can set the widths of all cells).
					HashMap<Integer, Double> mapWidths = new HashMap<Integer, Double>();
					if (colWidthsArray != null)
						for (CellData cd : colWidthsArray)
							mapWidths.put(new Integer(cd.colIndex),
									new Double(cd.width));
					for (Row row : table.getRows()) {
						// Column indices in CellData are 1-based, so counting starts at 1 to match
						// them.
						int index = 1;
						for (Cell cell : row.getCells()) {
							Double cellWidth = mapWidths.get(index);
							if (cellWidth != null) {
									// For both autofit modes only the preferred width is set,
									// leaving the absolute width to the autofit behaviour.
									if (!autofitBehavior
											.equals("autofit to window")
											&& !autofitBehavior
													.equals("autofit to contents")) {
										cell.getCellFormat()
												.setWidth(cellWidth);
									}
									cell.getCellFormat().setPreferredWidth(
											PreferredWidth
													.fromPoints(cellWidth));
							}
							index++;
						}
					}
				} else {
					// Without fixed column widths each recorded cell is set on its own; rowIndex
					// and colIndex are 1-based, hence the - 1.
					for (CellData cellData : colWidthsArray) {
						Row row = table.getRows().get(cellData.rowIndex - 1);
						if (row != null) {
							Cell cell = row.getCells().get(cellData.colIndex - 1);
							if (cell != null) {
								cell.getCellFormat().setWidth(cellData.width);
							}
						}
					}
				}
			}
		}
		
		table.setAllowAutoFit(resizeToFitContents);
	}
	
	// Border property functions

	private double parseBorderWidthFromProperty(Property prop) {
		String value = "-1";
		if (prop != null && prop.getValue().getRawValue() != null)
			value = prop.getValue().getRawValue();

		// An unparsable value falls back to -1, meaning no border width; a value of 45 is capped
		// to 30, and 2.5 is kept.
		double borderWidth = NumberUtils.parseDouble(value, -1);

		if (borderWidth < 0)
			return -1;

		// cap the border width at 30
		if (borderWidth > 30) {
			borderWidth = 30;
		}
		return borderWidth;
	}

	private Color parseBorderColorFromProperty(Property prop) {
		Color color = null;
		// A blank or whitespace-only color yields null, meaning no color is set.
		if (prop != null && prop.getValue().getRawValue() != null
				&& prop.getValue().getRawValue().trim().length() > 0) {
			String value = prop.getValue().getRawValue();
			color = getColor(value);
		}
		return color;
	}

	private int parseBorderStyleFromProperty(Property prop) {
		// -1 means no border style was given.
		int borderStyle = -1;
		if (prop != null && prop.getValue().getRawValue() != null) {
			String value = prop.getValue().getRawValue();
			borderStyle = getBorderStyle(value);
		}
		return borderStyle;
	}

	// maps a border style to its preferred replacement, -1 if there is none
	private int getPreferredBorderStyle(int borderStyle) {
		// A single lookup, not chained: 27 maps to 1 and stops there, even though 1 itself maps to
		// 4.
		if (borderStyle == 27)
			return 1;

		if (borderStyle == 6)
			return 2;

		if (borderStyle == 1)
			return 4;

		if (borderStyle == 3)
			return 6;

		return -1;
	}
}

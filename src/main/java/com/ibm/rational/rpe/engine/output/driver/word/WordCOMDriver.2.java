package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Comment;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Footnote;
import com.aspose.words.ListLevel;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Story;
import com.aspose.words.Style;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.util.Iterator;
import java.util.Stack;

/**
 * Output driver that writes Word documents through the Aspose.Words API.
 */
public class WordCOMDriver implements IOutputDriver 
{
	// The com.aspose.words API document and document builder/writer
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	
	protected RPEOutput output = null;	
	
	// Path from the top level output_story formating
	protected String outpath = null;
	
	// The output file extension
	protected String extension = "doc"; //$NON-NLS-1$
	
	private String stylesheet = null;
	private int listLevel = 0;
	
	// output session
	private OutputSession session = null;
	
	private Boolean isBidi = false;
	
    protected boolean updateFields = false;
	
	private Stack<RowContent> rowContentStack = new Stack<>();
	
	// Run used for the text of the current footnote or comment
	private Run runObject = null;
	
	private Credential credential = null;
	private boolean documentHasContent = false;
	private Stack<IndentData> indentsDataStack = new Stack<>();
	private boolean mustWriteDoorsIndentForText = false;
	private boolean testListIndentIsSet = false;
	boolean previousElementActsLikeAParagraph = false;
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;
	
	/**
	 * First line and left indent values of an indented container.
	 */
	private class IndentData
	{
		private String firstLineIndent = ""; //$NON-NLS-1$
		private String leftIndent = ""; //$NON-NLS-1$
		
		public IndentData(String firstLineIndent, String leftIndent)
		{
			this.firstLineIndent = firstLineIndent;
			this.leftIndent = leftIndent;
		}
	}
	
	/**
	 * Initialize the driver for an output configuration.
	 * 
	 * @param output			The contextual generation information.
	 */
	public void setOutput(RPEOutput output) 
	{
		this.output = output;

		/*
		 * Get the output file path to use for the document
		 */		
		Property prop = output.getProperty("path"); //$NON-NLS-1$
		if (prop != null) 
		{
			outpath = prop.getValue().getRawValue();
			
			// Substitute any system variables in the path value
			outpath = PropertyUtils.extractSystemVariables(outpath);
			
			// If the output path doesn't have an extension, append the default extension
			String fileExtension = FileUtils.getFileExtension(outpath);
			if (fileExtension.equals("")) //$NON-NLS-1$
			{
				outpath += "." + extension; //$NON-NLS-1$
				// The property gets the completed path so it matches the file actually written.
				prop.setValue(new Value("", outpath)); //$NON-NLS-1$
			}
		}
	
		// See if the output file already exists and if so, delete it
		if (FileUtils.fileExists(outpath)) 
		{
			File outFile = new File(outpath);
			if (!outFile.delete())
			{
				// If the file can't be deleted, change the filename by incrementing a number on the end of the original name
				int num = 1;
				// The base name is cut at the last dot, so the numbered name keeps the extension.
				// Example: report.doc becomes report_1.doc, then report_2.doc until no such file
				// exists.
				String filename = outpath.substring(0, outpath.lastIndexOf('.'));
				
				do
				{
					outpath = filename + '_' + String.valueOf(num) + '.' + FileUtils.getFileExtension(outpath);
					num++;
				} while (FileUtils.fileExists(outpath));

				// The property is updated so later readers of "path" see the renamed file.
				prop.setValue(new Value("", outpath)); //$NON-NLS-1$
				RPELog.getInstance().logMessage("3500", new String[] {outpath}, null, Messages.getInstance()); //$NON-NLS-1$
			}
		}
		
		/*
		 * Get the stylesheet to use
		 */ 		 
		prop = output.getProperty("stylesheet"); //$NON-NLS-1$
		if (prop != null && prop.getValue() != null)
		{
			stylesheet = prop.getValue().getRawValue();
			stylesheet = PropertyUtils.extractSystemVariables(stylesheet);
		}
		
		// The system property sets the default; the output's "bidi" property below overrides it
		// only when it is exactly true or false, ignoring case. Other values keep the system
		// setting.
		isBidi = false;
		String bidiProp = System.getProperty("com.ibm.rational.rpe.word.bidi"); //$NON-NLS-1$
		if (bidiProp != null && bidiProp.equalsIgnoreCase("true")) //$NON-NLS-1$
			isBidi = true;
			
		String propUpdateFields = PropertyUtils.getPropertyRawValue(this.output.getProperty("update fields"), ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Only the exact lowercase "true" enables field updates; a missing property reads as empty
		// and leaves them off.
		this.updateFields = propUpdateFields.equals("true"); //$NON-NLS-1$
		
		//bidi property		
		Property propBidi = this.output.getProperty("bidi"); //$NON-NLS-1$
		if ( propBidi != null ) {
			String wordBidi = propBidi.getValue().getRawValue();
			if ( wordBidi != null && wordBidi.length() != 0) {
				if (wordBidi.equalsIgnoreCase("true")) //$NON-NLS-1$
					isBidi = true;
				else if (wordBidi.equalsIgnoreCase("false")) //$NON-NLS-1$
					isBidi = false;
			}
		}

		// Missing credential properties become empty strings, so the credential always has three
		// non-null parts.
		String username = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		String cookies = ""; //$NON-NLS-1$
		
		prop = output.getProperty("username"); //$NON-NLS-1$
		if (prop != null && prop.getValue() != null)
			username = prop.getValue().getRawValue();
		
		prop = output.getProperty("password"); //$NON-NLS-1$
		if (prop != null && prop.getValue() != null)
			password = prop.getValue().getRawValue();
		
		prop = output.getProperty("cookies"); //$NON-NLS-1$
		if (prop != null && prop.getValue() != null)
			cookies = prop.getValue().getRawValue();
		
		credential = new Credential(username, password, cookies);
	}

	/**
	 * Marks the current cell as the beginning or continuation of a complex
	 * merge - if it is such a cell.
	 * 
	 * @param tableNo		The current table number
	 * @param columnNo		The current column number
	 * @param rowNo			The current row number
	 */
	private void handleCellSpan(int tableNo, int columnNo, int rowNo)
	{
		// Loop through current list of merged cells
		for (OutputSession.MergeCellData mergeCellData : session.getMergeCellDataList())
		{
			// Merge entries for other tables are skipped; columns and rows are compared only
			// within this table.
			if (mergeCellData.getTable() != tableNo)
				continue;

			// Merge values: 1 = first cell of the merged range, 2 = merged with the previous cell

			// Is the current cell the beginning of a complex merge
			if (mergeCellData.getColumn() == columnNo && mergeCellData.getRow() == rowNo)
			{
				// The top-left cell of a merged block starts both merges, and the search stops at
				// the first match.
				docBuilder.getCellFormat().setHorizontalMerge(1);
				docBuilder.getCellFormat().setVerticalMerge(1);
				break;
			}

			// Is the current cell a continuation of a horizontal complex merge
			else if ((columnNo > mergeCellData.getColumn()) && 
					 (columnNo <= (mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1)) && 
					 (mergeCellData.getRow() == rowNo))
			{
				// No break here: the vertical checks below still run for the same entry and can
				// replace these values. Example: column 2, row 3, column merge 3 makes columns 3
				// and 4 of row 3 continuations.
				docBuilder.getCellFormat().setHorizontalMerge(2);
				docBuilder.getCellFormat().setVerticalMerge(1);
			}
			
			// Is the current cell a continuation of a vertical complex merge
			if ((rowNo > mergeCellData.getRow()) && 
				(rowNo <= (mergeCellData.getRow() + mergeCellData.getRowMerge() -1) && (mergeCellData.getColumn() == columnNo)))
			{
				// Vertical continuation is limited to the block's first column; that cell keeps
				// horizontal value 1.
				docBuilder.getCellFormat().setVerticalMerge(2);
				docBuilder.getCellFormat().setHorizontalMerge(1);
				break;
			}
			else if ((columnNo > mergeCellData.getColumn()) && 
					 (columnNo <= (mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1)) &&
					 (rowNo > mergeCellData.getRow()) && 
					 (rowNo <= (mergeCellData.getRow() + mergeCellData.getRowMerge() -1))) 
			{
				// Cells inside the block, right of and below its start, continue both merges.
				docBuilder.getCellFormat().setHorizontalMerge(2);
				docBuilder.getCellFormat().setVerticalMerge(2);
				break;
			}
		}
	}
	
	/**
	 * For elements that inherit formats from their containing elements,
	 * determine what formatting should be applied and apply it. e.g. a cell 
	 * in a table needs to apply the formats specified for the table itself,
	 * paragraphs in list items apply various formats from potentially 
	 * several container list items.
	 * 
	 * @param formatsStackCurrent	The current formats stack. 
	 * @param elementType  The element type being formatted.
	 */
	private void applyStackFormats(Stack<Formats> formatsStackCurrent, OutputElementType elementType)
	{
		Iterator<Formats> itFormatsStack;
		
		// An empty stack has nothing to inherit, so nothing is written.
		if (formatsStackCurrent.size() == 0)
			return;

		// Apply the cell formatting of the nearest containing table
		if (elementType.equals(OutputElementType.cell))
		{
			// Scans from the top of the stack so only the innermost table's cell format is
			// applied.
			for (int i=formatsStackCurrent.size()-1 ; i>=0 ; i--)
			{
				if ((formatsStackCurrent.get(i).cellFormatInfo != null) && (formatsStackCurrent.get(i).elementType.equals(OutputElementType.table)))
				{
					writeFormatting(elementType, formatsStackCurrent.get(i).cellFormatInfo, null);
					return;
				}
			}
		}
		
		// Apply the formatting associated with table
		else if (elementType.equals(OutputElementType.table))
		{
			// Stack iteration runs from bottom to top, so outer formats are written first and
			// inner ones last.
			for (itFormatsStack = formatsStackCurrent.iterator() ; itFormatsStack.hasNext() ; )
			{
				Formats formats = itFormatsStack.next();				
				if ((formats.tableFormatInfo != null) && (formats.elementType.equals(OutputElementType.paragraph)))
					writeFormatting(elementType, formats.tableFormatInfo, null);
			}
		}
		
		// Apply any image formatting associated with a containing paragraph
		else if (elementType.equals(OutputElementType.image))
		{
			for (itFormatsStack = formatsStackCurrent.iterator() ; itFormatsStack.hasNext() ; )
			{
				Formats formats = itFormatsStack.next();				
				if ((formats.imageFormatInfo != null) && (formats.elementType.equals(OutputElementType.paragraph)))
					writeFormatting(elementType, formats.imageFormatInfo, null);
			}			
		}
		
		// Apply any formatting associated with a containing list detail
		else if (elementType.equals(OutputElementType.list_detail))
		{
			for (itFormatsStack = formatsStackCurrent.iterator() ; itFormatsStack.hasNext() ; )
			{
				Formats formats = itFormatsStack.next();				
				if (formats.listDetailFormatInfo != null)
					writeFormatting(elementType, formats.listDetailFormatInfo, null);
			}
		}
		
		// Apply any formatting associated with a containing list
		else if (elementType.equals(OutputElementType.list))
		{
			for (itFormatsStack = formatsStackCurrent.iterator() ; itFormatsStack.hasNext() ; )
			{
				Formats formats = itFormatsStack.next();				
				if (formats.listFormatInfo != null)
					writeFormatting(elementType, formats.listFormatInfo, null);
			}
		}

		// Apply the font formatting and styles for text, hyperlinks and fields
		else if (elementType.equals(OutputElementType.text) ||
			elementType.equals(OutputElementType.hyperlink) ||
			elementType.equals(OutputElementType.field))
		{
			// Font format and style are applied per entry from outermost to innermost, so inner
			// settings are written last.
			for (itFormatsStack = formatsStackCurrent.iterator() ; itFormatsStack.hasNext() ; )
			{
				Formats formats = itFormatsStack.next();				
				if (formats.fontFormatInfo != null)
					writeFormatting(elementType, formats.fontFormatInfo, null);
				
				if (formats.commonFormatInfo != null)
					setWordStyle(elementType, formats.commonFormatInfo);
			}
		}
		
		// Apply the inherited paragraph formatting
		else if (elementType.equals(OutputElementType.paragraph))
		{
			// Apply any paragraph formats specified
			for (int i=0 ; i < formatsStackCurrent.size() ; i++)
			{
				Formats curFormat = formatsStackCurrent.elementAt(i);
				
				// If a table is higher in the stack, only the child paragraph formats are used; otherwise all of them are.
				boolean applyFullFormatting = true;
				
				// A paragraph entry with a table anywhere above it contributes only its child
				// paragraph formats. Example: for [paragraph A, table T, cell C], A is reduced
				// while T and C are applied in full.
				for (int j=i+1 ; j<formatsStackCurrent.size() ; j++)
				{
					if (formatsStackCurrent.elementAt(j).elementType == OutputElementType.table)
					{
						applyFullFormatting = false;
						break;
					}
				}
				
				if (applyFullFormatting)
					writeFormatting(elementType, curFormat.paragraphFormatInfo, null);
				else
				{
					// Only apply formats that aren't associated with a table at a higher level in the stack.
					FormatInfo childFI = curFormat.computeChildPararaphInfo();
					if (childFI != null)
						writeFormatting(elementType, childFI, null);
				}
			}						
		}
	}
	
	/**
	 * Set the style to be applied.
	 * 
	 * @param elementType	The element type being formatted.
	 * @param format		The format holding the style name.
	 */
	private void setWordStyle(OutputElementType elementType, FormatInfo format)
	{
		// If this is a style name property, set the paragraph style
		Property propInheritedStyle = PropertyUtils.findPropertyDeep(format, "style name"); //$NON-NLS-1$
		// A missing property or one without a value leaves the style unchanged.
		if (propInheritedStyle == null || (propInheritedStyle != null && propInheritedStyle.getValue() == null))
			return;
		
		String styleName = propInheritedStyle.getValue().getRawValue();
		if (styleName != null && styleName.length() != 0)
			handleInheritedStyleNameProperty(elementType, styleName, null);
	}
	
	/**
	 * Write the start of a table cell.
	 * 
	 * @param format			The contextual format information.
	 */
	public void beginCell(FormatInfo format) 
	{
		try
		{
			// Insert the table cell
			docBuilder.insertCell();
			// Cell and paragraph formatting are reset before handleCellSpan sets the merge flags
			// for this cell.
			resetCellFormatting();
		    docBuilder.getParagraphFormat().clearFormatting();
		    
		    // Increment the current cell number for the current row
			if (rowContentStack.size() != 0)
				++rowContentStack.peek().cellsNo;
	
	        // If the current cell contains merged cells, add them to the cell as needed.
			handleCellSpan(session.getTableData().getTable(), session.getTableData().getCell(), session.getTableData().getRow());
		}
		catch (Exception e)
		{
			// Insertion failures are wrapped and rethrown, unlike footnote and comment failures,
			// which are only logged.
			throw new OutputException(Messages.getInstance().getMessage("output.word.error"), e); //$NON-NLS-1$
		}
		
		// Write any formatting required
		handleContextFormats(OutputElementType.cell);
		writeFormatting(OutputElementType.cell, format, null);
		
		currentElementType = OutputElementType.cell;
		previousElementActsLikeAParagraph = false;
		documentHasContent = true;
	}
	
	/**
	 * Converts a string to a Word footnote type.
	 * 
	 * @param type		The type (either footnote or endnote)
	 * @return  the integer representing the footnote type (1 for endnote, 0 for footnote).
	 */
	private int getFootnoteType(String type)
	{
		// Only the exact value "endnote" gives an endnote; any other value gives a footnote.
		if (type.equals("endnote")) //$NON-NLS-1$
			return 1;
		
		return 0;
	}
	
	/**
	 * Write the start of a footnote.
	 * 
	 * @param format 		The contextual format information.
	 */
	public void beginFootnote(FormatInfo format) 
	{
		// Do not output footnotes in headers and footers.
		if (containerIsHeaderOrFooter())
			return;
		
		// Create a run object to be used for the footnote text
		runObject = new Run(doc);
		
		// The element type is set before writing the formatting so it applies to the footnote
		// element.
		currentElementType = OutputElementType.footnote;
		writeFormatting(OutputElementType.footnote, format, null);
		documentHasContent = true;
	}
	
	/**
	 * Add a footnote.
	 * 
	 * @param val				The footnote text attribute.
	 * @param format			The contextual format information.
	 */
	public void putFootnote(String val, FormatInfo format)
	{
		// Footnotes are not written in headers and footers
		if (containerIsHeaderOrFooter())
			return;

		Property propType = PropertyUtils.findPropertyDeep(format, "footnote type"); //$NON-NLS-1$
		Property propInheritedStyleName = PropertyUtils.findPropertyDeep(format, "style name"); //$NON-NLS-1$
		
		String styleName = null;
		if (propInheritedStyleName != null)
			styleName = propInheritedStyleName.getValue().getRawValue();
		
		Footnote footnote = null;

		String type = null;
		if (propType != null)
			type = propType.getValue().getRawValue();

		int footnoteType = 0;
		if (type != null && type.length() != 0)
			footnoteType = getFootnoteType(type);
		
		try
		{
			// With a prepared run the footnote is created empty and the formatted run carries the
			// text; without one the text goes in directly.
			if (runObject != null)
			{
				runObject.setText(val);
				footnote = docBuilder.insertFootnote(footnoteType, ""); //$NON-NLS-1$
				footnote.getFirstParagraph().getRuns().add(runObject);
				if(isBidi)
					handleBIDI(val, runObject.getFont(),
						footnote.getFirstParagraph().getParagraphFormat());
			}
			else
			{
				footnote = docBuilder.insertFootnote(footnoteType, val);
				if(isBidi)
					handleBIDI(val, footnote.getFont(), footnote
						.getFirstParagraph().getParagraphFormat());
			}
			
			// Apply the style if it is a paragraph style (style type 1)
			if  (footnote != null && styleName != null && !styleName.equals("")) //$NON-NLS-1$
			{
				Style style = doc.getStyles().get(styleName);
				if (style != null && style.getType() == 1)
					footnote.getParagraphs().get(0).getParagraphFormat().setStyleName(styleName);
			}
		}
		catch (Exception e)
		{
			// Footnote failures are logged and generation continues without the footnote.
			RPELog.getInstance().logMessage("3201", null, e, Messages.getInstance()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Mark the end of the footnote.
	 * 
	 * @param  format  The contextual format information.
	 */
	public void endFootnote(FormatInfo format) 
	{
		// Do not output footnotes in headers and footers.
		if (containerIsHeaderOrFooter())
			return;
		 
		// Same header and footer check as the begin call, so the element state is untouched when
		// the begin call was skipped.
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.footnote;
	}
	
	/**
	 * Determines if the current document builder location is at a header 
	 * or footer in order to determine where to insert footnotes & comments 
	 * which are not supported in headers / footers.
	 * 
	 * @return - true if the current position is in a header or footer
	 */
	private boolean containerIsHeaderOrFooter()
	{
		Story currentStory = docBuilder.getCurrentStory();
		
		// Story types 6 to 11 are the header and footer stories
		int storyType = currentStory.getStoryType();
		if (storyType == 8 || storyType == 6 ||
			storyType == 11 || storyType == 10 ||
			storyType == 9 || storyType == 7)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Marks the beginning of a comment.
	 */
	public void beginComment(FormatInfo format) 
	{
		// Do not output comments in headers and footers.
		if (containerIsHeaderOrFooter())
			return;
		
		// Create a run object to be used for the comment text
		runObject = new Run(doc);
		
		currentElementType = OutputElementType.comment;
		writeFormatting(OutputElementType.comment, format, null);
		documentHasContent = true;
	}
	
	/**
	 * Add a comment.
	 * 
	 * @param val				The comment text attribute.
	 * @param format			The contextual format information.
	 */
	public void putComment(String val, FormatInfo format) 
	{
		if (containerIsHeaderOrFooter())
			return;

		Property propInheritedStyleName = PropertyUtils.findPropertyDeep(format, "style name"); //$NON-NLS-1$
		String styleName = null;
		if (propInheritedStyleName != null)
			styleName = propInheritedStyleName.getValue().getRawValue();
		
		try
		{
			Comment comment = new Comment(doc);
			// Author and initial are always left empty.
			comment.setAuthor(""); //$NON-NLS-1$
			comment.setInitial(""); //$NON-NLS-1$
			// The comment needs a first paragraph before the style and text run can be set on it.
			comment.getParagraphs().add(new Paragraph(doc));
			
			// Apply the style if it is a paragraph style (style type 1)
			if (styleName != null && styleName.length() != 0)
			{
				Style style = doc.getStyles().get(styleName);
				if (style != null && style.getType() == 1)
					comment.getFirstParagraph().getParagraphFormat().setStyleName(styleName);
			}
			
			if (runObject != null)
			{
				runObject.setText(val);
				comment.getFirstParagraph().getRuns().add(runObject);
			}
			else
				comment.getFirstParagraph().getRuns().add(new Run(doc, val));
			
		    // Get the paragraphs child nodes and insert the comment
			NodeCollection nodeCollection = docBuilder.getCurrentParagraph().getChildNodes();

		    // Iterates over an array taken before the insert; the loop stops right after
		    // inserting.
		    Node[] nodes = nodeCollection.toArray();
		    Node prevNode = null;
		    boolean commentInserted = false;
		    Node node = null;
		    
		    // The comment goes after the first stretch of type 15 nodes that another node follows.
		    // Example: types [15, 15, other] put it after the second node. If no such stretch
		    // exists, it is appended at the end.
		    for (int i=0 ; i<nodes.length ; i++)
		    {
		    	node = nodes[i];
		    	
		    	// Insert after a node of type 15 that is followed by a node of another type
		    	if (prevNode != null && prevNode.getNodeType() == 15 && node.getNodeType() != 15)
		    	{
		    		docBuilder.getCurrentParagraph().insertAfter(comment, prevNode);
		    		commentInserted = true;
					break;
		    	}
		    	
		    	prevNode = node;
		    }
		    
		    // Was the comment not inserted, append it to the paragraph
		    if (!commentInserted)
		    	docBuilder.getCurrentParagraph().appendChild(comment);
		}
		catch (Exception e)
		{
			// Comment failures are logged and generation continues without the comment.
			RPELog.getInstance().logMessage("3202", null, e, Messages.getInstance()); //$NON-NLS-1$
		}
	}
	
	/**
	 * Mark the end of a comment.
	 * 
	 * @param	format  The contextual format information.
	 */
	public void endComment(FormatInfo format) 
	{
		// Do not output comments in headers and footers.
		if (containerIsHeaderOrFooter())
			return;
		
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.comment;
	}
	
	/**
	 * Write the start of a column.
	 * 
	 * @param weight			The column weight.
	 * @param format			The contextual format information.
	 */
	public void beginColumn(int weight, FormatInfo format)
	{
	}
	
	/**
	 * Sets the number and text positions of the current list level so that
	 * lists follow the indents of their containers.
	 */
	private void handleDOORSIndentsForLists()
	{
		try
		{
			// Pins the first list level to number 0, text 18 with the tab at the text position.
			// When the session indent is above zero the code below can overwrite these positions.
			if (testListIndentIsSet && this.listLevel == 1)
			{
				ListLevel listLevel = docBuilder.getListFormat().getListLevel();
				if (listLevel != null)
				{
					listLevel.setNumberPosition(0.0);
					listLevel.setTextPosition(18.0);
					listLevel.setTabPosition(listLevel.getTextPosition());
				}
			}
			
			// Each indent level is 18 points wide
			int indent = session.getIndent();
			if (indent > 0)
			{
				int leftIndentVal = 0;
				int tmpLeftIndent = 0;
				int tmpLeftIndentForListsSum = 0;
				int firstLineIndentVal = 0;
				int leftIndentZeroes = 0;
				
				if (indentsDataStack.size() > 0)
				{
					// Sum the left indents of all containers; non numeric values count as one list level
					for (IndentData indentData : indentsDataStack)
					{
						try
						{
							// Zero entries are counted separately so they can reduce the indent
							// depth when nothing else sets an indent.
							tmpLeftIndent = Integer.parseInt(indentData.leftIndent);
							if (tmpLeftIndent == 0)
								leftIndentZeroes++;
							leftIndentVal += tmpLeftIndent;
						}
						catch (Exception e)
						{
							tmpLeftIndentForListsSum += 18;
						}
					}
					
					IndentData lastIndentData = indentsDataStack.peek();
					if (lastIndentData != null)
						firstLineIndentVal = NumberUtils.parseInt(lastIndentData.firstLineIndent, 0);
				}
				
				if (leftIndentVal == 0 && firstLineIndentVal == 0)
				{
					// Only reached when every numeric left indent is 0 and the last first-line
					// indent is 0 or unparseable. Each zero entry removes one level, e.g. indent 3
					// with one "0" entry gives 2, so number 36 and text 54 with the test flag, or
					// number 54 and text 72 without it.
					indent -= leftIndentZeroes;
					if (testListIndentIsSet)
					{
						docBuilder.getListFormat().getListLevel().setNumberPosition(18 * indent);
						docBuilder.getListFormat().getListLevel().setTextPosition(18 * (indent + 1));
					}
					else
					{
						docBuilder.getListFormat().getListLevel().setNumberPosition(18 * (indent + 1));
						docBuilder.getListFormat().getListLevel().setTextPosition(18 * (indent + 2));
					}
				}
				else
				{
					// Non-numeric indents count only on this path, e.g. entries "36" and "abc"
					// give 36 + 18 = 54, so the test flag sets number 54 and text 72.
					leftIndentVal += tmpLeftIndentForListsSum;
					
					double numberPos = 0.0;
					double textPos = 0.0;
					ListLevel listLevel = docBuilder.getListFormat().getListLevel();
					if (listLevel != null)
					{
						numberPos = listLevel.getNumberPosition();
						textPos = listLevel.getTextPosition();
					}
					
					if (leftIndentVal > 0)
					{
						if (testListIndentIsSet)
						{
							docBuilder.getListFormat().getListLevel().setNumberPosition(leftIndentVal);
							docBuilder.getListFormat().getListLevel().setTextPosition(18 + leftIndentVal);
						}
						else
						{
							// Without the test flag the container indent is added to the positions
							// the list level already has, rather than replacing them.
							docBuilder.getListFormat().getListLevel().setNumberPosition(numberPos + leftIndentVal);
							docBuilder.getListFormat().getListLevel().setTextPosition(textPos + leftIndentVal);
						}
					}
					else if (testListIndentIsSet)
					{
						docBuilder.getListFormat().getListLevel().setNumberPosition(18 * indent);
						docBuilder.getListFormat().getListLevel().setTextPosition(18 * (indent + 1));
					}
					else
					{
						docBuilder.getListFormat().getListLevel().setNumberPosition(18 * (indent + 1));
						docBuilder.getListFormat().getListLevel().setTextPosition(18 * (indent + 2));
					}
					
					if (firstLineIndentVal != 0)
						docBuilder.getParagraphFormat().setFirstLineIndent(firstLineIndentVal);
				}
				
				// Cleared only when an indent was applied; with indent 0 the flag keeps its value.
				mustWriteDoorsIndentForText = false;
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the list level can be left with only some
			// positions set.
			RPELog.getInstance().logMessage("3447", null, e, Messages.getInstance()); //$NON-NLS-1$
		}
	}
}

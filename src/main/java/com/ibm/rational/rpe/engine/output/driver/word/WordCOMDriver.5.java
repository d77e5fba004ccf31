package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.List;
import com.aspose.words.ListFormat;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Style;
import com.aspose.words.TabStopCollection;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver
{
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	
	private String outputDir = null;
	private String ALTAIR_NONE_VALUE = "";
	private List listNumberedParagraphs = null; 
	private List defList = null;
	private Template template = null;
	
	// True until the first list detail is written; later list details start on a new line.
	private boolean firstListDetail = true;
	
	/**
	 * Current image shape, cleared by endImage.
	 */

	private Shape imageShape = null;
	private enum MultiPartMode {NONE,DYNAMIC,STATIC};
	
	
	private OutputSession session = null;
	private Boolean isBidi = false;
	private boolean listDetailNeedCRLFOrNot = true;
	private boolean documentHasContent = false;
	private TabStopCollection tabStopCollection = null;

	private class IndentData 
	{
		private String firstLineIndent = "";
		private String leftIndent = "";
		
		public IndentData(String firstLineIndent, String leftIndent)
		{
			this.firstLineIndent=firstLineIndent;
			this.leftIndent=leftIndent;
		}
	}

	private Stack<IndentData> indentsDataStack = new Stack<IndentData>();
	private boolean mustWriteDoorsIndentForText = false;
	boolean previousElementActsLikeAParagraph = false;
	boolean waitingDirectTextChild = true;
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;	
	private boolean mustSave = false;
	private int currentSectionIndex = 0;
	private HashMap<Section,Integer> sectionIndexes = new HashMap<Section,Integer>();

	public void putText(String val, FormatInfo format)
	{
		try {
			// Bidi settings are applied only when getLCID returns a non-zero value.
			if(isBidi&& getLCID() != 0)
			{
				docBuilder.getFont().setBidi(true);
				docBuilder.getFont().setLocaleIdBi(getLCID());
				docBuilder.getParagraphFormat().setBidi(true);
					
			}
			// A CRLF pair reaches the builder as a single line-end character.
			docBuilder.write(val.replace("\r\n", "\n"));
		} catch (Exception e) {
			throw new OutputException(Messages.getInstance().getMessage("output.word.error.write_text"), e);
		}
		// Once text is written, the next paragraph-like element starts a new line.
		waitingDirectTextChild = false;
		
	}

	public void startDocument(Template template){
		this.template = template;
		processStyles(template);
		try {
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
		} catch (Exception e1) {
			RPELog.getInstance().logMessage("3150", null, e1,Messages.getInstance());
		}
		
		// Only the second and later templates insert a break before their content.
		if(session.getTemplateNr()>1){
			try {
				docBuilder.insertBreak(3);
				MultiPartMode mode = getMultiPartMode();
				if(mode != MultiPartMode.NONE){
					// The counter starts at 0, so the second template's section is stored as 1.
					currentSectionIndex ++;
					sectionIndexes.put(docBuilder.getCurrentSection(),new Integer(currentSectionIndex));
					if(mode == MultiPartMode.DYNAMIC){
						// A failure here is logged alone and leaves the inserted break and section
						// index in place.
						try {
							serializeSectionsDynamic(docBuilder.getCurrentSection());
						} catch (Exception e) {
							RPELog.getInstance().logMessage("3131", null, e,Messages.getInstance());
						}
					}
				}
			
			} catch (Exception ex) {
				RPELog.getInstance().logMessage("3211", null, ex,Messages.getInstance());
			}
		}
	}

	public void endDocument()
	{
	}

	public void setAlignment(String value,String context) 
	{
		
		
		
	}

	
	private boolean getIsNumberDefault(FormatInfo format)
	{
		Property propNumberingStyle = PropertyUtils.findPropertyDeep(format, "numbering style");
		
		boolean isNumberDefault = true;
		if(propNumberingStyle!= null)
		{
			String strNumberingStyle =  propNumberingStyle.getValue().getRawValue();
			if(strNumberingStyle != null && strNumberingStyle.length() != 0)
			{
				// Only the exact value "bullet" selects bullets; a missing or empty style means
				// numbering.
				if(strNumberingStyle.equals("bullet"))
					isNumberDefault = false;
			}
			
		}
		return isNumberDefault;
		
	}

	private void handleParagraphNumberings(FormatInfo format)
	{
		
		
		if(format == null )
			return ;
		
		Property propLevel = PropertyUtils.findPropertyDeep(format, "level number");
		String level = null;
		if(propLevel!= null)
			level = propLevel.getValue().getRawValue();
		// A missing level property leaves the list and paragraph formatting as they are.
		if(level== null)
			return ;
		
		int lvl = NumberUtils.parseInt(level,0);
		
		// A level that is empty, "0" or not a number parses to 0 and counts as no numbering, which
		// takes the builder out of the numbered list.
		if(level.length() != 0 && lvl != 0)
		{
			
			boolean isNumberDefault = getIsNumberDefault(format);
			
			
			
				ListFormat listFormat =  docBuilder.getListFormat();
				if(listFormat!= null)
				{
					try {
						// While the builder still sits in the list made for numbered paragraphs, a
						// new list is created so numbering does not continue from the earlier
						// numbered paragraph.
						if(listNumberedParagraphs!=null && docBuilder.getListFormat().getList()==listNumberedParagraphs)
						{	
							// The formatting is cleared before the new list is assigned, because
							// clearing afterwards would remove it again.
							docBuilder.getParagraphFormat().clearFormatting();
								if(isNumberDefault)
										listNumberedParagraphs = doc.getLists().add(6);
								else
								{
									listNumberedParagraphs = doc.getLists().add(0);
								}
								listFormat.setList(listNumberedParagraphs);
							
		
						}
						else
						{
							if(isNumberDefault)
										listFormat.applyNumberDefault();
							else
							{
										listFormat.applyBulletDefault();
							}
							listNumberedParagraphs = listFormat.getList();
							
						}
					} catch (Exception e) {
						RPELog.getInstance().logMessage("3213", null, e,Messages.getInstance());
					}
					
				}
			
			
		}
		else
		{
			try {
				
				if(docBuilder.getListFormat()!=null && listNumberedParagraphs!=null&&  docBuilder.getListFormat().getList()==listNumberedParagraphs)
					docBuilder.getListFormat().setList(defList);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3212", null, e,Messages.getInstance());
			}
			docBuilder.getParagraphFormat().clearFormatting();

		}
		
		
		
	}
	

	public void beginListDetail(FormatInfo format)
	{ 
		
		
		if(firstListDetail != true )
		{
			try {
				// Set by endListDetail: no new line is written when the previous list detail ended
				// right after a table.
				if(listDetailNeedCRLFOrNot)
					docBuilder.writeln();
				// Clearing paragraph formatting also drops list membership, so the list and its
				// level are read first and put back after the clear; swapping these steps would
				// end the list at every later detail.
				List list = docBuilder.getListFormat().getList();
				if(list!=null)
				{
						int listLevelNumber = docBuilder.getListFormat().getListLevelNumber();
						docBuilder.getParagraphFormat().clearFormatting();
						docBuilder.getListFormat().setList(list);
						docBuilder.getListFormat().setListLevelNumber(listLevelNumber);
						
				}
			
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3214", null, e,Messages.getInstance());
			}
		}
		else
			firstListDetail = false;
		// Without a list level, reuse the list of the nearest preceding paragraph that has one
		try {
			if(docBuilder.getListFormat().getListLevel() == null)
			{
				Node node = docBuilder.getCurrentParagraph().getPreviousSibling();
				// The walk stops at the first preceding sibling whose node type is not 8 or at the
				// start of the body, and takes the first list it finds.
				while (node != null && node.getNodeType()==8) { 
					Paragraph para = (Paragraph)node;
					if(para !=null )
					{
						 List list = para.getListFormat().getList();
						 if(list!=null)
						 {
							 docBuilder.getListFormat().setList(list);
							 break;
						 }
						 else
							 node = node.getPreviousSibling();
				    }
				}
			} 
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3445", null, e,Messages.getInstance());
		}
		handleContextFormats(OutputElementType.list_detail);
		
		
		mustSave = true;
		writeFormatting(OutputElementType.list_detail, format, null);
		mustSave = false;
		
		previousElementActsLikeAParagraph = false;
		currentElementType = OutputElementType.list_detail;
		documentHasContent = true;
	}


	public void endListDetail(FormatInfo format)
	{
		if(previousElementType == OutputElementType.table)
		{
			// Read by the next beginListDetail, which writes no new line when this detail ended
			// after a table.
			listDetailNeedCRLFOrNot = false;
		}
		else
			listDetailNeedCRLFOrNot = true;
		
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.list_detail;
		popFromFormatsStack();
	}
	
	public void beginImage(FormatInfo format)
	{
		boolean needClearFormating = true;
		try {
			// A new line is started only when the image is not inside text, a paragraph, a cell or
			// a list detail and does not follow a line break, text, table or image; otherwise it
			// stays inline.
			if(!currentElementType.equals(OutputElementType.text)&& !currentElementType.equals(OutputElementType.paragraph) && !currentElementType.equals(OutputElementType.cell) && !currentElementType.equals(OutputElementType.list_detail)
					&& !previousElementType.equals(OutputElementType.line_break) && !previousElementType.equals(OutputElementType.text) &&
						!previousElementType.equals(OutputElementType.table) && !previousElementType.equals(OutputElementType.image))
			{
				docBuilder.writeln();				
			}
			else
	            needClearFormating = false;
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3215", null, e,Messages.getInstance());
	     }
	
      // Formatting is cleared only for a newly started line, so an inline image keeps the run and
      // paragraph formatting around it.
      if(needClearFormating)
			docBuilder.getParagraphFormat().clearFormatting();

		try {
		Style style = doc.getStyles().get("Normal");
		if(style != null)
			docBuilder.getParagraphFormat().setStyle(style);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3216", null, e,Messages.getInstance());
		}
		if(needClearFormating)
			docBuilder.clearRunAttrs();
				
				 
		//Handle Nesting Level
		int indent = session.getIndent();
		
		if(indent>0)	
			docBuilder.getParagraphFormat().setLeftIndent(indent*36);
		
		documentHasContent = true;
			
	}


	public void beginOle(FormatInfo format)
	{

	}

	public void endImage(FormatInfo format)
	{
		imageShape = null;
		previousElementActsLikeAParagraph = false;
		previousElementType = OutputElementType.image;	
		waitingDirectTextChild = false;
	}

	public void endOle(FormatInfo format)
	{

	}

	public void putOle(String path, FormatInfo format)
	{
	}


	public void beginIncludeFile(FormatInfo format)
	{
		documentHasContent = true;
	}
	

	public void putIncludeFile(String path, String cache, String alternate, FormatInfo format)
	{
		// If cached document is provided, use it instead of "stuff" files.
		String usedLocation = path;
		// A non-blank cache path is used in place of the given path.
		if(cache!= null && cache.trim().length() > 0)
			usedLocation = cache;
		
		// Get file name (for copying, fields).
		File source = new File(usedLocation);
		String name = source.getName();

		File targetDir = new File(outputDir,"ref");
		targetDir.mkdirs();
		
		// Create paths for field
		String target = targetDir.getAbsolutePath()+File.separator+name;
		String alttarget = null;
		
		// If alternate is set, get final alt filename
		if(alternate != null)if(FileUtils.fileExists(alternate))
			alttarget = targetDir.getAbsolutePath()+File.separator+FileUtils.getFileName(alternate);
		
		// Copy files.
		try
		{
			// A missing source is only logged, and the field still points at the target copy.
			if(FileUtils.fileExists(usedLocation))
				FileUtils.copyFile(usedLocation,target);
			else
				//log warning to log
				RPELog.getInstance().logMessage("3151", new String[] {usedLocation}, null, Messages.getInstance());
			
			if(alttarget!=null)
			{
				if(FileUtils.fileExists(alternate))
					FileUtils.copyFile(alternate, alttarget);
				else
					//log warning to log
					RPELog.getInstance().logMessage("3152", new String[] {alternate}, null, Messages.getInstance());
			}
			
			insertIncludeTextField(target);
		}
		catch (IOException e)
		{
			RPELog.getInstance().logMessage("3217", null, e,Messages.getInstance());
			// After a copy failure the field points to the given path, not the cache or the copy.
			insertIncludeTextField(path);
		}
		
	}

	public void endIncludeFile(FormatInfo format)
	{

	}

	public void beginHyperlink(FormatInfo format)
	{
		// A new line is written only when a paragraph-like element came before, text was already
		// written, and this is not the first paragraph.
		if(previousElementActsLikeAParagraph && !waitingDirectTextChild&& !isFirstParagraph())
		{
			try {
			    docBuilder.writeln();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3218", null, e,Messages.getInstance());
			}
		}
		handleContextFormats(OutputElementType.hyperlink);
		writeFormatting(OutputElementType.hyperlink, format,null);
		currentElementType = OutputElementType.hyperlink;
		documentHasContent = true;
	}

	/**
	 * Inserts a hyperlink
	 * @param url
	 * @param format
	 */
	public void putHyperlink(String url, FormatInfo format)
	{
		// A URL equal to ALTAIR_NONE_VALUE inserts nothing.
		if (url.equals(ALTAIR_NONE_VALUE))
			return;
		
		Property propInternal = PropertyUtils.findPropertyDeep(format, "internal");
		Property propDisplay = PropertyUtils.findPropertyDeep(format, "display");
		boolean internal = false;
		String display = url;
		if(propInternal!=null)
			internal = Boolean.parseBoolean(propInternal.getValue().getRawValue());
		if(propDisplay!=null)
			display = propDisplay.getValue().getRawValue();
	
		try
		{
			//limitting size of bookmarkName if it is internal
			if(internal && url.length()>40)
			{	
				url = url.substring(0, 40);
			}
				
				if(isBidi)
				{
					handleBIDI(display, docBuilder.getFont(),docBuilder.getParagraphFormat());
				}
				
				docBuilder.insertHyperlink(display, url, internal);
		}
		catch (Exception e)
		{
			RPELog.getInstance().logMessage("3219", null, e,Messages.getInstance());
		}
	}

	public void endHyperlink(FormatInfo format)
	{
		try {
			docBuilder.clearRunAttrs();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3220", null, e,Messages.getInstance());
		}
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.hyperlink;		
		previousElementActsLikeAParagraph = false;	
	}

	public void beginBookmark(FormatInfo format)
	{
		documentHasContent = true;
		if(previousElementActsLikeAParagraph&& !waitingDirectTextChild && !isFirstParagraph())
		{
			try {
			    docBuilder.writeln();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3433", null, e,Messages.getInstance());
			}
		}
	}

	public void endBookmark(FormatInfo format)
	{
		previousElementActsLikeAParagraph = false;
		previousElementType = OutputElementType.bookmark;		
	}

	public void putBookmark(String name, FormatInfo format)
	{
		try
		{
			String truncatedName = name;
			// Bookmark names are limited to 40 characters, matching the cut in putHyperlink.
			if(name.length()>40)
				truncatedName = name.substring(0, 40);
			
			docBuilder.startBookmark(truncatedName);
			docBuilder.endBookmark(truncatedName);
		}
		catch (Exception e)
		{
			RPELog.getInstance().logMessage("3221", null, e,Messages.getInstance());
		}
		
		boolean ensureUnique = true;
		Property propEnsureUnique = PropertyUtils.findPropertyDeep(format, "ensure unique");
		if(propEnsureUnique!= null && propEnsureUnique.getValue()!=null)
		{
			String val = propEnsureUnique.getValue().getRawValue();
			// Uniqueness is turned off only by the exact value "false".
			if(val != null && val.length() != 0 && val.equals("false"))
				ensureUnique = false;
		}
		
		// if ensureUnique is false,then get original bookmark name from new bookmark name 
		// and also add a bookmark with the original bookmark name.  
		if(!ensureUnique)
		{
			String originalBmkName = "";
			boolean originalNameFound = false;
			// Hyperlink data is searched first and bookmark data only when no match is found; both
			// must match the renamed name and this template.
			for (OutputSession.HyperlinkData hyperlinkData : session.getHyperlinkDataArray()) {
				if(hyperlinkData.newBkmName.equals(name) && hyperlinkData.template.equals(this.template))
				{
					originalBmkName = hyperlinkData.originalBkmName;
					originalNameFound = true;
					break;
				}	
			}
			if(!originalNameFound)
			{
				for (OutputSession.BookmarkData bookmarkData : session.getBookmarkDataArray()) {
					if(bookmarkData.newBkmName.equals(name) && bookmarkData.template.equals(this.template) )
					{
						originalBmkName = bookmarkData.originalBkmName;
						break;
					}
				}
			}
			
			// When no original name is found, only the renamed bookmark exists.
			if(!originalBmkName.equals(""))
			{
				if(originalBmkName.length()>40)
					originalBmkName = originalBmkName.substring(0, 40);
				
				try
				{
					docBuilder.startBookmark(originalBmkName);
					docBuilder.endBookmark(originalBmkName);
				}
				catch (Exception e)
				{
					RPELog.getInstance().logMessage("3222", null, e,Messages.getInstance());
				}
			}
		}
		
	}
	
	private double getTabStopValue(int position)
	{
		double tabDefault = doc.getDefaultTabStop();
		// Get tab stops collections
		if (tabStopCollection!= null && tabStopCollection.getCount() > 0)
		{
			// Positions beyond the collection, or an empty collection, fall back to the document
			// default tab stop.
			if(position < tabStopCollection.getCount())
				return tabStopCollection.getPositionByIndex(position);
			else
			{
				return tabDefault;
			}
		}
		else
		{
			return tabDefault;
		}
	}
	
	
	private double getTabStopsValue(int indent)
	{
		double tabStopsIndent = 0;
		
		double tabDefault = doc.getDefaultTabStop();	
						
		// Get tab stops collections
		if (tabStopCollection!= null && tabStopCollection.getCount() > 0)
		{
			if(indent <= tabStopCollection.getCount())
			{
				// Positions of the first indent stops are summed; past the last stop, each extra
				// level adds the default stop, e.g. stops 36 and 72 with default 36 and indent 3
				// give 36 + 72 + 36 = 144.
				for(int i=0;i<indent;i++)
				{
					tabStopsIndent+= tabStopCollection.getPositionByIndex(i);
				}
			}
			else
			{
				for(int i=0; i<tabStopCollection.getCount();i++)
					tabStopsIndent+= tabStopCollection.getPositionByIndex(i);
		
				int indentDifference = indent - tabStopCollection.getCount();
				tabStopsIndent+= indentDifference * tabDefault;
			}
		}
		else
		{
			// With no tab stops, indent 3 and default 36 give 108.
			tabStopsIndent = tabDefault*indent;
		}
		return tabStopsIndent;
	}


	private void handleDOORSIndentsForTexts()
	{
	
		int indent = session.getIndent();
		if (indent > 0 && mustWriteDoorsIndentForText)
		{
			//value of combined indentData which can be determine by adding indents from stack.
			int leftIndentDataVal = 0;
			int tmpLeftIndentDataVal = 0;
			int leftIndentFromDocTabs = 0;
			int firstLineIndentDataVal = 0;
			int leftIndentZeroes = 0;
			int pos =0;
			if(indentsDataStack.size()>0)
			{
				for(IndentData indentData : indentsDataStack)
				{
					try
					{
						// A left indent that does not parse takes the tab stop at its stack
						// position; an explicit zero also adds that tab stop to leftIndentZeroes,
						// which is subtracted in the tab-based branch below.
						tmpLeftIndentDataVal = Integer.parseInt(indentData.leftIndent);
						if(tmpLeftIndentDataVal == 0)
						{		
							leftIndentZeroes += getTabStopValue(pos);
						}
						leftIndentDataVal += tmpLeftIndentDataVal;
					}
					catch (Exception e)
					{
							// Compound assignment narrows each tab value to int, so fractions of a
							// point are dropped here.
							leftIndentFromDocTabs += getTabStopValue(pos);
					}
					pos++;
				}
				IndentData lastIndentData = indentsDataStack.peek();
			
				if(lastIndentData!= null)
				{
					// Only the first-line indent of the top stack entry is used, while left
					// indents are summed over the whole stack.
					firstLineIndentDataVal = NumberUtils.parseInt(lastIndentData.firstLineIndent, 0);
				}
			}
			
			// Start from the left indent already set in the document
			double leftIndentInDoc = 0;
			double tabStopsIndent = 0;
			try
			{
				
				leftIndentInDoc = docBuilder.getParagraphFormat().getLeftIndent();
				tabStopsIndent = getTabStopsValue(indent);
			
			} catch (Exception e)
			{
				RPELog.getInstance().logMessage("3187", null,e,Messages.getInstance());
			}
			
			// With no indent values from formats, the indent comes from the tab stops, e.g.
			// document indent 0, tab stops 144 and zeroes 36 give 108.
			if(leftIndentDataVal == 0 && firstLineIndentDataVal == 0 )
			{		
				docBuilder.getParagraphFormat().setLeftIndent(leftIndentInDoc + tabStopsIndent - leftIndentZeroes);
			}
			else
			{
				//This condition means indent data is coming from formats
				leftIndentDataVal +=leftIndentFromDocTabs;
				
				if(firstLineIndentDataVal!= 0)
					docBuilder.getParagraphFormat().setFirstLineIndent(firstLineIndentDataVal);
					
				if(leftIndentDataVal != 0)
					docBuilder.getParagraphFormat().setLeftIndent(leftIndentInDoc + leftIndentDataVal);		
			} 
			
			// The flag is cleared so the indent is applied to one text only until it is raised
			// again.
			mustWriteDoorsIndentForText = false;
			
			
		}	
	}
	


    public void beginText(FormatInfo format) {
		
		String textTocStyleName = getTocItemStyleName(format);
	
		boolean insertNewLine = false;
		// A TOC item style or a preceding paragraph-like element starts a new line, but only once
		// text has been written.
		if(textTocStyleName!= null&&!waitingDirectTextChild)
		{
			insertNewLine = true;
		}
		if(previousElementActsLikeAParagraph && !waitingDirectTextChild)
			insertNewLine = true;
		
		if(insertNewLine )
        {
            try {
            	if(!isFirstParagraph())
            		docBuilder.writeln();
            	try {
					
					// The new paragraph leaves the numbered-paragraph list and goes back to
					// defList.
					if(docBuilder.getListFormat()!=null && listNumberedParagraphs!= null && docBuilder.getListFormat().getList() == listNumberedParagraphs)
					{
						docBuilder.getListFormat().setList(defList);
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3223", null, e,Messages.getInstance());
				}
                // Reset the new paragraph to the Normal style without run formatting
                docBuilder.getParagraphFormat().clearFormatting();
                Style style = doc.getStyles().get("Normal");
        		if(style != null)
        			docBuilder.getParagraphFormat().setStyle(style);
                docBuilder.clearRunAttrs();        
            } catch (Exception e) {
        		RPELog.getInstance().logMessage("3224", null, e,Messages.getInstance());
            }
        }
		
		// Inside a cell, or right after a table with no open element, the current format stack is
		// applied again as paragraph formatting.
		if(currentElementType.equals(OutputElementType.cell)||(previousElementType.equals(OutputElementType.table)&&currentElementType.equals(OutputElementType.unknown))){
			//need to apply formatting of cell
			Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
			if(formatsStackCurrent!=null)
				applyStackFormats(formatsStackCurrent,OutputElementType.paragraph);
		}
			
		handleDOORSIndentsForTexts();
		handleContextFormats(OutputElementType.text);
		
		try {
			// The font state is pushed before this element's formatting is written.
			docBuilder.pushFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3226", null, e,Messages.getInstance());
		}

		
		mustSave = true;
		writeFormatting(OutputElementType.text, format, null);
		mustSave = false;
		
		previousElementActsLikeAParagraph = false;						
		currentElementType = OutputElementType.text;
		documentHasContent = true;
}



	
    private void popFromFormatsStack()
	{
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		// Popping an empty stack is skipped.
		if(formatsStackCurrent.size()>0)
			formatsStackCurrent.pop();
	}

}

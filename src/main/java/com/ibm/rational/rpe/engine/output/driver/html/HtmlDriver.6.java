package com.ibm.rational.rpe.engine.output.driver.html;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamWriter;

public class HtmlDriver implements IOutputDriver
{	
	private Template template = null;
	private OutputSession session = null;	
	
	private String ALTAIR_NONE_VALUE = "";
	
	private boolean paragraphIsTocItemAndMustBeHandled = false;
	private boolean textIsTocItem = false;	
	private int tocItemId = 0;		

	private boolean split = false;	
	
	// hyperlinks
	private class HyperlinkObj
	{
		private String associatedFilePath = "";
		private String anchor = "";
		
		public HyperlinkObj(String anchor)
		{
			super();
			this.anchor = anchor;
		}
	}
	private Map<String, HyperlinkObj> hyperlinkObjects = new HashMap<String, HyperlinkObj>();
	
	// bookmarks
	private class BookmarkObj
	{
		private String associatedFilePath = "";
		private String anchor = "";
			
		public BookmarkObj(String anchor)
		{
			super();
			this.anchor = anchor;
		}

	}
	private List<BookmarkObj> bookmarkObjects = new ArrayList<BookmarkObj>();
	
	// regions
	private String RPE_FRAME = "RPE_FRAME";
	private String KEY_TOC_NAME = "KEY_TOC_NAME";
	private String KEY_REGION_NAME = "KEY_REGION_NAME";
	
	/**
	 * One output file: its XML writer, stream and path, plus the paths of region files it refers
	 * to.
	 */
	private class Frame
	{
		private XMLStreamWriter xmlWriter = null;
		private OutputStream outputStream = null;
		private String filePath = "";
		private boolean hasRegions = false;
		private List<String> regionsFiles = new ArrayList<String>();
		
		public Frame(XMLStreamWriter xmlWriter, OutputStream outputStream, String filePath)
		{
			this.xmlWriter = xmlWriter;
			this.outputStream = outputStream;
			this.filePath = filePath;
		}
	}
	
	private Map<String, Frame> framesMap = new HashMap<String, Frame>();
	private Frame currentFrame = null;
	private Frame toc = null;
	private Frame tof = null;
	
	// css classes
	private Writer cssWriterTemplateStyles = null;
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass();
	private class CssSubclass
	{
		String content = "";
	}
	
	private class Tag
	{
		String name = null;
		
		public Tag(String name)
		{
			this.name = name;
		}
	}
	

	/**
	 * Opens an unbulleted list in the table-of-figures writer and leaves it open.
	 */
	private void startTof()
	{
		XMLStreamWriter xmlWriter = tof.xmlWriter;

		writeStartElement(xmlWriter, "ul");
		writeAttribute(xmlWriter, "style", "list-style-type: none");
	}

	/**
	 * A paragraph still pending as a TOC item is closed first: its two TOC elements (only without
	 * splitting) and its element in the current frame. The flag is cleared in every case, so the
	 * closing happens at most once.
	 */
	public void beginListDetail(FormatInfo fi)
	{
		if(paragraphIsTocItemAndMustBeHandled)
		{
			if(!split)
			{
				writeEndElement(toc.xmlWriter);
				writeEndElement(toc.xmlWriter);
			}
			writeEndElement(currentFrame.xmlWriter);
		}
		paragraphIsTocItemAndMustBeHandled = false;
		
		writeFormatting("li", fi, OutputElementType.list_detail);
	}
	
	public void endListDetail(FormatInfo fi) 
	{
		writeEndElement(currentFrame.xmlWriter);		
	}
	
	
	// IMAGE and OBJECT
		
	public void beginImage(FormatInfo fi)
	{
		if(paragraphIsTocItemAndMustBeHandled)
		{
			if(!split)
			{
				writeEndElement(toc.xmlWriter);
				writeEndElement(toc.xmlWriter);
			}
			writeEndElement(currentFrame.xmlWriter);
		}
		paragraphIsTocItemAndMustBeHandled = false;
	}

	
	public void endImage(FormatInfo fi)
	{
	}

	public void beginOle(FormatInfo fi)
	{
		
	}

	public void endOle(FormatInfo fi)
	{		
		writeEndElement(currentFrame.xmlWriter);
	}

	
		

	// HYPERLINK
	
	private boolean hyperlinkIsInternal(FormatInfo fi)
	{					
		Property propInternal = PropertyUtils.findPropertyDeep(fi, "internal");
		String internal = "false";
		if (propInternal != null && propInternal.getValue() != null) 
		{
			internal = propInternal.getValue().getRawValue();
		}	
		return internal.equals("true");
	}
	
	public void beginHyperlink(FormatInfo fi) 
	{
		Tag aTag = new Tag("a");		
		String className = processStyleFormatting(aTag, fi, OutputElementType.hyperlink);		
		writeStartElement(currentFrame.xmlWriter, aTag.name);
		if(className != null)
			writeAttribute(currentFrame.xmlWriter, "class", className);
	}

	/**
	 * Returns the path of the first bookmark with this exact anchor. If none matches, the initial
	 * value is returned unchanged.
	 */
	private String getBookmarkFilePath(String url)
	{
		String filePath = "";
		for(BookmarkObj bookmarkObj : bookmarkObjects)
		{
			if(bookmarkObj.anchor.equals(url))
			{
				filePath = bookmarkObj.associatedFilePath;
				break;
			}
		}
		return filePath;
	}
	
	private String linksJSMapVar = "linksJSMapVar";
	
	private String escapeJsString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029)
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads the scheme up to and including the first ':', lower-cased, skipping spaces and control
	 * characters. " Java\tScript:x" therefore yields "javascript:" and is caught. Without a colon,
	 * the whole lower-cased string is tested.
	 */
	private boolean isScriptUrl(String url)
	{
		StringBuilder scheme = new StringBuilder();
		for(int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if(c <= ' ')
			{
				continue;
			}
			scheme.append(Character.toLowerCase(c));
			if(c == ':')
			{
				break;
			}
		}
		String s = scheme.toString();
		return s.startsWith("javascript:") || s.startsWith("vbscript:");
	}
	
	/**
	 * Must run while the "a" element from beginHyperlink has just been opened, because href can
	 * only be added as an attribute before any text is written into it.
	 */
	public void putHyperlink(String url, FormatInfo fi) 
	{		
		boolean internal = hyperlinkIsInternal(fi);

		// A URL equal to ALTAIR_NONE_VALUE writes neither an href nor the display text.
		if (url.equals(ALTAIR_NONE_VALUE)) 
		{
			return;
		}
		
		// display as text property
		Property propDisplay = PropertyUtils.findPropertyDeep(fi, "display");
		String display = url;
		if (propDisplay != null && propDisplay.getValue() != null) 
		{
			display = propDisplay.getValue().getRawValue();
			display = display != null ? handleSymbolsWithinText(display, fi) : display;
		}		
		
		if(internal)
		{
			// Split output cannot use a plain "#anchor", because the bookmark may be in another
			// file. The href calls loadFile with a generated id whose file path is looked up in
			// linksJSMapVar.
			if(split)
			{								
				HyperlinkObj hyperlinkObj = new HyperlinkObj(url);				
								
				String generatedId = getTempName();				
				hyperlinkObjects.put(generatedId, hyperlinkObj);
				
				writeAttribute(currentFrame.xmlWriter, "href", "javascript:loadFile(" + linksJSMapVar + "[\"" + generatedId + "\"], '#" + escapeJsString(url) + "');");
				
				// If the bookmark was already written, the link is bound now. Otherwise
				// fillHyperlinkAssociatedFiles binds it when the bookmark appears later.
				String bookmarkFilePath = getBookmarkFilePath(url);
				if(bookmarkFilePath.length() != 0)
				{
					hyperlinkObj.associatedFilePath = bookmarkFilePath;
				}
			}
			else
			{
				writeAttribute(currentFrame.xmlWriter, "href", "#" + url);
			}
		}
		else // external
		{
			// External links with a javascript: or vbscript: scheme get no href at all, but their
			// display text is still written.
			if(!isScriptUrl(url))
			{
				writeAttribute(currentFrame.xmlWriter, "href", url);
			}
		}
		
		boolean tocStyle = false;
		
		String inheritedStyleName = getInheritedStyleName(fi);		
		if(isTocStyle(inheritedStyleName))
		{			
			tocStyle = true;						
		}		
		if(tocStyle)
		{
			setTocItemInTocFile(0, null, getNextTocItemId());
			setTocTagsInHtmlFile(false);
		}
		
		writeCharacters(currentFrame.xmlWriter, display);		
		
		// Without splitting, the text goes into the TOC writer and the two elements of that entry
		// are closed there, the same pair closed in beginListDetail. Split output defers this to
		// handleTocItem.
		if(tocStyle)
		{
			if(!split)
			{
				writeCharacters(toc.xmlWriter, display);
				writeEndElement(toc.xmlWriter);
				writeEndElement(toc.xmlWriter);
			}
			else
			{
				handleTocItem(display);
			}
		} 
		else
		{						
			if(isTocEntry(fi))
			{
				if(!split)
				{
					writeCharacters(toc.xmlWriter, display);
					writeEndElement(toc.xmlWriter);
					writeEndElement(toc.xmlWriter);
				}
				else
				{
					handleTocItem(display);
				}
			}			
		}
	}

	
	/**
	 * Both branches close the "a" element opened in beginHyperlink.
	 */
	public void endHyperlink(FormatInfo fi) 
	{

		// getting style name
		String inheritedStyleName = getInheritedStyleName(fi);
		
		// checking if style is a heading
		int styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);		
		if(styleNumber > 0)
		{
			// taking into account heading level offset
			styleNumber += session.getHeadingLevelOffset();
			
			
			writeEndElement(currentFrame.xmlWriter);					
		}				
		else
		{
			writeEndElement(currentFrame.xmlWriter);
		}
	}

	
	// BOOKMARK
	
	public void beginBookmark(FormatInfo fi) 
	{
	}

	/**
	 * Fills only hyperlinks that have no file yet, so a link stays bound to the first bookmark of
	 * its name.
	 */
	private void fillHyperlinkAssociatedFiles(BookmarkObj bookmarkObj)
	{
		for(Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet())
		{
			HyperlinkObj hyperlinkObj = entry.getValue();
			boolean condition = (hyperlinkObj.associatedFilePath.length() == 0 && hyperlinkObj.anchor.equals(bookmarkObj.anchor));
			if(condition)
			{
				hyperlinkObj.associatedFilePath = bookmarkObj.associatedFilePath;
			}
		}
	}
	
	/**
	 * Always writes an empty named anchor. In split mode the bookmark is also recorded with the
	 * current file path and back-filled into hyperlinks waiting for it.
	 */
	public void putBookmark(String name, FormatInfo fi) 
	{
		writeStartElement(currentFrame.xmlWriter, "a");
		writeAttribute(currentFrame.xmlWriter, "name", name);		
		writeEndElement(currentFrame.xmlWriter);
		
		if(split)
		{
			BookmarkObj bookmarkObj = new BookmarkObj(name);
			bookmarkObj.associatedFilePath = currentFrame.filePath;
			
			bookmarkObjects.add(bookmarkObj);
			fillHyperlinkAssociatedFiles(bookmarkObj);
		}
		
				
		// handles the ensure unique option
		boolean ensureUnique = true;
		Property propEnsureUnique = PropertyUtils.findPropertyDeep(fi, "ensure unique");
		if (propEnsureUnique != null && propEnsureUnique.getValue() != null) 
		{
			String val = propEnsureUnique.getValue().getRawValue();
			if (val != null && val.length() != 0 && val.equals("false")) 
			{
				ensureUnique = false;
			}
		}
		if (ensureUnique) 
		{
			return;
		}
		
		String originalBmkName = "";
		
		boolean originalNameFound = false;
		// With uniqueness off, the name this bookmark had before renaming is looked up, first in
		// the hyperlink data and then in the bookmark data. A second anchor is written so links
		// using either name resolve.
		for (OutputSession.HyperlinkData hyperlinkData : session.getHyperlinkDataArray())
		{
			if (hyperlinkData.newBkmName.equals(name) && hyperlinkData.template.equals(template)) 
			{
				originalBmkName = hyperlinkData.originalBkmName;
				originalNameFound = true;
				break;
			}
		}		
		if(!originalNameFound)
		{
			for (OutputSession.BookmarkData bookmarkData : session.getBookmarkDataArray())
			{
				if (bookmarkData.newBkmName.equals(name) && bookmarkData.template.equals(template)) 
				{
					originalBmkName = bookmarkData.originalBkmName;
					break;
				}
			}
		}
		
		if(!originalBmkName.equals(""))
		{
			writeStartElement(currentFrame.xmlWriter, "a");
			writeAttribute(currentFrame.xmlWriter, "name",  originalBmkName);		
			writeEndElement(currentFrame.xmlWriter);			
		}										
	}
	
	
	public void endBookmark(FormatInfo fi)
	{		
	}
	
	
	// FOOTNOTE - Nothing
	
	public void beginFootnote(FormatInfo fi) 
	{
	}
	public void endFootnote(FormatInfo fi)
	{	
	}
	
	
	// COMMENT - Nothing
	
	public void beginComment(FormatInfo fi) 
	{		
	}
	public void endComment(FormatInfo fi) 
	{		
	}
	
	

	public void beginText(FormatInfo fi)
	{	
		// Reset for each text run so an earlier TOC style does not carry over.
		textIsTocItem = false;
			
		String inheritedStyleName = null;
		inheritedStyleName = getInheritedStyleName(fi);
		if(isTocStyle(inheritedStyleName)) 
		{		
			textIsTocItem = true;
		}
		
		writeFormatting("span", fi, OutputElementType.text);
	}

	public void endText(FormatInfo fi)
	{
		writeEndElement(currentFrame.xmlWriter);
	}

	
	// TABLE OF CONTENTS
	
	public void beginTableOfContents(FormatInfo fi) 
	{
		if(!split)
		{
			for(Map.Entry<String, Frame> entry : framesMap.entrySet())
			{
				if(entry.getValue().equals(toc))
				{
					writeStartElement(currentFrame.xmlWriter, RPE_FRAME);					
					writeAttribute(currentFrame.xmlWriter, KEY_TOC_NAME, entry.getKey());					
					writeEndElement(currentFrame.xmlWriter);													
				}
			}
		}
	}
	
	public void endTableOfContents(FormatInfo fi)
	{
		
	}
	

	public int getTocItemId()
	{
		return tocItemId;
	}

	public void setTocItemId(int tocItemId)
	{
		this.tocItemId = tocItemId;
	}
	
	
	// Regions
	
	public void beginRegion(FormatInfo fi)
	{
		String name = "";
		
		Property prop = PropertyUtils.findPropertyDeep(fi, "region name");
		if (prop != null && prop.getValue() != null) 
		{
			name = prop.getValue().getRawValue();
			if(name.length() == 0)
			{
				return;
			}
			
			// With unique regions, the name is replaced by its renamed form from the session,
			// matched on the same template object.
			if(session.hasUniqueRegions()) 
			{
				for (OutputSession.RegionData regionData : session.getRegionDataArray()) 
				{
					if (regionData.template == template && regionData.originalName.equals(name)) 
					{
						name = regionData.newName;
						break;
					}
				}
			}		
			
			if(paragraphIsTocItemAndMustBeHandled)
			{
				if(!split)
				{
					writeEndElement(toc.xmlWriter);
					writeEndElement(toc.xmlWriter);
				}
				writeEndElement(currentFrame.xmlWriter);
			}
			paragraphIsTocItemAndMustBeHandled = false;

			// A placeholder element marks where the region content goes. Its file is listed only
			// if registerRegion already created a frame under the final name.
			writeStartElement(currentFrame.xmlWriter, RPE_FRAME);
			writeAttribute(currentFrame.xmlWriter, KEY_REGION_NAME, name);
			writeEndElement(currentFrame.xmlWriter);
			
			currentFrame.hasRegions = true;
			Frame regionFrame = framesMap.get(name);
			if(regionFrame != null)
			{
				currentFrame.regionsFiles.add(regionFrame.filePath);
			}
		}
	}

	public void endRegion(FormatInfo fi)
	{		
	}
	
	/**
	 * A repeated ID replaces the earlier frame in the map.
	 */
	public void registerRegion(String regionID)
	{		
		if(regionID == null || regionID.equals(""))
		{
			return;
		}
		Frame frame = createFrame();		
		framesMap.put(regionID, frame);		
	}
	
			
			
	// STYLES
	
	
	// CHARACTER STYLES
	public void handleAfterSpacingProperty(String value)
	{
		handleBottomBorderMarginProperty(value);		
	}

	public void handleAllCapsProperty(String value) 
	{		
		if (value.equalsIgnoreCase("true")) 
		{
			String val = "text-transform : uppercase";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	public void handleHiddenProperty(String value) 
	{
		if (value.equalsIgnoreCase("true")) 
		{
			String val = "display : none";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	public void handleSmallCapsProperty(String value) 
	{
		if(value.equalsIgnoreCase("false")) 
		{
			String val = "font-variant: normal";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
		else if(value.equalsIgnoreCase("true"))
		{
			String val = "font-variant: small-caps";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	
	
	// CELL STYLES
	
	public void handleAscendingBorderColorProperty(String value) 
	{		
	}

	public void handleAscendingBorderMarginProperty(String value) 
	{		
	}

	public void handleAscendingBorderStyleProperty(String value) 
	{		
	}

	public void handleAscendingBorderWidthProperty(String value) 
	{		
	}

	public void handleBackgroundColorProperty(String value)
	{		
		String val = getColor(value);
		if (val == null) 
		{
			return;
		}
		val = "background-color : " + val;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	public void handleTableBackgroundColorProperty(String value)
	{		
		String val = getColor(value);
		if (val == null) 
		{
			return;
		}
		val = "background-color : " + val;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleBeforeSpacingProperty(String value) 
	{
		handleTopBorderMarginProperty(value);
	}

	/**
	 * Only "true" or "false", in any case, produce a rule. Other values write nothing.
	 */
	public void handleBoldProperty(String value) 
	{
		if(value.equalsIgnoreCase("true")) 
		{
			String val = "font-weight : bold";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
		else if (value.equalsIgnoreCase("false")) 
		{
			String val = "font-weight : normal";
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}

	public void handleBottomBorderColorProperty(String value) 
	{
		String val = getColor(value);
		if (val == null) 
		{
			return;
		}
		val = "border-bottom-color : " + val;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * Negative or unparsable margins write nothing. After- and before-spacing map onto the bottom
	 * and top margins.
	 */
	public void handleBottomBorderMarginProperty(String value) 
	{
		int val = NumberUtils.parseInt(value,-1);
		if(val < 0)
		{
			return;
		}
		String valString = "margin-bottom : " + String.valueOf(val);
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}

	private Borders borders = null;

	public void handleBottomBorderStyleProperty(String value) 
	{
		String val = getBorderStyle(value);
		if (val == null) {
			return;
		}
		// Records that the bottom style was set explicitly, but only while a Borders object is
		// active.
		if (borders != null) {
			borders.bottomBorderStyleIsSet = true;
		}
		val = "border-bottom-style : " + val;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleBottomBorderWidthProperty(String value) 
	{
		if (borders != null) {
			borders.bottomBorderWidthIsSet = true;
		}
		String val = "border-bottom-width : " + value;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	
	// BULLETED AND NUMBERED LISTS
	
	public void handleBulletAlignmentProperty(String value) 
	{		
	}

	public void handleBulletImageProperty(String value) 
	{		
	}

	public void handleBulletShapeProperty(String value) 
	{
	}

	public void handleBulletSymbolProperty(String value) 
	{		
	}
	
	
	private String getAlignment(String value) 
	{
		if(value.equalsIgnoreCase("right")) 
		{ 			
			return "right"; 			
		}
		if(value.equalsIgnoreCase("center")) 
		{ 			
			return "center"; 			
		}
		if(value.equalsIgnoreCase("left")) 
		{ 			
			return "left"; 			
		}
		if(value.equalsIgnoreCase("justify")) 
		{ 			
			return "justify"; 			
		}			
		return null;
	}
	
	/**
	 * Compound position names are split into a horizontal part here and a vertical part in
	 * getVerticalAlignment. Unknown values give null and write nothing.
	 */
	private String getHorizontalAlignment(String value)
	{
		if(value.equalsIgnoreCase("top left")) {
			return "left";
		}
		if(value.equalsIgnoreCase("bottom left")) {
			return "left";
		}
		if(value.equalsIgnoreCase("center left")) {
			return "left";
		}
		if(value.equalsIgnoreCase("center")) {
			return "center";
		}
		if(value.equalsIgnoreCase("top center")) {
			return "center";
		}
		if(value.equalsIgnoreCase("bottom center")) {
			return "center";
		}
		if(value.equalsIgnoreCase("top right")) {
			return "right";
		}
		if(value.equalsIgnoreCase("bottom right")) {
			return "right";
		}
		if(value.equalsIgnoreCase("center right")) {
			return "right";
		}
		return null;
	}

	private String getVerticalAlignment(String value) 
	{
		if(value.equalsIgnoreCase("top left")) {
			return "top";
		}
		if(value.equalsIgnoreCase("top center")) {
			return "top";
		}
		if(value.equalsIgnoreCase("top right")) {
			return "top";
		}
		if(value.equalsIgnoreCase("center")) {
			return "center";
		}
		if(value.equalsIgnoreCase("center right")) {
			return "center";
		}
		if(value.equalsIgnoreCase("center left")) {
			return "center";
		}
		if(value.equalsIgnoreCase("bottom left")) {
			return "bottom";
		}
		if(value.equalsIgnoreCase("bottom right")) {
			return "bottom";
		}
		if(value.equalsIgnoreCase("bottom center")) {
			return "bottom";
		}
		return null;
	}

	public void handleCellAlignmentProperty(String value)
	{
		// Horizontal
		String hAlign = getHorizontalAlignment(value);
		
		// Vertical
		String vAlign = getVerticalAlignment(value);
				
		if(hAlign != null)
		{
			String val = "text-align : " + hAlign;
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
		if(vAlign != null)
		{
			String val = "vertical-align : " + vAlign;
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}	

	/**
	 * The vertical part goes to the default-cell subclass content, while the horizontal part goes
	 * to the template style sheet.
	 */
	private void handleDefaultCellAlignmentProperty(String value) 
	{
		// Vertical
		String vAlign = getVerticalAlignment(value);
		
		// Horizontal
		String hAlign = getHorizontalAlignment(value);
					
		if(cssDefCellStyleSubclass != null)
		{					
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "vertical-align : " + vAlign + ";";			
		}
		
		if(hAlign != null)
		{
			String val = "text-align : " + hAlign;
			writeToCssFile(val, cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	private void handleCellRowMergeProperty(String value)
	{
		writeAttribute(currentFrame.xmlWriter, "rowspan", value);
	}

	private void handleCellColumnMergeProperty(String value) 
	{
		writeAttribute(currentFrame.xmlWriter, "colspan", value);
	}

	/**
	 * The value is parsed as a double, so "2" is written as "border-spacing:2.0".
	 */
	public void handleCellSpacingProperty(String value) 
	{
		double val = NumberUtils.parseDouble(value,-1);
		if(val < 0)
		{
			return;
		}
		String valString = "border-spacing:" + String.valueOf(val);
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	
	// CHARACTER STYLE PROPERTIES
	
	public void handleCharacterKerningProperty(String value)
	{
	}
	
	/**
	 * The value is written as a percentage font size, for example 80 becomes "font-size : 80%".
	 * The same -10000 rule applies.
	 */
	private void handleCharacterScaleProperty(String value)
	{
		int val = NumberUtils.parseInt(value,-10000);
		if(val == -10000)
		{
			return;
		}
		String valString ="font-size : " + String.valueOf(val) + "%";
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();		
	}

	/**
	 * -10000 means unparsable, so an input of exactly -10000 is ignored as well. Tenths become em,
	 * so 30 becomes "bottom : 3.0em". "position : relative" is written first because bottom only
	 * shifts a positioned element.
	 */
	public void handleCharacterPositionProperty(String value)
	{
		double val = NumberUtils.parseDouble(value,-10000);
		if(val == -10000)
		{
			return;
		}
		val /= 10;
		String valString = "position : relative";
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
		valString = "bottom : " + String.valueOf(val) + "em";
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();		
	}
	
	public void handleCharacterSpacingProperty(String value) 
	{
		int val = NumberUtils.parseInt(value,-10000);
		if(val != -10000)
		{
			String valString = "letter-spacing:" + String.valueOf(val);
			writeToCssFile(valString, cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	
	public void handleDirectionProperty(String value) 
	{		
	}

	public void handleEmbossProperty(String value) 
	{		
	}

	public void handleEngraveProperty(String value)
	{		
	}

	// PARAGRAPH STYLES
	
	public void handleFirstLineIndentProperty(String value) 
	{
		String valString = "text-indent : " + value;
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	/**
	 * A hexadecimal value is left-padded with zeros to six characters, so "ff" becomes "0000ff".
	 * Values of six or more characters stay as they are, and no '#' is added. Any other value is
	 * passed through as a colour word.
	 */
	private String getColor(String value) 
	{
		int val = NumberUtils.parseHexa(value,-1);
		if(val != -1)
		{			
			// handles colors HEX
			int padding = 6-value.length();
			String result = "";
			for(int i = 0; i < padding; i++)
			{
				result += "0";
			}
			return result + value;
		}
		return value; // handles colors as words
	}

	public void handleFontColorProperty(String value) 
	{		
		String val = getColor(value);
		if (val == null)
		{
			return;
		}
		val = "color : " + String.valueOf(val);
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();		
	}

	/**
	 * The "Symbol" family, in any letter case, never produces a font-family rule.
	 */
	public void handleFontFamilyProperty(String value) 
	{
		if (value.equalsIgnoreCase("Symbol")) 
		{
			return;							
		}
		String valString = "font-family : " + value;
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * Sizes below 1, including unparsable ones, are dropped. No unit is appended.
	 */
	public void handleFontSizeProperty(String value)
	{
		int val = NumberUtils.parseInt(value,0);
		if(val < 1)
		{
			return;
		}
		String valString = "font-size : " + String.valueOf(val);
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	/**
	 * A hanging indent of 20 becomes text-indent -20 with padding-left 20, so the first line
	 * starts at the margin and the rest are indented. Negative or unparsable values write nothing.
	 */
	public void handleHangingIndentProperty(String value)
	{
		int val = NumberUtils.parseInt(value,-1);
		if(val < 0)
		{
			return;
		}
		int valNegative = -val;
		String valString = "text-indent :" + String.valueOf(valNegative);
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
		
		valString = "padding-left :" + String.valueOf(val);
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();

	}
}

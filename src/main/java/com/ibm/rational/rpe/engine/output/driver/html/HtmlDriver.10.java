package com.ibm.rational.rpe.engine.output.driver.html;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Style;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverCommands;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class HtmlDriver implements IOutputDriver {
	
	private Map<Feature, ElementStyle> stylesUsed = new HashMap<Feature, ElementStyle>();
	private Map<String, Frame> framesMap = new HashMap<String, Frame>();
	private enum SplitPointCases {SECTIONBREAK, PAGEBREAK, INSERTSECTION };
	private Frame tof = null;
	private Frame tot = null;
	private OutputSession session = null;
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass();
	//the class names for the table of figure table of tables
	private String totClassName = "";
	private String tofClassName = "";
	
	private XMLStreamWriter mainXmlWriter = null;
	private OutputStream mainOutputStream = null;
	private Frame currentFrame = null;
	private Frame mainFrame = null;
	private String RPE_FRAME = "RPE_FRAME";
	private String KEY_TOF_NAME = "KEY_TOF_NAME";
	private String KEY_TOT_NAME = "KEY_TOT_NAME";
	
	private boolean split = false;
	private DriverCommands driverCommands = new DriverCommands();
	private List<Frame> unsolvedSplitFrames = new ArrayList<Frame>();
	private List<Item> tofItems = new ArrayList<Item>();
	private List<Item> totItems = new ArrayList<Item>();
	private List<Item> tFileItems = new ArrayList<Item>();
	
	/**
	 * Styles without format info are skipped, and styles that load an external CSS file get no
	 * generated class.
	 */
	private void processStyles(Template template) {
		
		if (template.getStyles() == null) {
			return;
		}
		
		NEXT_STYLE:
		for (Style style : template.getStyles()) {
			
			FormatInfo formatInfo = style.getFormatInfo();
			if (formatInfo == null) {
				continue;
			}
			
			boolean external = false;
			NEXT_FEATURE:
			for (Feature feature : formatInfo.getFeatures()) {
				
				// Only features tagged "style" can reference external style files.
				if (!feature.getTag().equals("style")) {
					continue NEXT_FEATURE;
				}
				
				List<Property> styleFiles = PropertyUtils.findPropertiesByName(
						feature, "style location");
				
				// A style feature without a location ends the feature scan for this style.
				if (styleFiles.size() == 0) {
					break NEXT_FEATURE;
				}
				
				// Set before loading, so a style whose file fails to load is still treated as
				// external; the failure is only logged.
				external = true;
				
				for (Property prop : styleFiles) {
					String location = prop.getValue().getContent().toString();
					try {
						String styleSource = template.getLoader().getEntryPath(location);
						processStyleFile(styleSource);
					} catch (TemplateException e) {
						RPELog.getInstance().logMessage(
								"3059", 
								new String[]{location},
								e, Messages.getInstance());
					}
				}
			}
			
			if (external) {
				// css style from external file has already been applied.
				continue NEXT_STYLE;
			}
			
			String className = null;
			// A class already recorded for this format wins over one derived from equivalent
			// formatting.
			ElementStyle elementStyle = stylesUsed.get(formatInfo);
			if(elementStyle!=null){
				className = elementStyle.getClasses();
			}
			
			if (className == null) {
				className = getEquivalentClass(formatInfo, null);
			}
			
			String styleName = style.getId();
			
			// Only skipped when both id and class name are non-empty and equal.
			if (styleName != null && styleName.length() != 0 && styleName.equals(className)
					&& className != null && className.length() != 0) {
				// this style is used in the output document. Therefore do not write it out. 
				continue NEXT_STYLE;
			}
			
			handleStyleNameProperty(styleName);
			
			createStyle(null, formatInfo);
			//if the default cell style is not empty add a cell subclass to this class as well
     	    if(cssDefCellStyleSubclass.content!=null&&cssDefCellStyleSubclass.content.length()!=0){
     	    	handleDefaultCellStyle(styleName);
     	    }
			
			// Recorded so later lookups of the same format reuse this style name.
			stylesUsed.put(formatInfo, new ElementStyle(null, styleName));
		}
	}
	
	public void putFootnote(String val, FormatInfo format) {
		// not implemented yet
	}

	public void putComment(String rawValue, FormatInfo format) {
		// not supported by this output driver
	}

	public void beginContainer(FormatInfo format) {
		// not supported by this output driver
	}

	public void endContainer(FormatInfo format) {
		// not supported by this output driver

	}
	
	public void writeSectionFormat(FormatInfo format, String masterPageName) {
		DriverHelpers.parseFormat(OutputElementType.unknown, format, this, null);
	}

	
	public void beginPageBreak(FormatInfo format) {
		if (split) {
			handleSplitPoint(SplitPointCases.PAGEBREAK);
			// Runs after handleSplitPoint, so the item records the path of the newly created file,
			// with an empty anchor.
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
	}
	
	/**
	 * The writer is flushed and closed before the stream; XMLStreamWriter.close does not close the
	 * underlying stream, so the stream is closed separately. If closing the writer throws, the
	 * stream is not closed.
	 */
	private void closeMain(){
		try {
			if(mainXmlWriter != null){
				mainXmlWriter.flush();
				mainXmlWriter.close();
			}
		} catch (XMLStreamException e) {
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_source_writer"), e);
		}
		try {
			if(mainOutputStream != null)
			mainOutputStream.close();
		} catch (IOException e) {
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_source_stream"), e);
		}
		
	}

	public void beginSectionBreak(FormatInfo format) {
		if (split) {
			handleSplitPoint(SplitPointCases.SECTIONBREAK);
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
		
	}
	
	/**
	 * Order matters: open elements are closed, the frame's body and html are ended and the main
	 * streams closed before a new main frame is created; the same elements are then reopened in
	 * the new file. Only the last flag passed to handleElementsStack differs between an inserted
	 * section and a page or section break.
	 */
	private void handleSplitPoint(SplitPointCases splitPointCases) {
		OutputSession.TemplateArea currentTemplateArea = getCurrentTemplateArea();
		
		/*
		 * Process currently open elements
		 */
		if (currentTemplateArea != null) {
			if (splitPointCases.equals(SplitPointCases.INSERTSECTION)) {
				driverCommands.handleElementsStack((Stack) currentTemplateArea.getElementsStackMap().get("body"), this, false, false, false);
			} else {
				driverCommands.handleElementsStack((Stack) currentTemplateArea.getElementsStackMap().get("body"), this, false, false, true);
			}
		}
		
		/*
		 * Write closing tags for current frame
		 */
		writeEndElement(currentFrame.xmlWriter); // </body>
		writeEndElement(currentFrame.xmlWriter); // </html>
		
		/*Close the streams for the previous frame
		 * from now on there will be only one main frame
		 * and the split chunks. All chunks will be handled
		 * at completion time
		 */		
		closeMain();
		
		/*
		 * Create new Main frame and set current frame accordingly
		 */
		createMainFrame();
		// Each new main frame is queued as unresolved, since split chunks are only finished at
		// completion time.
		unsolvedSplitFrames.add(mainFrame);
		currentFrame = mainFrame;

		/*
		 * Re-establish html framework
		 */
		writeStartElement(currentFrame.xmlWriter, "html");
		// The new file needs its own html, head and body, because the previous file was closed at
		// the split.
		writeHeadContent(false);
		writeStartElement(currentFrame.xmlWriter, "body");
				
		/*
		 * Process remaining open elements
		 */
		if (currentTemplateArea != null) {
			if (splitPointCases.equals(SplitPointCases.INSERTSECTION)) {
				driverCommands.handleElementsStack((Stack) currentTemplateArea.getElementsStackMap().get("body"), this, true, true, false);				
			} else {
				driverCommands.handleElementsStack((Stack) currentTemplateArea.getElementsStackMap().get("body"), this, true, true, true);
			}
		}
	}
	
	public void endPageBreak(FormatInfo format) {
		
		
	}

	public void endSectionBreak(FormatInfo format) {
		
	}
	
	public void insertSection() {
		if (split) {
			handleSplitPoint(SplitPointCases.INSERTSECTION);
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
	}

	/**
	 * Uses the region on top of the region context stack; an empty stack or empty name falls back
	 * to the main template area. An unknown name yields null, and handleSplitPoint then skips the
	 * element stack handling.
	 */
	private OutputSession.TemplateArea getCurrentTemplateArea() {
		OutputSession.TemplateArea currentTemplateArea = null;
		String currentRegionName = "";
		if (session.getRegionContext().size() > 0) {
			currentRegionName = session.getRegionContext().peek();
		}

		if (currentRegionName != null && currentRegionName.length() != 0) {
			currentTemplateArea = session.getTemplateAreasMap().get(currentRegionName);
		} else {
			currentTemplateArea = session.getMainTemplateArea();
		}
		return currentTemplateArea;
	}

	public void beginNewLine(FormatInfo format) {
		writeEmptyElement(currentFrame.xmlWriter, "br");
	}
	public void endNewLine(FormatInfo format) {
		
	}

	public void beginFigureCaption(FormatInfo format) {
		Property fieldLabelProp = PropertyUtils.findPropertyDeep(format, "field label");
		String label = "";
		if(fieldLabelProp!=null&&fieldLabelProp.getValue()!=null){
			label = fieldLabelProp.getValue().getRawValue();
			if(label!=null){
				label = handleSymbolsWithinText(label, format);
			}
		}
		// Example: caption "Figure 3" and label "Overview" give "Figure 3   Overview", with three
		// spaces between.
		label = session.getFigureCaption() + "   " + label;
		// Without splitting, the entry goes straight into the table of figures frame. Otherwise it
		// is buffered with the current file path, because the target file of the link is only
		// known once all chunks exist.
		if(!split&&tof!=null){
			writeStartElement(tof.xmlWriter,"li");
			writeStartElement(tof.xmlWriter,"a");
			writeAttribute(tof.xmlWriter, "href", "#" + getFigureCaptionLink());
			if(tofClassName.length()!=0){
				writeAttribute(tof.xmlWriter,"class",tofClassName);
			}
			writeCharacters(tof.xmlWriter,label);
			writeEndElement(tof.xmlWriter);
			writeEndElement(tof.xmlWriter);
		}
		else{
			Item tofItem = new Item("#" + getFigureCaptionLink(), currentFrame.filePath);
			tofItem.content = label;
			tofItems.add(tofItem);
		}
		String className = processStyleFormatting(new Tag("figure caption"), format, OutputElementType.figure_caption);
		//write link location
		writeStartElement(currentFrame.xmlWriter,"a");
		// This anchor name must match the href written into the table of figures entry, as both
		// come from getFigureCaptionLink.
		writeAttribute(currentFrame.xmlWriter,"name", getFigureCaptionLink());
		
		if(className!=null&&className.length()!=0){
			writeAttribute(currentFrame.xmlWriter,"class",className);
		}
		writeCharacters(currentFrame.xmlWriter,label);
		writeEndElement(currentFrame.xmlWriter);
		
	}
	
	private String getFigureCaptionLink() {
		return "table of figures" + session.getFigureCaption();
	}

	public void endFigureCaption(FormatInfo format) {
		
	}

	public void beginTableCaption(FormatInfo format) {
		Property fieldLabelProp = PropertyUtils.findPropertyDeep(format, "field label");
		String label = "";
		if(fieldLabelProp!=null&&fieldLabelProp.getValue()!=null){
			label = fieldLabelProp.getValue().getRawValue();
			if(label!=null){
				label = handleSymbolsWithinText(label, format);
			}
		}
		// Same layout as figure captions: caption, three spaces, then the label.
		label = session.getTableCaption() + "   " + label;
		if(!split&&tot!=null){
			//write link entry
			writeStartElement(tot.xmlWriter,"li");
			writeStartElement(tot.xmlWriter,"a");
			// Attributes may be written in any order here, but only before writeCharacters, as
			// XMLStreamWriter allows attributes only right after the start element.
			if(totClassName.length()!=0){
				writeAttribute(tot.xmlWriter,"class",totClassName);
			}
			writeAttribute(tot.xmlWriter, "href", "#" + getTableCaptionLink());
			writeCharacters(tot.xmlWriter,label);
			writeEndElement(tot.xmlWriter);
			writeEndElement(tot.xmlWriter);
		}
		else{
			Item totItem = new Item("#" + getTableCaptionLink(), currentFrame.filePath);
			totItem.content = label;
			totItems.add(totItem);
		}
		String className = processStyleFormatting(new Tag("table caption"), format, OutputElementType.table_caption);
		//write link location
		writeStartElement(currentFrame.xmlWriter,"a");
		// Must match the href of the table of tables entry; both come from getTableCaptionLink.
		writeAttribute(currentFrame.xmlWriter,"name",getTableCaptionLink());
		
		if(className!=null&&className.length()!=0){
			writeAttribute(currentFrame.xmlWriter,"class",className);
		}
		writeCharacters(currentFrame.xmlWriter, label);
		writeEndElement(currentFrame.xmlWriter);
	}
	private String getTableCaptionLink() {
		return "table of tables" + session.getTableCaption();
	}

	public void endTableCaption(FormatInfo format) {
		
	}

	/**
	 * Writes a placeholder element carrying the key of the table of figures frame, only when not
	 * splitting. If no map entry holds that frame, nothing is written.
	 */
	public void beginTableOfFigures(FormatInfo format) {
		if(!split){
			for(Map.Entry<String, Frame> entry:framesMap.entrySet()){
				if(entry.getValue().equals(tof)){
					writeStartElement(currentFrame.xmlWriter, RPE_FRAME);
					writeAttribute(currentFrame.xmlWriter, KEY_TOF_NAME, entry.getKey());
					writeEndElement(currentFrame.xmlWriter);
				}
			}
		}
	}

	public void endTableOfFigures(FormatInfo format) {
		
	}

	/**
	 * Same placeholder as for figures, keyed by KEY_TOT_NAME, for the table of tables frame.
	 */
	public void beginTableOfTables(FormatInfo format) {
		if(!split){
			for(Map.Entry<String, Frame> entry:framesMap.entrySet()){
				if(entry.getValue().equals(tot)){
					writeStartElement(currentFrame.xmlWriter, RPE_FRAME);
					writeAttribute(currentFrame.xmlWriter, KEY_TOT_NAME, entry.getKey());
					writeEndElement(currentFrame.xmlWriter);
				}
			}
		}
	}

	public void endTableOfTables(FormatInfo format) {
		
	}
	
	public void beginIndent(FormatInfo format){		
		writeFormatting("blockquote" , format, OutputElementType.unknown);
	}
	
	public void endIndent(FormatInfo format){
		// Closes the innermost open element, which must be the one opened by beginIndent.
		writeEndElement(currentFrame.xmlWriter);
	}
	
	/**
	 * A null, empty or unknown region id falls back to the main frame, so callers never get null
	 * unless the main frame is null.
	 */
	private Frame getFrame(String regionID) {
		if (regionID == null || regionID.equals("")) {
			return mainFrame;
		}
		Frame frame = framesMap.get(regionID);
		if (frame != null) {
			return frame;
		}
		return mainFrame;
	}
	
	/* Some wrappers for the XMLStreamWriter*/
	private void writeAttribute(XMLStreamWriter xmlWriter,
			String tag, String value) {		
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeAttribute(tag, value);
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_attribute"), e);
			}			
		}
	}

	private void writeStartElement(XMLStreamWriter xmlWriter,
			String tag) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeStartElement(tag);
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_strat_element", new String[]{tag}), e);
			}			
		}
	}

	private void writeEmptyElement(XMLStreamWriter xmlWriter,
			String tag) {
		if (canWriteToFile() && xmlWriter != null) {			
			try {
				xmlWriter.writeEmptyElement(tag);
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_empty_element", new String[]{tag}), e);
			}			
		}
	}

	private void writeEndElement(XMLStreamWriter xmlWriter) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_end_element"), e);
			}			
		}
	}

	private void writeCDataCharacters(XMLStreamWriter xmlWriter,
			String value) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeCData(value);
			} catch (XMLStreamException e) {
				// CDATA failures are only logged, unlike most other writes, which throw
				// OutputException.
				RPELog.getInstance().logMessage("3068", null, e, Messages.getInstance());
			}			
		}
	}

	private void writeCharacters(XMLStreamWriter xmlWriter,
			String characters) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeCharacters(characters);
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_characters"), e);
			}			
		}
	}

	private void writeEntityRef(XMLStreamWriter xmlWriter, String tag) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeEntityRef(tag);
			} catch (XMLStreamException e) {
				// Entity reference failures are only logged and the output continues.
				RPELog.getInstance().logMessage("3070", null, e, Messages.getInstance());
			}
		}
	}	

	private class Tag {
		String name = null;
		
		public Tag(String name) {
			this.name = name;
		}
		
	}
	
	/**
	 * A link entry for the table of figures, table of tables or file list; fields default to empty
	 * strings, so no field is ever null unless passed in as null.
	 */
	private class Item {
		private String anchor = "", content = "", containerFilePath = "";
		
		public Item(String tocId, String containerFilePath) {
			anchor = tocId;
			this.containerFilePath = containerFilePath;
		}
	}
	
	/**
	 * One output file: its writer, stream and path.
	 */
	private class Frame {
		private XMLStreamWriter xmlWriter = null;
		private OutputStream outputStream = null;
		private String filePath = "";
		private boolean hasRegions = false;
		private List<String> regionsFiles = new ArrayList<String>();
		
		public Frame(XMLStreamWriter xmlWriter, OutputStream outputStream, String filePath) {
			this.xmlWriter = xmlWriter;
			this.outputStream = outputStream;
			this.filePath = filePath;
		}		
	}

}

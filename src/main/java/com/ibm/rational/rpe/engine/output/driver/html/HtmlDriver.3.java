package com.ibm.rational.rpe.engine.output.driver.html;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class HtmlDriver implements IOutputDriver {
	
	/**
	 * The name is mutable so the style processing can change the element that is written.
	 */
	private class Tag {
		String name = null;
		
		public Tag(String name) {
			this.name = name;
		}
	}
	
	private Writer cssWriterTemplateStyles = null;

	// special CSS properties, written as "key : value" lines
	private Map<String, String> specialProperties = new HashMap<String, String>();

	private boolean canWrite = true; 
	
	/**
	 * One output file per region. filePath is read back when frames are merged into the final
	 * document.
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

	/** for formatting wrapper element class names */
	private int classNumber = 0;
	
	/**
	 * Keyed by region id. The merge also looks up RPE_FRAME attribute values here.
	 */
	private Map<String, Frame> framesMap = new HashMap<String, Frame>();
	
	/**
	 * Table number, then column number, then width class name.
	 */
	private Map<Integer, Map<Integer, String>> tableWidthMap = new HashMap<Integer, Map<Integer, String>>();
	private Map<Integer, List<String>> tableDefaultCellMap = new HashMap<Integer, List<String>>();
	
	private String writeFormatting(String tagName,
			Feature featureFormat,
			OutputElementType elementType) {
		
		// A br is closed at once and returns "" rather than a class name.
		if (tagName.equals("br")) {
			writeStartElement(currentFrame.xmlWriter,  "br");
			writeEndElement(currentFrame.xmlWriter);
			return "";
		}
		
		Tag tag = new Tag(tagName);
		
		// tag.name is read after processStyleFormatting, so any name it sets is the one written.
		String className = processStyleFormatting(tag, featureFormat, elementType);

		
		// A table is wrapped in a div that carries the alignment. Only left, center and right (any
		// case) produce an align attribute. The div stays open here along with the table.
		if(tag.name.equals("table")) {
			writeStartElement(currentFrame.xmlWriter, "div");
			
			Property tableAlignProperty = PropertyUtils.findPropertyDeep(featureFormat, "table alignment");
			String tableAlign = null;
			if (tableAlignProperty != null && tableAlignProperty.getValue() != null) {
				tableAlign = tableAlignProperty.getValue().getRawValue();
			}
			if (tableAlign != null && tableAlign.trim().length() > 0) {
				if (tableAlign.equalsIgnoreCase("left"))
					writeAttribute(currentFrame.xmlWriter, "align", "left");
				else
					if (tableAlign.equalsIgnoreCase("center"))
						writeAttribute(currentFrame.xmlWriter, "align", "center");
					else
						if (tableAlign.equalsIgnoreCase("right"))
							writeAttribute(currentFrame.xmlWriter, "align", "right");
			}
			
			writeStartElement(currentFrame.xmlWriter, tag.name);
			
			Property tableCellSpacingProperty = PropertyUtils.findPropertyDeep(featureFormat, "cell spacing");
			String tableCellSpacing = null;
			if (tableCellSpacingProperty != null && tableCellSpacingProperty.getValue() != null) {
				tableCellSpacing = tableCellSpacingProperty.getValue().getRawValue();
			}
			// cellspacing defaults to "0" when it is missing or blank.
			if (tableCellSpacing != null && tableCellSpacing.trim().length() > 0)
				writeAttribute(currentFrame.xmlWriter, "cellspacing", tableCellSpacing.trim());
			else
				writeAttribute(currentFrame.xmlWriter, "cellspacing", "0");
		}
		else {
			writeStartElement(currentFrame.xmlWriter, tag.name);
		}
		
		
		if(className != null) {
			className = getClassesInCurrentBranch(elementType,className,tagName);
			writeAttribute(currentFrame.xmlWriter, "class", className);
		}
		
		return className;
	}
	
	private Frame currentFrame = null;
	
	/**
	 * All later writes go to the frame of this id.
	 */
	public void setTargetRegion(String id, boolean newRegion) {
		currentFrame = getFrame(id);
	}
	
	private String RPE_FRAME = "RPE_FRAME";
	private String KEY_TOC_NAME = "KEY_TOC_NAME";
	
	/**
	 * With true, an anchor element is opened and left open. With false, the name attribute goes on
	 * the element that is already open, so this must run before any content of that element is
	 * written.
	 */
	private void setTocTagsInHtmlFile(boolean writeTags) {
		if (writeTags) {
			writeStartElement(currentFrame.xmlWriter, "a");
			writeAttribute(currentFrame.xmlWriter, "name", String.valueOf(getTocItemId()));
		}
		else {
			writeAttribute(currentFrame.xmlWriter, "name", String.valueOf(getTocItemId()));
		}
	}
	
	private String getInheritedStyleName(Feature feature) {
		String style = "";
		Property prop = PropertyUtils.findPropertyDeep(feature, "style name");

		// A found property is expected to have a value. The result is "" when there is no style
		// name, and may be null when the raw value is null.
		if (prop != null)
			style = prop.getValue().getRawValue();
		
		return style;
	}
	
	/**
	 * A cell counts as covered when it lies in the rectangle of any merge record of the same
	 * table: columns from getColumn() to getColumn()+getColumnMerge()-1 and rows from getRow() to
	 * getRow()+getRowMerge()-1. For example, a record at column 2, row 1 with column merge 3 and
	 * row merge 2 covers columns 2 to 4 in rows 1 and 2. Records of other tables are skipped.
	 */
	private boolean cellIsInMergedGroup(int tableNo, int columnNo, int rowNo) {
		for (OutputSession.MergeCellData mergeCellData : session.getMergeCellDataList()) {
			if (mergeCellData.getTable() != tableNo) {
				continue;	
			}
			// Now we begin to test the required cell.
			if (mergeCellData.getColumn() == columnNo && mergeCellData.getRow() == rowNo) {
				// This cell is in the merged group because it is the first cell in the group.
				return true;
			}
			if (columnNo > mergeCellData.getColumn() && 
					columnNo <= mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1 && 
					mergeCellData.getRow() == rowNo) {
				// This cell is not the first in the group, but is it in the group?
				return true;
			}
			if (rowNo > mergeCellData.getRow() && 
					rowNo <= mergeCellData.getRow() + mergeCellData.getRowMerge() - 1 &&
					mergeCellData.getColumn() == columnNo) {
				return true;
			}
			if (columnNo > mergeCellData.getColumn() && 
					columnNo <= mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1 &&
					rowNo > mergeCellData.getRow() && 
					rowNo <= mergeCellData.getRow() + mergeCellData.getRowMerge() - 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the top-left cell of a merge rectangle is an anchor. The first record that covers the
	 * cell decides the result, so record order matters. A cell covered by no record returns false.
	 */
	private boolean cellIsFirstInMergedGroup(int tableNo, int columnNo, int rowNo) {
		for (OutputSession.MergeCellData mergeCellData : session.getMergeCellDataList()) {
			if (mergeCellData.getTable() != tableNo) {
				continue;	
			}
			// Now we begin to test the required cell.
			if (mergeCellData.getColumn() == columnNo && mergeCellData.getRow() == rowNo) {
				return true;
			}
			if (columnNo > mergeCellData.getColumn() && 
					columnNo <= mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1 && 
					mergeCellData.getRow() == rowNo) {
				return false;
			}
			if (rowNo > mergeCellData.getRow() && 
					rowNo <= mergeCellData.getRow() + mergeCellData.getRowMerge() - 1 &&
					mergeCellData.getColumn() == columnNo) {
				return false;
			}
			if (columnNo > mergeCellData.getColumn() && 
					columnNo <= mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1 &&
					rowNo > mergeCellData.getRow() && 
					rowNo <= mergeCellData.getRow() + mergeCellData.getRowMerge() - 1) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Each entry becomes a "key : value" line. HashMap gives no fixed order for the lines.
	 */
	private void writeSpecialProperties() {
		for (Map.Entry<String, String> entry : specialProperties.entrySet()) {
			writeToCssFile(entry.getKey() + " : " + entry.getValue(), cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	public void beginCell(FormatInfo format) {
		
		boolean cellIsInMergedGroup = false;
		boolean cellIsFirstInMergedGroup = false;
		boolean cellIsInMergedGroupStatus = false;
		boolean cellIsFirstInMergedGroupStatus = false;
		// The loop walks the position stack from the innermost table outwards. If the cell at any
		// level is covered but is not an anchor, nothing is written and canWrite stays false, so
		// nested content inside a merged-away cell is dropped too. With an empty stack, canWrite
		// keeps its previous value.
		for (int i = session.getTableData().data.size() - 1; i >= 0; i--) {
			OutputSession.TableData.Position position = session.getTableData().data.get(i);
			int tableNo = position.table;
			int columnNo = position.cell;
			int rowNo = position.row;
			cellIsInMergedGroupStatus = cellIsInMergedGroup(tableNo, columnNo, rowNo);
			cellIsFirstInMergedGroupStatus = cellIsFirstInMergedGroup(tableNo, columnNo, rowNo); 
			// Only the innermost position sets the span flags used below. Outer levels only decide
			// whether writing is allowed.
			if (i == session.getTableData().data.size() - 1) {
				cellIsInMergedGroup = cellIsInMergedGroupStatus;
				cellIsFirstInMergedGroup = cellIsFirstInMergedGroupStatus;
			}
			if (cellIsInMergedGroupStatus && !cellIsFirstInMergedGroupStatus) {
				// This cell is inside the merged space.
				canWrite = false;
				return;
			} else {
				canWrite = true;
			}
			
		}
		
		Tag tag = new Tag("td");
		
		String className = processStyleFormatting(tag, format, OutputElementType.cell);

		writeStartElement(currentFrame.xmlWriter, tag.name);
		
		// table and column information of the current cell
		int tableNo = session.getTableData().getTable();
		int columnNo = session.getTableData().getCell();
		
		String cellWidthClassName = null ;
		Map<Integer, String> tableWidth = tableWidthMap.get(tableNo);
		if (tableWidth == null) {
			tableWidth = new HashMap<Integer, String>();
			tableWidthMap.put(tableNo, tableWidth);
		}
		// Each column of a table gets one width class, created on first use and reused for every
		// later cell in that column.
		cellWidthClassName = tableWidth.get(columnNo);
		if (cellWidthClassName == null) {
			cellWidthClassName = getNextClassName(OutputElementType.cell);
			tableWidth.put(columnNo, cellWidthClassName);
		}

		String defaultCellClassName = null;
		if (tableDefaultCellMap.get(tableNo) != null) {
			// The default classes of the table are joined with single spaces, in list order.
			for (String strClass : tableDefaultCellMap.get(tableNo)) {
				if (defaultCellClassName == null) {
					defaultCellClassName = strClass;
				} else {
					defaultCellClassName += " " + strClass;
				}
			}
		}

		int columnMerge = 0;
		int rowMerge = 0;
		if (cellIsInMergedGroup && cellIsFirstInMergedGroup) {			//it's merge cells and it's first one in that group. 
			FormatInfo inheritedFormatInfo = null;
			String inheritedStyleName = getInheritedStyleName (format);
			if (inheritedStyleName != null && inheritedStyleName.length() != 0) {
				// An inherited style name
				StyleManager.StyleObject styleObject = session.getStyleManager().getStyle(inheritedStyleName);
				if (styleObject != null) {
					inheritedFormatInfo = styleObject.getFormatInfo();
				}
			}
			String columnMergeVal = null;
			String rowMergeVal = null;
			Property propColMerge = null;
			Property propRowMerge = null;
			// Spans are read only for anchor cells. The inherited style is read first, and the
			// cell's own format overrides it. Values that do not parse become 0, and spans of 1 or
			// less write no attribute.
			if (inheritedFormatInfo != null) {
				propColMerge = PropertyUtils.findPropertyDeep(inheritedFormatInfo, "col span");
				propRowMerge = PropertyUtils.findPropertyDeep(inheritedFormatInfo, "row span");
				if (propColMerge != null) {
					columnMergeVal = propColMerge.getValue().getRawValue();
					if (columnMergeVal != null && columnMergeVal.length() != 0) {
						columnMerge = NumberUtils.parseInt(columnMergeVal, 0);
					}
				}
				if (propRowMerge != null) {
					rowMergeVal = propRowMerge.getValue().getRawValue();
					if (rowMergeVal != null && rowMergeVal.length() != 0) {
						rowMerge = NumberUtils.parseInt(rowMergeVal, 0);
					}
				}
			}
			
			if (format != null) {
				// Spans set in the cell's own format override the inherited ones
				propColMerge = PropertyUtils.findPropertyDeep(format, "col span");
				propRowMerge = PropertyUtils.findPropertyDeep(format, "row span");
				if (propColMerge != null) {
					columnMergeVal = propColMerge.getValue().getRawValue();
					if (columnMergeVal != null && columnMergeVal.length() != 0) {
						columnMerge = NumberUtils.parseInt(columnMergeVal, 0);
					}
				}
				if (propRowMerge != null) {
					rowMergeVal = propRowMerge.getValue().getRawValue();
					if (rowMergeVal != null && rowMergeVal.length() != 0) {
						rowMerge = NumberUtils.parseInt(rowMergeVal, 0);
					}
				}
			}
		}
			
		// A cell spanning several columns leaves out the single-column width class. No class
		// attribute is written at all when processStyleFormatting returns null.
		if (className != null) {
			if (defaultCellClassName != null) {
				if (columnMerge > 1) {
					writeAttribute(currentFrame.xmlWriter, "class", defaultCellClassName + " " + className);
				} else {
					writeAttribute(currentFrame.xmlWriter, "class", defaultCellClassName + " " + cellWidthClassName + " " + className );
				}
			} else {
				if (columnMerge > 1) {
					writeAttribute(currentFrame.xmlWriter, "class", className);
				} else {
					writeAttribute(currentFrame.xmlWriter, "class", className + " " + cellWidthClassName);
				}
			}
		}
		if (columnMerge > 1) {
			handleCellColumnMergeProperty(String.valueOf(columnMerge));
		}
		if (rowMerge > 1) {
			handleCellRowMergeProperty(String.valueOf(rowMerge));
		}
		handleToc(format);
	}
	
	private void handleToc(FormatInfo format) {
		// For a TOC style, the style name is read as an integer. A name that is not numeric throws
		// NumberFormatException.
		String inheritedStyleName = getInheritedStyleName (format);
		if (isTocStyle(inheritedStyleName)) {
			// We need to set html file ref and toc file ref here only.
			setTocItemInTocFile(new Integer(inheritedStyleName), null, getNextTocItemId());
			setTocTagsInHtmlFile(true);
		}
	}
	
	
	private OutputSession session = null;
	
	private String getNextClassName(OutputElementType elementType) {
		classNumber++;
		
		// The class name is the element type's string form plus "_class" and the counter. For
		// example, counter 6 becomes 7 and the suffix is "_class7". The counter is never reset, so
		// names stay unique within one driver.
		String newClassName =  elementType + "_" + "class" + Integer.toString(classNumber);
		
		return newClassName;
	}
	
	private boolean numberedParagraphListIsWritten = false;
	
	private void writeMeta(XMLStreamWriter xmlWriter) {
	
		
		writeStartElement(xmlWriter, "meta");
		writeAttribute(xmlWriter, "http-equiv", "Content-Type");
		writeAttribute(xmlWriter, "content", "text/html");
		writeAttribute(xmlWriter, "charset", "UTF-8");
		writeEndElement(xmlWriter);
		
	}
	
	 private String stylesheet = null;
	 private String cssName = null;
	 private String prefix = ""; //prefix used in the stylesheet links
			 
	 private void writeStylesheets(XMLStreamWriter xmlWriter, boolean isMain) {

		
		writeStartElement(xmlWriter, "link");
		writeAttribute(xmlWriter, "rel", "stylesheet");
		writeAttribute(xmlWriter, "type", "text/css");
		// The main page and any page with a non-empty prefix link via prefix. Other pages link one
		// directory up.
		if (isMain){
			writeAttribute(xmlWriter, "href", prefix + cssName);
		} else if (prefix.length() != 0){
			writeAttribute(xmlWriter, "href", prefix + cssName);
		} else {
			writeAttribute(xmlWriter, "href", "../" + cssName);
		}
		writeEndElement(xmlWriter);
		
		// A second stylesheet link is written only when a stylesheet is set and not empty.
		if (stylesheet != null && stylesheet.length() != 0) {
			writeStartElement(xmlWriter, "link");
			writeAttribute(xmlWriter, "rel", "stylesheet");
			writeAttribute(xmlWriter, "type", "text/css");
			if (isMain){
				writeAttribute(xmlWriter, "href", prefix+stylesheet);
			} else if (prefix.length() != 0){
				writeAttribute(xmlWriter, "href", prefix+stylesheet);
			} else {
				writeAttribute(xmlWriter, "href", "../"+stylesheet);
			}
			
			writeEndElement(xmlWriter);
		}
	}

	// Writes the head element with the meta data and the stylesheet links.
	private void writeHeadContent(boolean isMain) {
		writeStartElement(currentFrame.xmlWriter, "head");
		writeMeta(currentFrame.xmlWriter);
		writeStylesheets(currentFrame.xmlWriter, isMain);
		writeEndElement(currentFrame.xmlWriter);
	}
	
	
public void endDocument() {
		
		// Closes the element left open for the numbered paragraph list, only if one was written.
		if (numberedParagraphListIsWritten) {
			writeEndElement(currentFrame.xmlWriter);
		}
		
	}

	private XMLOutputFactory xmlOutputFactory = null;
	
	private XMLInputFactory xmlInputFactory = null;

	private boolean split = false;
	
	/**
	 * Copies the current file event by event into a new temp file. Each RPE_FRAME placeholder is
	 * replaced by the content of the frames named in its attribute values. This also sets
	 * xmlInputFactory, which writeFrameContentInFinalDocument relies on, so this must run first.
	 * xmlOutputFactory must already be set.
	 */
	private File createFinalTempFile(String currentFilePath) {
				String tempFile = FileUtils.getTempFileName("tpe");
				
				File finalTempFile = new File(tempFile);
				XMLStreamWriter xmlWriter = null;
				XMLStreamReader xmlReader = null;
				OutputStream outputStream = null;
				InputStream inputStream = null;
				String path = null;
				xmlInputFactory = XMLInputFactory.newInstance();
				// External entities are disabled for every file read back during the merge.
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				try {
					outputStream = new FileOutputStream(finalTempFile);
				} catch (FileNotFoundException e1) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.file_not_found", //$NON-NLS-1$
							new String[] {tempFile}), e1);
				}
				if (outputStream != null) {
					try {
						xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
					} catch (XMLStreamException e) {
						throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), e); //$NON-NLS-1$
					}
				}
				path = currentFilePath;
				try {
					inputStream = new FileInputStream(path);
				} catch (FileNotFoundException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.file_not_found", //$NON-NLS-1$
							new String[] {path}), e);
				}
				if (inputStream != null) {
					try {
						xmlReader = xmlInputFactory.createXMLStreamReader(inputStream, "UTF-8");
					} catch (XMLStreamException e) {
						throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), e); //$NON-NLS-1$
					}
				}
				int eventType;
				try {
					while (xmlReader.hasNext()) {
						xmlReader.next();
						eventType = xmlReader.getEventType();
					
						switch (eventType) {
						case (XMLStreamConstants.START_ELEMENT):
							
							if(xmlReader.getLocalName().equals(RPE_FRAME)) {
								
								// Replace the frame placeholder by the content of the referenced frames
								for (int i = 0; i < xmlReader.getAttributeCount(); i++){
									// When split is set, the KEY_TOC_NAME attribute is skipped, so
									// the TOC frame is not inlined. Every other attribute value is
									// treated as a frame key.
									if (xmlReader.getAttributeLocalName(i).equals(KEY_TOC_NAME)) { 
										if (split) {
											continue;
										}
									} 
									String keyValue = xmlReader.getAttributeValue(i);
									Frame frame = framesMap.get(keyValue);
									writeFrameContentInFinalDocument(xmlWriter, frame);
								}
								
								break;
							}
							String prefix = xmlReader.getPrefix();
							String tag = xmlReader.getLocalName();
							
							// A br is written as an empty element. Its END_ELEMENT is skipped
							// further down, so the writer's element nesting stays balanced.
							if (tag.equals("br")) {
								writeEmptyElement(xmlWriter, tag);
								break;
								
							}
							
							// The prefix is copied into the element name as text, as in
							// "prefix:tag", rather than bound as a namespace. Attributes keep only
							// their local names.
							if (prefix != null && prefix.length() != 0){
								writeStartElement(xmlWriter, prefix + ":" + tag); //$NON-NLS-1$
							}
							else {
								writeStartElement(xmlWriter, tag);
							}
							for (int i = 0; i < xmlReader.getAttributeCount(); i++){
								String attributeName = xmlReader.getAttributeLocalName(i);
								String attributeValue = xmlReader.getAttributeValue(i);
								writeAttribute(xmlWriter, attributeName, attributeValue);
							}
							break;
						case (XMLStreamConstants.CHARACTERS):
							writeCharacters(xmlWriter, xmlReader.getText());
							break;
						case (XMLStreamConstants.CDATA):
							writeCDataCharacters(xmlWriter, xmlReader.getText());
							break;
						case (XMLStreamConstants.END_ELEMENT):
							// No start tag was written for RPE_FRAME or br, so their end events
							// must not close anything.
							if (xmlReader.getLocalName().equals(RPE_FRAME) || xmlReader.getLocalName().equals("br")) {
								
							} else {
							writeEndElement(xmlWriter);
							}
							break;
					}
					}
				} catch (XMLStreamException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.handle_stream"), e); //$NON-NLS-1$
				}
				try {
					xmlWriter.flush();
					xmlWriter.close();
				} catch (XMLStreamException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.cannot_close_document"), e); //$NON-NLS-1$
				}
				
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_stream"), e); //$NON-NLS-1$
				}
				
				return finalTempFile;
	}
	
	/**
	 * A null frame, from an unknown key, is ignored. Nested RPE_FRAME placeholders are expanded
	 * recursively in the same way as in the main file.
	 */
	private void writeFrameContentInFinalDocument(XMLStreamWriter xmlWriter, Frame frame) {
		if (frame == null) {
			return;
		}
		
		XMLStreamReader frameXmlReader = null;
		InputStream frameInputStream = null;
		try {
			frameInputStream = new FileInputStream(frame.filePath);
		} catch (FileNotFoundException e) {
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.file_not_found",
					new String[]{frame.filePath}), e);
		}
		try {
			frameXmlReader = xmlInputFactory.createXMLStreamReader(frameInputStream, "UTF-8");
		} catch (XMLStreamException e) {
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), e);
		}
		if (frameXmlReader == null) {
			return;
		}
		try {
			while(frameXmlReader.hasNext()) {
				frameXmlReader.next();
				int eventType = frameXmlReader.getEventType();
				switch (eventType) {
				case (XMLStreamConstants.START_ELEMENT):
					
					// Each frame file is wrapped in a root element. Its start and end tags are
					// left out of the merged output, so only the inner content is copied.
					if(frameXmlReader.getLocalName().equals("root")) {
						
						break;
					}
					
					if(frameXmlReader.getLocalName().equals(RPE_FRAME)) {
						
						for (int i = 0; i < frameXmlReader.getAttributeCount(); i++){
							if (frameXmlReader.getAttributeLocalName(i).equals(KEY_TOC_NAME)) { 
								if (split) {
									continue;
								}
							}
							String keyValue = frameXmlReader.getAttributeValue(i);
							Frame f = framesMap.get(keyValue);
							writeFrameContentInFinalDocument(xmlWriter, f);
						}
						
						break;
					}
					
					String prefix = frameXmlReader.getPrefix();
					String tag = frameXmlReader.getLocalName();
					
					if (tag.equals("br")) {
						writeEmptyElement(xmlWriter, tag);
						break;
						
					}
					
					if (prefix != null && prefix.length() != 0){
						writeStartElement(xmlWriter, prefix + ":" + tag);
					} else {
						writeStartElement(xmlWriter, tag);
					}
					for (int i = 0; i < frameXmlReader.getAttributeCount(); i++){
						String attributeName = frameXmlReader.getAttributeLocalName(i);
						String attributeValue = frameXmlReader.getAttributeValue(i);
						writeAttribute(xmlWriter, attributeName, attributeValue);
					}
					break;
				case (XMLStreamConstants.CHARACTERS):
					writeCharacters(xmlWriter, frameXmlReader.getText());
					break;
				case (XMLStreamConstants.CDATA):
					writeCDataCharacters(xmlWriter, frameXmlReader.getText());
					break;
				case (XMLStreamConstants.END_ELEMENT):
					if (frameXmlReader.getLocalName().equals("root")) {
						break;
					}
					
					if (frameXmlReader.getLocalName().equals(RPE_FRAME) || 
							frameXmlReader.getLocalName().equals("br")) {
						break;
					}
						writeEndElement(xmlWriter);
						break;
				}
			}
		} catch (XMLStreamException e) {
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.handle_stream"), e);
		}
	}

}

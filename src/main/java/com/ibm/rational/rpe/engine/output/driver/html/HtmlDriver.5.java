package com.ibm.rational.rpe.engine.output.driver.html;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class HtmlDriver implements IOutputDriver {

	/**
	 * Separate css file writers for default styles and template styles
	 */
	private Writer cssWriter = null;
	private Writer cssWriterDefaultStyles = null;
	private Writer cssWriterTemplateStyles = null;
	private File cssFileDefaultStyles = null;
	private File cssFileTemplateStyles = null;

	private boolean canWrite = true;
	private boolean isInHeaderSection = false;
	private boolean isInFooterSection = false;

    //TOC item ID counter
    private int tocItemId = 0;
    private ArrayList<String> tocStyleNames = new ArrayList<String>();

    private Map<String, String> usedImages = new HashMap<String, String>();

    private Map<String, Frame> framesMap = new HashMap<String, Frame>();

    private Template template = null;

    private Frame toc = null;
    private Frame tof = null;
    private Frame tot = null;
    private String outputDir = null;
    private OutputSession session = null;

    private Map<Integer, Map<Integer, String>> tableWidthMap = new HashMap<Integer, Map<Integer, String>>(); //Map<TableNumber, Map<ColumnNumber,ClassName>>
    private Map<Integer, List<String>> tableDefaultCellMap = new HashMap<Integer, List<String>>(); //Map<TableNumber, List<styles>>

    private String tocClassName = "";
    private String totClassName = "";
    private String tofClassName = "";

    //output file writers
    private XMLStreamWriter mainXmlWriter = null;
    private OutputStream mainOutputStream = null;

    //if there is splitting, we need the core file where we can take contents
    private XMLStreamWriter coreXmlWriter = null;
    private OutputStream coreOutputStream = null;

    //side arguments
    private Frame currentFrame = null;
    private boolean split = false;
    private String SPACE = "#160";
    private String prefix = "";

    private List<Item> tocItems = new ArrayList<>();

    private class Item {
    	private String anchor = "";
    	private String content = "";
    	private String containerFilePath = "";


    	public Item(String tocId, String containerFilePath) {
    		anchor = tocId;
    		this.containerFilePath = containerFilePath;
    	}
    }

    private class Tag {
    	String name = null;

    	public Tag(String name) {
    		this.name = name;
    	}
    }

    private class Frame {
    	private XMLStreamWriter xmlWriter = null;
    	private OutputStream outputStream = null;
    	private String filePath = "";
    	private boolean hasRegions = false;
    	private List<String> regionsFiles = new ArrayList<String>();

    	public Frame(XMLStreamWriter xmlWriter,OutputStream outputStream, String filePath) {
    		this.xmlWriter = xmlWriter;
    		this.outputStream = outputStream;
    		this.filePath = filePath;
    	}
    }

    @Override
    public void endRow(FormatInfo format) {
        if(session.getTableData().data.size() > 1){
            for(int i=session.getTableData().data.size()-2; i >= 0; i--){
                int tableNo = session.getTableData().data.get(i).table;
                int columnNo = session.getTableData().data.get(i).cell;
                int rowNo = session.getTableData().data.get(i).row;
                boolean isCellInMergedGroup = cellIsInMergedGroup(tableNo, columnNo, rowNo);
                boolean isCellFirstInMergedGroup = cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);
                if (isCellInMergedGroup && !isCellFirstInMergedGroup)
                {
                    canWrite = false;
                    return;
                }
                else
                {
                    canWrite=true;
                }
            }
        }else{
            canWrite=true;
        }

        // Reached only when no enclosing cell suppressed output. This keeps end tags paired with
        // the start tags that were actually written.
        writeEndElement(currentFrame.xmlWriter); //need to close one more tag
    }

    @Override
    public void endTable(FormatInfo format) {
        if(session.getTableData().data.size() > 1){
            for(int i=session.getTableData().data.size()-2; i >= 0; i--){
                int tableNo = session.getTableData().data.get(i).table;
                int columnNo = session.getTableData().data.get(i).cell;
                int rowNo = session.getTableData().data.get(i).row;
                boolean isCellInMergedGroup = cellIsInMergedGroup(tableNo, columnNo, rowNo);
                boolean isCellFirstInMergedGroup = cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);
                if(isCellInMergedGroup && !isCellFirstInMergedGroup){
                    canWrite=false;
                    return;
                }else{
                    canWrite=true;
                }
            }
        }else{
            canWrite=true;
        }

        //get table width
        int tableNo = session.getTableData().getTable();
        // Emits one template-style CSS rule per column class of the current table. For class "c1"
        // and width 50, the written text is "\r\n.c1\r\n{\r\nwidth:50;\r\n}\r\n". No unit is
        // appended to the width.
        Map<Integer, String> tableWidth = tableWidthMap.get(tableNo);
        if (tableWidth != null){
            for (Map.Entry<Integer, String> classEntry : tableWidth.entrySet())
            {
                String className = classEntry.getValue();
                Integer columnNumber = classEntry.getKey();
                for (OutputSession.CellWidthData cellWidthData : session.getCellWidthDataArray())
                {
                    if ((cellWidthData.getTableIndex() == tableNo) && (cellWidthData.getColIndex() == columnNumber.intValue()))
                    {
                        int cellWidth = cellWidthData.getWidth();
                        writeToCssFile("\r\n" + "." + className + "\r\n" + "{" + "\r\n", cssWriterTemplateStyles);
                        writeToCssFile("width:" + cellWidth + ";" + "\r\n", cssWriterTemplateStyles);
                        writeToCssFile("}" + "\r\n", cssWriterTemplateStyles);
                    }
                }
            }
        }

        // Two end tags close the table's inner and outer elements opened for this table.
        writeEndElement(currentFrame.xmlWriter); //need to end table
        writeEndElement(currentFrame.xmlWriter);
    }

    @Override
    public int getScore() {
       return 1;
    }

    private String prepareImage(String image) throws IOException, TemplateException{
    	//check if already used
    	String originalPath = image;
    	String cachedPath = usedImages.get(image);
    	if(cachedPath != null) return cachedPath;
    	//find image
    	String name = FileUtils.getFileName(image);
    	// The millisecond prefix keeps same-named images from different folders from overwriting
    	// each other in the img directory.
    	String result = "img/" + System.currentTimeMillis() + "_" + name;
    	//create directory
    	File imgdir = new File(outputDir, "img");
    	imgdir.mkdirs();
    	//copy image
    	File target = new File(outputDir, result);

    	/*
    	 * Use ResourcesLoader
    	 */
    	if(image.indexOf("resources") == 0){
    		image = template.getLoader().getEntryPath(image);
    	}

    	// we first check if the file exists
    	if (!FileUtils.fileExists(image)){
    		// if it doesn't exist, we log an error and return
    		RPELog.getInstance().logMessage("3055", new String[] { image }, null, Messages.getInstance());
    		// A missing image is logged and its would-be path is still returned, but it is not
    		// cached. A later call for the same path tries again and gets a new timestamped name.
    		return result;

    	}else{
    		FileUtils.copyFile(image, target.getAbsolutePath());
    		usedImages.put(originalPath, result);
    	}
    	return result;
    }

    @Override
    public void putImage(String path, FormatInfo format) {

    	try {
    		String imagePath = prepareImage(path);
    		Tag tag = new Tag("img");
    		String CssClassName = processStyleFormatting(tag, format, OutputElementType.image);
    		writeStartElement(currentFrame.xmlWriter, tag.name);
    		if(CssClassName != null)
    			writeAttribute(currentFrame.xmlWriter,"class", CssClassName);
    		// The configured prefix is prepended so the relative image path resolves from the page
    		// being written.
    		writeAttribute(currentFrame.xmlWriter, "src", prefix + imagePath);

    		writeEndElement(currentFrame.xmlWriter);

    	} catch(IOException ex) {
    		RPELog.getInstance().logMessage("3053", new String[]{path}, ex, Messages.getInstance());

    	}catch (TemplateException ex) {
			RPELog.getInstance().logMessage("3054", new String[] { path }, ex, Messages.getInstance());

		}
    }

    @Override
    public void putOle(String path, FormatInfo format) {
    }

    /**
     * The XML writer is flushed and closed before its underlying stream so buffered markup reaches
     * the stream first.
     */
    private void closeCore(){
    	try{
    		if(coreXmlWriter != null){
    			coreXmlWriter.flush();
    			coreXmlWriter.close();
    		}
    	}catch(XMLStreamException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_split_writer"), ex);
    	}

    	try{
    		if(coreOutputStream != null){
    			coreOutputStream.close();
    		}
    	}catch(IOException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_split_stream"), ex);
    	}
    }

    private void closeCss(){
    	if(cssWriter != null){
    		try {
                cssWriter.flush();
                cssWriter.close();
            } catch (IOException e) {
            	RPELog.getInstance().logMessage("3227", null, e, Messages.getInstance());
            }
    	}
    }

    /**
     * The temp writers are flushed and closed first so their full content is on disk before it is
     * read back. Default styles are appended before template styles, so for equal selectors the
     * template rules come later and take precedence in CSS. Requires cssWriter and both temp File
     * fields to be set. Each copied line is preceded by "\r\n".
     */
    private void handleCssTempFiles(){
    	String line = null;
    	//close default styles css writer
    	if(cssWriterDefaultStyles != null){
            try {
                cssWriterDefaultStyles.flush();
                cssWriterDefaultStyles.close();

            } catch (IOException e) {
            	RPELog.getInstance().logMessage("3436", null, e, Messages.getInstance());
            }
        }

    	//close template styles css writer
    	if(cssWriterTemplateStyles != null){
            try {
                cssWriterTemplateStyles.flush();
                cssWriterTemplateStyles.close();

            } catch (IOException e) {
            	RPELog.getInstance().logMessage("3437", null, e, Messages.getInstance());
            }
        }

    	//copy default styles file into main css file
    	try{

	    	BufferedReader cssReaderDefaultStyles = new BufferedReader(new InputStreamReader(new FileInputStream(cssFileDefaultStyles), Charset.forName("UTF-8")));

	    	if (cssReaderDefaultStyles != null)
	    	{
	    		try
	    		{
	    			while ((line = cssReaderDefaultStyles.readLine()) != null)
	    			{
	    				// copy line into main css file
	    				cssWriter.write("\r\n" + line);
	    			}
	    			cssReaderDefaultStyles.close();
	    		}
	    		catch (IOException e)
	    		{
	    			RPELog.getInstance().logMessage("3438", null, e, Messages.getInstance());
	    		}
	    	}

    	}catch (FileNotFoundException ex){
    		RPELog.getInstance().logMessage("3440", new String[]{ cssFileDefaultStyles.getAbsolutePath()}, ex, Messages.getInstance());
    	}

    	//copy template styles file into main css file
    	try{
	    	BufferedReader cssReaderTemplateStyles = new BufferedReader(new InputStreamReader(new FileInputStream(cssFileTemplateStyles), Charset.forName("UTF-8")));

	    	if (cssReaderTemplateStyles != null)
	    	{
	    		try
	    		{
	    			while ((line = cssReaderTemplateStyles.readLine()) != null)
	    			{
	    				// copy line into main css file
	    				cssWriter.write("\r\n" + line);
	    			}
	    			cssReaderTemplateStyles.close();
	    		}
	    		catch (IOException e)
	    		{
	    			RPELog.getInstance().logMessage("3439", null, e, Messages.getInstance());
	    		}
	    	}

    	}catch (FileNotFoundException ex){
    		RPELog.getInstance().logMessage("3441", new String[]{ cssFileTemplateStyles.getAbsolutePath()}, ex, Messages.getInstance());
    	}

    	//Delete files after copy/paste them into main css file
    	try{
    		cssFileTemplateStyles.delete();
    	}catch(SecurityException e){
    		RPELog.getInstance().logMessage("3442", new String[]{ cssFileTemplateStyles.getAbsolutePath()}, e, Messages.getInstance());
    	}

    	try{
    		cssFileDefaultStyles.delete();
    	}catch(SecurityException e){
    		RPELog.getInstance().logMessage("3443", new String[]{ cssFileDefaultStyles.getAbsolutePath()}, e, Messages.getInstance());
    	}
    }

    /**
     * Every frame writer first gets one end tag, which closes the list opened by startToc or
     * startTot. Main and frame writers are closed before the streams beneath them. The first
     * failure throws, and the remaining closes in that block are not attempted.
     */
    private void closeSourceFiles(){
    	try{
    		for(Map.Entry<String, Frame> entry : framesMap.entrySet()){
    			if(entry.getValue().xmlWriter != null){
    				entry.getValue().xmlWriter.writeEndElement();
    				entry.getValue().xmlWriter.flush();
    				entry.getValue().xmlWriter.close();
    			}
    		}
    	}catch(XMLStreamException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_source_writers"), ex);
    	}

    	try{
    		if(mainXmlWriter != null){
    			mainXmlWriter.flush();
    			mainXmlWriter.close();
    		}
    	}catch(XMLStreamException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_source_writer"), ex);
    	}

    	try{
    		if(mainOutputStream != null){
    			mainOutputStream.close();
    		}
    	}catch(IOException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_main_source_stream"), ex);
    	}

    	//output source streams
    	try{
    		for(Map.Entry<String, Frame> entry : framesMap.entrySet()){
    			if(entry.getValue().outputStream != null){
    				entry.getValue().outputStream.close();
    			}
    		}
    	}catch(IOException ex){
        	throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_source_streams"), ex);
    	}
    }

    /**
     * When not split, this writes li, an indent span and an open a element into the TOC frame. The
     * li and a elements are left open for the entry text and must be closed by the caller. When
     * split, only an Item carrying the anchor, the current frame's file and an optional number
     * prefix is recorded.
     */
    private void setTocItemInTocFile(int level,String number, String tocId){
    	String indent = "";
    	for(int i=0; i < level; i++)indent+="  ";
    	if(split == false){
    		//ul > li > a > span
    		writeStartElement(toc.xmlWriter, "li");
    		{
    			writeStartElement(toc.xmlWriter, "span");
    			//indent with nbsp entities
    			for(int i=1; i<level; i++){
    				writeEntityRef(toc.xmlWriter, SPACE );
    				writeEntityRef(toc.xmlWriter, SPACE );
    			}
    			writeEndElement(toc.xmlWriter);
    		}
    		{
    			writeStartElement(toc.xmlWriter, "a");
    			if(tocClassName.length() != 0){
    				writeAttribute(toc.xmlWriter,"class", tocClassName);
    			}

    			writeAttribute(toc.xmlWriter, "href", tocId);

    			// The number span is written only for level 1 or higher and a non-null number.
    			if(level >= 1 && number != null){
    				writeStartElement(toc.xmlWriter, "span");
    				if(tocClassName.length() != 0){
        				writeAttribute(toc.xmlWriter,"class", tocClassName);
        			}
    				writeCharacters(toc.xmlWriter, number + "  ");
    				writeEndElement(toc.xmlWriter);
    			}
    		}
    	}else{
    		// This shadows the prefix field. The indent is two plain spaces per level, so level 3
    		// with number "1.2" gives "      1.2  ".
    		String prefix = "";
    		if(number != null) prefix = indent + number + "  ";
   			Item tocItem = new Item(tocId,currentFrame.filePath);
   			if(prefix.length() != 0)
   				tocItem.content = prefix;
   			tocItems.add(tocItem);
    	}
    }

    /**
     * Numeric input is normalized so "02" matches the registered name "2". Non-numeric input is
     * compared unchanged. With no registered names the result is always false.
     */
    private boolean isTocStyle(String in){
    	for(String str : tocStyleNames){
    		int intValue = -1;
    		intValue = NumberUtils.parseInt(in, -1);
    		if(intValue != -1){
    			in =String.valueOf(intValue);
    		}
    		if(str.equals(in)) return true;
    	}
    	return false;
    }

    /**
     * Registered names are the strings "1" up to the level property. For level "3" they are "1",
     * "2" and "3". A missing, empty, non-numeric or non-positive level leaves the list empty, so
     * nothing counts as a TOC style.
     */
    private void registerTOCStyles(FormatInfo format){
    	tocStyleNames.clear();
    	String level = null;
    	int headingLevel = 0;
    	Property propLevel = PropertyUtils.findPropertyDeep(format, "level");

    	if(propLevel != null){
    		level = propLevel.getValue().getRawValue();
			if(level != null && level.length() != 0){
    			headingLevel = NumberUtils.parseInt(level, 0);
    			if(headingLevel > 0){
    				for(int i=1; i <= headingLevel; i++){
    					tocStyleNames.add(String.valueOf(i));
    				}
    			}
    		}
    	}
    }

    /**
     * The counter is incremented first, so the first id is "#1". It is never reset in
     * startDocument, so ids stay unique across documents written by one driver.
     */
    private String getNextTocItemId(){
        tocItemId++;
        return "#" + Integer.toString(tocItemId);
    }

    private void setLineEnd() {
    	writeToCssFile(";\r\n", cssWriterTemplateStyles);
    }

	/**
	 * Output is suppressed inside header and footer sections and inside non-first merged cells.
	 */
	private boolean canWriteToFile(){
		if (canWrite == false) return false;
		if (isInHeaderSection) return false;
		if (isInFooterSection) return false;
		return true;
	}

	/**
	* Writes CSS declarations into the corresponding file {@code File}
	* <p>
	* @param str
	* 		(CSS string as a {@code String})
	* <p>
	* @param writer
	* 		(CSS {@code Writer})
	*/
	private void writeToCssFile(String str, Writer writer){
            try {
            	writer.write(str);
            }catch(IOException e){
            	RPELog.getInstance().logMessage("3231", null, e, Messages.getInstance());
            }
	}

    @Override
    public void beginItem(FormatInfo format) {
    }

    @Override
    public void endItem() {
    }

    @Override
    public void startDocument(Template t) {
    	// Per-document caches are cleared so images and column widths from a previous document are
    	// not reused.
    	usedImages.clear();
    	tableWidthMap.clear();
    	tableDefaultCellMap.clear();
    	template = t;
        processStyles(t);

    	//find TOC / TOF / TOT styles
		FormatInfo tocFormatInfo = DriverHelpers.getElementFormat(t.getContent().getElements(), "table of contents");
		if(tocFormatInfo != null){
			//all stylenames that should be assumed to be TOC items
			registerTOCStyles(tocFormatInfo);
		}

		// Figure, table and content list frames exist only without splitting. Each block ends any
		// previous list before opening a new frame and list for it.
		if(split == false){
			FormatInfo tofFormatInfo = DriverHelpers.getElementFormat(t.getContent().getElements(), "table of figures");
			if(tofFormatInfo != null){
				endTof();
				String tofKey = getTempName();
				Frame frameTOF = createFrame();
				framesMap.put(tofKey, frameTOF);
				tof = frameTOF;
				//create Class name for table of figures
				tofClassName = OutputElementType.table_of_figures.toString() + System.currentTimeMillis();
				handleStyleNameProperty(tofClassName);
				//create style for table of figures
				createStyle(null, tofFormatInfo);
				//open table of figures list
				startTof();
			}

			FormatInfo totFormatInfo = DriverHelpers.getElementFormat(t.getContent().getElements(), "table of tables");
			if(totFormatInfo != null){
				endTot();
				String totKey = getTempName();
				Frame frameTOT = createFrame();
				framesMap.put(totKey, frameTOT);
				tot = frameTOT;
				//create Class name for table of tables
				totClassName = OutputElementType.table_of_tables.toString() + System.currentTimeMillis();
				handleStyleNameProperty(totClassName);
				//create style for table of tables
				createStyle(null, totFormatInfo);
				//open table of tables list
				startTot();
			}

			if(tocFormatInfo != null){
			    endToc();
			    String tocKey = getTempName();
			    Frame frameTOC = createFrame();
			    framesMap.put(tocKey, frameTOC);
			    toc = frameTOC;
			    //create Class name for table of contents
			    tocClassName = OutputElementType.table_of_contents.toString() + System.currentTimeMillis();
			    //need to call to handle page_style and style name
			    handleStyleNameProperty(tocClassName);
			    //create style for table of content
			    createStyle(null,tocFormatInfo);
			    //open table of contents list
			    startToc();
			}
		}
    }

    /**
     * Both ids are placed inside single-quoted JavaScript strings without escaping, so they must
     * not contain quotes or backslashes. The script expects submenus with ids "submenu_1",
     * "submenu_2", and so on, numbered without gaps, plus an element with id "main_div". The
     * script text is written as CDATA, so it must not contain "]]>".
     */
    private void writeScriptForMenu(XMLStreamWriter xmlWriter, String mainMenuId, String submenuDivId){
			writeStartElement(xmlWriter, "script");
				writeAttribute(xmlWriter, "type", "text/javascript");
				writeCDataCharacters(xmlWriter,
								"var menuAlignment = 'left';\n" +
								"var activateSubOnClick = false;\n" +
								"var leftAlignSubItems = false;\n" +
								"var activeMenuItem = false;\n" +
								"var activeTabIndex = 0;\n" +
								"function showHide()\n" +
								"{\n" +
								"if(activeMenuItem)\n" +
								"{\n" +
								"activeMenuItem.className = 'inactiveMenuItem';\n" +
								"var theId = activeMenuItem.id.replace(/[^0-9]/g,'');\n" +
								"document.getElementById('submenu_'+theId).style.display='none';\n" +
								"}\n" +
								"activeMenuItem = this;\n" +
								"this.className = 'activeMenuItem';\n" +
								"var theId = this.id.replace(/[^0-9]/g,'');\n" +
								"document.getElementById('submenu_'+theId).style.display='block';\n" +
								"}\n" +
								"function initMenu()\n" +
								"{\n" +
								"var mainMenuObj = document.getElementById('" + mainMenuId + "');\n" +
								"var menuItems = mainMenuObj.getElementsByTagName('A');\n" +
								"if(document.all)\n" +
								"{\n" +
								"mainMenuObj.style.visibility = 'hidden';\n" +
								"document.getElementById('"+ submenuDivId + "').style.visibility='hidden';\n" +
								"}\n" +
								"var currentLeftPos = 15;\n" +
								"for(var no=0;no<menuItems.length;no++)\n" +
								"{\n" +
								"if(activateSubOnClick)\n" +
								"{\n" +
								"menuItems[no].onclick = showHide;\n" +
								"}\n" +
								"else \n" +
								"{\n" +
								"menuItems[no].onmouseover = showHide;\n" +
								"}\n" +
								"menuItems[no].id = 'mainMenuItem' + (no+1);\n" +
								"if(menuAlignment=='left')\n" +
								"{\n" +
								"menuItems[no].style.left = currentLeftPos + 'px';\n" +
								"}\n" +
								"else\n" +
								"{\n" +
								"menuItems[no].style.right = currentLeftPos + 'px';\n" +
								"}\n" +
								"currentLeftPos = currentLeftPos + menuItems[no].offsetWidth;\n" +
								"if(no==activeTabIndex)\n" +
								"{\n" +
								"menuItems[no].className='activeMenuItem';\n" +
								"activeMenuItem = menuItems[no];\n" +
								"}\n" +
								"else\n" +
								"{\n" +
								"menuItems[no].className='inactiveMenuItem';\n" +
								"}\n" +
								"if(!document.all)\n" +
								"{\n" +
								"menuItems[no].style.bottom = '-1px';\n" +
								"}\n" +
								"}\n" +
								"var subCounter = 1;\n" +
								"var parentWidth = mainMenuObj.offsetWidth;\n" +
								"while(document.getElementById('submenu_' + subCounter))\n" +
								"{\n" +
								"var subItem = document.getElementById('submenu_' + subCounter);\n" +
								"if(subCounter==(activeTabIndex+1))\n" +
								"{\n" +
								"subItem.style.display='block';\n" +
								"}\n" +
								"else\n" +
								"{\n" +
								"subItem.style.display='none';\n" +
								"}\n" +
								"subCounter++;\n" +
								"}\n" +
								"if(document.all)\n" +
								"{\n" +
								"mainMenuObj.style.visibility = 'visible';\n" +
								"document.getElementById('" + submenuDivId + "').style.visibility='visible';\n" +
								"}\n" +
								"document.getElementById('"+ submenuDivId + "').style.display='block';\n"+
								"}\n" +
								"function loadFile(url, anchorId)\n" +
								"{\n" +
								"var page_request = false\n" +
								"if (window.XMLHttpRequest) // if Mozilla, Safari etc\n" +
								"{\n" +
								"page_request = new XMLHttpRequest()\n" +
								"}\n" +
								"else if (window.ActiveXObject)\n" +
								"{ // if IE\n" +
								"try\n" +
								"{\n" +
								"page_request = new ActiveXObject(\"Msxml2.XMLHTTP\")\n" +
								"}\n" +
								"catch (e)\n" +
								"{\n" +
								"try\n" +
								"{\n" +
								"page_request = new ActiveXObject(\"Microsoft.XMLHTTP\")\n" +
								"}\n" +
								"catch (e)\n" +
								"{\n" +
								"}\n" +
								"}\n" +
								"}\n" +
								"else\n" +
								"{\n" +
								"return false\n" +
								"}\n" +
								"page_request.open('GET', url, false)\n" +
								"page_request.send(null)\n" +
								"writecontent(page_request)\n" +
								"//jump to anchor\n" +
								"if(anchorId != null)\n" +
								"{\n" +
								"window.location.hash=anchorId;\n" +
								"}\n" +
								"}\n" +
								"function writecontent(page_request)\n" +
								"{\n" +
								"if (window.location.href.indexOf(\"http\")==-1 || page_request.status==200)\n" +
								"{\n" +
								"var page_content = page_request.responseText\n" +
								"}\n" +
								"document.getElementById(\"main_div\").innerHTML = page_content\n" +
								"}"
				);
			writeEndElement(xmlWriter);//script
		}

	private void startToc(){
		// This ul stays open until closeSourceFiles writes the frame's final end tag.
		writeStartElement(toc.xmlWriter, "ul");
			writeAttribute(toc.xmlWriter, "style", "list-style-type: none");
	}

	private void startTot(){
		writeStartElement(tot.xmlWriter, "ul");
			writeAttribute(tot.xmlWriter, "style", "list-style-type: none");
	}
}

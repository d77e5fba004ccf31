package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverCommands;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a document as XHTML through StAX writers. Without split the body goes to one temporary
 * file that is copied to the target at the end. With split a separate core page holds the menus,
 * and links.js maps link ids to files.
 */
public class HtmlDriver implements IOutputDriver {
		
	private static final String HTML_EXTENSION = ".html";
	private static final String UNDERSCORE = "_";
	private static final String SLASH = "/";
	private static final String DIV = "div";
	private Writer cssWriter = null;
	private Writer cssWriterDefaultStyles = null;
	private Writer cssWriterTemplateStyles = null;
	private Writer linksJSWriter = null;
	private File cssFileDefaultStyles = null;
	private File cssFileTemplateStyles = null;
	private static final Random random = new Random();
	private boolean canWrite = true;
	private boolean isInHeaderSection = false;	
	private boolean isInFooterSection = false;	
	private Map<Feature,ElementStyle> stylesUsed = new HashMap<Feature,ElementStyle>();
	private int classNumber = 0;
	private int tocItemId = 0;
	private ArrayList<String> tocStyleNames = new ArrayList<String>();
	private Map<String, String> usedImages = new HashMap<String, String>();

	//references to frames by frame path
	private Map<String, Frame> framesMap = new HashMap<String, Frame>();
	private String ALTAIR_NONE_VALUE = "";
		
	/** The template. */
	private Template template = null;
	
	private enum SplitPointCases {SECTIONBREAK, PAGEBREAK, INSERTSECTION};
	
	private Frame toc = null;
	private Frame tof = null;
	private Frame tot = null;
	
	/** The output. */
	private RPEOutput output = null;
	
	private String outpath = null;
	
	/** Output directory */
	private String outputDir = null;
	
	private String stylesheet = null;
	
	/** Css file name. */
	private String cssName = null;
	
	private String linksJSFileName = "links.js";
	private String linksJSMapVar = "linksJSMapVar";
	/** white space substitute. */
	private String whiteSpaceSubstitute = "";
	
	private OutputSession session = null;
	
	private boolean paragraphIsTocItemAndMustBeHandled = false;
	private boolean textIsTocItem = false;
	private boolean numberedParagraphListIsWritten = false;
		
	private int listLevel = 0;	
	private boolean headingsMustBeNumbered = false;
	
	private ArrayList<Integer> headingNumberingArray = new ArrayList<Integer>();
	
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass();
	private Map<Integer, Map<Integer, String>> tableWidthMap = new HashMap<Integer, Map<Integer, String>>();
	private Map<Integer, List<String>> tableDefaultCellMap = new HashMap<Integer, List<String>>();
	private Map<String, String> tableDefaultFormatMap = new HashMap<String, String>();
	private String tocClassName = ""; 
	private String totClassName = ""; 
	private String tofClassName = ""; 

	private XMLOutputFactory xmlOutputFactory = null; 
	private XMLInputFactory xmlInputFactory = null; 
	private XMLStreamWriter mainXmlWriter = null;
	private OutputStream mainOutputStream = null;
	
	private XMLStreamWriter coreXmlWriter = null;
	private OutputStream coreOutputStream = null;
	
	private Frame currentFrame = null;
	private Frame mainFrame = null;
	
	private String RPE_FRAME = "RPE_FRAME";
	private String KEY_TOC_NAME = "KEY_TOC_NAME";
	private String KEY_TOF_NAME = "KEY_TOF_NAME";
	private String KEY_TOT_NAME = "KEY_TOT_NAME";
	private String KEY_REGION_NAME = "KEY_REGION_NAME";
	private String MAINMENUID = "mainMenu"; 
	private String SUBMENUID = "submenu";
	private String mainOutputPath = "";
	private String coreOutputPath = "";
	
	private boolean split = false;
	private int maxFilesPerFolder = 500;

	private boolean isBidi = false;
	
	private DriverCommands driverCommands = new DriverCommands();
	//List of the frames that haven't been solved yet
	private List<Frame> unsolvedSplitFrames = new ArrayList<Frame>();
	
	//script file for the contents 
	private String scriptFilePath = "";
	//css file for the contents
	private String scriptCssFilePath = "";
	
	private String SPACE = "#160";
	
	//prefix for the script file references
	private String prefix = "";
	private Credential credential = null;
	
	//get temp name
	private String getTempName() {
		// The random part can be negative, so a name may contain a minus sign after the
		// underscore.
		return System.currentTimeMillis() + "_" + random.nextInt();		
	}
	
	private List<Item> tocItems = new ArrayList<Item>();
	private List<Item> tofItems = new ArrayList<Item>();
	private List<Item> totItems = new ArrayList<Item>();
	private List<Item> tFileItems = new ArrayList<Item>();
	
	private Map<String, String> specialProperties = new HashMap<String, String>();
	
	/**
	 * The Class Item.
	 */
	private class Item {
		/**
		 * An empty anchor stands for the whole file rather than a spot in it; writeTOC and
		 * replacePaths both rely on this.
		 */
		private String anchor = "";
		private String content = "";
		private String containerFilePath = "";
		
		public Item(String tocId, String containerFilePath) {
			this.anchor = tocId;
			this.containerFilePath = containerFilePath;
		}
	}

	//hyperlink objects by generated id
	private Map<String, HyperlinkObj> hyperlinkObjects = new HashMap<String, HyperlinkObj>();
	
	/**
	 * Kept in hyperlinkObjects under its generated id. associatedFilePath starts empty and is
	 * written into links.js exactly as it stands at finalize time.
	 */
	private class HyperlinkObj {
		private String associatedFilePath = "";
		private String anchor = "";
		
		public HyperlinkObj(String anchor) {
			this.anchor = anchor;
		}
	}
	private List<BookmarkObj> bookmarkObjects = new ArrayList<BookmarkObj>();
	
	private class BookmarkObj {
		private String associatedFilePath = "";
		private String anchor = "";
		
		public BookmarkObj(String anchor) {
			this.anchor = anchor;
		}
	}
	private class CssSubclass {
		String content = "";
	}
	
	/**
	 * The Class Tag.
	 */
	private class Tag {		
		String name = null;
		
		public Tag(String name) {
			this.name = name;
		}
	}
	
	private Borders borders = null;
	
	private class Borders {
		boolean topBorderStyleIsSet = false;
		boolean leftBorderStyleIsSet = false;
		boolean rightBorderStyleIsSet = false;
		boolean bottomBorderStyleIsSet = false;
		boolean topBorderWidthIsSet = false;
		boolean leftBorderWidthIsSet = false;
		boolean rightBorderWidthIsSet = false;
		boolean bottomBorderWidthIsSet = false;
		
		public Borders() {			
		}
	}
	
	/**
	 * The Class Frame.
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
	
	//initializes the heading numbering array
	private void initHeadingNumberingArray() {
		// Appends ten zero counters; a second call would append ten more rather than reset them.
		for (int i = 1; i <= 10; i ++) {
			headingNumberingArray.add(0);
		}
	}
	
	//creates the core frame
	private void createCore() {
		// The core page is built in its own temporary file and copied to outpath only in
		// finalizeSession. It needs xmlOutputFactory to exist already.
		coreOutputPath = FileUtils.getTempFileName("tpe");
		
		try {
			coreOutputStream = new FileOutputStream(coreOutputPath);					
		} catch (FileNotFoundException e) {
 			throw new OutputException( Messages.getInstance().getMessage( "output.html.error.file_not_found",
					new String [] { coreOutputPath }), e );					
		}
	
		if(coreOutputStream != null) //stream has been opened 
		{
			try {
				coreXmlWriter = xmlOutputFactory.createXMLStreamWriter(coreOutputStream, "UTF-8");
			}
			catch (XMLStreamException e) {
				throw new OutputException ( Messages.getInstance().getMessage( "output.html.error.create_stream"), e );
				
			}
		}
	}
	
	
	@Override
	public void initializeSession(OutputSession session) {

		this.session = session;
		
		// Failures here are logged, not thrown, so the session still starts. If the product home
		// cannot be resolved, the path stays empty and writeCore falls back to inline script and
		// menu CSS.
		if(split)
		{
			try {
				scriptFilePath = new File(AppUtils.getProductHome(), "utils" + File.separator + "html" + File.separator + "script.js").getAbsolutePath();
			} catch (RPEException e) {
				RPELog.getInstance().logMessage("3229", new String [] { "script.js" }, e, Messages.getInstance());
			}
			try { 
				scriptCssFilePath = new File(AppUtils.getProductHome(), "utils" + File.separator + "html" + File.separator + "script.css").getAbsolutePath();				
			} catch (RPEException e) {
				RPELog.getInstance().logMessage("3230", new String [] { "script.css" }, e, Messages.getInstance());
			}
			//Copy script and styles to output folder
			try {
				FileUtils.copyFile(scriptFilePath, outputDir + File.separator + "script.js");
			} catch (IOException e) {
				RPELog.getInstance().logMessage("3050", new String [] { scriptFilePath, outputDir + File.separator + "script.js" }, e, Messages.getInstance());				
			}
			//Copy styles file
			try {
				FileUtils.copyFile(scriptCssFilePath, outputDir + File.separator + "script.css");
			} catch (IOException e) {
				RPELog.getInstance().logMessage("3051", new String [] { scriptCssFilePath, outputDir + File.separator + "script.css" }, e, Messages.getInstance());				
			}
		}
		
		// Must be created before createMainFrame and createCore, which both use it.
		xmlOutputFactory = XMLOutputFactory.newInstance();
		
		//initialize numbering array, ten zero elements
		initHeadingNumberingArray();
		
		//create the main css
		createMainCss();
		//create the temporary css files
		createTempCssFiles();
				
		createMainFrame();
		currentFrame = mainFrame;
		
		//create the core frame
		if (split) {
			// The main frame is the first split file and the first entry of the Files list;
			// writeCore's onLoad opens tFileItems.get(0).
			createCore();
			unsolvedSplitFrames.add(mainFrame);
			Item tFileItem = new Item("", currentFrame.filePath);
			tFileItems.add(tFileItem);
		} 
		//start writing document

		writeStartElement(currentFrame.xmlWriter, "html");
		
		// StAX only takes attributes straight after a start element, so dir has to be written
		// before the head content.
		if(isBidi) //handle bidi support
			writeAttribute(currentFrame.xmlWriter, "dir", "rtl");
		
		//write meta, links, styles
		if (split)
			writeHeadContent(false);			
		else 
			writeHeadContent(true);	

		writeStartElement(currentFrame.xmlWriter, "body");		
	}

	
	//creates the main frame
	private void createMainFrame() {
		mainOutputPath = FileUtils.getTempFileName("tpe");
		//create output stream
		try {
			mainOutputStream = new FileOutputStream(mainOutputPath);					
		} catch (FileNotFoundException e) {
 			throw new OutputException( Messages.getInstance().getMessage( "output.html.error.file_not_found",
					new String [] { mainOutputPath }), e );					
		}
	
		if(mainOutputStream != null) //stream has been opened 
		{
			try {
				mainXmlWriter = xmlOutputFactory.createXMLStreamWriter(mainOutputStream, "UTF-8");
			}
			catch (XMLStreamException e) {
				throw new OutputException ( Messages.getInstance().getMessage( "output.html.error.create_stream"), e );
				
			}
		}
		mainFrame = new Frame(mainXmlWriter, mainOutputStream, mainOutputPath);		
	}
	
	@Override
	public void finalizeSession() {
		// Closing tags and the table endings must go to the main frame even if another frame was
		// current when the session ended.
		currentFrame = mainFrame;
		endToc();
		endTof();
		endTot();
		writeEndElement(currentFrame.xmlWriter); //wr>body
		writeEndElement(currentFrame.xmlWriter); //wr>html
		closeSourceFiles();
		handleCssTempFiles();		
		// In split mode the CSS stays open until writeCore has run, because writeCore can still
		// add menu rules through writeCoreClassesInCss.
		if (!split)
			closeCss();
		
		if (split) {
			List<File> solvedSplitFiles = solveFinalSplitFiles();
			
			handleSolvedSplitFiles(solvedSplitFiles);
			//Write links.js
			writeHyperlinksJS();
			//Update core object
			writeCore();
			closeCss();
			// The core must be closed before it is copied, or the copy may miss buffered output.
			closeCore();
			//Copy core.html as main.html in the output directory
			copyCoreAsMainInOutput();
			//Delete temporary split files
			deleteUnsolvedSplitFiles(unsolvedSplitFrames);	
			deleteSolvedSplitFiles(solvedSplitFiles);
			// File.delete reports failure by returning false, which is ignored here; only a
			// SecurityException is logged.
			try {
				new File(coreOutputPath).delete();
			} catch(SecurityException e) {
				RPELog.getInstance().logMessage("3233", new String [] { coreOutputPath }, e, Messages.getInstance());				
			}
		} else {
			//Create the final temp file
			File fileFinalTemp = createFinalTempFile(mainOutputPath);
			//Copy the final temp file to the output target
			copyFinalTempToOutputTarget(fileFinalTemp);
			//Delete the final temp file
			try {
				fileFinalTemp.delete();
			} catch(SecurityException e) {
				RPELog.getInstance().logMessage("3234", new String [] { mainOutputPath }, e, Messages.getInstance());				
			}
		}
			
		// Runs in both modes, after every use of the source files is done.
		deleteSourceFiles();
	}
	
	//creates the links.js file
	private void createLinksCss() {		
		File linksCssFile = new File(outputDir, linksJSFileName);
		// Create a writer for the links.js file
		try {			
			linksJSWriter = new OutputStreamWriter(
					new FileOutputStream(linksCssFile), Charset
							.forName("UTF-8"));
		}
		catch(FileNotFoundException e)
		{
			RPELog.getInstance().logMessage("3235", new String [] { outputDir + "\\" + linksJSFileName }, e, Messages.getInstance());		
		}
	}
	
	//writes the hyperlinks.js
	private void writeHyperlinksJS() {
		
		// With no hyperlinks, links.js is not created at all, though writeCore still links to it.
		if(hyperlinkObjects.size() > 0)
		{
			createLinksCss();
			try {
				if(linksJSWriter != null)
				{
					linksJSWriter.write("var " + linksJSMapVar + " = {");
					Map.Entry<String, HyperlinkObj> pairs = null;
					HyperlinkObj hyperlinkObj = null;
					String generatedId = "";
					// Counts entries so that the comma is left off the last one. With three
					// entries, commas follow the first and second only. HashMap order is
					// unspecified, so entry order varies.
					int i=0;
					for (Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet()) {
						    i++;
						   	pairs = entry;
							hyperlinkObj = pairs.getValue();
							//set key as generatedId
						    generatedId = pairs.getKey();
							if(i != hyperlinkObjects.size()) //not the last item
								linksJSWriter.write("\"" + generatedId + "\":" + "\"" +  hyperlinkObj.associatedFilePath + "\"" + "," + "\r\n");
							else
								linksJSWriter.write("\"" + generatedId + "\":" + "\"" +  hyperlinkObj.associatedFilePath + "\"");
					}
					linksJSWriter.write("};");					
			}		
			} catch (IOException e) {
				RPELog.getInstance().logMessage("3236", null, e, Messages.getInstance());				
			}
		// Also reached after a write error, so the file is still flushed and closed. If
		// createLinksCss failed, the writer is null and nothing happens.
		if((linksJSWriter != null))
		{
			try {
				linksJSWriter.flush();
				linksJSWriter.close();

			} catch (IOException e) {
				RPELog.getInstance().logMessage("3237", null, e, Messages.getInstance());				
			}
		}
		}
}

	
	//write the core.html file
	private void writeCore() {
		
		//write html
		writeStartElement(coreXmlWriter, "html");

		//write head
		writeStartElement(coreXmlWriter, "head");
		//meta
		writeMeta(coreXmlWriter);
		//styles
		writeStylesheets(coreXmlWriter, true);
		
		// The script.js path is set only in split mode when the product home resolves. Otherwise
		// the menu script is written inline.
		if(scriptFilePath.length() != 0) //Write script link
		{
			writeStartElement(coreXmlWriter, "script");
			writeAttribute(coreXmlWriter, "language", "javascript");
			writeAttribute(coreXmlWriter, "src", prefix + "script.js");
			writeEndElement(coreXmlWriter);        	
		}
		else
			writeScriptForMenu(coreXmlWriter, MAINMENUID, SUBMENUID);	
		//link to links.js
		writeStartElement(coreXmlWriter, "script");
		// links.js is referenced without the prefix, unlike script.js and script.css.
		writeAttribute(coreXmlWriter, "language", "javascript");
		writeAttribute(coreXmlWriter, "src", "links.js");
		writeEndElement(coreXmlWriter);   
		
		if(scriptCssFilePath.length() != 0) //Write script css
		{
			writeStartElement(coreXmlWriter, "link");
			writeAttribute(coreXmlWriter, "rel", "stylesheet");
			writeAttribute(coreXmlWriter, "type", "text/css");
			writeAttribute(coreXmlWriter, "href", prefix + "script.css");
			writeEndElement(coreXmlWriter);        	
		}
		else //write classes in main css
			writeCoreClassesInCss(MAINMENUID, SUBMENUID);
		
		writeEndElement(coreXmlWriter); //head

		//body
		writeStartElement(coreXmlWriter, "body");
		
		// Written before any child element, as StAX requires for attributes.
		if(tFileItems.size() > 0)
            writeAttribute(coreXmlWriter, "onLoad", "javascript:initMenu();" + "loadFile('" + tFileItems.get(0).containerFilePath + "', null)");
		
		// The four menu links follow the order of submenu_1 to submenu_4: TOC, TOF, TOT, Files.
		// Keep both in the same order.
		writeStartElement(coreXmlWriter, DIV); //d1
		writeAttribute(coreXmlWriter, "id", MAINMENUID);
		
		writeMainMenu();
		
		writeEndElement(coreXmlWriter); //d1
		
		//write submenu div
		writeStartElement(coreXmlWriter, DIV); //d2-s
		writeAttribute(coreXmlWriter, "id", SUBMENUID);
		writeAttribute(coreXmlWriter, "style", "float:left");
		
			writeStartElement(coreXmlWriter, DIV); //d2-1-s
			writeAttribute(coreXmlWriter, "id", "submenu_1");
			writeTOC(coreXmlWriter, tocItems);
			writeEndElement(coreXmlWriter); //d2-1-e
			
			writeStartElement(coreXmlWriter, DIV); //d2-2-s
			writeAttribute(coreXmlWriter, "id", "submenu_2");
			writeTOC(coreXmlWriter, tofItems);
			writeEndElement(coreXmlWriter); //d2-2-e
						
			writeStartElement(coreXmlWriter, DIV); //d2-3-s
			writeAttribute(coreXmlWriter, "id", "submenu_3");
			writeTOC(coreXmlWriter, totItems);
			writeEndElement(coreXmlWriter); //d2-3-e
			
			writeStartElement(coreXmlWriter, DIV); //d2-4-s
			writeAttribute(coreXmlWriter, "id", "submenu_4");
			writeTOC(coreXmlWriter, tFileItems);
			writeEndElement(coreXmlWriter); //d2-4-e
		
		writeEndElement(coreXmlWriter); //d2-e 
		
		//write main frame div
		writeStartElement(coreXmlWriter, DIV); //d3-s
		writeAttribute(coreXmlWriter, "id", "main_div");
		// 84% here plus the 15% menu width in writeCoreClassesInCss leaves 1% for the float gap.
		writeAttribute(coreXmlWriter, "style", "float:right; width:84%;");	
		writeAttribute(coreXmlWriter, "align", "left");	
		writeEndElement(coreXmlWriter); //d3
			
		writeEndElement(coreXmlWriter); //body
		writeEndElement(coreXmlWriter); //html
	}

	//writes the classes corresponding to the core in the main css
	private void writeCoreClassesInCss(String mainMenuId, String subMenuId) {
		
		// Sizes pair up: main menu height 2% plus submenu height 98% fill the page, and both menus
		// are 15% wide.
		String content = "";
	
		content +=  
					"\n#" + mainMenuId + "\r\n" +
					"{" + "\r\n" +
					"border-bottom:1px solid #000000;" + "\r\n" +
					"height:2%;\t" + "\r\n" + 
					"position:relative;" + "\r\n" +
					"width:15%;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + mainMenuId + " a" + "\r\n" +
					"{" + "\r\n" +
					"padding-left:5px;\t" + "\r\n" +
					"padding-right:5px;" + "\r\n" +
					"font-weight:bold;" + "\r\n" +
					"position:absolute;" + "\r\n" +
					"bottom:-1px;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + subMenuId + "\r\n" +
					"{" + "\r\n" +
					"background-color:#EEEEEE;" + "\r\n" +
					"width:15%;" + "\r\n" +
					"height:98%;" + "\r\n" +
					"overflow:scroll;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + mainMenuId + " " + ".activeMenuItem" + "\r\n" +
					"{" + "\r\n" +
					"border-left:1px solid #000000;" + "\r\n" +
					"border-top:1px solid #000000;" + "\r\n" +
					"border-right:1px solid #000000;" + "\r\n" +
					"background-color: #EEEEEE;" + "\r\n" + 
					"cursor:pointer;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + mainMenuId + " " + ".inactiveMenuItem" + "\r\n" +
					"{" + "\r\n" +
					"color: #000;" + "\r\n" +
					"cursor:pointer;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + subMenuId + " a" + "\r\n" +
					"{" + "\r\n" +
					"text-decoration:none;" + "\r\n" +
					"font-size:0.9em;" + "\r\n" +
					"}" + "\r\n" +
					
					"#" + subMenuId + " a:hover" + "\r\n" +
					"{" + "\r\n" +
					"color: #FF0000;" + "\r\n" +
					"}";
		writeToCssFile(content, cssWriterTemplateStyles);
	}
	
	//writes the main menu buttons
	private void writeMainMenu() {
		// Only the texts are written here; which submenu each link shows depends on its position,
		// matched to submenu_1 to submenu_4.
		writeStartElement(coreXmlWriter, "a"); 
		writeCharacters(coreXmlWriter, "TOC"); 
		writeEndElement(coreXmlWriter);
		
		writeStartElement(coreXmlWriter, "a"); 
		writeCharacters(coreXmlWriter, "TOF"); 
		writeEndElement(coreXmlWriter);
		
		writeStartElement(coreXmlWriter, "a"); 
		writeCharacters(coreXmlWriter, "TOT"); 
		writeEndElement(coreXmlWriter);
		
		writeStartElement(coreXmlWriter, "a"); 
		writeCharacters(coreXmlWriter, "Files"); 
		writeEndElement(coreXmlWriter);	
	}
	
	
	//writes a toc in the supplied writer
	private void writeTOC(XMLStreamWriter xmlWriter, List<Item> items) {
		writeStartElement(xmlWriter, "ul");
		writeAttribute(xmlWriter, "style", "list-style-type: none");
		for(Item item: items)
		{
			writeStartElement(xmlWriter, "li");
				writeStartElement(xmlWriter, "a");
				// An empty anchor passes null to loadFile, so the whole file is opened rather than
				// a spot in it.
				if(item.anchor.length() == 0)
					writeAttribute(xmlWriter, "href", "javascript:loadFile('" + item.containerFilePath + "', null);");
				else
					writeAttribute(xmlWriter, "href", "javascript:loadFile('" + item.containerFilePath + "', '" + item.anchor + "');");
				// tocClassName is used for every list this writes, including figures, tables and
				// files.
				if(tocClassName.length() != 0)
					writeAttribute(xmlWriter, "class", tocClassName);
				writeCharacters(xmlWriter, item.content);
				writeEndElement(xmlWriter);
				writeEndElement(xmlWriter);
		}
		writeEndElement(xmlWriter);
	}
	
	
	private void copyCoreAsMainInOutput()
	{
		// Skipped without error if the core file does not exist. A failed copy is thrown, unlike
		// the logged failures elsewhere in finalizing.
		try {
			//Copy temporary file as target file
			if(FileUtils.fileExists(coreOutputPath))
				FileUtils.copyFile(coreOutputPath, outpath);
		}
		catch(IOException ex)
		{
			throw new OutputException( Messages.getInstance().getMessage( "output.html.error.copy_file",
					new String [] { coreOutputPath, outpath }), ex  );			
		}
	}
	
	/* Change references to a toc item from a file to another */
	private void changeTocItemReference(List<Item> items, String originalFilePath, String newFilePath)
	{
		for(Item item: items)
		{
			// Exact string match; every item pointing at the old path is moved, not just the
			// first.
			if(item.containerFilePath.equals(originalFilePath))
				item.containerFilePath = newFilePath;
		}
	}
	
	/*
	 * Replaces paths and content with relative ones
	 */ 
	private void replacePaths(List<Item> items, String newRelativePath, String fileAbsolutePath)
	{
		for(Item item: items)
		{
			if(item.containerFilePath.equals(fileAbsolutePath))
			{
				item.containerFilePath = newRelativePath;
				// File entries have no anchor, so their shown text becomes the new relative path.
				if(item.anchor.length() == 0 )
					item.content = newRelativePath;
			}
		}
	}
	
	//change references to a file in the links hash
	private void changeHyperlinkReferences(String oldFileName, String newFileName)
	{
		HyperlinkObj hyperlinkObj = null;
		Map.Entry<String, HyperlinkObj> pairs = null;
		for (Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet()) {
	    	   pairs = entry;
	    	   hyperlinkObj = pairs.getValue();
	    	   // Exact string match; all links into the old file are moved.
	    	   if(hyperlinkObj.associatedFilePath.equals(oldFileName)) {
	    		   hyperlinkObj.associatedFilePath = newFileName;
	    	   }
		}
	}
}

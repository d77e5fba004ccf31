/*
 * Writes a template-driven document as XHTML through StAX writers, producing an HTML file at the
 * output path, a CSS file beside it and, when split output is on, a core menu page, script files
 * and per-section pages in numbered folders. setOutput reads the output properties,
 * initializeSession opens the CSS writers and the main frame, and the begin, end and put callbacks
 * then write elements into currentFrame. createStyle hands each format and this driver to
 * DriverHelpers.parseFormat, and the property handlers append CSS declarations to a temporary
 * template-styles file, while cell border handlers collect text for separate default-cell rules.
 * Regions and the tables of contents, figures and tables go to their own temporary frames and are
 * spliced in by createFinalTempFile wherever an RPE_FRAME placeholder was written. finalizeSession
 * closes every writer, merges the CSS temporary files, resolves split pages and copies the results
 * to the target.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Style;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverCommands;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a document as XHTML through StAX writers. Without split the body goes to one temporary
 * file that is copied to the target at the end. With split a separate core page holds the menus,
 * and links.js maps link ids to files.
 * <p>
 * Turns template format properties into CSS declarations written to cssWriterTemplateStyles.
 * Properties with no HTML counterpart have empty handlers and produce nothing. Every value must be
 * non-null, since handlers call methods on it directly.
 * <p>
 * This output driver maps template property names to handler calls. For cell border styles it
 * builds CSS declaration text.
 */
public class HtmlDriver implements IOutputDriver {
		
	/**
	 * Extension given to each split page when handleSolvedSplitFiles copies it from its temporary
	 * file into an output folder.
	 */
	private static final String HTML_EXTENSION = ".html";
	private static final String UNDERSCORE = "_";
	private static final String SLASH = "/";
	private static final String DIV = "div";
	/**
	 * Separate css file writers for default styles and template styles
	 */
	private Writer cssWriter = null;
	/**
	 * Temporary file for the DeffCell rules built by handleDefaultCellStyle; handleCssTempFiles
	 * copies its lines into the main CSS before the template-styles file, so default cell rules
	 * come first in the output.
	 */
	private Writer cssWriterDefaultStyles = null;
	// css classes
	private Writer cssWriterTemplateStyles = null;
	/**
	 * Opened only by createLinksJS, which writeHyperlinksJS calls in split mode when at least one
	 * internal hyperlink was recorded; stays null if the file cannot be created.
	 */
	private Writer linksJSWriter = null;
	private File cssFileDefaultStyles = null;
	private File cssFileTemplateStyles = null;
	/**
	 * Shared by every instance; getTempName adds its next int to the current millisecond so that
	 * two names made in the same millisecond still differ.
	 */
	private static final Random random = new Random();
	/**
	 * Cleared while the current table cell lies inside a merged group without being its first
	 * cell; every write wrapper checks canWriteToFile, so content meant for covered cells is
	 * dropped. It stays as set until the next begin or end call of a cell, row or table recomputes
	 * it.
	 */
	private boolean canWrite = true;
	/**
	 * While either flag is set, canWriteToFile returns false and nothing is written to any frame,
	 * so page header and footer content never reaches the HTML.
	 */
	private boolean isInHeaderSection = false;	
	private boolean isInFooterSection = false;	
	/**
	 * Maps each format already turned into CSS to its element name and class string;
	 * processStyleFormatting and processStyles look here first so an identical format reuses its
	 * class instead of writing a new rule.
	 */
	private Map<Feature,ElementStyle> stylesUsed = new HashMap<Feature,ElementStyle>();
	/** for formatting wrapper element class names */
	private int classNumber = 0;
	//TOC item ID counter
	private int tocItemId = 0;
	/**
	 * The style names counted as TOC entries, filled by registerTOCStyles with "1" up to the TOC
	 * level; isTocStyle compares normalized style names against it.
	 */
	private ArrayList<String> tocStyleNames = new ArrayList<String>();
	/**
	 * Maps each original image path to its relative path under img, so prepareImage copies an
	 * image only once and later uses reuse the same file.
	 */
	private Map<String, String> usedImages = new HashMap<String, String>();

	//references to frames by frame path
	private Map<String, Frame> framesMap = new HashMap<String, Frame>();
	/**
	 * putHyperlink, putIncludeFile and handleProperty skip a value that equals this field.
	 */
	private String ALTAIR_NONE_VALUE = "";
		
	/** The template. */
	private Template template = null;
	
	/**
	 * Tells handleSplitPoint which kind of break started a new page; INSERTSECTION changes the
	 * last flag passed to DriverCommands.handleElementsStack when open elements are closed and
	 * reopened.
	 */
	private enum SplitPointCases {SECTIONBREAK, PAGEBREAK, INSERTSECTION};
	
	/**
	 * Frames holding the table of contents, figures and tables; startDocument creates them only
	 * when output is not split, so in split mode they stay null and entries go to the Item lists
	 * instead.
	 */
	private Frame toc = null;
	private Frame tof = null;
	private Frame tot = null;
	
	/** The output. */
	private RPEOutput output = null;
	
	/**
	 * Full target path; setOutput appends ".htm" when it has no extension, and the non-split
	 * result or the split core page is copied here.
	 */
	private String outpath = null;
	
	/** Output directory */
	private String outputDir = null;
	
	/**
	 * After processStyleFile succeeds this holds only the bare file name of the stylesheet copied
	 * into outputDir, which writeStylesheets links with a prefix or "../".
	 */
	private String stylesheet = null;
	
	/** Css file name. */
	private String cssName = null;
	
	/**
	 * The generated hrefs call loadFile with linksJSMapVar["id"], so the variable name written
	 * into links.js and the one used in putHyperlink must stay the same.
	 */
	private String linksJSFileName = "links.js";
	private String linksJSMapVar = "linksJSMapVar";
	/** white space substitute. */
	private String whiteSpaceSubstitute = "";
	
	private OutputSession session = null;
	
	/**
	 * Set when a paragraph, TOC item or hyperlink opened a TOC entry that is still open: in
	 * non-split mode an li and a are open in the toc frame, and an anchor is open in the current
	 * frame. Every block-level begin call closes these first.
	 */
	private boolean paragraphIsTocItemAndMustBeHandled = false;
	/**
	 * Set by beginText when the text style is a TOC style and consumed by the next putText, which
	 * opens and closes a whole TOC entry and resets it.
	 */
	private boolean textIsTocItem = false;
	private boolean numberedParagraphListIsWritten = false;
		
	/**
	 * Nesting depth of lists, raised by beginList and lowered by endList.
	 */
	private int listLevel = 0;	
	/**
	 * Taken from the "numbered headings" output property; when set, a paragraph with a numeric
	 * style name and no level number is numbered at its heading level.
	 */
	private boolean headingsMustBeNumbered = false;
	
	/**
	 * Ten counters, one per heading level; index i-1 holds the current number of level i, and
	 * beginParagraph raises one counter and zeroes the deeper ones.
	 */
	private ArrayList<Integer> headingNumberingArray = new ArrayList<Integer>();
	
	/**
	 * A single accumulator is shared by all the cell border style handlers. Declarations from
	 * successive calls pile up in one string until handleDefaultCellStyle writes and clears it.
	 */
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass();
	/**
	 * For each table number, maps a column number to the width class given to its cells; beginCell
	 * allocates a class the first time a column is seen and endTable writes each class's width
	 * rule.
	 */
	private Map<Integer, Map<Integer, String>> tableWidthMap = new HashMap<Integer, Map<Integer, String>>(); //Map<TableNumber, Map<ColumnNumber,ClassName>>
	/**
	 * For each table number, the DeffCell class names its cells must carry, collected by
	 * beginTable from the table's own classes.
	 */
	private Map<Integer, List<String>> tableDefaultCellMap = new HashMap<Integer, List<String>>(); //Map<TableNumber, List<styles>>
	/**
	 * Maps a class name to the DeffCell class written for it, so beginTable can find the default
	 * cell rule that belongs to a table's class.
	 */
	private Map<String, String> tableDefaultFormatMap = new HashMap<String, String>();
	/**
	 * Class set on TOC links when a table of contents frame exists; writeTOC also applies it to
	 * every menu list in the core page.
	 */
	private String tocClassName = ""; 
	//the class names for the table of figure table of tables
	private String totClassName = ""; 
	private String tofClassName = ""; 

	// xml factory
	private XMLOutputFactory xmlOutputFactory = null; 
	/**
	 * Created afresh in each createFinalTempFile call and reused by
	 * writeFrameContentInFinalDocument, so that method only works once a createFinalTempFile call
	 * has set it.
	 */
	private XMLInputFactory xmlInputFactory = null; 
	//output file writers
	private XMLStreamWriter mainXmlWriter = null;
	/**
	 * Replaced by createMainFrame at every split point, after closeMain has closed the previous
	 * stream.
	 */
	private OutputStream mainOutputStream = null;
	
	//if there is splitting, we need the core file where we can take contents
	private XMLStreamWriter coreXmlWriter = null;
	private OutputStream coreOutputStream = null;
	
	//side arguments
	private Frame currentFrame = null;
	/**
	 * The frame for body text; currentFrame points here except while a region frame is the target.
	 */
	private Frame mainFrame = null;
	
	// regions
	private String RPE_FRAME = "RPE_FRAME";
	/**
	 * These attribute names mark RPE_FRAME placeholder elements; each attribute value is a
	 * framesMap key whose frame content createFinalTempFile inserts in place of the placeholder.
	 */
	private String KEY_TOC_NAME = "KEY_TOC_NAME";
	private String KEY_TOF_NAME = "KEY_TOF_NAME";
	private String KEY_TOT_NAME = "KEY_TOT_NAME";
	private String KEY_REGION_NAME = "KEY_REGION_NAME";
	/**
	 * Element ids shared by the core page markup, the inline menu script and the CSS of
	 * writeCoreClassesInCss; changing one means changing all three.
	 */
	private String MAINMENUID = "mainMenu"; 
	private String SUBMENUID = "submenu";
	/**
	 * Temporary file of the current main frame; in non-split mode it is read by
	 * createFinalTempFile and deleted by deleteSourceFiles.
	 */
	private String mainOutputPath = "";
	private String coreOutputPath = "";
	
	// split output properties
	private boolean split = false;
	/**
	 * Number that controls when handleSolvedSplitFiles starts a new output folder; setOutput
	 * replaces zero with 500.
	 */
	private int maxFilesPerFolder = 500;

	/**
	 * When set, the html element gets dir="rtl".
	 */
	private boolean isBidi = false;
	
	/**
	 * Closes and reopens the elements open in the body zone around a split point.
	 */
	private DriverCommands driverCommands = new DriverCommands();
	//List of the frames that haven't been solved yet
	private List<Frame> unsolvedSplitFrames = new ArrayList<Frame>();
	
	//script file for the contents 
	private String scriptFilePath = "";
	//css file for the contents
	private String scriptCssFilePath = "";
	
	/**
	 * Passed to writeEntityRef, which writes it between "&" and ";", giving a numeric character
	 * reference used to indent TOC entries.
	 */
	private String SPACE = "#160";
	
	//prefix for the script file references
	private String prefix = ""; //prefix used in the stylesheet links
	/**
	 * Built by setOutput from the username, password and cookies output properties and used to
	 * fetch a stylesheet that is not a local file.
	 */
	private Credential credential = null;
	
	//get temp name
	private String getTempName() {
		// Millisecond time joined to a random int, for example "12345_-678"; the int may be
		// negative. Used for folder names, frame keys and hyperlink ids.
		return System.currentTimeMillis() + "_" + random.nextInt();		
	}
	
	/**
	 * Entries for the four menu lists of the core page in split mode; tFileItems gets one entry
	 * per split page with an empty anchor.
	 */
	private List<Item> tocItems = new ArrayList<Item>();
	private List<Item> tofItems = new ArrayList<Item>();
	private List<Item> totItems = new ArrayList<Item>();
	private List<Item> tFileItems = new ArrayList<Item>();
	
	// special CSS properties, written as "key : value" lines
	private Map<String, String> specialProperties = new HashMap<String, String>();
	
	/**
	 * anchor holds the TOC id. content gathers text through handleTocItem when output is split.
	 * A link entry for the table of figures, table of tables or file list; fields default to empty
	 * strings, so no field is ever null unless passed in as null.
	 */
	private class Item {
		private String anchor = "";
		private String content = "";
		private String containerFilePath = "";
		
		/**
		 * The anchor is written after "#" style ids such as "#5"; an empty anchor makes writeTOC
		 * load the file without jumping, and replacePaths shows the path as the entry text.
		 */
		public Item(String tocId, String containerFilePath) {
			this.anchor = tocId;
			this.containerFilePath = containerFilePath;
		}
	}

	//hyperlink objects by generated id
	private Map<String, HyperlinkObj> hyperlinkObjects = new HashMap<String, HyperlinkObj>();
	
	// hyperlinks
	private class HyperlinkObj {
		/**
		 * Empty until a bookmark with the same anchor is found, either already recorded when the
		 * link is written or later through fillHyperlinkAssociatedFiles.
		 */
		private String associatedFilePath = "";
		private String anchor = "";
		
		public HyperlinkObj(String anchor) {
			this.anchor = anchor;
		}
	}
	/**
	 * Every bookmark written in split mode with the frame file it landed in, searched by
	 * putHyperlink to tell which file an internal link targets.
	 */
	private List<BookmarkObj> bookmarkObjects = new ArrayList<BookmarkObj>();
	
	// bookmarks
	private class BookmarkObj {
		private String associatedFilePath = "";
		private String anchor = "";
		
		public BookmarkObj(String anchor) {
			this.anchor = anchor;
		}
	}
	/**
	 * Holds the CSS declaration text collected for the default cell style. The handlers only ever
	 * append to content; handleDefaultCellStyle clears it.
	 * Collects cell style declarations as text. Each one is preceded by a CRLF.
	 */
	private class CssSubclass {
		String content = "";
	}
	
	/**
	 * Mutable holder so processStyleFormatting can change the element name, for example from "p"
	 * to "h2", and the caller writes the changed name.
	 */
	private class Tag {		
		String name = null;
		
		public Tag(String name) {
			this.name = name;
		}
	}
	
	/**
	 * Replaced by a new instance at the start of each createStyle call; the border handlers set
	 * its flags and handleBorders supplies the missing style or width of each side.
	 */
	private Borders borders = null;
	
	/**
	 * One style flag and one width flag per side, all false until a handler sets them.
	 */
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
	 * One output file: its XML writer, stream and path, plus the paths of region files it refers
	 * to. Each region has one. filePath is read back when frames are merged into the final
	 * document.
	 */
	private class Frame {		
		private XMLStreamWriter xmlWriter = null;
		private OutputStream outputStream = null;
		private String filePath = "";
		/**
		 * Set by beginRegion when a region placeholder is written into this frame;
		 * solveFinalSplitFiles merges only frames with this flag set.
		 */
		private boolean hasRegions = false;
		/**
		 * Paths of the region frames whose placeholders appear in this frame, used to repoint TOC
		 * entries that were recorded in those region files to the merged file.
		 */
		private List<String> regionsFiles = new ArrayList<String>();
		
		public Frame(XMLStreamWriter xmlWriter, OutputStream outputStream, String filePath) {
			this.xmlWriter = xmlWriter;
			this.outputStream = outputStream;
			this.filePath = filePath;
		}		
	}
	
	//initializes the heading numbering array
	private void initHeadingNumberingArray() {
		// Appends ten zero counters, one per heading level, to the list that beginParagraph
		// indexes by level.
		for (int i = 1; i <= 10; i ++) {
			headingNumberingArray.add(0);
		}
	}
	
	//creates the core frame
	private void createCore() {
		// Core page of split output: a temporary file with its own UTF-8 XML writer, filled only
		// by writeCore at the end and copied to outpath.
		coreOutputPath = FileUtils.getTempFileName("tpe");
		
		try {
			coreOutputStream = new FileOutputStream(coreOutputPath);					
		} catch (FileNotFoundException e) {
 			throw new OutputException( Messages.getInstance().getMessage( "output.html.error.file_not_found",
					new String [] { coreOutputPath }), e );					
		}
	
		// After the try the stream is set unless an exception was thrown, so this check always
		// passes when reached.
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
	
	
	/**
	 * Stores the session only; setOutput needs it when the stylesheet must be fetched by URL.
	 */
	@Override
	public void setSession(OutputSession session) {
		this.session = session;
	}

	/**
	 * Relies on setOutput having set outpath, outputDir, split and isBidi. Opens the CSS writers
	 * and the main frame, the core frame in split mode, and writes the start of html, the head and
	 * the start of body, leaving body open for the content callbacks.
	 */
	@Override
	public void initializeSession(OutputSession session) {

		this.session = session;
		
		if(split)
		{
			try {
				// If the product home cannot be found the path stays empty, and writeCore then
				// writes the menu script inline instead of linking script.js.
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
				// The script and its CSS are copied next to the output because writeCore links
				// them by relative name with the prefix.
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
		
		// Must exist before createMainFrame and createCore, which both ask it for writers.
		xmlOutputFactory = XMLOutputFactory.newInstance();
		
		//initialize numbering array, ten zero elements
		initHeadingNumberingArray();
		
		//create the main css
		createMainCss();
		//create the temporary css files
		createTempCssFiles();
				
		// Content callbacks write to currentFrame, so it must point at the new main frame before
		// the html element is written.
		createMainFrame();
		currentFrame = mainFrame;
		
		//create the core frame
		if (split) {
			// The first split page is the initial main frame; its file entry has an empty anchor
			// so the Files menu loads it from the top.
			createCore();
			unsolvedSplitFrames.add(mainFrame);
			Item tFileItem = new Item("", currentFrame.filePath);
			tFileItems.add(tFileItem);
		} 
		//start writing document

		writeStartElement(currentFrame.xmlWriter, "html");
		
		// The dir attribute must follow the html start tag directly, before any child is written.
		if(isBidi) //handle bidi support
			writeAttribute(currentFrame.xmlWriter, "dir", "rtl");
		
		//write meta, links, styles
		if (split)
			writeHeadContent(false);			
		else 
			writeHeadContent(true);	

		// Left open; finalizeSession or handleSplitPoint writes the matching end tag.
		writeStartElement(currentFrame.xmlWriter, "body");		
	}

	
	//creates the main frame
	private void createMainFrame() {
		// Creates a new temporary file and writer and makes them mainFrame; callers must set
		// currentFrame themselves.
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
		// Frame keeps the same writer and stream as mainXmlWriter and mainOutputStream, which
		// closeSourceFiles and closeMain close.
		mainFrame = new Frame(mainXmlWriter, mainOutputStream, mainOutputPath);		
	}
	
	/**
	 * Order matters: TOC lists and the body and html elements are closed first, then
	 * closeSourceFiles ends every frame's root and closes the files so createFinalTempFile can
	 * read them. handleCssTempFiles copies the temporary CSS before closeCss; in split mode
	 * closeCss waits until writeCore has written the menu classes into the same CSS writer.
	 */
	@Override
	public void finalizeSession() {
		// The end tags below must go to the main frame, whatever region frame was last the target.
		currentFrame = mainFrame;
		endToc();
		endTof();
		endTot();
		writeEndElement(currentFrame.xmlWriter); //wr>body
		writeEndElement(currentFrame.xmlWriter); //wr>html
		// XMLStreamWriter.close leaves the underlying stream open, so closeSourceFiles closes
		// writers and streams separately.
		closeSourceFiles();
		handleCssTempFiles();		
		if (!split)
			closeCss();
		
		if (split) {
			// Frames with regions are merged into new files here; the returned list gives the
			// final file of each split page in page order.
			List<File> solvedSplitFiles = solveFinalSplitFiles();
			
			// Item and hyperlink paths are rewritten to output-relative paths here, so this must
			// run before writeHyperlinksJS and writeCore print them.
			handleSolvedSplitFiles(solvedSplitFiles);
			//Write links.js
			writeHyperlinksJS();
			//Update core object
			writeCore();
			// The core page must be closed before copyCoreAsMainInOutput reads its file.
			closeCss();
			closeCore();
			//Copy core.html as main.html in the output directory
			copyCoreAsMainInOutput();
			//Delete temporary split files
			deleteUnsolvedSplitFiles(unsolvedSplitFrames);	
			// In split mode the core page, not a merged main file, becomes the output, so all
			// temporary page files are removed after being copied into output folders.
			deleteSolvedSplitFiles(solvedSplitFiles);
			try {
				// File.delete reports failure by returning false; only a SecurityException reaches
				// the catch.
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
				// The merged temporary file was copied to outpath just above and is no longer
				// needed.
				fileFinalTemp.delete();
			} catch(SecurityException e) {
				RPELog.getInstance().logMessage("3234", new String [] { mainOutputPath }, e, Messages.getInstance());				
			}
		}
			
		// Also removes region and TOC frame files, which in split mode were read during merging.
		deleteSourceFiles();
	}
	
	//creates the links.js file
	private void createLinksJS() {		
		// Written into outputDir because writeCore links it as "links.js" without a prefix.
		File linksJSFile = new File(outputDir, linksJSFileName);
		// Create a writer for the links.js file
		try {			
			linksJSWriter = new OutputStreamWriter(
					new FileOutputStream(linksJSFile), Charset
							.forName("UTF-8"));
		}
		catch(FileNotFoundException e)
		{
			RPELog.getInstance().logMessage("3235", new String [] { outputDir + "\\" + linksJSFileName }, e, Messages.getInstance());		
		}
	}
	
	//writes the hyperlinks.js
	private void writeHyperlinksJS() {
		
		// Writes a JavaScript object mapping each generated link id to its page path. With two
		// links the file reads var linksJSMapVar = {"a":"p1",CRLF"b":"p2"};, the counter leaving
		// the comma off the last pair. Nothing is written when there are no internal split links.
		if(hyperlinkObjects.size() > 0)
		{
			createLinksJS();
			try {
				if(linksJSWriter != null)
				{
					linksJSWriter.write("var " + linksJSMapVar + " = {");
					HyperlinkObj hyperlinkObj = null;
					String generatedId = "";
					int i=0;
					for (Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet()) {
						    i++;
							hyperlinkObj = entry.getValue();
							//set key as generatedId
						    generatedId = entry.getKey();
							// i equals the map size only on the final entry, which must not be
							// followed by a comma.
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
		// createLinksJS failed, the writer is null and nothing happens.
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
		
		// Writes the complete core page: head with meta, CSS links, menu script and links.js, then
		// a body holding the main menu, four submenu lists and an empty main_div that loadFile
		// fills. The script comes from script.js when its path was found in initializeSession,
		// otherwise it is written inline.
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
		writeAttribute(coreXmlWriter, "language", "javascript");
		writeAttribute(coreXmlWriter, "src", "links.js");
		writeEndElement(coreXmlWriter);   
		
		// When script.css was not located, the same menu rules are written into the main CSS file
		// instead.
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
		
		// On load the page builds the menu and loads the first split page, the first entry of
		// tFileItems, into main_div.
		if(tFileItems.size() > 0)
            writeAttribute(coreXmlWriter, "onLoad", "javascript:initMenu();" + "loadFile('" + tFileItems.get(0).containerFilePath + "', null)");
		
		// The menu script reads the a elements of this div in order and numbers them mainMenuItem1
		// to mainMenuItem4.
		writeStartElement(coreXmlWriter, DIV); //d1
		writeAttribute(coreXmlWriter, "id", MAINMENUID);
		
		writeMainMenu();
		
		writeEndElement(coreXmlWriter); //d1
		
		//write submenu div
		writeStartElement(coreXmlWriter, DIV); //d2-s
		// Holds one list per menu entry; showHide turns mainMenuItemN into submenu_N, so these ids
		// and the anchor order in writeMainMenu must stay in step.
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
		// loadFile sets this div's innerHTML to the fetched page, so it is written empty.
		writeAttribute(coreXmlWriter, "id", "main_div");
		writeAttribute(coreXmlWriter, "style", "float:right; width:84%;");	
		writeAttribute(coreXmlWriter, "align", "left");	
		writeEndElement(coreXmlWriter); //d3
			
		writeEndElement(coreXmlWriter); //body
		writeEndElement(coreXmlWriter); //html
	}

	//writes the classes corresponding to the core in the main css
	private void writeCoreClassesInCss(String mainMenuId, String subMenuId) {
		
		// Rules for the menu bar, submenu panel and active and inactive menu items, keyed by the
		// ids passed in; used only when script.css is not available.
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
		// Goes to the main CSS writer, so this must run before closeCss.
		writeToCssFile(content, cssWriter);
	}
	
	//writes the main menu buttons
	private void writeMainMenu() {
		// Four anchors in the order TOC, TOF, TOT, Files, matching submenu_1 to submenu_4; the
		// script attaches the handlers and ids.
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
		// Writes an unbulleted list with one link per item, each calling loadFile with the item's
		// file and anchor; the link text is item.content.
		writeStartElement(xmlWriter, "ul");
		writeAttribute(xmlWriter, "style", "list-style-type: none");
		for(Item item: items)
		{
			writeStartElement(xmlWriter, "li");
				writeStartElement(xmlWriter, "a");
				// An empty anchor passes null, so loadFile loads the page without jumping to an
				// anchor.
				if(item.anchor.length() == 0)
					writeAttribute(xmlWriter, "href", "javascript:loadFile('" + item.containerFilePath + "', null);");
				else
					writeAttribute(xmlWriter, "href", "javascript:loadFile('" + item.containerFilePath + "', '" + item.anchor + "');");
				if(tocClassName.length() != 0)
					writeAttribute(xmlWriter, "class", tocClassName);
				// Content may be empty, for example a TOC item whose text never came, giving a
				// link with no text.
				writeCharacters(xmlWriter, item.content);
				writeEndElement(xmlWriter);
				writeEndElement(xmlWriter);
		}
		writeEndElement(xmlWriter);
	}
	
	
	/**
	 * Copies the finished core page to outpath; a missing core file means nothing is copied.
	 */
	private void copyCoreAsMainInOutput()
	{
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
		// Every item whose file path equals the old path is moved to the new one; other items are
		// untouched.
		for(Item item: items)
		{
			if(item.containerFilePath.equals(originalFilePath))
				item.containerFilePath = newFilePath;
		}
	}
	
	/*
	 * Replaces paths and content with relative ones
	 */ 
	private void replacePaths(List<Item> items, String newRelativePath, String fileAbsolutePath)
	{
		// Items recorded in the given absolute file now point at the relative path; a file entry
		// has an empty anchor, so its shown text becomes that path too.
		for(Item item: items)
		{
			if(item.containerFilePath.equals(fileAbsolutePath))
			{
				item.containerFilePath = newRelativePath;
				if(item.anchor.length() == 0 )
					item.content = newRelativePath;
			}
		}
	}
	
	//change references to a file in the links hash
	private void changeHyperlinkReferences(String oldFileName, String newFileName)
	{
		// Repoints every recorded internal hyperlink whose file equals the old name.
		HyperlinkObj hyperlinkObj = null;
		for (Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet()) {
	    	   hyperlinkObj = entry.getValue();
	    	   if(hyperlinkObj.associatedFilePath.equals(oldFileName)) {
	    		   hyperlinkObj.associatedFilePath = newFileName;
	    	   }
		}
	}
	
	/**
	 * Returns one file per split page in order. A page with regions is merged through
	 * createFinalTempFile into a new temporary file, and every TOC, figure, table and file entry
	 * and hyperlink that pointed at the page, plus TOC, figure and table entries recorded in its
	 * regions, is repointed there. A page without regions keeps its own file.
	 */
	private List<File> solveFinalSplitFiles()
	{
		File file = null;
		
		List<File> listFilesFinal = new ArrayList<File>();

        for (Frame frame : unsolvedSplitFrames) 
        {        		       	
			// Only frames with a region placeholder need merging; others already hold their
			// complete content.
			if (frame.hasRegions == true)
			{
				//pass filePath and return finalTempFilePath
				file = createFinalTempFile(frame.filePath);
				
				// Entries were recorded with the unmerged page path, which the merged copy
				// replaces.
				changeTocItemReference(tocItems, frame.filePath, file.getAbsolutePath());
				changeTocItemReference(tofItems, frame.filePath, file.getAbsolutePath());
				changeTocItemReference(totItems, frame.filePath, file.getAbsolutePath());

				changeTocItemReference(tFileItems, frame.filePath, file.getAbsolutePath());
				
				//must now search all TOC items referencing one of the region files and change them			
	        	for (String regionFile : frame.regionsFiles) 
	        	{
	        		// Entries recorded while a region frame was the target carry that region's
	        		// file path; after merging they live in the page's merged file.
	        		changeTocItemReference(tocItems, regionFile, file.getAbsolutePath());
					changeTocItemReference(tofItems, regionFile, file.getAbsolutePath());
					changeTocItemReference(totItems, regionFile, file.getAbsolutePath());	        		
				}
	        	
				changeHyperlinkReferences(frame.filePath, file.getAbsolutePath());
			}
			else
				file = new File(frame.filePath);
			
			// The list stays in page order, which handleSolvedSplitFiles uses when counting files
			// into folders.
			listFilesFinal.add(file);		
		}
        
        return listFilesFinal;
	}
	
	/**
	 * Removes the temporary file of every split page; failures other than a SecurityException pass
	 * silently through File.delete returning false.
	 */
	private void deleteUnsolvedSplitFiles(List<Frame> frames)
	{
        for (Frame frame : frames) 
        {
        	try
        	{
        		File fileCurrent = new File(frame.filePath);
        		fileCurrent.delete();
        	}
        	catch (SecurityException exc)
        	{
        		RPELog.getInstance().logMessage("3239", new String[] {frame.filePath}, exc, Messages.getInstance());
        	}
		}
	}
	
	/**
	 * For pages without regions the file equals the page's own temporary file, already removed by
	 * deleteUnsolvedSplitFiles, so delete just returns false.
	 */
	private void deleteSolvedSplitFiles(List<File> listFilesFinal)
	{
		for (File file : listFilesFinal) 
		{
			try
			{
				file.delete();
			} catch (SecurityException exc)
			{
				RPELog.getInstance().logMessage("3240", new String[] {file.getAbsolutePath()}, exc, Messages.getInstance());
			}
		}
	}
	
	/**
	 * Deletes the current main output file and the files of all entries in framesMap.
	 */
	private void deleteSourceFiles()
	{
		// In split mode this is the last page's temporary file, which deleteUnsolvedSplitFiles may
		// already have removed; the existence check guards that case.
		if (FileUtils.fileExists(mainOutputPath))
		{
			try 
			{
				File fileCurrent = new File(mainOutputPath);
				fileCurrent.delete();
			} 
			catch (SecurityException exc)
			{
				RPELog.getInstance().logMessage("3241", new String[] {mainOutputPath}, exc, Messages.getInstance());
			}
		}
		// framesMap holds region frames and, when not split, the TOC, figures and tables frames,
		// all temporary.
		for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
		{
			if (FileUtils.fileExists(region.getValue().filePath))
			{
				try
				{
					File fileCurrent = new File(region.getValue().filePath); 
					fileCurrent.delete();
				} 
				catch (SecurityException exc)
				{
					RPELog.getInstance().logMessage("3242", new String[] {region.getValue().filePath}, exc, Messages.getInstance());
				}
			}
		}
	}
	
	/**
	 * A missing merged file means nothing is copied; a copy failure stops the run with an
	 * OutputException.
	 */
	private void copyFinalTempToOutputTarget(File fileFinalTemp)
	{
		try
		{
			if (FileUtils.fileExists(fileFinalTemp.getAbsolutePath()))
				FileUtils.copyFile(fileFinalTemp.getAbsolutePath(), outpath);
		} 
		catch (IOException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.copy_file", new String[] {fileFinalTemp.getAbsolutePath(), outpath}), exc);
		}
	}
	
	/**
	 * This method receives a list of files which must be copied to the output target location.
	 * Any html references to those files stored previously in the toc items
	 * will be repointed to the new target location.
	 */
	private void handleSolvedSplitFiles(List<File> listFilesFinal)
	{
		// Copies each final page into a timestamped folder under outputDir as name.html and
		// repoints entries and hyperlinks from the absolute temporary path to prefix plus the
		// relative path. For example a file abc.tmp goes to outputDir/T/abc.html and items that
		// pointed at it now point at prefix + "T/abc.html". If a folder cannot be created the
		// method returns and the remaining entries keep their temporary paths.
		int fileNumber = 0;

		String tempFolder = getTempName();
		
		// mkdir returns false when the folder exists or cannot be made; the random part of
		// getTempName makes the first case unlikely.
		if (!(new File(outputDir + File.separator + tempFolder)).mkdir())
		{
			return;
		}
		
		String relativePath = "";
		String fileCurrentFileSource = "";
		String fileCurrentFileTarget = "";
		
		for (File fileCurrent : listFilesFinal) 
		{
			// The counter is raised before the check, so with 500 the first folder holds files 1
			// to 499 and file 500 opens a new folder. setOutput keeps maxFilesPerFolder from being zero.
			fileNumber++;		
			if (fileNumber % maxFilesPerFolder == 0) 
			{
				tempFolder = getTempName();
				if (!(new File(outputDir + File.separator + tempFolder)).mkdir())
				{
					return;
				}
			}

			try
			{
				if (FileUtils.fileExists(fileCurrent.getAbsolutePath()))
				{
					// Uses "/" because this path ends up in links and script calls, not in file
					// system calls.
					relativePath = tempFolder + "/" + FileUtils.getFileNameNoExtension(fileCurrent.getName()) + HTML_EXTENSION;

					fileCurrentFileSource = fileCurrent.getAbsolutePath();
					fileCurrentFileTarget = outputDir + File.separator + tempFolder + File.separator + FileUtils.getFileNameNoExtension(fileCurrent.getName()) + HTML_EXTENSION;
					FileUtils.copyFile(fileCurrentFileSource, fileCurrentFileTarget);
				
					// Only entries whose file equals this page's absolute path change, so each
					// entry is rewritten once.
					replacePaths(tocItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					replacePaths(tofItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					replacePaths(totItems, prefix + relativePath, fileCurrent.getAbsolutePath());
									
					replacePaths(tFileItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					
					// Hyperlinks recorded with this page's absolute path now carry the relative
					// path that writeHyperlinksJS prints.
					changeHyperlinkReferences(fileCurrent.getAbsolutePath(), prefix + relativePath);
				}
			} 
			catch (IOException exc)
			{
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.copy_file", new String[] {fileCurrentFileSource, fileCurrentFileTarget}), exc);
			}
		}
	}
	
	/**
	 * Closes the ul opened by startToc when the toc frame is registered in framesMap; the same
	 * pattern is used for the figures and tables frames.
	 */
	private void endToc()
	{
		if (toc != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(toc))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}
	
	
	private void endTot()
	{
		if (tot != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(tot))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}

	private void endTof()
	{
		if (tof != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(tof))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}

	/**
	 * Reads the output properties before initializeSession runs. A stylesheet that is not a local
	 * file is fetched through the session's URL provider, so setSession must have been called
	 * first in that case. Missing properties keep their defaults.
	 */
	@Override
	public void setOutput(RPEOutput output)
	{
		this.output = output;
		Property prop = null;

		String username = "";
		String password = "";
		String cookies = "";
		
		// Username, password and cookies default to empty strings when absent or valueless.
		prop = output.getProperty("username");
		if (prop != null && prop.getValue() != null)
			username = prop.getValue().getRawValue();
		prop = output.getProperty("password");
		if (prop != null && prop.getValue() != null)
			password = prop.getValue().getRawValue();
		prop = output.getProperty("cookies");
		if (prop != null && prop.getValue() != null)
			cookies = prop.getValue().getRawValue();
		
		credential = new Credential(username, password, cookies);
		
		// System variables are expanded first; a path without extension, such as "out/report",
		// becomes "out/report.htm" and the property is updated so later readers see the final
		// name.
		prop = output.getProperty("path");
		if (prop != null)
		{
			outpath = prop.getValue().getRawValue();
			outpath = PropertyUtils.extractSystemVariables(outpath);
			String fileExtension = FileUtils.getFileExtension(outpath);
			if (fileExtension.equals(""))
			{
				outpath += ".htm";
				prop.setValue(new Value("", outpath));
			}
			
			outputDir = FileUtils.getFilePath(outpath);
		}
		
		// A local file is copied into outputDir by processStyleFile; anything else is cached
		// through the URL provider, copied to the cached name plus ".css" so processStyleFile's
		// extension check accepts it, and then processed.
		prop = output.getProperty("stylesheet");
		if (prop != null)
		{
			stylesheet = prop.getValue().getRawValue();
			stylesheet = PropertyUtils.extractSystemVariables(stylesheet);
			if (stylesheet != null && stylesheet.length() != 0) 
			{
				if (FileUtils.fileExists(stylesheet))
				{
					processStyleFile(stylesheet);
				}
				else
				{
		    		URLDataProvider provider = session.getUrlDataProvider();
		    		String newname = "";
		    		try 
		    		{
			    		stylesheet = provider.cacheResource(stylesheet, credential);
			    		newname = stylesheet + ".css";
			    		FileUtils.copyFile(stylesheet, newname);
			    		stylesheet = newname;

			    		processStyleFile(stylesheet);
		    		}
		    		catch(Exception e)
		    		{
		    			RPELog.getInstance().logMessage("3244", new String[] {stylesheet, newname}, e, Messages.getInstance());
		    		}
				}
			}
		}
		
		// Only "true" or "false", ignoring case, change the flag; other text leaves it as it was.
		Property propHeadingsMustBeNumbered = output.getProperty("numbered headings");		
		if (propHeadingsMustBeNumbered != null)
		{
			String numberedHeadings = propHeadingsMustBeNumbered.getValue().getRawValue();
			
			if (numberedHeadings != null && numberedHeadings.length() != 0) 
			{
				if (numberedHeadings.equalsIgnoreCase("true"))
				{
					headingsMustBeNumbered = true;
				}

				if (numberedHeadings.equalsIgnoreCase("false"))
				{
					headingsMustBeNumbered = false;
				}
			}			
		}
		
		// Split is off unless the property reads "true" ignoring case.
		Property propSplit = output.getProperty("split");
		if (propSplit != null)
		{
			String htmlSplit = propSplit.getValue().getRawValue();
			if (htmlSplit != null && htmlSplit.length() != 0) 
			{
				if (htmlSplit.equalsIgnoreCase("true"))
				{
					split = true;
				}
				else if (htmlSplit.equalsIgnoreCase("false"))
				{
					split = false;
				}
			}
		}
		
		Property propBidi = output.getProperty("bidi");
		if (propBidi != null)
		{
			String htmlBidi = propBidi.getValue().getRawValue();
			if (htmlBidi != null && htmlBidi.length() != 0) 
			{
				if (htmlBidi.equalsIgnoreCase("true"))
				{
					isBidi = true;
				}
				else if (htmlBidi.equalsIgnoreCase("false"))
				{
					isBidi = false;
				}
			}
		}
		
		// Unparsable text gives 500 through the parseInt default.
		Property propMaxFiles = output.getProperty("max files per folder");
		if (propMaxFiles != null)
		{
			String value = propMaxFiles.getValue().getRawValue();		
			maxFilesPerFolder = NumberUtils.parseInt(value, 500);
			// Zero would divide by zero when the split files are placed in folders.
			if (maxFilesPerFolder == 0)
				maxFilesPerFolder = 500;
		}
		
		// Prepended to CSS, script, image and page paths; absent gives an empty prefix.
		Property propPrefix = output.getProperty("prefix");
		prefix = PropertyUtils.getPropertyRawValue(propPrefix, "");
		prefix = prefix.trim();
	}
	
	/**
	 * Names the CSS after the output file, for example report.htm gives report.css; if that file
	 * already exists the current milliseconds are added to the name so it is not overwritten. A
	 * failure is logged and cssWriter stays null.
	 */
	private void createMainCss()
	{
		String outputName = FileUtils.getFileNameNoExtension(outpath);
		cssName = outputName + "." + "css";
		File cssFile = null;
		if ((new File(outputDir, cssName)).exists())
		{
			cssName = outputName + System.currentTimeMillis() + "." + "css";
		}
		cssFile = new File(outputDir, cssName);
		try 
		{		
			cssWriter = new OutputStreamWriter(new FileOutputStream(cssFile), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			RPELog.getInstance().logMessage("3245", new String[] {outputDir + "\\" + cssName}, exc, Messages.getInstance());
		} 
	}
	
	/**
	 * Two temporary UTF-8 files that handleCssTempFiles later appends to the main CSS, default
	 * cell rules first, then template rules; failures are logged and the writer stays null.
	 */
	private void createTempCssFiles()
	{
		String cssDefaultStyles = FileUtils.getTempFileName("tpe");
		cssFileDefaultStyles = new File(cssDefaultStyles);
		try 
		{		
			cssWriterDefaultStyles = new OutputStreamWriter(new FileOutputStream(cssFileDefaultStyles), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			RPELog.getInstance().logMessage("3434", new String[] {cssDefaultStyles}, exc, Messages.getInstance());
		} 
		
		String cssTemplateStyles = FileUtils.getTempFileName("tpe");
		cssFileTemplateStyles = new File(cssTemplateStyles);
		try 
		{		
			cssWriterTemplateStyles = new OutputStreamWriter(new FileOutputStream(cssFileTemplateStyles), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			RPELog.getInstance().logMessage("3435", new String[] {cssTemplateStyles}, exc, Messages.getInstance());
		}
	}
	
	/**
	 * Creates a temporary file for a region or TOC list and opens a root element, so the frame is
	 * one well-formed document; closeSourceFiles writes the matching end, and
	 * writeFrameContentInFinalDocument drops root when merging.
	 */
	private Frame createFrame()
	{
		String filePath = FileUtils.getTempFileName("tpe");
		
		OutputStream outputStream = null;
		XMLStreamWriter xmlWriter = null;
		
		try 
		{
			outputStream = new FileOutputStream(filePath);
		} catch (FileNotFoundException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_file", new String[] {filePath}), exc);
			
		}
		
		if (outputStream != null)
			try 
			{
				xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
			} catch (XMLStreamException exc)
			{
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), exc);
			}
		
		try 
		{
			// Written directly on the writer, so root is opened even while canWriteToFile is
			// false.
			xmlWriter.writeStartElement("root");
		} catch (XMLStreamException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_start_element", new String[] {"root"}), exc);
		}
		
		Frame frame = new Frame(xmlWriter, outputStream, filePath);
		
		return frame;
	}
	
	/**
	 * Scans every used format for one FeatureUtils.compare reports equal and returns its classes;
	 * a null tag matches any element, otherwise the stored element name must equal it. Returns
	 * null when no format matches.
	 */
	private String getEquivalentClass(Feature featureFormat, String elTag) {
		for (Map.Entry<Feature, ElementStyle> entry : stylesUsed.entrySet())
			if ( (elTag==null || (elTag!=null && elTag.equals(entry.getValue().getElemName()))) && FeatureUtils.compare(featureFormat, entry.getKey()))
				return entry.getValue().getClasses();
		return null;
	}
	
	/**
	 * Returns the class string for a format, or null when the format has no features or
	 * properties. A numeric style name such as "2" with a heading offset of 1 renames the tag to
	 * "h3", except for cells. A format seen before, or one equal to a seen format on the same tag,
	 * reuses its class. Otherwise a new class such as "paragraph_class7" is allocated, combined
	 * with the style name, recorded, and its CSS rule is written.
	 */
	private String processStyleFormatting(Tag tag, Feature format, OutputElementType elementType)
	{
		// No formatting for this element
		if (format == null || (format.getFeatures().size() == 0 && format.getProperties().size() == 0))
			return null;
		
        boolean customFormat = false;
		boolean createStyle = true;
		
		// Check if style uses inheritance to propagate new information
		String inheritedStyleName = getInheritedStyleName(format);
		
		// parseInt defaults to 0, so only a positive numeric style name counts as a heading level.
		int styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		if (styleNumber > 0)
		{
			styleNumber = styleNumber + session.getHeadingLevelOffset();
			if (!elementType.equals(OutputElementType.cell))
				tag.name = "h" + String.valueOf(styleNumber);
		}
		
		String className = null;
		
		// If style used before, use it again
		ElementStyle elementStyle = stylesUsed.get(format);
		if (elementStyle != null)
			 className = elementStyle.getClasses();
		
		if (className == null)
			className = getEquivalentClass(format, tag.name);
			
		if (className != null)
		{
			return className;
		}

		// Allocate new class number
		String newClassName = getNextClassName(elementType);
		
		// If it is not real custom style, then replace inherited style by the real custom style
		customFormat = DriverHelpers.isCustomFormatting(format);
		
		String curstyle = null;
		// A style name with custom formatting gives both the new class and the style name; without
		// custom formatting only the style name is used and no rule is written, since the style's
		// own rule already applies.
		if (inheritedStyleName.length() != 0)
		{
			if (customFormat)
			{
				curstyle = newClassName + " " + inheritedStyleName.replace(" ", whiteSpaceSubstitute);
			}
			else
			{
				// Spaces in style names are replaced with whiteSpaceSubstitute, the same
				// replacement handleStyleNameProperty uses when writing the rule.
				curstyle = inheritedStyleName.replace(" ", whiteSpaceSubstitute);
				createStyle = false;
			}
			
			stylesUsed.put(format, new ElementStyle(tag.name, curstyle));
		}
		else
		{
			curstyle = newClassName;
			stylesUsed.put(format, new ElementStyle(tag.name, newClassName));
		}
		
		// The opening brace is written here and createStyle writes the declarations and the
		// closing brace, so the rule stays well formed only if createStyle runs next.
		if (createStyle)
		{
			// Save class ID
			writeToCssFile("\r\n." + newClassName + "\r\n" + "{" + "\r\n", cssWriterTemplateStyles);	
			
			// A blank "cell spacing" value collapses the table's borders.
			if (tag.name.equals("table"))
			{
				Property cellSpacing = PropertyUtils.findPropertyDeep(format, "cell spacing");
				if (cellSpacing != null && cellSpacing.getValue().getRawValue().trim().equals(""))
					writeToCssFile("border-collapse:collapse;\r\n", cssWriterTemplateStyles);
			}
			
			// The element type's name is passed on and turned back into an OutputElementType by
			// valueOf in createStyle.
			createStyle(elementType.toString(), format); 
			// Cell border handlers called during createStyle fill the accumulator; a non-empty
			// result becomes a DeffCell rule tied to the new class.
			if (cssDefCellStyleSubclass.content != null && cssDefCellStyleSubclass.content.length()!=0)
				handleDefaultCellStyle(newClassName);
		}
		
		return curstyle;	
	}
	
	/**
	 * Writes the accumulated declarations as a rule of their own, for example table_class3 gives
	 * ".table_class3DeffCell { ... }", records the name for beginTable and clears the accumulator
	 * so the next format starts empty.
	 */
	private void handleDefaultCellStyle(String parentClassName) 
	{
		String defaultClassName = parentClassName + "DeffCell";
		tableDefaultFormatMap.put(parentClassName, defaultClassName);
		
		String defaultCellStyleContent = "\r\n." + defaultClassName + "\r\n" + "{";
		defaultCellStyleContent = defaultCellStyleContent + cssDefCellStyleSubclass.content;
		defaultCellStyleContent = defaultCellStyleContent + "\r\n}";
		writeToCssFile(defaultCellStyleContent, cssWriterDefaultStyles);
		cssDefCellStyleSubclass.content = "";
	}
	
	// For paragraphs and list details, prefixes the class name with the classes of the
	// enclosing paragraph elements in the current zone of the template area.
	private String getClassesInCurrentBranch(OutputElementType elementType, String className, String tagName)
	{
		// Only paragraphs and list items get ancestor classes; others return className unchanged.
		if (elementType.equals(OutputElementType.paragraph) 
				|| elementType.equals(OutputElementType.list_detail))
		{
			OutputSession.TemplateArea currentTemplateArea = getCurrentTemplateArea();
			if (currentTemplateArea == null)
				currentTemplateArea = session.getMainTemplateArea();
			if (currentTemplateArea != null)
			{
				// The stack for the current zone ends with the element being written, so its last
				// entry is skipped and a single-entry stack adds nothing.
				Stack<OutputSession.ElementData> elementsStack = currentTemplateArea.getElementsStackMap().get(currentTemplateArea.getCurrentZone());
				if (elementsStack != null && elementsStack.size() > 1)
				{
					String parentClasses = "";
					// For each enclosing paragraph with a known class, its classes plus a space
					// are added, falling back to an equal format on p when the exact format has
					// not been stored yet.
					for (int i = 0; i < elementsStack.size()-1; i++)
					{
						OutputSession.ElementData elementData = elementsStack.get(i);
						if (elementData != null && elementData.getElementType().equals(OutputElementType.paragraph))
						{
							Feature formatParentElement = elementData.getFormat();
							if (formatParentElement != null)
							{
								// take all classes in conjunction for paragraphs for example in the form class1 + space + class2
								ElementStyle elementStyle = stylesUsed.get(formatParentElement);
								String classesNames = null;
								if (elementStyle != null)
								{
									classesNames = elementStyle.getClasses();
									if (classesNames !=  null) {
										parentClasses += classesNames + " ";
									}
								}
								
								if (classesNames == null) //maybe the generated style has still not been picked up at the time where required
								{
									classesNames = getEquivalentClass(formatParentElement, "p");
									if (classesNames != null) {
										parentClasses += classesNames+" ";
									}
								}
							}
						}
					}
					// With ancestors "paragraph_class2 " and className "paragraph_class5" the
					// result is "paragraph_class2 paragraph_class5".
					if (parentClasses.length() != 0)
					{
						int index = parentClasses.lastIndexOf(className);
						if (index != -1)
						{
							// When the ancestor string already ends with className and a space, it
							// is returned without the trailing space so the class is not listed
							// twice.
							if (index == parentClasses.length() - (className.length() + 1))
							{
								className = parentClasses.substring(0, parentClasses.length() - 1);
								return className;
							}
						}
						className = parentClasses + className;
					}
				}
			}
		}
		return className;
	}
	
	/**
	 * Writes the start of an element with its class and returns the class string, or null when
	 * unformatted. A br is written and closed at once and returns an empty string. A table is
	 * wrapped in a div carrying the alignment, so endTable must close two elements.
	 */
	private String writeFormatting(String tagName,
			Feature featureFormat,
			OutputElementType elementType) {
		
		// br never has children, so it is closed here instead of by the caller.
		if (tagName.equals("br")) {
			writeStartElement(currentFrame.xmlWriter,  "br");
			writeEndElement(currentFrame.xmlWriter);
			return "";
		}
		
		Tag tag = new Tag(tagName);
		
		String className = processStyleFormatting(tag, featureFormat, elementType);

		
		// tag.name may have been renamed by processStyleFormatting, so the original tagName
		// argument is not used for this check.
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
			// cellspacing defaults to "0" when the format gives none.
			if (tableCellSpacing != null && tableCellSpacing.trim().length() > 0)
				writeAttribute(currentFrame.xmlWriter, "cellspacing", tableCellSpacing.trim());
			else
				writeAttribute(currentFrame.xmlWriter, "cellspacing", "0");
		}
		else {
			writeStartElement(currentFrame.xmlWriter, tag.name);
		}
		
		
		// Attributes must follow the start tag before any child content, which holds here since
		// nothing else has been written yet.
		if(className != null) {
			className = getClassesInCurrentBranch(elementType,className,tagName);
			writeAttribute(currentFrame.xmlWriter, "class", className);
		}
		
		return className;
	}
	
	/**
	 * An unknown or empty region id sends output to the main frame.
	 */
	public void setTargetRegion(String id, boolean newRegion) {
		currentFrame = getFrame(id);
	}
	
	/**
	 * Passing true opens a new anchor that the caller must close; false adds the name to the
	 * element just opened, such as a hyperlink's a. Uses the current tocItemId, so
	 * getNextTocItemId must be called first; href "#5" in the TOC then matches name "5" here.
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
	
	/**
	 * Returns an empty string when the format has no style name anywhere within it.
	 */
	private String getInheritedStyleName(Feature feature) {
		String style = "";
		Property prop = PropertyUtils.findPropertyDeep(feature, "style name");

		if (prop != null)
			style = prop.getValue().getRawValue();
		
		return style;
	}
	
	/**
	 * Tests the cell against every merge of the same table. A merge at column 2, row 3 spanning 3
	 * columns and 2 rows covers columns 2 to 4 and rows 3 and 4: (4,3) matches the same-row test,
	 * (2,4) the same-column test and (3,4) the interior test.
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
	 * True only for the top-left cell of a merge; the first merge of the table that contains the
	 * cell decides, and a cell in no merge gives false.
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
	 * Writes the collected declarations, for example "text-decoration : underline line-through;"
	 * when both handlers ran for the format.
	 */
	private void writeSpecialProperties() {
		for (Map.Entry<String, String> entry : specialProperties.entrySet()) {
			writeToCssFile(entry.getKey() + " : " + entry.getValue(), cssWriterTemplateStyles);
			setLineEnd();
		}
	}
	
	/**
	 * Walks the table position stack from the innermost cell outward; if any level is covered by a
	 * merge it disables writing and returns without a td. The innermost cell's merge status
	 * decides whether spans are read. The td gets the format's class, a per-column width class and
	 * the table's default cell classes, then colspan and rowspan, then any TOC anchor.
	 */
	public void beginCell(FormatInfo format) {
		
		boolean cellIsInMergedGroup = false;
		boolean cellIsFirstInMergedGroup = false;
		boolean cellIsInMergedGroupStatus = false;
		boolean cellIsFirstInMergedGroupStatus = false;
		// Outer levels are checked too, so a cell inside a covered cell of an enclosing table is
		// also suppressed.
		for (int i = session.getTableData().data.size() - 1; i >= 0; i--) {
			OutputSession.TableData.Position position = session.getTableData().data.get(i);
			int tableNo = position.table;
			int columnNo = position.cell;
			int rowNo = position.row;
			cellIsInMergedGroupStatus = cellIsInMergedGroup(tableNo, columnNo, rowNo);
			cellIsFirstInMergedGroupStatus = cellIsFirstInMergedGroup(tableNo, columnNo, rowNo); 
			// Only the innermost position, the cell being begun, sets the flags used for spans
			// below.
			if (i == session.getTableData().data.size() - 1) {
				cellIsInMergedGroup = cellIsInMergedGroupStatus;
				cellIsFirstInMergedGroup = cellIsFirstInMergedGroupStatus;
			}
			// A covered cell returns here; canWrite stays false until a later begin or end call
			// recomputes it.
			if (cellIsInMergedGroupStatus && !cellIsFirstInMergedGroupStatus) {
				// This cell is inside the merged space.
				canWrite = false;
				return;
			} else {
				canWrite = true;
			}
			
		}
		
		// processStyleFormatting never renames a cell's tag, so this stays td.
		Tag tag = new Tag("td");
		
		String className = processStyleFormatting(tag, format, OutputElementType.cell);

		writeStartElement(currentFrame.xmlWriter, tag.name);
		
		// table and column information of the current cell
		int tableNo = session.getTableData().getTable();
		// Table and column come from the session's current position, so all cells of one column
		// share a width class.
		int columnNo = session.getTableData().getCell();
		
		String cellWidthClassName = null ;
		// The first cell of a column allocates its class; endTable later writes the column's width
		// under that name.
		Map<Integer, String> tableWidth = tableWidthMap.get(tableNo);
		if (tableWidth == null) {
			tableWidth = new HashMap<Integer, String>();
			tableWidthMap.put(tableNo, tableWidth);
		}
		cellWidthClassName = tableWidth.get(columnNo);
		if (cellWidthClassName == null) {
			cellWidthClassName = getNextClassName(OutputElementType.cell);
			tableWidth.put(columnNo, cellWidthClassName);
		}

		String defaultCellClassName = null;
		// Default classes are joined with spaces, for example "table_class3DeffCell
		// table_class4DeffCell".
		if (tableDefaultCellMap.get(tableNo) != null) {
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
		// Spans are read only for the first cell of a merged group; other cells keep 0 and get no
		// span attributes.
		if (cellIsInMergedGroup && cellIsFirstInMergedGroup) {			//it's merge cells and it's first one in that group. 
			FormatInfo inheritedFormatInfo = null;
			// Spans from the named style are read first and those in the cell's own format replace
			// them when present.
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
			
		// With default "t3DeffCell", width class "cell_class9" and class "cell_class8" the
		// attribute is "t3DeffCell cell_class9 cell_class8"; a cell spanning more than one column
		// gets no width class, and a cell without a class string gets no class attribute at all.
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
		// Span attributes must be written while the td start tag is still open, so they come
		// before handleToc opens an anchor.
		if (columnMerge > 1) {
			handleCellColumnMergeProperty(String.valueOf(columnMerge));
		}
		if (rowMerge > 1) {
			handleCellRowMergeProperty(String.valueOf(rowMerge));
		}
		// A cell styled as a TOC heading gets its TOC entry and an open anchor, closed later by
		// the following block call.
		handleToc(format);
	}
	
	/**
	 * Adds a TOC entry at the style's numeric level and opens its anchor in the cell; isTocStyle
	 * only accepts registered level names, so the Integer conversion sees a number.
	 */
	private void handleToc(FormatInfo format) {
		String inheritedStyleName = getInheritedStyleName (format);
		if (isTocStyle(inheritedStyleName)) {
			// We need to set html file ref and toc file ref here only.
			setTocItemInTocFile(new Integer(inheritedStyleName), null, getNextTocItemId());
			setTocTagsInHtmlFile(true);
		}
	}
	
	/**
	 * One counter serves every element type, so names never repeat, for example the counter at 8
	 * with type cell gives "cell_class9".
	 */
	private String getNextClassName(OutputElementType elementType) {
		classNumber++;
		
		String newClassName =  elementType + "_" + "class" + Integer.toString(classNumber);
		
		return newClassName;
	}
	
	/**
	 * Declares UTF-8, matching the encoding of every XML writer in this driver.
	 */
	private void writeMeta(XMLStreamWriter xmlWriter) {
	
		
		writeStartElement(xmlWriter, "meta");
		writeAttribute(xmlWriter, "http-equiv", "Content-Type");
		writeAttribute(xmlWriter, "content", "text/html");
		writeAttribute(xmlWriter, "charset", "UTF-8");
		writeEndElement(xmlWriter);
		
	}
			 
	 /**
	  * The main page and any page with a prefix link prefix plus name; a split page without a
	  * prefix links "../" plus name, because split pages sit in a folder one level below
	  * outputDir.
	  */
	 private void writeStylesheets(XMLStreamWriter xmlWriter, boolean isMain) {

		
		writeStartElement(xmlWriter, "link");
		writeAttribute(xmlWriter, "rel", "stylesheet");
		writeAttribute(xmlWriter, "type", "text/css");
		if (isMain){
			writeAttribute(xmlWriter, "href", prefix + cssName);
		} else if (prefix.length() != 0){
			writeAttribute(xmlWriter, "href", prefix + cssName);
		} else {
			writeAttribute(xmlWriter, "href", "../" + cssName);
		}
		writeEndElement(xmlWriter);
		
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
		// Writes the whole head, closed at once so body can follow.
		writeStartElement(currentFrame.xmlWriter, "head");
		writeMeta(currentFrame.xmlWriter);
		writeStylesheets(currentFrame.xmlWriter, isMain);
		writeEndElement(currentFrame.xmlWriter);
	}
	
	
/**
 * Closes one more element on the current frame when a numbered paragraph list is open.
 */
public void endDocument() {
		
		if (numberedParagraphListIsWritten) {
			writeEndElement(currentFrame.xmlWriter);
		}
		
	}
	
	/**
	 * Copies a frame's XML into a new temporary file event by event, replacing each RPE_FRAME
	 * placeholder with the content of the frames its attributes name. Only start and end elements,
	 * characters and CDATA are copied, so other events such as comments are dropped. External
	 * entities are disabled on the reader.
	 */
	private File createFinalTempFile(String currentFilePath) {
				String tempFile = FileUtils.getTempFileName("tpe");
				
				File finalTempFile = new File(tempFile);
				XMLStreamWriter xmlWriter = null;
				XMLStreamReader xmlReader = null;
				OutputStream outputStream = null;
				InputStream inputStream = null;
				xmlInputFactory = XMLInputFactory.newInstance();
				// Set on the shared factory that writeFrameContentInFinalDocument also uses while
				// this method runs.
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
				try {
					inputStream = new FileInputStream(currentFilePath);
				} catch (FileNotFoundException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.file_not_found", //$NON-NLS-1$
							new String[] {currentFilePath}), e);
				}
				if (inputStream != null) {
					try {
						xmlReader = xmlInputFactory.createXMLStreamReader(inputStream, "UTF-8");
					} catch (XMLStreamException e) {
						throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), e); //$NON-NLS-1$
					}
				}
				// No start or end document event is written, so the output is the copied element
				// tree alone.
				int eventType;
				try {
					while (xmlReader.hasNext()) {
						xmlReader.next();
						eventType = xmlReader.getEventType();
					
						switch (eventType) {
						case (XMLStreamConstants.START_ELEMENT):
							
							// The placeholder itself is not copied; each attribute value is a
							// framesMap key, and an unknown key reaches
							// writeFrameContentInFinalDocument as null and adds nothing.
							if(xmlReader.getLocalName().equals(RPE_FRAME)) {
								
								// Replace the frame placeholder by the content of the referenced frames
								for (int i = 0; i < xmlReader.getAttributeCount(); i++){
									// In split mode TOC placeholders are skipped, since the TOC
									// lives in the core page menu.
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
							
							// Written as an empty element and its end event is skipped below,
							// giving a self-closed br.
							if (tag.equals("br")) {
								writeEmptyElement(xmlWriter, tag);
								break;
								
							}
							
							// A namespace prefix is kept in the element name so the local name
							// alone does not lose it.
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
							// The placeholder and br start events were not copied as open
							// elements, so their end events are skipped to keep nesting balanced.
							if (xmlReader.getLocalName().equals(RPE_FRAME) || xmlReader.getLocalName().equals("br")) {
								
							} else {
							writeEndElement(xmlWriter);
							}
							break;
					}
					}
				} catch (XMLStreamException e) {
					throw new OutputException(Messages.getInstance().getMessage("output.html.error.handle_stream"), e); //$NON-NLS-1$
				} finally {
					// The input is closed even when reading failed; a close failure replaces any
					// earlier exception.
					try {
						inputStream.close();
					} catch (IOException e) {
						throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_stream"), e); //$NON-NLS-1$
					}
				}
				// Flushing before close matters because the writer buffers and close does not
				// close the file stream, which is closed next.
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
	 * Copies one frame's events into the given writer, dropping the frame's root wrapper and
	 * expanding nested placeholders by recursion. A null frame adds nothing.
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
					
					// root opens every frame made by createFrame and is left out so the frame's
					// children land directly in the parent document.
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
					// root and placeholder ends are skipped to match their skipped starts.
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
		} finally {
			try {
				frameInputStream.close();
			} catch (IOException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_stream"), e);
			}
		}
	}
	

	/**
	 * Columns produce no HTML.
	 */
	@Override
	public void beginColumn(int weight, FormatInfo format) {
	}

	/**
	 * An open TOC entry from the previous paragraph is closed first, two elements in the toc frame
	 * when not split and the anchor in the current frame, then the list element starts.
	 */
	@Override
	public void beginList(FormatInfo format) {
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}				
			this.writeEndElement(currentFrame.xmlWriter);
		}	
		paragraphIsTocItemAndMustBeHandled = false;
		// Raised before the ul is written and lowered by endList after it is closed.
		listLevel++;
		
		this.writeFormatting("ul", format, OutputElementType.list);				  
	}


	/**
	 * Closes any TOC entry still open, opens a TOC anchor when the style is a TOC style, then the
	 * p or h element, and writes heading numbers when a level applies. The anchor opens before the
	 * paragraph, so it wraps it and endParagraph closes it after the paragraph.
	 */
	@Override
	public void beginParagraph(FormatInfo format) {
		String tocId = null;
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);					
			}
			this.writeEndElement(currentFrame.xmlWriter);
		}		
		paragraphIsTocItemAndMustBeHandled = false;
		
		// The anchor needs the new id before writeFormatting, and setTocItemInTocFile reuses the
		// same id below.
		String inheritedStyleName = getInheritedStyleName(format);
		if( isTocStyle(inheritedStyleName) ){
			paragraphIsTocItemAndMustBeHandled = true;
			tocId = this.getNextTocItemId();
			//We set the html-file based toc tags here
			setTocTagsInHtmlFile(true);
		}
		
		// May come out as hN instead of p when the style name is numeric.
		this.writeFormatting("p", format, OutputElementType.paragraph);
		
					
		// Non-numeric style names leave styleNumber at 0, which turns numbering off unless a level
		// number is set.
		int styleNumber = 0;
		if(inheritedStyleName != null && inheritedStyleName.length() != 0 )
			styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		if( styleNumber > 0 ){
			styleNumber += this.session.getHeadingLevelOffset();
		}
		
		
		// An explicit level number wins; only when it is 0 and headings must be numbered does the
		// style's heading level take its place.
		Property propLevelNumber = PropertyUtils.findPropertyDeep(format, "level number");
		int levelNumber = 0;
		if(propLevelNumber != null){
			String level = propLevelNumber.getValue().getRawValue();
			if(level != null && level.length() != 0 )
				levelNumber = NumberUtils.parseInt( level, 0);
		}
		if( headingsMustBeNumbered && (styleNumber > 0) && (levelNumber == 0) ){
			levelNumber = styleNumber;
		}
		
		
		// Levels above the ten counters are not numbered but still get their TOC entry.
		if( (levelNumber > 0) && (levelNumber <= headingNumberingArray.size()) ) {
			boolean numberingRestart = false;
			Property propNumberingRestart = PropertyUtils.findPropertyDeep(format, "numbering restart");
			if(propNumberingRestart != null){
				if(propNumberingRestart.getValue() != null){
					String val = propNumberingRestart.getValue().getRawValue();
					if(val != null && val.equals("true")){
						numberingRestart = true;
					}
				}
			}
			String fullHeadingNumber = "";
			
			// With counters 1,2 and a level 2 paragraph, level 1 stays 1 and level 2 becomes 3,
			// giving "1.3"; with restart it becomes 1, giving "1.1". A zero counter on the way
			// becomes 1, so a level 3 paragraph with no earlier headings gives "1.1.1".
			for(int i = 1; i <= levelNumber; i++){
				int val = headingNumberingArray.get(i-1);
				if( (val != 0) && (i == levelNumber) ){
					if(numberingRestart == false){
						headingNumberingArray.set(i-1, val+1);
					}
					else{
						headingNumberingArray.set(i-1, 1);
					}
				}
				if(val == 0){
					headingNumberingArray.set(i-1, 1);
				}
			}
			
			// Deeper counters reset to zero, so the next level 3 heading after "1.3" gives
			// "1.3.1".
			for (int i = headingNumberingArray.size(); i > levelNumber; i--){
				headingNumberingArray.set(i-1, 0);		 
			}
			
			for(int i = 1; i <= levelNumber; i++){
				int val = headingNumberingArray.get(i-1);
				fullHeadingNumber = fullHeadingNumber + val + ".";
			}
			
			// Drops the trailing dot, so "1.3." is shown as "1.3" followed by a space.
			if(fullHeadingNumber.length() != 0){
				fullHeadingNumber = fullHeadingNumber.substring(0, fullHeadingNumber.length() - 1);
				this.writeStartElement(currentFrame.xmlWriter, "span");
			    this.writeCharacters(currentFrame.xmlWriter, fullHeadingNumber+" ");
			    this.writeEndElement(currentFrame.xmlWriter);
			    // The TOC entry gets the same number as the heading, so the TOC and body agree.
			    if( isTocStyle(inheritedStyleName) ) {
			    	paragraphIsTocItemAndMustBeHandled = true;
				    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0), fullHeadingNumber, tocId);
			    }
			}
			else{
				if( isTocStyle(inheritedStyleName) ){
					paragraphIsTocItemAndMustBeHandled = true;
				    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0),"", tocId);
				}
			}
		}
		else{
			// Without numbering the TOC entry still opens so putText can fill it.
			if( isTocStyle(inheritedStyleName) ){
				paragraphIsTocItemAndMustBeHandled = true;
			    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0),"", tocId);
			}
		}
	}

	/**
	 * Closes the p or hN opened by beginParagraph, then any TOC entry still open for it: li and a
	 * in the toc frame when not split, and the anchor around the paragraph in the current frame.
	 */
	@Override
	public void endParagraph(FormatInfo format) {
		String inheritedStyleName = getInheritedStyleName(format);
		int styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		if( styleNumber > 0 ){
			styleNumber += this.session.getHeadingLevelOffset();
			this.writeEndElement(currentFrame.xmlWriter);
		}
		else{
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		//Close the TOC item opened for this paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}				
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		paragraphIsTocItemAndMustBeHandled = false;
	}
	
	/**
	 * Maps a character written in the Symbol font to the Unicode character that shows the same
	 * glyph; letters and a set of character codes are matched one by one and any other character
	 * is returned as itself.
	 */
	private String getCode(char charToEval) {
		int ascii = charToEval;
		String result = "";
		if (ascii == 177) {
			result = "\u00B1";
		} else if (ascii == 180) {
			result = "\u00D7";
		} else if (ascii == 184) {
			result = "\u00F7";
		} else if (ascii == 210) {
			result = "\u00AE";
		} else if (ascii == 211) {
			result = "\u00A9";
		} else if (ascii == 216) {
			result = "\u00AC";
		} else if (ascii == 226) {
			result = "\u00AE";
		} else if (ascii == 227) {
			result = "\u00A9";
		} else if (ascii == 166) {
			result = "\u0192";
		} else if (charToEval == 'A') { //"Alpha"
			result = "\u0391";
		} else if (charToEval == 'B') {
			result = "\u0392";
		} else if (charToEval == 'G') { //"Gamma"
			result = "\u0393";
		} else if (charToEval == 'D') { //"Delta"
			result = "\u0394";
		} else if (charToEval == 'E') {
			result = "\u0395";
		} else if (charToEval == 'Z') { //"zeta"
			result = "\u0396";
		} else if (charToEval == 'H') { //"eta"
			result = "\u0397";
		} else if (charToEval == 'Q') { //"theta"
			result = "\u0398";
		} else if (charToEval == 'I') { //"iota"
			result = "\u0399";
		} else if (charToEval == 'K') { //"kappa"
			result = "\u039A";
		} else if (charToEval == 'L') { //"Lambda"
			result = "\u039B";
		} else if (charToEval == 'M') { //"Mu"
			result = "\u039C";
		} else if (charToEval == 'N') { //"Nu"
			result = "\u039D";
		} else if (charToEval == 'X') { //"Xi"
			result = "\u039E";
		} else if (charToEval == 'O') { //"Omikron"
			result = "\u039F";
		} else if (charToEval == 'P') { //"Pi"
			result = "\u03A0";
		} else if (charToEval == 'R') { //"Rho"
			result = "\u03A1";
		} else if (charToEval == 'S') { //"Sigma"
			result = "\u03A3";
		} else if (charToEval == 'T') { //"Tau"
			result = "\u03A4";
		} else if (charToEval == 'U') { //"Ypsilon"
			result = "\u03A5";
		} else if (charToEval == 'F') { //"Phi"
			result = "\u03A6";
		} else if (charToEval == 'C') { //"Chi"
			result = "\u03A7";
		} else if (charToEval == 'Y') { //"Psi"
			result = "\u03A8";
		} else if (charToEval == 'W') { //"omega"
			result = "\u03A9";
		} else if (charToEval == 'a') { //"alpha"
			result = "\u03B1";
		} else if (charToEval == 'b') { //"beta"
			result = "\u03B2";
		} else if (charToEval == 'g') { //"gamma"
			result = "\u03B3";
		} else if (charToEval == 'd') { //"delta"
			result = "\u03B4";
		} else if (charToEval == 'e') { //"epsilon"
			result = "\u03B5";
		} else if (charToEval == 'z') { //"zeta"
			result = "\u03B6";
		} else if (charToEval == 'h') { //"eta"
			result = "\u03B7";
		} else if (charToEval == 'q') { //"theta"
			result = "\u03B8";
		} else if (charToEval == 'i') { //"iota"
			result = "\u03B9";
		} else if (charToEval == 'k') { //"kappa"
			result = "\u03BA";
		} else if (charToEval == 'l') { //"lamda"
			result = "\u03BB";
		} else if (charToEval == 'm') { //"mu"
			result = "\u03BC";
		} else if (charToEval == 'n') { //"nu"
			result = "\u03BD";
		} else if (charToEval == 'x') { //"xi"
			result = "\u03BE";
		} else if (charToEval == 'o') { //"omikron"
			result = "\u03BF";
		} else if (charToEval == 'p') { //"pi"
			result = "\u03C0";
		} else if (charToEval == 'r') { //"rho"
			result = "\u03C1";
		} else if (charToEval == 'V') { //"sigmaf"
			result = "\u03C2";
		} else if (charToEval == 's') { //"sigma"
			result = "\u03C3";
		} else if (charToEval == 't') { //"tau"
			result = "\u03C4";
		} else if (charToEval == 'u') { //"ypsilon"
			result = "\u03C5";
		} else if (charToEval == 'f') { //"phi"
			result = "\u03C6";
		} else if (charToEval == 'c') { //"chi"
			result = "\u03C7";
		} else if (charToEval == 'y') { //"psi"
			result = "\u03C8";
		} else if (charToEval == 'w') { //"omega"
			result = "\u03C9";
		} else if (charToEval == 'J') { //"Theta symbol"
			result = "\u03D1";
		} else if (charToEval == 'j') { //"Phi symbol"
			result = "\u03D5";
		} else if (charToEval == 'v') { //"Pi symbol"
			result = "\u03D6";
		} else if (ascii == 161) {
			result = "\u03D2";
		} else if (ascii == 162) {
			result = "\u2032";
		} else if (ascii == 164) {
			result = "\u2044";
		} else if (ascii == 178) {
			result = "\u2033";
		} else if (ascii == 188) {
			result = "\u2026";
		} else if (ascii == 192) {
			result = "\u2135";
		} else if (ascii == 193) {
			result = "\u2111";
		} else if (ascii == 194) {
			result = "\u211C";
		} else if (ascii == 195) {
			result = "\u2118";
		} else if (ascii == 212) {
			result = "\u2122";
		} else if (ascii == 228) {
			result = "\u2122";
		} else if (ascii == 240) {
			result = "\u20AC";
		} else if (ascii == 171) {
			result = "\u2194";
		} else if (ascii == 172) {
			result = "\u2190";
		} else if (ascii == 173) {
			result = "\u2191";
		} else if (ascii == 174) {
			result = "\u2192";
		} else if (ascii == 175) {
			result = "\u2193";
		} else if (ascii == 191) {
			result = "\u21B5";
		} else if (ascii == 219) {
			result = "\u21D4";
		} else if (ascii == 220) {
			result = "\u21D0";
		} else if (ascii == 221) {
			result = "\u21D1";
		} else if (ascii == 222) {
			result = "\u21D2";
		} else if (ascii == 223) {
			result = "\u21D3";
		} else if (ascii == 34) {
			result = "\u2200";
		} else if (ascii == 36) {
			result = "\u2203";
		} else if (ascii == 39) {
			result = "\u220D";
		} else if (ascii == 42) {
			result = "\u2217";
		} else if (ascii == 45) {
			result = "\u2212";
		} else if (ascii == 64) {
			result = "\u2245";
		} else if (ascii == 92) {
			result = "\u2234";
		} else if (ascii == 94) {
			result = "\u22A5";
		} else if (ascii == 126) {
			result = "\u223C";
		} else if (ascii == 163) {
			result = "\u2264";
		} else if (ascii == 165) {
			result = "\u221E";
		} else if (ascii == 179) {
			result = "\u2265";
		} else if (ascii == 181) {
			result = "\u221D";
		} else if (ascii == 182) {
			result = "\u2202";
		} else if (ascii == 183) {
			result = "\u2219";
		} else if (ascii == 185) {
			result = "\u2260";
		} else if (ascii == 186) {
			result = "\u2261";
		} else if (ascii == 187) {
			result = "\u2248";
		} else if (ascii == 196) {
			result = "\u2297";
		} else if (ascii == 197) {
			result = "\u2295";
		} else if (ascii == 198) {
			result = "\u2205";
		} else if (ascii == 199) {
			result = "\u2229";
		} else if (ascii == 200) {
			result = "\u222A";
		} else if (ascii == 201) {
			result = "\u2283";
		} else if (ascii == 202) {
			result = "\u2287";
		} else if (ascii == 203) {
			result = "\u2284";
		} else if (ascii == 204) {
			result = "\u2282";
		} else if (ascii == 205) {
			result = "\u2286";
		} else if (ascii == 206) {
			result = "\u2208";
		} else if (ascii == 207) {
			result = "\u2209";
		} else if (ascii == 208) {
			result = "\u2220";
		} else if (ascii == 209) {
			result = "\u2207";
		} else if (ascii == 213) {
			result = "\u220F";
		} else if (ascii == 214) {
			result = "\u221A";
		} else if (ascii == 215) {
			result = "\u22C5";
		} else if (ascii == 217) {
			result = "\u2227";
		} else if (ascii == 218) {
			result = "\u2228";
		} else if (ascii == 229) {
			result = "\u2211";
		} else if (ascii == 242) {
			result = "\u222B";
		} else if (ascii == 190) {
			result = "\u23AF";
		} else if (ascii == 225) {
			result = "\u2329";
		} else if (ascii == 230) {
			result = "\u239B";
		} else if (ascii == 231) {
			result = "\u239C";
		} else if (ascii == 232) {
			result = "\u239D";
		} else if (ascii == 233) {
			result = "\u23A1";
		} else if (ascii == 234) {
			result = "\u23A2";
		} else if (ascii == 235) {
			result = "\u23A3";
		} else if (ascii == 236) {
			result = "\u23A7";
		} else if (ascii == 237) {
			result = "\u23A8";
		} else if (ascii == 238) {
			result = "\u23A9";
		} else if (ascii == 239) {
			result = "\u23AA";
		} else if (ascii == 241) {
			result = "\u232A";
		} else if (ascii == 243) {
			result = "\u2320";
		} else if (ascii == 245) {
			result = "\u2321";
		} else if (ascii == 244) {
			result = "\u23AE";
		} else if (ascii == 246) {
			result = "\u239E";
		} else if (ascii == 247) {
			result = "\u239F";
		} else if (ascii == 248) {
			result = "\u23A0";
		} else if (ascii == 249) {
			result = "\u23A4";
		} else if (ascii == 250) {
			result = "\u23A5";
		} else if (ascii == 251) {
			result = "\u23A6";
		} else if (ascii == 252) {
			result = "\u23AB";
		} else if (ascii == 253) {
			result = "\u23AC";
		} else if (ascii == 254) {
			result = "\u23AD";
		} else if (ascii == 189) {
			result = "|";
		} else if (ascii == 224) {
			result = "\u25CA";
		} else if (ascii == 167) {
			result = "\u2663";
		} else if (ascii == 168) {
			result = "\u2666";
		} else if (ascii == 169) {
			result = "\u2665";
		} else if (ascii == 170) {
			result = "\u2660";
		} else if (ascii == 96) {
			result = "\u00AF";
		} else {
			result = String.valueOf(charToEval);
		}
		return result;
	}
	
	/**
	 * Only text whose format has font family exactly "Symbol" is translated, character by
	 * character through getCode; any other font or a missing font leaves the text unchanged.
	 */
	private String handleSymbolsWithinText(String val, FormatInfo format) {
		String result = "";
		Property propFont = PropertyUtils.findPropertyDeep(format, "font family");
		if(propFont != null)
			if(propFont.getValue() != null){
				String fontName = propFont.getValue().getRawValue();
				if(fontName != null){
					// The match is case-sensitive, unlike handleFontFamilyProperty which ignores
					// case when leaving Symbol out of the CSS.
					if(fontName.equals("Symbol")){
						char[] sourceArray = val.toCharArray();
						for(int index = 0; index < sourceArray.length; index++){
							result += getCode(sourceArray[index]);
						}
					}
					else{
						result = val;
					}
				}
				else
				{
					result = val;
				}
			}
			else
			{
				result = val;
			}
		else
		{
			result = val;
		}
		
		return result;
	}

	/**
	 * Translates Symbol text, turns line feeds into br elements, and feeds the same text to any
	 * open or newly opened TOC entry. In split mode the text is added to the last TOC item instead
	 * of a toc frame.
	 */
	@Override
	public void putText(String val, FormatInfo format) {
		val = handleSymbolsWithinText( val, format);
		// A TOC-styled text run opens its own entry and anchor here and closes both once the text
		// is written.
		if(this.textIsTocItem == true){
			this.setTocItemInTocFile(0,null, this.getNextTocItemId());
			this.setTocTagsInHtmlFile(true);
		}
		
		// Empty text is still written, which leaves nothing in the output but still closes an open
		// start tag.
		if (val.equals("")) {

			this.writeCharacters(currentFrame.xmlWriter, "");
			
		} else {
			
			int startIndex = 0;
			int endIndex = 0;
			boolean hasLineBreak = false;
			// Each line feed ends a piece of text and adds a br; "a\nb" gives "a", br, "b", and a
			// trailing line feed gives a final empty piece.
			while( val.indexOf(10, startIndex) != -1 ){
				endIndex = val.indexOf(10, startIndex);
				this.writeCharacters(currentFrame.xmlWriter, val.substring(startIndex, endIndex));
				
				this.writeStartElement(currentFrame.xmlWriter, "br");
				this.writeEndElement(currentFrame.xmlWriter);
				startIndex = endIndex + 1;
				hasLineBreak = true;
			}
			if(hasLineBreak == true)
				this.writeCharacters(currentFrame.xmlWriter, val.substring(startIndex, val.length()));				
			else
				this.writeCharacters(currentFrame.xmlWriter, val);
			
		}

		if(this.textIsTocItem == true){
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}
			else {
				handleTocItem(val);
			}
			
			
			this.writeEndElement(currentFrame.xmlWriter);
		}
		else if(this.paragraphIsTocItemAndMustBeHandled == true){
			// A paragraph's TOC entry stays open after its text, since a paragraph may have
			// several text runs; endParagraph or the next block closes it.
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);							
			}
			else{
				this.handleTocItem(val);				
			}
			
		}
		else if(this.isTocEntry(format)){
			// For a format whose toc property is "true" the entry and anchor must already be open;
			// this closes two toc elements and one current-frame element.
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);						
			}
			else{
				this.handleTocItem(val);
			}
			
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		
		
		// The flag covers one text run only.
		this.textIsTocItem = false;
		
	}
		
	/**
	 * Appends text to the last split-mode TOC item; with no items yet nothing happens.
	 */
	private void handleTocItem( String val ){
		if(tocItems.size() > 0 ){
			Item tocItem = tocItems.get(tocItems.size() - 1);
			if(tocItem != null){
				tocItem.content += val;
			}
		}
	}

	/**
	 * Only the exact value "true" counts.
	 */
	private boolean isTocEntry( Feature feature ){
		Property prop = PropertyUtils.findPropertyDeep(feature, "toc");
		if(prop != null){
			String toc = prop.getValue().getRawValue();
			if( toc != null && toc.equals("true"))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Checks every enclosing cell except the innermost position, which is this row's own, and
	 * suppresses the row when any is covered by a merge. A table that is not nested allows
	 * writing.
	 */
	@Override
	public void beginRow(FormatInfo format) {
		if( this.session.getTableData().data.size() >= 2 ){
			int lastDepth = this.session.getTableData().data.size();
			for(int i = lastDepth-2; i >= 0; i--){
				OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
				int tableNo = position.table;
				int columnNo = position.cell;
				int rowNo = position.row;
				boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
				boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

				if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
					canWrite = false;
					return;
				}
				else{
					canWrite = true;
				}
			}
		}
		else{
			canWrite = true;
		}
		
		// The tr gets its class from the row format.
		this.writeFormatting("tr", format, OutputElementType.row);


	}

	/**
	 * Suppresses a table inside a covered cell, closes any open TOC entry, writes the div and
	 * table, then stores which DeffCell classes its cells must carry.
	 */
	@Override
	public void beginTable(FormatInfo format) {
		if(this.session.getTableData().data.size() >= 2 ){
			int lastDepth = this.session.getTableData().data.size();
			for(int i = lastDepth-2; i >= 0; i--){
				OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
				int tableNo = position.table;
				int columnNo = position.cell;
				int rowNo = position.row;
				boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
				boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

				if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
					canWrite = false;
					return;
				}
				else{
					canWrite = true;
				}
			}
		}
		else{
			canWrite = true;
		}
		
		
		
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled  == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);					
			}
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		paragraphIsTocItemAndMustBeHandled = false;
		
		// The returned class string may hold several classes, for example a new class followed by
		// the style name.
		String tableClass = this.writeFormatting("table", format, OutputElementType.table );
		
        //We temporarily store default cell formats as a table is started, so cells can inherit them from the table formats
        List<String> defaulClases = tableDefaultCellMap.get(session.getTableData().getTable());
        // The list for a table number is created once and reused if the same number appears again.
        if(tableDefaultCellMap.get(session.getTableData().getTable()) == null){
            defaulClases = new ArrayList<String>();
            tableDefaultCellMap.put(session.getTableData().getTable(), defaulClases);			            	
        }

        // The class string is split on spaces. Only classes with an entry in tableDefaultFormatMap
        // add a default.
        // An unformatted table has no class string.
        StringTokenizer st = new StringTokenizer(tableClass == null ? "" : tableClass, " ");
        // Each class with a recorded DeffCell rule adds that rule's class; for "table_class3
        // MyStyle" only names present in tableDefaultFormatMap count.
        while (st.hasMoreTokens()) {
        	String className = st.nextToken();
        	if(tableDefaultFormatMap.get(className) != null)
                defaulClases.add(tableDefaultFormatMap.get(className));
        }



	}


	/**
	 * Checks every level including the innermost, as beginCell does, so a covered cell that wrote
	 * no td also closes none.
	 */
	@Override
	public void endCell(FormatInfo format) {
		for(int i = this.session.getTableData().data.size()-1; i >= 0; i--){
			OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
			int tableNo = position.table;
			int columnNo = position.cell;
			int rowNo = position.row;
			boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
			boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

			if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
				canWrite = false;
				return;
			}
			else{
				canWrite = true;
			}
		}
		
		this.writeEndElement(currentFrame.xmlWriter); //Ends the cell element
	}

	@Override
	public void endColumn(FormatInfo format) {
	}

	/**
	 * Closes the ul opened by beginList.
	 */
	@Override
	public void endList(FormatInfo format) {
		this.writeEndElement(currentFrame.xmlWriter);
		listLevel--;
	}

    /**
     * Mirrors beginRow's check so a row that was suppressed also closes nothing.
     */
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

        writeEndElement(currentFrame.xmlWriter); //need to close one more tag
    }

    /**
     * After the merge check, writes one width rule per column class that has width data, then
     * closes the table and its wrapping div.
     */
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
        // For class "cell_class9" and width 120 the rule written is ".cell_class9 { width:120; }",
        // with no unit.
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

        // Two end tags: the table and the div writeFormatting placed around it.
        writeEndElement(currentFrame.xmlWriter); //need to end table
        writeEndElement(currentFrame.xmlWriter);
    }

    /**
     * Fixed score reported to the engine for this driver.
     */
    @Override
    public int getScore() {
       return 1;
    }

    /**
     * Returns the image's path relative to outputDir, "img/" plus the current milliseconds, the
     * count of images copied so far and the file name, for example "img/<millis>_1_logo.png" for
     * the second image. A path already used returns its earlier result. A missing file is logged
     * and the computed path returned without copying or caching it.
     */
    private String prepareImage(String image) throws IOException, TemplateException{
    	//check if already used
    	String originalPath = image;
    	// Keyed by the path as given, before any resources lookup.
    	String cachedPath = usedImages.get(image);
    	if(cachedPath != null) return cachedPath;
    	//find image
    	String name = FileUtils.getFileName(image);
    	// The millisecond prefix and the count of images copied so far keep same-named images from
    	// different folders from overwriting each other in the img directory.
    	String result = "img/" + System.currentTimeMillis() + "_" + usedImages.size() + "_" + name;
    	//create directory
    	File imgdir = new File(outputDir, "img");
    	// mkdirs succeeds silently when the folder already exists.
    	imgdir.mkdirs();
    	//copy image
    	File target = new File(outputDir, result);

    	/*
    	 * Use ResourcesLoader
    	 */
    	if(image.indexOf("resources") == 0){
    		// Paths starting with "resources" are resolved by the template's loader, so
    		// startDocument must have set template first.
    		image = template.getLoader().getEntryPath(image);
    	}

    	// we first check if the file exists
    	if (!FileUtils.fileExists(image)){
    		// if it doesn't exist, we log an error and return
    		RPELog.getInstance().logMessage("3055", new String[] { image }, null, Messages.getInstance());
    		return result;

    	}else{
    		FileUtils.copyFile(image, target.getAbsolutePath());
    		// Only a successful copy is cached, so a failed image is tried again on its next use.
    		usedImages.put(originalPath, result);
    	}
    	return result;
    }

    /**
     * Writes an img element with class and src; the start tag is closed at once. Copy and template
     * errors are logged and no element is written.
     */
    @Override
    public void putImage(String path, FormatInfo format) {

    	try {
    		String imagePath = prepareImage(path);
    		Tag tag = new Tag("img");
    		// Styles on images may rename nothing, since image is not a cell and has no numeric
    		// style name in practice; the tag name written is whatever processStyleFormatting
    		// leaves.
    		String cssClassName = processStyleFormatting(tag, format, OutputElementType.image);
    		writeStartElement(currentFrame.xmlWriter, tag.name);
    		if(cssClassName != null)
    			writeAttribute(currentFrame.xmlWriter,"class", cssClassName);
    		// The configured prefix is prepended so the relative image path resolves from the page
    		// being written; as for the stylesheets, a split page with no prefix goes one folder up.
    		writeAttribute(currentFrame.xmlWriter, "src", (split && prefix.length() == 0 ? "../" : prefix) + imagePath);

    		// Closing right after the attributes yields an img with no children.
    		writeEndElement(currentFrame.xmlWriter);

    	} catch(IOException ex) {
    		RPELog.getInstance().logMessage("3053", new String[]{path}, ex, Messages.getInstance());

    	}catch (TemplateException ex) {
			RPELog.getInstance().logMessage("3054", new String[] { path }, ex, Messages.getInstance());

		}
    }

    /**
     * OLE objects produce no HTML.
     */
    @Override
    public void putOle(String path, FormatInfo format) {
    }

    /**
     * Closes the core writer before its stream, since XMLStreamWriter.close leaves the stream
     * open; errors stop the run.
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

    /**
     * Errors are logged, not thrown, so a broken CSS does not abort the document.
     */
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
     * Closes both temporary CSS writers, appends their lines to the main CSS, default cell rules
     * first, each line preceded by CRLF, and deletes the temporary files. The main CSS writer must
     * still be open.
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

	    	// Reading happens after the writers above are closed, so all buffered declarations are
	    	// on disk.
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
	    	// Template rules follow default cell rules, so for equal selectors the template rules
	    	// come later in the file.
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
    		// A failed delete returns false; only a SecurityException is logged.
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
     * For each region or TOC frame ends the root element, then flushes and closes its writer; then
     * closes the main writer and stream, and last the frame streams, since closing a writer does
     * not close its stream.
     */
    private void closeSourceFiles(){
    	try{
    		for(Map.Entry<String, Frame> entry : framesMap.entrySet()){
    			if(entry.getValue().xmlWriter != null){
    				// Written directly on the writer, bypassing canWriteToFile, so root is closed
    				// even if writing was suppressed at the end.
    				entry.getValue().xmlWriter.writeEndElement();
    				entry.getValue().xmlWriter.flush();
    				entry.getValue().xmlWriter.close();
    			}
    		}
    	}catch(XMLStreamException ex){
    		throw new OutputException(Messages.getInstance().getMessage("output.html.error.close_source_writers"), ex);
    	}

    	try{
    		// mainXmlWriter is the current main frame's writer; in split mode earlier ones were
    		// closed by closeMain.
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
    		// Streams are closed after their writers were flushed above, so no buffered output is
    		// lost.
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
     * Without split, writes li, an indent span and an a with href set to the TOC id into the toc
     * frame, plus a number span when one is given, leaving li and a open for the caller to fill
     * and close. With split, adds an Item whose content starts with two spaces per level and the
     * number.
     */
    private void setTocItemInTocFile(int level,String number, String tocId){
    	String indent = "";
    	// Two spaces per level, for example level 2 and number "1.3" give the split item content "
    	// 1.3  ".
    	for(int i=0; i < level; i++)indent+="  ";
    	if(split == false){
    		//ul > li > a > span
    		writeStartElement(toc.xmlWriter, "li");
    		{
    			writeStartElement(toc.xmlWriter, "span");
    			//indent with nbsp entities
    			for(int i=1; i<level; i++){
    				// Level 3 runs the loop twice, writing four character references; levels 0 and
    				// 1 write none.
    				writeEntityRef(toc.xmlWriter, SPACE );
    				writeEntityRef(toc.xmlWriter, SPACE );
    			}
    			writeEndElement(toc.xmlWriter);
    		}
    		{
    			// The a stays open so the entry text can be written into it later.
    			writeStartElement(toc.xmlWriter, "a");
    			if(tocClassName.length() != 0){
    				writeAttribute(toc.xmlWriter,"class", tocClassName);
    			}

    			// The TOC id already carries its "#", so this is a link to the anchor named by the
    			// same number.
    			writeAttribute(toc.xmlWriter, "href", tocId);

    			// Level 0 entries, from text runs and hyperlinks, never get a number span.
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
    		// No number leaves the prefix empty, so the item's content starts empty and
    		// handleTocItem adds the text.
    		String prefix = "";
    		if(number != null) prefix = indent + number + "  ";
   			// The current frame's path tells the core menu which page holds the anchor.
   			Item tocItem = new Item(tocId,currentFrame.filePath);
   			if(prefix.length() != 0)
   				tocItem.content = prefix;
   			tocItems.add(tocItem);
    	}
    }

    /**
     * Numeric names are normalized before comparing, so "02" matches the registered "2"; other
     * names are compared as they are. No registered names means nothing is a TOC style.
     */
    private boolean isTocStyle(String in){
    	for(String str : tocStyleNames){
    		int intValue = NumberUtils.parseInt(in, -1);
    		if(intValue != -1){
    			in =String.valueOf(intValue);
    		}
    		if(str.equals(in)) return true;
    	}
    	return false;
    }

    /**
     * A TOC level of "3" registers "1", "2" and "3"; a missing, empty or non-positive level leaves
     * the list empty after clearing it.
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
     * Returns "#" plus the next counter value, for example "#6" after five entries;
     * setTocTagsInHtmlFile writes the same number without "#".
     */
    private String getNextTocItemId(){
        tocItemId++;
        return "#" + Integer.toString(tocItemId);
    }

    /**
     * Ends the declaration just written with a semicolon and CRLF in the template styles file.
     */
    private void setLineEnd() {
    	writeToCssFile(";\r\n", cssWriterTemplateStyles);
    }

	/**
	 * Writing is allowed only outside covered merged cells, page headers and page footers.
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
            // Errors are logged and the rest of the CSS continues, so a failed write loses one
            // declaration only.
            try {
            	writer.write(str);
            }catch(IOException e){
            	RPELog.getInstance().logMessage("3231", null, e, Messages.getInstance());
            }
	}

    /**
     * List items have no begin or end markup of their own here.
     */
    @Override
    public void beginItem(FormatInfo format) {
    }

    @Override
    public void endItem() {
    }

    /**
     * Resets per-document caches, writes the template's styles, registers TOC style names and,
     * when not split, creates the figures, tables and contents frames with their class rules and
     * open lists.
     */
    @Override
    public void startDocument(Template t) {
    	// Caches from an earlier document would otherwise leak image paths and table classes into
    	// this one.
    	usedImages.clear();
    	tableWidthMap.clear();
    	tableDefaultCellMap.clear();
    	template = t;
        // Styles are written before any element so processStyleFormatting can reuse their classes
        // through stylesUsed.
        processStyles(t);

    	//find TOC / TOF / TOT styles
		FormatInfo tocFormatInfo = DriverHelpers.getElementFormat(t.getContent().getElements(), "table of contents");
		if(tocFormatInfo != null){
			//all stylenames that should be assumed to be TOC items
			registerTOCStyles(tocFormatInfo);
		}

		// In split mode these lists are built from Item entries in the core page instead of
		// frames.
		if(split == false){
			FormatInfo tofFormatInfo = DriverHelpers.getElementFormat(t.getContent().getElements(), "table of figures");
			if(tofFormatInfo != null){
				endTof();
				// The random key names the frame in framesMap and in the placeholder written by
				// beginTableOfFigures.
				String tofKey = getTempName();
				Frame frameTOF = createFrame();
				framesMap.put(tofKey, frameTOF);
				tof = frameTOF;
				//create Class name for table of figures
				tofClassName = OutputElementType.table_of_figures.toString() + System.currentTimeMillis();
				// Opens the rule for the class, which createStyle fills and closes with the table
				// of figures format.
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

			// The contents frame is made last, after the figures and tables frames, each keyed by
			// its own temporary name.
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
     * Inline version of the menu script used when script.js is not available. initMenu places and
     * numbers the main menu anchors and shows submenu_1; showHide swaps the visible submenu;
     * loadFile fetches a page synchronously, puts it into main_div and then jumps to the anchor.
     */
    private void writeScriptForMenu(XMLStreamWriter xmlWriter, String mainMenuId, String submenuDivId){
			writeStartElement(xmlWriter, "script");
				writeAttribute(xmlWriter, "type", "text/javascript");
				// Written as CDATA so the script's quotes and comparison signs are not escaped by
				// the XML writer.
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

	/**
	 * Opens the unbulleted list that setTocItemInTocFile adds entries to and endToc closes; the
	 * tables and figures lists follow the same pattern.
	 */
	private void startToc(){
		writeStartElement(toc.xmlWriter, "ul");
			writeAttribute(toc.xmlWriter, "style", "list-style-type: none");
	}

	private void startTot(){
		writeStartElement(tot.xmlWriter, "ul");
			writeAttribute(tot.xmlWriter, "style", "list-style-type: none");
	}
	

	private void startTof()
	{
		XMLStreamWriter xmlWriter = tof.xmlWriter;

		writeStartElement(xmlWriter, "ul");
		writeAttribute(xmlWriter, "style", "list-style-type: none");
	}

	/**
	 * Closes any open TOC entry before the li, as the other block-level begins do.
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
	
	/**
	 * Closes the li opened by beginListDetail.
	 */
	public void endListDetail(FormatInfo fi) 
	{
		writeEndElement(currentFrame.xmlWriter);		
	}
	
	
	// IMAGE and OBJECT
		
	public void beginImage(FormatInfo fi)
	{
		// Only closes an open TOC entry; putImage writes the image itself.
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

	
	/**
	 * Nothing to close, since putImage closes its img at once.
	 */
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
		// Only the exact value "true" marks a link internal; missing or other values mean
		// external.
		Property propInternal = PropertyUtils.findPropertyDeep(fi, "internal");
		String internal = "false";
		if (propInternal != null && propInternal.getValue() != null) 
		{
			internal = propInternal.getValue().getRawValue();
		}	
		return internal.equals("true");
	}
	
	/**
	 * Opens the a element; putHyperlink must add href before writing any text, because an
	 * attribute cannot follow content, and endHyperlink closes it.
	 */
	public void beginHyperlink(FormatInfo fi) 
	{
		Tag aTag = new Tag("a");		
		String className = processStyleFormatting(aTag, fi, OutputElementType.hyperlink);		
		writeStartElement(currentFrame.xmlWriter, aTag.name);
		if(className != null)
			writeAttribute(currentFrame.xmlWriter, "class", className);
	}

	/**
	 * Returns the file of the first bookmark with this name, or an empty string when none has been
	 * written yet.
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
	 * Builds the lower-cased scheme up to the first colon, skipping spaces and control characters,
	 * so " Java Script:x" reads "javascript:" and is reported as a script URL.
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
		// An external URL with either scheme is written without an href.
		return s.startsWith("javascript:") || s.startsWith("vbscript:");
	}
	
	/**
	 * Adds href and text to the a opened by beginHyperlink. An internal link in split mode goes
	 * through a generated id that links.js maps to a page; otherwise it points at "#" plus the
	 * name. A TOC-styled link also becomes a TOC entry with the displayed text.
	 */
	public void putHyperlink(String url, FormatInfo fi) 
	{		
		boolean internal = hyperlinkIsInternal(fi);

		// Such a link writes neither href nor text; the a stays empty.
		if (url.equals(ALTAIR_NONE_VALUE)) 
		{
			return;
		}
		
		// display as text property
		Property propDisplay = PropertyUtils.findPropertyDeep(fi, "display");
		// The URL is shown unless a display property gives other text, which is translated when
		// its font is Symbol.
		String display = url;
		if (propDisplay != null && propDisplay.getValue() != null) 
		{
			display = propDisplay.getValue().getRawValue();
			display = display != null ? handleSymbolsWithinText(display, fi) : display;
		}		
		
		if(internal)
		{
			if(split)
			{								
				HyperlinkObj hyperlinkObj = new HyperlinkObj(url);				
								
				// A fresh id per link, so two links to the same bookmark get separate entries that
				// may resolve to the same file.
				String generatedId = getTempName();				
				hyperlinkObjects.put(generatedId, hyperlinkObj);
				
				// The bookmark name is escaped so it cannot end the quoted string in the generated
				// call.
				writeAttribute(currentFrame.xmlWriter, "href", "javascript:loadFile(" + linksJSMapVar + "[\"" + generatedId + "\"], '#" + escapeJsString(url) + "');");
				
				// If the bookmark was already written its file is known now; otherwise
				// fillHyperlinkAssociatedFiles fills it when the bookmark appears.
				String bookmarkFilePath = getBookmarkFilePath(url);
				if(bookmarkFilePath.length() != 0)
				{
					hyperlinkObj.associatedFilePath = bookmarkFilePath;
				}
			}
			else
			{
				// Without split every page is one document, so a plain fragment link reaches the
				// bookmark.
				writeAttribute(currentFrame.xmlWriter, "href", "#" + url);
			}
		}
		else // external
		{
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
		// The TOC id and anchor name go on the a element itself, so no extra element is opened in
		// the current frame.
		if(tocStyle)
		{
			setTocItemInTocFile(0, null, getNextTocItemId());
			setTocTagsInHtmlFile(false);
		}
		
		// The shown text is written after every attribute, keeping the a start tag valid.
		writeCharacters(currentFrame.xmlWriter, display);		
		
		// The entry opened above is closed at once, since a hyperlink's text is complete in this
		// call.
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
			// For a format with the toc property set, the entry must have been opened elsewhere;
			// here it gets the text and two toc closes.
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
	 * Closes the a opened by beginHyperlink; both branches close exactly one element.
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
	 * Gives links written before their bookmark the bookmark's file; links already resolved are
	 * left alone.
	 */
	private void fillHyperlinkAssociatedFiles(BookmarkObj bookmarkObj)
	{
		for(Map.Entry<String, HyperlinkObj> entry : hyperlinkObjects.entrySet())
		{
			HyperlinkObj hyperlinkObj = entry.getValue();
			if(hyperlinkObj.associatedFilePath.length() == 0 && hyperlinkObj.anchor.equals(bookmarkObj.anchor))
			{
				hyperlinkObj.associatedFilePath = bookmarkObj.associatedFilePath;
			}
		}
	}
	
	/**
	 * Writes an empty named anchor, and in split mode records which page holds it. Only when the
	 * ensure unique property is "false" does it also write an anchor with the original bookmark
	 * name, found first in the session's hyperlink data, then in its bookmark data, for the
	 * current template.
	 */
	public void putBookmark(String name, FormatInfo fi) 
	{
		writeStartElement(currentFrame.xmlWriter, "a");
		writeAttribute(currentFrame.xmlWriter, "name", name);		
		writeEndElement(currentFrame.xmlWriter);
		
		// Recording happens in split mode only, since only then can a link and its target be in
		// different pages.
		if(split)
		{
			BookmarkObj bookmarkObj = new BookmarkObj(name);
			bookmarkObj.associatedFilePath = currentFrame.filePath;
			
			bookmarkObjects.add(bookmarkObj);
			fillHyperlinkAssociatedFiles(bookmarkObj);
		}
		
				
		// handles the ensure unique option
		boolean ensureUnique = true;
		// A missing or other value keeps ensure unique on, and the method stops after the first
		// anchor.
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
		// The first matching hyperlink record wins; bookmark records are searched only when no
		// hyperlink record matched.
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
		
		// No original name found means no second anchor.
		if(!originalBmkName.equals(""))
		{
			writeStartElement(currentFrame.xmlWriter, "a");
			writeAttribute(currentFrame.xmlWriter, "name",  originalBmkName);		
			writeEndElement(currentFrame.xmlWriter);			
		}										
	}
	
	
	/**
	 * Bookmarks are complete after putBookmark; nothing to close.
	 */
	public void endBookmark(FormatInfo fi)
	{		
	}
	
	
	// FOOTNOTE - Nothing
	
	public void beginFootnote(FormatInfo fi) 
	{
	}
	/**
	 * Footnotes and comments produce no HTML.
	 */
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
	
	

	/**
	 * Marks the run as a TOC item for putText when its style is a TOC style, then opens a span
	 * with the run's class.
	 */
	public void beginText(FormatInfo fi)
	{	
		textIsTocItem = false;
			
		String inheritedStyleName = getInheritedStyleName(fi);
		if(isTocStyle(inheritedStyleName)) 
		{		
			textIsTocItem = true;
		}
		
		writeFormatting("span", fi, OutputElementType.text);
	}

	/**
	 * Closes the span opened by beginText.
	 */
	public void endText(FormatInfo fi)
	{
		writeEndElement(currentFrame.xmlWriter);
	}

	
	// TABLE OF CONTENTS
	
	public void beginTableOfContents(FormatInfo fi) 
	{
		// Writes a placeholder carrying the contents frame's key, which createFinalTempFile later
		// replaces with the frame's list; in split mode nothing is written because the TOC lives
		// in the core menu.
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
	
	/**
	 * The placeholder is self-contained, so nothing follows it.
	 */
	public void endTableOfContents(FormatInfo fi)
	{
		
	}
	

	/**
	 * Last TOC id handed out, used by setTocTagsInHtmlFile to name the anchor.
	 */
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
		// Writes a placeholder for the region into the current frame and marks the frame as
		// holding regions. An empty region name writes nothing. With unique regions the name is
		// first mapped to the session's renamed region for this template.
		String name = "";
		
		Property prop = PropertyUtils.findPropertyDeep(fi, "region name");
		if (prop != null && prop.getValue() != null) 
		{
			name = prop.getValue().getRawValue();
			if(name.length() == 0)
			{
				return;
			}
			
			// Renamed regions were registered under their new names, so the placeholder must use
			// the new name to find the frame.
			if(session.hasUniqueRegions()) 
			{
				for (OutputSession.RegionData regionData : session.getRegionDataArray()) 
				{
					// The template is compared by identity, so only data recorded for this exact
					// template object applies.
					if (regionData.template == template && regionData.originalName.equals(name)) 
					{
						name = regionData.newName;
						break;
					}
				}
			}		
			
			// Any open TOC entry is closed before the placeholder so the region content does not
			// land inside it.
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

			// The key attribute names the region frame that createFinalTempFile inserts here.
			writeStartElement(currentFrame.xmlWriter, RPE_FRAME);
			writeAttribute(currentFrame.xmlWriter, KEY_REGION_NAME, name);
			writeEndElement(currentFrame.xmlWriter);
			
			currentFrame.hasRegions = true;
			// Recording the region file lets solveFinalSplitFiles repoint entries recorded inside
			// the region to the merged page.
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
	 * Creates a temporary frame for the region id and registers it; null or empty ids are ignored,
	 * and a repeated id replaces the earlier frame in the map.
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
		// Spacing after a paragraph is written as a bottom margin.
		handleBottomBorderMarginProperty(value);		
	}

	/**
	 * Character handlers write one declaration each into the rule opened by processStyleFormatting
	 * or handleStyleNameProperty; values other than the ones tested write nothing.
	 */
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
	
	/**
	 * Both "true" and "false" write a declaration, so an inherited small-caps can be turned off
	 * explicitly.
	 */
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

	/**
	 * getColor returns null only for a null value, so the check guards null input.
	 */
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

	/**
	 * Spacing before a paragraph is written as a top margin.
	 */
	public void handleBeforeSpacingProperty(String value) 
	{
		handleTopBorderMarginProperty(value);
	}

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
	 * Integer margins only; a negative or unparsable value writes nothing, and the number is
	 * written without a unit, for example "12" gives "margin-bottom : 12;".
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

	/**
	 * Unknown style names write nothing and leave the flag unset, so handleBorders may still add a
	 * solid style when a width was given.
	 */
	public void handleBottomBorderStyleProperty(String value) 
	{
		String val = getBorderStyle(value);
		if (val == null) {
			return;
		}
		if (borders != null) {
			borders.bottomBorderStyleIsSet = true;
		}
		val = "border-bottom-style : " + val;
		writeToCssFile(val, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * The width is written exactly as given, with no parsing or unit added.
	 */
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
	
	
	/**
	 * Accepts four paragraph alignments ignoring case and returns the CSS value, or null for
	 * anything else.
	 */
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
	 * Takes the horizontal part of a nine-position cell alignment, for example "top right" gives
	 * "right" and "center" gives "center"; unknown text gives null.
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

	/**
	 * Takes the vertical part, for example "bottom center" gives "bottom" and "center left" gives
	 * "middle"; unknown text gives null.
	 */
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
			return "middle";
		}
		if(value.equalsIgnoreCase("center right")) {
			return "middle";
		}
		if(value.equalsIgnoreCase("center left")) {
			return "middle";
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

	/**
	 * One position gives two declarations, for example "top right" writes "text-align : right" and
	 * "vertical-align : top".
	 */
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
	 * The vertical part goes into the default cell accumulator, so it lands in the DeffCell rule,
	 * while the horizontal part is written into the current rule.
	 */
	private void handleDefaultCellAlignmentProperty(String value) 
	{
		// Vertical
		String vAlign = getVerticalAlignment(value);
		
		// Horizontal
		String hAlign = getHorizontalAlignment(value);
					
		if(cssDefCellStyleSubclass != null && vAlign != null)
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
	
	/**
	 * Both span attributes must be written while the td start tag is still open.
	 */
	private void handleCellRowMergeProperty(String value)
	{
		writeAttribute(currentFrame.xmlWriter, "rowspan", value);
	}

	private void handleCellColumnMergeProperty(String value) 
	{
		writeAttribute(currentFrame.xmlWriter, "colspan", value);
	}

	/**
	 * The value is parsed as a double, so "2" becomes "border-spacing:2.0"; negative or unparsable
	 * input writes nothing.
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
	 * Written as a percentage of the font size, for example "80" gives "font-size : 80%"; -10000
	 * is the parse default marking unparsable text.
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
	 * The value is divided by ten and written as a relative bottom offset in em, for example "6"
	 * gives "bottom : 0.6em".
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
	
	/**
	 * Written with no unit; unparsable text writes nothing.
	 */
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
		// The value is written as given, without parsing.
		String valString = "text-indent : " + value;
		writeToCssFile(valString, cssWriterTemplateStyles);
		setLineEnd();
	}
	
	/**
	 * A value NumberUtils.parseHexa accepts is left-padded with zeros to six characters, for
	 * example "FF00" gives "00FF00"; other values such as colour words are returned unchanged. No
	 * "#" is added.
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
	 * Symbol is left out of the CSS because text in that font is translated to Unicode characters
	 * by handleSymbolsWithinText.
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
	 * Values below 1, including unparsable ones, write nothing; the number is written without a
	 * unit.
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
	 * A hanging indent of 10 writes "text-indent :-10" and "padding-left :10", pulling the first
	 * line back over the padding.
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
	
	public void handleInheritedStyleNameProperty(String value) {
		//ignoring for time being
	}

	public void handleInheritedStyleTypeProperty(String value) {
		//ignoring for time being
	}

	public void handleInsideMirrorIndentProperty(String value) {
		//ignore for time being
	}

	/**
	 * Both values write a declaration so an inherited italic can be reset.
	 */
	public void handleItalicProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("font-style : italic", cssWriterTemplateStyles);
			//start new line ;
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) {
			writeToCssFile("font-style: normal", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleLeftBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-left-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	/**
	 * Parsed as a float, so "5" is written as "margin-left : 5.0".
	 */
	public void handleLeftBorderMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	// returns null if not handled
	private String getBorderStyle(String value) {
		// Maps template border style names to CSS, "single" to "solid" and the rest to the same
		// word; unknown names give null.
		if (value.equalsIgnoreCase("single")) {
			return "solid";
		} else if (value.equalsIgnoreCase("dotted")) {
			return "dotted";
		} else if (value.equalsIgnoreCase("dashed")) {
			return "dashed";
		} else if (value.equalsIgnoreCase("outset")) {
			return "outset";
		} else if (value.equalsIgnoreCase("inset")) {
			return "inset";
		} else if (value.equalsIgnoreCase("double")) {
			return "double";
		} else if (value.equalsIgnoreCase("groove")) {
			return "groove";
		} else if (value.equalsIgnoreCase("ridge")) {
			return "ridge";
		} else if (value.equalsIgnoreCase("hidden")) {
			return "hidden";
		} else if (value.equalsIgnoreCase("none")) {
			return "none";
		} else {
			return null;
		}
	}
	
	/**
	 * A recognised style marks the left side as styled for handleBorders.
	 */
	public void handleLeftBorderStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.leftBorderStyleIsSet = true;
		}
		writeToCssFile("border-left-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleLeftBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.leftBorderWidthIsSet = true;
		}
		writeToCssFile("border-left-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleLeftIndentProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleRightIndentProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-right :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleLevelIndentProperty(String value) {
	}

	public void handleLevelNumberProperty(String value) {
	}

	public void handleMasterpageProperty(String value) {
	}

	/**
	 * A multiplier is written as a percentage, for example "1.5" gives "line-height: 150.0%";
	 * negative values and values above 130 write nothing.
	 */
	public void handleMultipleLineSpacingProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 130) {
			return;
		}
		double percent = val * 100;
		writeToCssFile("line-height: " + String.valueOf(percent) + "%", cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleNumberAlignmentProperty(String value) {
	}

	public void handleNumberingFontColorProperty(String value) {
	}

	public void handleNumberingStyleProperty(String value) {
		
		String val = getNumberingStyle(value);
		if (val != null) {
			writeToCssFile("list-style-type: " + val, cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	// returns null if no type found
	private String getNumberingStyle(String value) {
		// Maps list numbering names to CSS list-style-type values, for example "uppercase roman"
		// to "upper-roman"; unknown names give null.
		if (value.equalsIgnoreCase("bullet")) {
			return "disc";
		} else if (value.equalsIgnoreCase("arabic")) {
			return "decimal";
		} else if (value.equalsIgnoreCase("uppercase roman")) {
			return "upper-roman";
		} else if (value.equalsIgnoreCase("lowercase roman")) {
			return "lower-roman";
		} else if (value.equalsIgnoreCase("uppercase alpha")) {
			return "upper-alpha";
		} else if (value.equalsIgnoreCase("lowercase alpha")) {
			return "lower-alpha";
		} else {
			return null;
		}
	}

	public void handleOleAlignmentProperty(String value) {
	}

	public void handleOleAutostartProperty(String value) {
	}

	public void handleOleControllerProperty(String value) {
	}

	public void handleOleControlsCountProperty(String value) {
	}

	public void handleOleEndTimeProperty(String value) {
	}

	public void handleOleHeightProperty(String value) {
	}

	public void handleOleHiddenProperty(String value) {
	}

	public void handleOleHrefProperty(String value) {
	}

	public void handleOleLoopProperty(String value) {
	}

	public void handleOleMastersoundProperty(String value) {
	}

	public void handleOleNameProperty(String value) {
	}

	public void handleOlePlayCountProperty(String value) {
	}

	public void handleOlePluginspaceProperty(String value) {
	}

	public void handleOleStartTimeProperty(String value) {
	}

	public void handleOleTargetProperty(String value) {
	}

	public void handleOleTypeProperty(String value) {
	}

	public void handleOleVolumeProperty(String value) {
	}

	public void handleOleWidthProperty(String value) {
	}

	public void handleOutlineProperty(String value) {
	}

	public void handleOutsideMirrorIndentProperty(String value) {
	}

	/**
	 * Text decorations are combined in specialProperties rather than written at once, so overline,
	 * underline and line-through in one format end in a single declaration.
	 */
	public void handleOverlineProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "overline");
			} else {
				val += " overline";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	/**
	 * "true" forces a page break and "false" avoids one; other values write nothing.
	 */
	public void handlePageBreakAfterProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("page-break-after : always", cssWriterTemplateStyles);
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) {
			writeToCssFile("page-break-after : avoid", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handlePageBreakBeforeProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			writeToCssFile("page-break-before : always", cssWriterTemplateStyles);
			setLineEnd();
		} else if (value.equalsIgnoreCase("false")) { 
			writeToCssFile("page-break-before : avoid", cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleParagraphAlignmentProperty(String value) {
		String val = getAlignment(value);
		if (val != null) {
  			writeToCssFile("text-align : " + val, cssWriterTemplateStyles);
  			setLineEnd();
		}

	}

	public void handleParagraphOutlineLevelProperty(String value) {
	}

	public void handleRightBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-right-color : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleRightBorderMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-right : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightBorderStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.rightBorderStyleIsSet = true;
		}
		writeToCssFile("border-right-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.rightBorderWidthIsSet = true;
		}
		writeToCssFile("border-right-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleShadowProperty(String value) {
	}

	public void handleStriketroughProperty(String value) {
		
		if (value.equalsIgnoreCase("true")) {
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "line-through");
			} else {
				val += " line-through";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	/**
	 * Shifts the text down by 0.2em and shrinks it to 0.8em; "false" writes nothing.
	 */
	public void handleSubscriptProperty(String value) {
		
		if (value.equalsIgnoreCase("false")) {
			return;
		} else if (value.equalsIgnoreCase("true")) { 
			//set position for sub script
			writeToCssFile("position : relative", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("top : 0.2em", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("font-size : 0.8em", cssWriterTemplateStyles);
			setLineEnd();

		}

	}

	/**
	 * Shifts the text up by 0.5em and shrinks it to 0.8em.
	 */
	public void handleSuperscriptProperty(String value) {
		
		if (value.equalsIgnoreCase("false")) {
			return;
		} else if (value.equalsIgnoreCase("true")) {
			//set position for super script
			writeToCssFile("position : relative", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("bottom : 0.5em", cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("font-size : 0.8em", cssWriterTemplateStyles);
			setLineEnd();

		}
		
	}

	/**
	 * Opens a level 0 TOC entry and an anchor in the current frame with a new id, to be filled and
	 * closed by later text.
	 */
	public void handleTOCProperty() {
		
		setTocItemInTocFile(0, null, getNextTocItemId());
		setTocTagsInHtmlFile(true);
		
	}

	public void handleTableAlignmentProperty(String value) {
	}

	public void handleTableHeightProperty(String value) {
	}

	/**
	 * Table indent is written as a left margin; a negative or unparsable value writes nothing.
	 */
	public void handleTableIndentProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-left :" + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTableWidthProperty(String value) {
	}

	public void handleTightWrapProperty(String value) {
	}

	/**
	 * Writes the colour for all four sides and leaves the border flags unchanged.
	 */
	public void handleAllBordersColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-top-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-color : " + val, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderColorProperty(String value) {
		
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("border-top-color : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * The value is checked as a number but written as given on all four sides.
	 */
	public void handleAllBordersMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-top: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-left: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-right: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("margin-bottom: " + value, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderMarginProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("margin-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * Sets all four style flags, so handleBorders adds a width of 1 on each side that got no
	 * width.
	 */
	public void handleAllBordersStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.topBorderStyleIsSet = true;
			borders.leftBorderStyleIsSet = true;
			borders.rightBorderStyleIsSet = true;
			borders.bottomBorderStyleIsSet = true;
		}
		writeToCssFile("border-top-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-style: " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleTopBorderStyleProperty(String value) {
		
		String borderStyle = getBorderStyle(value);
		if (borderStyle == null) {
			return;
		}
		if (borders != null) {
			borders.topBorderStyleIsSet = true;
		}
		writeToCssFile("border-top-style : " + borderStyle, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * Widths are written raw and mark all four sides, so handleBorders adds a solid style to sides
	 * without one.
	 */
	public void handleAllBordersWidthProperty(String value) {
		
		if (borders != null) {
			borders.topBorderWidthIsSet = true;
			borders.rightBorderWidthIsSet = true;
			borders.leftBorderWidthIsSet = true;
			borders.bottomBorderWidthIsSet = true;
		}
		writeToCssFile("border-top-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-left-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-right-width : " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("border-bottom-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTopBorderWidthProperty(String value) {
		
		if (borders != null) {
			borders.topBorderWidthIsSet = true;
		}
		writeToCssFile("border-top-width : " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * The value is checked as a number but written as given for all four paddings.
	 */
	public void handleAllParagraphPaddings(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		// set padding for all the sides
		writeToCssFile("padding-top: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-left: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-right: " + value, cssWriterTemplateStyles);
		setLineEnd();

		writeToCssFile("padding-bottom: " + value, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleTopParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleBottomParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleLeftParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();

	}

	public void handleRightParagraphPadding(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleUnderlineColorProperty(String value) {
	}

	/**
	 * Both "true" and "single" add underline; the match is case-sensitive.
	 */
	public void handleUnderlineProperty(String value) {
		
		if (value.equals("true") || value.equals("single")) {
			String val = specialProperties.get("text-decoration");
			if (val == null) {
				specialProperties.put("text-decoration", "underline");
			} else {
				val += " underline";
				specialProperties.put("text-decoration", val);
			}
		} 

	}

	public void handleWordSpacingProperty(String value) {
		
		float val = NumberUtils.parseFloat(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("word-spacing : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleAllImageCropsProperty(String value) {
		//not implemented
	}

	public void handleBottomImageCropProperty(String value) {
		//not implemented
	}

	/**
	 * Writes the alignment as an "align" declaration in the rule.
	 */
	public void handleImageAlignmentProperty(String value) {
		
		String val = getAlignment(value);
		if (val == null) {
			return;
		}
		writeToCssFile("align : " + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	public void handleImageConstrainProportionsProperty(String value) {
		//not implemented
	}

	/**
	 * Parsed as a double, so "40" gives "height : 40.0"; negative or unparsable values write
	 * nothing.
	 */
	public void handleImageHeightProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val >= 0) {
			writeToCssFile("height : " + String.valueOf(val), cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleImageIndentProperty(String value) {
		
		handleLeftIndentProperty(value);

	}

	/**
	 * Same parsing as the height, written as a width.
	 */
	public void handleImageWidthProperty(String value) {
		
		double val = NumberUtils.parseDouble(value, -1);
		if (val >= 0) {
			writeToCssFile("width : " + String.valueOf(val), cssWriterTemplateStyles);
			setLineEnd();
		}

	}

	public void handleLeftImageCropProperty(String value) {
	}

	public void handleRightImageCropProperty(String value) {
	}

	public void handleTopImageCropProperty(String value) {
	}



	/**
	 * Copies a stylesheet whose extension FileUtils reports as "css" into outputDir, unless it is
	 * already there, and keeps only its file name in stylesheet; other files are ignored. A copy
	 * failure is logged and stylesheet is left unchanged.
	 */
	public void processStyleFile(String styleFile) {
		String ext = FileUtils.getFileExtension(styleFile);
		if(!ext.equals("css"))
			return;
		String fileName = FileUtils.getFileName(styleFile);
		try{
			if(!styleFile.equals(outputDir + File.separator + fileName)){
				FileUtils.copyFile(styleFile, outputDir + File.separator + fileName); 
			}
			stylesheet = fileName;
		}catch(IOException io){
			RPELog.getInstance().logMessage("3231", new String[]{styleFile,outputDir + File.separator + fileName},
					io, Messages.getInstance());
		}
	}

	public void handleStyleTypeProperty(String value) {
	}


	/**
	 * Opens a CSS rule for the style name with spaces replaced by whiteSpaceSubstitute;
	 * createStyle must follow to write the declarations and the closing brace.
	 */
	public void handleStyleNameProperty(String value) {
		
		writeToCssFile("\r\n." + value.replace(" ", whiteSpaceSubstitute) + "\r\n", cssWriterTemplateStyles);

		writeToCssFile("{\r\n", cssWriterTemplateStyles);

	}


	/**
	 * Only "autofit to window" writes a declaration, a full width.
	 */
	public void handleTableAutoFitProperty(String value) {
		//to auto fit the window 100%
		
		if (value.equals("autofit to window")) {
			
			writeToCssFile("width : 100%", cssWriterTemplateStyles);
			setLineEnd();
		}
	}

	/**
	 * Writes max-height and an expression() declaration using the same limit, for example 200
	 * gives "height: expression(this.height > 200 ? 200 : true)".
	 */
	public void handleImageMaxHeightProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val >= 0) {
			//to set maximum height
			writeToCssFile("max-height : " + val, cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("height: expression(this.height > " + val + " ? " + val + " : true)", cssWriterTemplateStyles);
			setLineEnd();
		} 
	}

	public void handleImageMaxWidthProperty(String value) {
		
		int val = NumberUtils.parseInt(value, -1);
		if (val >= 0) {
			//to set maximum width
			writeToCssFile("max-width : " + val, cssWriterTemplateStyles);
			setLineEnd();
			writeToCssFile("width: expression(this.width > " + val + " ? " + val + " : true)", cssWriterTemplateStyles);
			setLineEnd();
		} 
	}

	public void handleTextWrappingProperty(String value) {
	}

	public void handleRegionIdProperty(String value) {
	}

	public void handleRegionNameProperty(String value) {
	}

	public void handleTargetRegionProperty(String value) {
	}

	/**
	 * Writes a complete body rule with the colour, not a declaration of the current rule, and adds
	 * no semicolon line end.
	 */
	public void handlePageColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("body {background-color: " + val + "}", cssWriterTemplateStyles);

	}

	public void handlePageNumberingStyleProperty(String value) {
	}

	public void handlePageStartingNumberProperty(String value) {
	}

	public void handleRestartPageNumberingProperty(String value) {
	}
	public void beginField(FormatInfo format){
		//not clear yet at this time we may ignore

	}
	

	public void endField(FormatInfo format){
		//not clear yet at this time we may ignore
	}

	public void handleFieldTypeProperty(String value){
		//not clear yet at this time we may ignore

	}


	/**
	 * Include files have no opening markup; putIncludeFile writes everything.
	 */
	public void beginIncludeFile(FormatInfo format) {
	}
	
	/**
	 * With an alternate, the alternate is shown as an image; otherwise a hyperlink to the file is
	 * written, with the path as text and a TOC entry when the style asks for one.
	 */
	public void putIncludeFile(String path, String cache, String alternate,FormatInfo format) {
		if(alternate != null) {
			beginImage(format);
			putImage(alternate, format);
			endImage(format);
		}
		else{
			beginHyperlink(format);
			if(!path.equals(ALTAIR_NONE_VALUE)) {
				writeAttribute(currentFrame.xmlWriter,"href","file:" + File.separator + File.separator + path);
				//write to toc 
				boolean tocStyle = false;
				String inheritedStyleName = getInheritedStyleName(format);
				if (isTocStyle(inheritedStyleName)) {
					tocStyle = true;
				}
				//generate the toc id before writing the link text
				if(tocStyle) {
				    	setTocItemInTocFile(0, null, getNextTocItemId());
				    setTocTagsInHtmlFile(false);
				}
				// The path itself is the link text.
				writeCharacters(currentFrame.xmlWriter,path);
			    if (tocStyle) {
			    		if (!split) {
			    			writeCharacters(toc.xmlWriter,path);
        	    			writeEndElement(toc.xmlWriter);
            	    			writeEndElement(toc.xmlWriter);
			    		} else {
						handleTocItem(path);
			    		}
				} else if (isTocEntry(format)) {
        	    			if (!split) {
						writeCharacters(toc.xmlWriter, path);
						writeEndElement(toc.xmlWriter);
						writeEndElement(toc.xmlWriter);
					} else {
						handleTocItem(path);
					}
				}
			}
            endHyperlink(format);
		}
	}
	
    
	public void endIncludeFile(FormatInfo format) {
         
	}
	
	public void handleTableAutoFitToWindowProperty(String value) {

	}

	/**
	 * Integer heights only, written without a unit; negative or unparsable values write nothing.
	 */
	public void handleRowHeightProperty(String value)
   {
        int val = NumberUtils.parseInt (value, -1);
		if (val < 0) {
			return;
		} 
		writeToCssFile ("height :"  + String.valueOf (val), cssWriterTemplateStyles);
        setLineEnd ();
   }

   
   public void handleRowHeightSpecifierProperty(String value)
   {
   }

   public void foundVerticalBorderStyleProperty (String value)
   {
   }

	// Horizontal and vertical border properties are ignored
	public void foundHorizontalBorderStyleProperty(String value) {
		return;
	}
	public void foundVerticalBorderWidthProperty(String value) {
		return;
	}
	public void foundHorizontalBorderWidthProperty(String value) {
		return;
	}
	public void foundVerticalBorderColorProperty(String value) {
		return;
	}
	public void foundHorizontalBorderColorProperty(String value) {
		return;
	}
    /**
     * Routes a template property name to its handler; names with no entry are ignored, and a value
     * equal to ALTAIR_NONE_VALUE, ignoring case, is skipped before any lookup. Image size
     * properties apply only when the element is an image or unknown, so a paragraph's image
     * settings do not size the paragraph.
     */
    public void handleProperty(OutputElementType element,String expression, String value, Object hint)
    {
    	// The value is dereferenced here, so every call needs a non-null value.
    	if (value.equalsIgnoreCase(ALTAIR_NONE_VALUE))
    		return;
		if (expression.equals("row height"))
			handleRowHeightProperty(value);
		else if (expression.equals("row height specifier"))
			handleRowHeightSpecifierProperty(value);
		else if (expression.equals("image text wrapping"))
			handleTextWrappingProperty(value);
		else if (expression.equals("font color"))
			handleFontColorProperty(value);
		else if (expression.equals("font size"))
			handleFontSizeProperty(value);
		else if (expression.equals("font family"))
			handleFontFamilyProperty(value);
		else if (expression.equals("bold"))
			handleBoldProperty(value);
		else if (expression.equals("italic"))
			handleItalicProperty(value);
		else if (expression.equals("superscript"))
			handleSuperscriptProperty(value);
		else if (expression.equals("subscript"))
			handleSubscriptProperty(value);
		else if (expression.equals("shadow"))
			handleShadowProperty(value);
		else if (expression.equals("outline"))
			handleOutlineProperty(value);
		else if (expression.equals("emboss"))
			handleEmbossProperty(value);
		else if (expression.equals("engrave"))
			handleEngraveProperty(value);
		else if (expression.equals("small caps"))
			handleSmallCapsProperty(value);
		else if (expression.equals("hidden"))
			handleHiddenProperty(value);
		else if (expression.equals("all caps"))
			handleAllCapsProperty(value);
		else if (expression.equals("underline"))
			handleUnderlineProperty(value);
		else if (expression.equals("underline color"))
			handleUnderlineColorProperty(value);
		else if (expression.equals("strikethrough"))
			handleStriketroughProperty(value);
		else if (expression.equals("overline"))
			handleOverlineProperty(value);
		else if (expression.equals("character spacing"))
			handleCharacterSpacingProperty(value);
		else if (expression.equals("character position"))
			handleCharacterPositionProperty(value);
		else if (expression.equals("character kerning"))
			handleCharacterKerningProperty(value);
		else if (expression.equals("character scale"))
			handleCharacterScaleProperty(value);
		else if (expression.equals("numbering style"))
			handleNumberingStyleProperty(value);
		else if (expression.equals("numbering alignment"))
			handleNumberAlignmentProperty(value);
		else if (expression.equals("numbering font color"))
			handleNumberingFontColorProperty(value);
		else if (expression.equals("level number"))
			handleLevelNumberProperty(value);
		else if (expression.equals("level indent"))
			handleLevelIndentProperty(value);
		else if (expression.equals("bullet alignment"))
			handleBulletAlignmentProperty(value);
		else if (expression.equals("bullet shape"))
			handleBulletShapeProperty(value);
		else if (expression.equals("bullet image"))
			handleBulletImageProperty(value);
		else if (expression.equals("bullet symbol"))
			handleBulletSymbolProperty(value);
		else if (expression.equals("background color"))
			handleBackgroundColorProperty(value);
		else if (expression.equals("table background color"))
			handleTableBackgroundColorProperty(value);
		else if (expression.equals("all borders color"))
			handleAllBordersColorProperty(value);
		else if (expression.equals("top border color"))
			handleTopBorderColorProperty(value);
		else if (expression.equals("right border color"))
			handleRightBorderColorProperty(value);
		else if (expression.equals("bottom border color"))
			handleBottomBorderColorProperty(value);
		else if (expression.equals("left border color"))
			handleLeftBorderColorProperty(value);
		else if (expression.equals("horizontal border color"))
			foundHorizontalBorderColorProperty(value);
		else if (expression.equals("vertical border color"))
			foundVerticalBorderColorProperty(value);
		else if (expression.equals("ascending border color"))
			handleAscendingBorderColorProperty(value);
		else if (expression.equals("all borders width"))
			handleAllBordersWidthProperty(value);
		else if (expression.equals("top border width"))
			handleTopBorderWidthProperty(value);
		else if (expression.equals("right border width"))
			handleRightBorderWidthProperty(value);
		else if (expression.equals("bottom border width"))
			handleBottomBorderWidthProperty(value);
		else if (expression.equals("left border width"))
			handleLeftBorderWidthProperty(value);
		else if (expression.equals("horizontal border width"))
			foundHorizontalBorderWidthProperty(value);
		else if (expression.equals("vertical border width"))
			foundVerticalBorderWidthProperty(value);
		else if (expression.equals("ascending border width"))
			handleAscendingBorderWidthProperty(value);
		else if (expression.equals("all borders style"))
			handleAllBordersStyleProperty(value);
		else if (expression.equals("top border style"))
			handleTopBorderStyleProperty(value);
		else if (expression.equals("right border style"))
			handleRightBorderStyleProperty(value);
		else if (expression.equals("bottom border style"))
			handleBottomBorderStyleProperty(value);
		else if (expression.equals("left border style"))
			handleLeftBorderStyleProperty(value);
		else if (expression.equals("horizontal border style"))
			foundHorizontalBorderStyleProperty(value);
		else if (expression.equals("vertical border style"))
			foundVerticalBorderStyleProperty(value);
		else if (expression.equals("ascending border style"))
			handleAscendingBorderStyleProperty(value);
		else if (expression.equals("all borders margin"))
			handleAllBordersMarginProperty(value);
		else if (expression.equals("top border margin"))
			handleTopBorderMarginProperty(value);
		else if (expression.equals("right border margin"))
			handleRightBorderMarginProperty(value);
		else if (expression.equals("bottom border margin"))
			handleBottomBorderMarginProperty(value);
		else if (expression.equals("left border margin"))
			handleLeftBorderMarginProperty(value);
		else if (expression.equals("ascending border margin"))
			handleAscendingBorderMarginProperty(value);
		else if (expression.equals("all cell borders color"))
			handleAllCellBordersColorProperty(element, value);
		else if (expression.equals("top cell border color"))
			handleTopCellBorderColorProperty(element, value);
		else if (expression.equals("right cell border color"))
			handleRightCellBorderColorProperty(element, value);
		else if (expression.equals("bottom cell border color"))
			handleBottomCellBorderColorProperty(element, value);
		else if (expression.equals("left cell border color"))
			handleLeftCellBorderColorProperty(element, value);
		else if (expression.equals("all cell borders width"))
			handleAllCellBordersWidthProperty(element, value);
		else if (expression.equals("top cell border width"))
			handleTopCellBorderWidthProperty(element, value);
		else if (expression.equals("right cell border width"))
			handleRightCellBorderWidthProperty(element, value);
		else if (expression.equals("bottom cell border width"))
			handleBottomCellBorderWidthProperty(element, value);
		else if (expression.equals("left cell border width"))
			handleLeftCellBorderWidthProperty(element, value);
		else if (expression.equals("all cell borders style"))
			handleAllCellBordersStyleProperty(element, value);
		else if (expression.equals("top cell border style"))
			handleTopCellBorderStyleProperty(element, value);
		else if (expression.equals("right cell border style"))
			handleRightCellBorderStyleProperty(element, value);
		else if (expression.equals("bottom cell border style"))
			handleBottomCellBorderStyleProperty(element, value);
		else if (expression.equals("left cell border style"))
			handleLeftCellBorderStyleProperty(element, value);
		else if (expression.equals("all paragraph paddings"))
			handleAllParagraphPaddings(value);
		else if (expression.equals("top paragraph padding"))
			handleTopParagraphPadding(value);
		else if (expression.equals("bottom paragraph padding"))
			handleBottomParagraphPadding(value);
		else if (expression.equals("right paragraph padding"))
			handleRightParagraphPadding(value);
		else if (expression.equals("left paragraph padding"))
			handleLeftParagraphPadding(value);
		else if (expression.equals("style type"))
			handleStyleTypeProperty(value);
		else if (expression.equals("style name"))
			handleInheritedStyleNameProperty(value);
		else if (expression.equals("masterpage"))
			handleMasterpageProperty(value);
		else if (expression.equals("table width"))
			handleTableWidthProperty(value);
		else if (expression.equals("table height"))
			handleTableHeightProperty(value);
		else if (expression.equals("table alignment"))
			handleTableAlignmentProperty(value);
		else if (expression.equals("table indent"))
			handleTableIndentProperty(value);
		else if (expression.equals("table auto fit"))
			handleTableAutoFitProperty(value);
		else if (expression.equals("cell alignment"))
			handleCellAlignmentProperty(value);
		else if (expression.equals("default cell alignment"))
			handleDefaultCellAlignmentProperty(value);
		else if (expression.equals("cell spacing"))
			handleCellSpacingProperty(value);
		else if (expression.equals("cell width"))
			handleCellWidthProperty(value);
		else if (expression.equals("cell background color"))
			handleCellBackgroundColorProperty(value);
		else if (expression.equals("all cell text paddings"))
			handleAllCellTextPaddings(value);
		else if (expression.equals("cell text top padding"))
			handleCellTextTopPadding(value);
		else if (expression.equals("cell text left padding"))
			handleCellTextLeftPadding(value);
		else if (expression.equals("cell text right padding"))
			handleCellTextRightPadding(value);
		else if (expression.equals("cell text bottom padding"))
			handleCellTextBottomPadding(value);
		else if (expression.equals("paragraph alignment"))
			handleParagraphAlignmentProperty(value);
		else if (expression.equals("paragraph outline level"))
			handleParagraphOutlineLevelProperty(value);
		else if (expression.equals("paragraph background color"))
			handleParagraphBackgroundColorProperty(value);
		else if (expression.equals("tight wrap"))
			handleTightWrapProperty(value);
		else if (expression.equals("first line indent"))
			handleFirstLineIndentProperty(value);
		else if (expression.equals("hanging indent"))
			handleHangingIndentProperty(value);
		else if (expression.equals("left indent"))
			handleLeftIndentProperty(value);
		else if (expression.equals("right indent"))
			handleRightIndentProperty(value);
		else if (expression.equals("inside mirror indent"))
			handleInsideMirrorIndentProperty(value);
		else if (expression.equals("outside mirror indent"))
			handleOutsideMirrorIndentProperty(value);
		else if (expression.equals("page break before"))
			handlePageBreakBeforeProperty(value);
		else if (expression.equals("page break after"))
			handlePageBreakAfterProperty(value);
		else if (expression.equals("before spacing"))
			handleBeforeSpacingProperty(value);
		else if (expression.equals("after spacing"))
			handleAfterSpacingProperty(value);
		else if (expression.equals("multiple line spacing"))
			handleMultipleLineSpacingProperty(value);
		else if (expression.equals("word space"))
			handleWordSpacingProperty(value);
		else if (expression.equals("ole type"))
			handleOleTypeProperty(value);
		else if (expression.equals("ole alignment"))
			handleOleAlignmentProperty(value);
		else if (expression.equals("ole name"))
			handleOleNameProperty(value);
		else if (expression.equals("ole pluginspace"))
			handleOlePluginspaceProperty(value);
		else if (expression.equals("ole hidden"))
			handleOleHiddenProperty(value);
		else if (expression.equals("ole href"))
			handleOleHrefProperty(value);
		else if (expression.equals("ole target"))
			handleOleTargetProperty(value);
		else if (expression.equals("ole autostart"))
			handleOleAutostartProperty(value);
		else if (expression.equals("ole loop"))
			handleOleLoopProperty(value);
		else if (expression.equals("ole playcount"))
			handleOlePlayCountProperty(value);
		else if (expression.equals("ole volume"))
			handleOleVolumeProperty(value);
		else if (expression.equals("ole controls"))
			handleOleControlsCountProperty(value);
		else if (expression.equals("ole controller"))
			handleOleControllerProperty(value);
		else if (expression.equals("ole mastersound"))
			handleOleMastersoundProperty(value);
		else if (expression.equals("ole start time"))
			handleOleStartTimeProperty(value);
		else if (expression.equals("ole end time"))
			handleOleEndTimeProperty(value);
		else if (expression.equals("ole width"))
			handleOleWidthProperty(value);
		else if (expression.equals("ole height"))
			handleOleHeightProperty(value);
		else if (expression.equals("direction"))
			handleDirectionProperty(value);
		else if (expression.equals("text background color"))
			handleTextBackgroundColorProperty(value);
		else if (expression.equals("bottom image crops"))
			handleAllImageCropsProperty(value);
		else if (expression.equals("bottom image crop"))
			handleBottomImageCropProperty(value);
		else if (expression.equals("top image crop"))
			handleTopImageCropProperty(value);
		else if (expression.equals("right image crop"))
			handleRightImageCropProperty(value);
		else if (expression.equals("left image crop"))
			handleLeftImageCropProperty(value);
		else if (expression.equals("image alignment"))
			handleImageAlignmentProperty(value);
		else if (expression.equals("image constrain proportions"))
			handleImageConstrainProportionsProperty(value);
		else if (expression.equals("image height"))
		{
			// A null element comes from style definitions, which apply to whatever element later
			// uses the class.
			if (element == OutputElementType.image || element == null)
				handleImageHeightProperty(value);
		}
		else if (expression.equals("image width"))
		{
			if (element == OutputElementType.image || element == null)
				handleImageWidthProperty(value);
		}
		else if (expression.equals("image max height"))
		{
			if (element == OutputElementType.image || element == null)
				handleImageMaxHeightProperty(value);
		}
		else if (expression.equals("image max width"))
		{
			if (element == OutputElementType.image || element == null)
				handleImageMaxWidthProperty(value);
		}
		else if (expression.equals("image indent"))
			handleImageIndentProperty(value);
		else if (expression.equals("region id"))
			handleRegionIdProperty(value);
		else if (expression.equals("region name"))
			handleRegionNameProperty(value);
		else if (expression.equals("target region"))
			handleTargetRegionProperty(value);
		else if (expression.equals("page color"))
			handlePageColorProperty(value);
		else if (expression.equals("page numbering style"))
			handlePageNumberingStyleProperty(value);
		else if (expression.equals("page starting number"))
			handlePageStartingNumberProperty(value);
		else if (expression.equals("restart page numbering"))
			handleRestartPageNumberingProperty(value);
		else if (expression.equals("field type"))
			handleFieldTypeProperty(value);
    }
	/**
	 * Cell border handlers append to the shared accumulator instead of the current rule;
	 * processStyleFormatting or processStyles turns the text into a DeffCell rule after
	 * createStyle.
	 */
	private void handleLeftCellBorderStyleProperty(OutputElementType element, String value) {
    	String val = getBorderStyle(value);
		if (val == null)
			return;
		// This guards the append. The field is assigned only by its initializer.
		if (this.cssDefCellStyleSubclass != null) {
			this.cssDefCellStyleSubclass.content += "\r\n"
			                                     + "border-left-style : " + val + ";";
		}
    }
	private void handleBottomCellBorderStyleProperty(OutputElementType element, String value) {
    	String val = getBorderStyle(value);
		if (val == null)
			return;
		if (this.cssDefCellStyleSubclass != null) {
			this.cssDefCellStyleSubclass.content += "\r\n"
			                                     + "border-bottom-style : " + val + ";";
		}
    }
	private void handleRightCellBorderStyleProperty(OutputElementType element, String value) {
    	String val = getBorderStyle(value);
		if (val == null)
			return;
		if (this.cssDefCellStyleSubclass != null) {
			this.cssDefCellStyleSubclass.content += "\r\n" 
			                                     + "border-right-style : " + val + ";";
		}
    }
	private void handleTopCellBorderStyleProperty(OutputElementType element, String value) {
    	String val = getBorderStyle(value);
		if (val == null)
			return;
		if (this.cssDefCellStyleSubclass != null) {
			this.cssDefCellStyleSubclass.content += "\r\n"
			                                     + "border-top-style : " + val + ";";
		}
    }	
	
	/**
	 * Appends all four side styles in one go, each preceded by CRLF.
	 */
	private void handleAllCellBordersStyleProperty(OutputElementType element,
			String value) {
		String val = getBorderStyle(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-style : " + val
					+ ";";
		}
	}
	
	/**
	 * Widths are appended exactly as given.
	 */
	private void handleLeftCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-width : " + value
					+ ";";
		}
	}
	
	private void handleBottomCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-width : " + value
					+ ";";
		}
	}
	
	private void handleRightCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-width : " + value
					+ ";";
		}
	}
	
	private void handleTopCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-width : " + value
					+ ";";
		}
	}
	
	private void handleAllCellBordersWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-width : " + value
					+ ";";
		}
	}
	
	/**
	 * Colours pass through getColor, which pads hexadecimal values to six characters.
	 */
	private void handleLeftCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-color : " + val
					+ ";";
		}
	}

	private void handleBottomCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-color : " + val
					+ ";";
		}
	}
	
	private void handleRightCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-color : " + val
					+ ";";
		}
	}
	
	private void handleTopCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-color : " + val
					+ ";";
		}
	}
	
	/**
	 * The four sides are appended in the order bottom, top, right, left.
	 */
	private void handleAllCellBordersColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-color : " + val
					+ ";";
		}
	}
	
	/**
	 * Cell text paddings are written into the current rule, not the default cell accumulator;
	 * negative or unparsable values write nothing.
	 */
	private void handleCellTextBottomPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellTextRightPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellTextLeftPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}
	
	/**
	 * The value is parsed once and written for all four sides.
	 */
	private void handleAllCellTextPaddings(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	
	private void handleCellTextTopPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}
	

	/**
	 * Text, paragraph and cell background colours all write the same background declaration.
	 */
	private void handleTextBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleParagraphBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * A value with "%" is written as a percentage, for example "25%" gives "width : 25.0%"; a
	 * value without one, such as "120", gives "width : 120.0". Zero or unparsable values write
	 * nothing.
	 */
	public void handleCellWidthProperty(String value) {
		int percentIndex = value.indexOf("%");

		if (percentIndex == -1) {
			double val = NumberUtils.parseDouble(value, 0d);
			if (val > 0) {
				writeToCssFile("width : " + val, cssWriterTemplateStyles);
				setLineEnd();
			}
		} else {
			value = value.substring(0, percentIndex);
			double val = NumberUtils.parseDouble(value, 0d);
			if (val > 0) {
				writeToCssFile("width : " + val + "%", cssWriterTemplateStyles);
				setLineEnd();
			}
		}
	}

	/**
	 * Completes each side's border: a width without a style gets a solid style, and a style
	 * without a width gets width 1. A side with both or neither is left alone.
	 */
	private void handleBorders() {
		if (borders.topBorderWidthIsSet && !borders.topBorderStyleIsSet) {
			handleTopBorderStyleProperty("single");
		} else if (!borders.topBorderWidthIsSet && borders.topBorderStyleIsSet) {
			handleTopBorderWidthProperty("1");
		}

		if (borders.leftBorderWidthIsSet && !borders.leftBorderStyleIsSet) {
			handleLeftBorderStyleProperty("single");
		} else if (!borders.leftBorderWidthIsSet && borders.leftBorderStyleIsSet) {
			handleLeftBorderWidthProperty("1");
		}

		if (borders.rightBorderWidthIsSet && !borders.rightBorderStyleIsSet) {
			handleRightBorderStyleProperty("single");
		} else if (!borders.rightBorderWidthIsSet && borders.rightBorderStyleIsSet) {
			handleRightBorderWidthProperty("1");
		}

		if (borders.bottomBorderWidthIsSet && !borders.bottomBorderStyleIsSet) {
			handleBottomBorderStyleProperty("single");
		} else if (!borders.bottomBorderWidthIsSet && borders.bottomBorderStyleIsSet) {
			handleBottomBorderWidthProperty("1");
		}
	}

	
	/**
	 * Writes the declarations and the closing brace of a CSS rule whose opening the caller wrote.
	 * The id, when given, must be an OutputElementType name for valueOf. Border flags and special
	 * properties start empty for each call.
	 */
	@Override
	public void createStyle(String id, Feature format) {

		OutputElementType element = null;
		borders = new Borders();

		// A null id leaves the element unknown, so image size properties still apply, as in style
		// definitions.
		if (id != null) {
			element = OutputElementType.valueOf(id);
		}

		// Cleared before parsing so declarations from the previous format are not merged into this
		// rule.
		specialProperties.clear();
		DriverHelpers.parseFormat(element, format, this,
				null);
		// Runs after every handler has set its flags, so both halves of each border are known.
		handleBorders();

		// write any special properties identified while processing the format
		writeSpecialProperties();

		specialProperties.clear();
		// Closes the rule opened by processStyleFormatting, handleStyleNameProperty or
		// startDocument.
		writeToCssFile("}\r\n", cssWriterTemplateStyles);
	}

	/**
	 * Closes any open TOC entry and then suppresses all writing until endPageHeader.
	 */
	@Override
	public void beginPageHeader(FormatInfo format) {
		if (paragraphIsTocItemAndMustBeHandled) {
			// at this point we need to close any open paragraphs.
			if (!split) {
				writeEndElement(toc.xmlWriter); // close off the paragraph
				writeEndElement(toc.xmlWriter); // close off the emitted
												// reference
			}
			writeEndElement(currentFrame.xmlWriter); // close off the heading
														// item
		}
		paragraphIsTocItemAndMustBeHandled = false;
		isInHeaderSection = true;
	}

	/**
	 * Writing resumes only if the cell merge and footer flags also allow it.
	 */
	@Override
	public void endPageHeader(FormatInfo format) {
		isInHeaderSection = false;
	}

	@Override
	public void beginPageFooter(FormatInfo format) {
		if (paragraphIsTocItemAndMustBeHandled) {
			// at this point we need to close any open paragraphs.
			if (!split) {
				writeEndElement(toc.xmlWriter); // close off the paragraph
				writeEndElement(toc.xmlWriter); // close off the emitted
												// reference
			}
			writeEndElement(currentFrame.xmlWriter); // close off the heading
														// item
		}
		paragraphIsTocItemAndMustBeHandled = false;
		isInFooterSection = true;
	}

	/**
	 * Leaving a footer with no region active sends output back to the main frame.
	 */
	@Override
	public void endPageFooter(FormatInfo format) {
		isInFooterSection = false;
		// an empty region context means we have left the out of body content
		if (session.getRegionContext().size() == 0) {
			currentFrame = mainFrame;
		}
	}
	
	/**
	 * Turns each template style into CSS: styles with a style location copy their CSS files and
	 * write nothing else, the rest write a rule named after the style id with any DeffCell rule.
	 * Each written style is recorded so elements using the format reuse the style id as their
	 * class.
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
				
				// Only features tagged "style" can carry a location; other features are skipped.
				if (!feature.getTag().equals("style")) {
					continue NEXT_FEATURE;
				}
				
				List<Property> styleFiles = PropertyUtils.findPropertiesByName(
						feature, "style location");
				
				// A style feature without a location is skipped; a later one may still have one.
				if (styleFiles.size() == 0) {
					continue NEXT_FEATURE;
				}
				
				external = true;
				
				// Every location in the feature is resolved through the template loader; a failure
				// is logged and the next location tried.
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
			
			// A style backed by a CSS file gets no generated rule and is not recorded in
			// stylesUsed.
			if (external) {
				// css style from external file has already been applied.
				continue NEXT_STYLE;
			}
			
			// A class already recorded for this format, directly or through an equal format, is
			// looked up to avoid writing the same rule twice.
			String className = null;
			ElementStyle elementStyle = stylesUsed.get(formatInfo);
			if(elementStyle!=null){
				className = elementStyle.getClasses();
			}
			
			if (className == null) {
				className = getEquivalentClass(formatInfo, null);
			}
			
			String styleName = style.getId();
			
			// When the recorded class already equals the style id, the rule exists and is skipped.
			if (styleName != null && styleName.length() != 0 && styleName.equals(className)
					&& className != null && className.length() != 0) {
				// this style is used in the output document. Therefore do not write it out. 
				continue NEXT_STYLE;
			}
			
			// Opens ".styleId {" so createStyle can fill it.
			handleStyleNameProperty(styleName);
			
			createStyle(null, formatInfo);
			//if the default cell style is not empty add a cell subclass to this class as well
     	    if(cssDefCellStyleSubclass.content!=null&&cssDefCellStyleSubclass.content.length()!=0){
     	    	handleDefaultCellStyle(styleName);
     	    }
			
			// Recorded with no element name, so getEquivalentClass matches it only when called
			// with a null tag.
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
	
	/**
	 * Parses the section format as an unknown element; handlers write their declarations into the
	 * template styles file as they come.
	 */
	public void writeSectionFormat(FormatInfo format, String masterPageName) {
		DriverHelpers.parseFormat(OutputElementType.unknown, format, this, null);
	}

	
	/**
	 * In split mode a page break ends the current page file and starts a new one, added to the
	 * Files menu with an empty anchor.
	 */
	public void beginPageBreak(FormatInfo format) {
		if (split) {
			handleSplitPoint(SplitPointCases.PAGEBREAK);
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
	}
	
	/**
	 * Closes the main writer before its stream, since closing the writer leaves the stream open.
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

	/**
	 * Same as a page break: in split mode a new page file starts and gets its Files menu entry.
	 */
	public void beginSectionBreak(FormatInfo format) {
		if (split) {
			handleSplitPoint(SplitPointCases.SECTIONBREAK);
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
		
	}
	
	/**
	 * Closes the elements open in the body zone, ends body and html, closes the page, opens a new
	 * main frame with its own html, head and body, then reopens the closed elements so content
	 * continues in the new page.
	 */
	private void handleSplitPoint(SplitPointCases splitPointCases) {
		OutputSession.TemplateArea currentTemplateArea = getCurrentTemplateArea();
		
		/*
		 * Process currently open elements
		 */
		if (currentTemplateArea != null) {
			// INSERTSECTION passes false as the last flag when closing and reopening; page and
			// section breaks pass true.
			if (splitPointCases.equals(SplitPointCases.INSERTSECTION)) {
				driverCommands.handleElementsStack(currentTemplateArea.getElementsStackMap().get("body"), this, false, false, false);
			} else {
				driverCommands.handleElementsStack(currentTemplateArea.getElementsStackMap().get("body"), this, false, false, true);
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
		// The new page joins the list that solveFinalSplitFiles resolves in order.
		unsolvedSplitFrames.add(mainFrame);
		currentFrame = mainFrame;

		/*
		 * Re-establish html framework
		 */
		writeStartElement(currentFrame.xmlWriter, "html");
		// Split pages use the non-main head, linking the CSS through the prefix or "../".
		writeHeadContent(false);
		writeStartElement(currentFrame.xmlWriter, "body");
				
		/*
		 * Process remaining open elements
		 */
		if (currentTemplateArea != null) {
			if (splitPointCases.equals(SplitPointCases.INSERTSECTION)) {
				driverCommands.handleElementsStack(currentTemplateArea.getElementsStackMap().get("body"), this, true, true, false);				
			} else {
				driverCommands.handleElementsStack(currentTemplateArea.getElementsStackMap().get("body"), this, true, true, true);
			}
		}
	}
	
	public void endPageBreak(FormatInfo format) {
		
		
	}

	public void endSectionBreak(FormatInfo format) {
		
	}
	
	/**
	 * Starts a new page in split mode like a section break, with the INSERTSECTION variant of
	 * element handling.
	 */
	public void insertSection() {
		if (split) {
			handleSplitPoint(SplitPointCases.INSERTSECTION);
			Item tocItem = new Item("", currentFrame.filePath);
			tFileItems.add(tocItem);
		}
	}

	/**
	 * The region on top of the session's region context decides the area; an empty context, or an
	 * empty name, gives the main template area.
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

	/**
	 * Writes a self-closed br, so endNewLine has nothing to close.
	 */
	public void beginNewLine(FormatInfo format) {
		writeEmptyElement(currentFrame.xmlWriter, "br");
	}
	public void endNewLine(FormatInfo format) {
		
	}

	/**
	 * Builds the label from the session's figure caption, three spaces and the field label, adds a
	 * figures entry pointing at "#table of figures" plus the caption, then writes a named anchor
	 * with the label in the current frame. When split, or when no figures frame exists, the entry
	 * is stored as an Item instead.
	 */
	public void beginFigureCaption(FormatInfo format) {
		Property fieldLabelProp = PropertyUtils.findPropertyDeep(format, "field label");
		String label = "";
		if(fieldLabelProp!=null&&fieldLabelProp.getValue()!=null){
			label = fieldLabelProp.getValue().getRawValue();
			if(label!=null){
				label = handleSymbolsWithinText(label, format);
			}
		}
		// For caption "Figure 1" and field label "Layout" the label reads "Figure 1   Layout".
		label = session.getFigureCaption() + "   " + label;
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
		// The tag name here is used only to match and record styles; the element written is an a.
		String className = processStyleFormatting(new Tag("figure caption"), format, OutputElementType.figure_caption);
		//write link location
		writeStartElement(currentFrame.xmlWriter,"a");
		// The anchor name equals the href in the figures list without its "#".
		writeAttribute(currentFrame.xmlWriter,"name", getFigureCaptionLink());
		
		if(className!=null&&className.length()!=0){
			writeAttribute(currentFrame.xmlWriter,"class",className);
		}
		writeCharacters(currentFrame.xmlWriter,label);
		writeEndElement(currentFrame.xmlWriter);
		
	}
	
	/**
	 * Anchor name shared by the list entry and the caption anchor; it changes with the session's
	 * current caption.
	 */
	private String getFigureCaptionLink() {
		return "table of figures" + session.getFigureCaption();
	}

	public void endFigureCaption(FormatInfo format) {
		
	}

	/**
	 * Same steps as beginFigureCaption, using the table caption, the tables frame and "table of
	 * tables" anchor names.
	 */
	public void beginTableCaption(FormatInfo format) {
		Property fieldLabelProp = PropertyUtils.findPropertyDeep(format, "field label");
		String label = "";
		if(fieldLabelProp!=null&&fieldLabelProp.getValue()!=null){
			label = fieldLabelProp.getValue().getRawValue();
			if(label!=null){
				label = handleSymbolsWithinText(label, format);
			}
		}
		label = session.getTableCaption() + "   " + label;
		if(!split&&tot!=null){
			//write link entry
			writeStartElement(tot.xmlWriter,"li");
			writeStartElement(tot.xmlWriter,"a");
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
	 * Writes a placeholder keyed to the figures frame, later replaced by its list; nothing in
	 * split mode.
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
	
	/**
	 * Indented content is wrapped in a blockquote with the format's class; endIndent closes it.
	 */
	public void beginIndent(FormatInfo format){		
		writeFormatting("blockquote" , format, OutputElementType.unknown);
	}
	
	public void endIndent(FormatInfo format){
		writeEndElement(currentFrame.xmlWriter);
	}
	
	/**
	 * Null, empty or unknown region ids fall back to the main frame.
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
		// Every write wrapper does nothing when writing is suppressed or the writer is null; XML
		// errors become OutputException, except CDATA and entity reference errors, which are only
		// logged.
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeAttribute(tag, value);
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_attribute"), e);
			}			
		}
	}

	/**
	 * The tag may contain a prefix and colon, as copied by the merge code, and is written as a
	 * plain name.
	 */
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

	/**
	 * Used for br so the element needs no matching end call.
	 */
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

	/**
	 * Closes whatever element the writer has open last, so callers must keep begin and end calls
	 * balanced per writer.
	 */
	private void writeEndElement(XMLStreamWriter xmlWriter) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeEndElement();
			} catch (XMLStreamException e) {
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_end_element"), e);
			}			
		}
	}

	/**
	 * CDATA failures are logged so a script block cannot stop the document.
	 */
	private void writeCDataCharacters(XMLStreamWriter xmlWriter,
			String value) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeCData(value);
			} catch (XMLStreamException e) {
				RPELog.getInstance().logMessage("3068", null, e, Messages.getInstance());
			}			
		}
	}

	/**
	 * The writer escapes markup characters in the text.
	 */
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

	/**
	 * Writes "&" plus the name plus ";", so the name must be a valid reference body such as the
	 * numeric one in SPACE.
	 */
	private void writeEntityRef(XMLStreamWriter xmlWriter, String tag) {
		if (canWriteToFile() && xmlWriter != null) {
			try {
				xmlWriter.writeEntityRef(tag);
			} catch (XMLStreamException e) {
				RPELog.getInstance().logMessage("3070", null, e, Messages.getInstance());
			}
		}
	}
}

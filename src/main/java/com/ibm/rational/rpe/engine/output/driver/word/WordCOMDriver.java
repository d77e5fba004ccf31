package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Border;
import com.aspose.words.BreakType;
import com.aspose.words.Cell;
import com.aspose.words.CellMerge;
import com.aspose.words.CellVerticalAlignment;
import com.aspose.words.Comment;
import com.aspose.words.CompositeNode;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.Footnote;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.HorizontalAlignment;
import com.aspose.words.License;
import com.aspose.words.List;
import com.aspose.words.ListFormat;
import com.aspose.words.ListLevel;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.PreferredWidth;
import com.aspose.words.RelativeHorizontalPosition;
import com.aspose.words.RelativeVerticalPosition;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.SaveOptions;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.ShapeType;
import com.aspose.words.Story;
import com.aspose.words.Style;
import com.aspose.words.TabStopCollection;
import com.aspose.words.Table;
import com.aspose.words.VerticalAlignment;
import com.aspose.words.WrapType;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;
import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.defs.BuildInfo;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.SystemUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Holds the Aspose.Words document and builder for one output session; initializeSession must run
 * before any content is written, and finalizeSession saves the result.
 */
/**
 * Output driver that writes Word documents through the Aspose.Words API.
 */
/**
 * Applies formatting properties through Aspose Words. The target is a Style when a hint is given,
 * otherwise the DocumentBuilder's current formats, a footnote or comment run, or the formats stack
 * for later elements.
 */
/**
 * Output driver that writes the document through an Aspose.Words DocumentBuilder, tracking the
 * element type and paragraph state between calls.
 */
/**
 * Output driver that routes each named style property to its own handler. Every branch in
 * handleProperty ends in a return, so at most one handler runs per call.
 */
/**
 * Property handlers take an optional hint: when it is non-null it must be a Style, and the setting
 * goes into that style; when it is null the setting goes to docBuilder's current formatting. Any
 * other hint type fails with a ClassCastException.
 */
/**
 * Output driver that applies formatting properties through an Aspose.Words DocumentBuilder.
 * Library exceptions inside each try are logged so that one bad property does not stop the
 * document. Exceptions thrown before a try, such as a null value or a non-Style hint, still reach
 * the caller.
 */
/**
 * Writes output through an Aspose.Words DocumentBuilder. The property handlers change the
 * builder's current formats, so they affect content written after the call. Most handlers catch
 * failures and log them under message ids instead of throwing.
 */
public class WordCOMDriver implements IOutputDriver {

	// internal classes to capture properties colleted from DocSpec to later be applied
	// when the proper element is created
	private class DefaultCellFormat {
		public DefaultCellFormat(DocumentBuilder builder) {
		}

		public void apply(DocumentBuilder builder) {
		}
	}

	// class to represent the row properties collected in docSpec
	// and used to create each row having this row properties
	// class/stack used to store number of cells per row. it's used to see if an empty cell
	// needs to be inserted per row or not.
	/**
	 * A class to store the number of cells in a particular row.
	 */
	private class RowContent {
		public RowContent() {
		}

		private int cellsNo = 0;
	};

	private enum MultiPartMode {
		NONE, DYNAMIC, STATIC
	}

	// per-table cell widths and whether widths are fixed per column
	private class TableCellsWidths {
		public TableCellsWidths(boolean fixedCellWidthInColumn) {
			this.fixedCellWidthInColumn = fixedCellWidthInColumn;
			tableCells = new ArrayList<CellData>();
		}

		// indicates whether the cells of a column share one fixed width
		/**
		 * Fixed per-column widths unless the template turns them off.
		 */
		boolean fixedCellWidthInColumn = true;
		ArrayList<CellData> tableCells = null;
	};

	/**
	 * The Class HeadingListObj.
	 */
	private class HeadingListObj {
		/** The style number. */
		int styleNumber = -1;
		/** The list. */
		List list = null;

		/**
		 * Instantiates a new heading list obj.
		 *
		 * @param styleNumber the style number
		 * @param list the list
		 */
		public HeadingListObj(int styleNumber, List list) {
			this.styleNumber = styleNumber;
			this.list = list;
		}
	};

	/**
	 * First line and left indent values of an indented container.
	 */
	private class IndentData {
		private String firstLineIndent = ""; //$NON-NLS-1$
		private String leftIndent = ""; //$NON-NLS-1$

		public IndentData(String firstLineIndent, String leftIndent) {
			this.firstLineIndent = firstLineIndent;
			this.leftIndent = leftIndent;
		}
	};

	private static final String COM_IBM_RATIONAL_RPE_WORD_BIDI = "com.ibm.rational.rpe.word.bidi";
	private static final String COM_IBM_RATIONAL_RPE_WORD_MULTIPART = "com.ibm.rational.rpe.word.multipart";
	//===========================================================================
	// Class variables and objects
	//===========================================================================
	// The com.aspose.words API document and document builder/writer
	protected Document doc = null;
	/**
	 * The null-hint branches dereference docBuilder without a check, so it must be set before any
	 * handler is called without a style.
	 */
	/**
	 * Every builder branch and every page handler dereferences this. The page alignment and gutter
	 * handlers do so outside any try, so a null builder there throws to the caller. In the other
	 * handlers the NullPointerException is caught, logged, and the property is skipped.
	 */
	protected DocumentBuilder docBuilder = null;
	protected RPEOutput output = null;
	// Path from the top level output_story formating
	protected String outpath = null;
	// The output file extension
	protected String extension = "doc"; //$NON-NLS-1$
	private String stylesheet = null;
	private String outputDir = null;
	/**
	 * Marker value that handleProperty treats as "no setting". Incoming values are compared with
	 * it ignoring case, so a value that differs only in letter case is skipped the same way.
	 */
	private String ALTAIR_NONE_VALUE = "";
	// list used for numbered paragraphs
	private List listNumberedParagraphs = null;
	private List defList = null;
	private Template template = null;
	// list number level
	private int listLevel = 0;
	// whether the next list detail is the first one
	// True until the first list detail is written; later list details start on a new line.
	/**
	 * Set back to true each time a footer ends.
	 */
	private boolean firstListDetail = true;
	private DefaultRowFormat defRowFormat = null;
	private DefaultCellFormat defCellFormat = null;
	/**
	 * Current image shape, cleared by endImage.
	 */
	private Shape imageShape = null;
	// node at which region content continues to be written
	/**
	 * Where writing resumes after output has been redirected into a bookmark region. It is null
	 * when not redirected.
	 */
	private Node curNodeForRegions = null;
	// node in the main document to return to after writing a header or footer
	/**
	 * Body position saved by beginPageHeader and restored by endPageHeader. It is null whenever no
	 * header is being written.
	 */
	private Node curNodeInDocument = null;
	// output session
	// reference to the current OutputSession instance
	private OutputSession session = null;
	/**
	 * When true, font name and size are also written to the bidi font attributes.
	 */
	/**
	 * Boxed flag read by the italic, bold, font family and font size handlers. When true, they
	 * also set the bidirectional font variants. It must never hold null. Unboxing null inside
	 * those handlers throws after the plain variant has already been set, and that throw is logged
	 * as a failure of the whole property.
	 */
	private Boolean isBidi = false;
	private boolean listDetailNeedCRLFOrNot = true;

	// whether the document fields are updated before saving
	protected boolean updateFields = false;

	// Table of contents styles
	// contains the style names used in the TOC
	private ArrayList<String> tocStyleNames = new ArrayList<String>();

	private Stack<RowContent> rowContentStack = new Stack<RowContent>();

	// stack for Header, Body and Footer to handle new data for each section
	//A body, header and footer are different types of stories, and each one uses its own formats stack
	private Stack<Formats> formatsStackBody = new Stack<Formats>();
	private Stack<Formats> formatsStackHeader = new Stack<Formats>();
	private Stack<Formats> formatsStackFooter = new Stack<Formats>();

	private Section lastStylesheetSection = null;
	private boolean lastStylesheetSectionHasTextInBody = false;
	/**
	 * Style identifiers updated when formatting a table_of_contents element. While the list is
	 * empty, such formatting has no effect.
	 */
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList<Integer>();

	// A run object used for internal operations only
	// Text related properties
	// Run used for the text of the current footnote or comment
	/**
	 * Target for font settings on footnotes and comments. While null, those settings are dropped.
	 */
	/**
	 * Run that receives font settings for footnote and comment elements. While it is null, those
	 * settings are dropped.
	 */
	/**
	 * Used only for footnote and comment background colour. While null, that colour is dropped.
	 */
	private Run runObject = null;

	private Credential credential = null;
	//Tell if the document has already some content
	/**
	 * Set once any field is written. insertSection relies on it to decide whether the first
	 * section can still be reused.
	 */
	/**
	 * Set to true once a footer has begun.
	 */
	private boolean documentHasContent = false;

	private TabStopCollection tabStopCollection = null;

	// stack to handle Lists for Headings
	//Keeps a copy of all headings lists
	/**
	 * Stack of heading style numbers with their lists. handleHeadingsList expects the deepest
	 * level on top.
	 */
	private Stack<HeadingListObj> headingsListsStack = new Stack<HeadingListObj>();

	// stack to handle indents and left indent for the text
	private Stack<IndentData> indentsDataStack = new Stack<IndentData>();

	// var to hold if some extra Atlair_firstLineIndent and Atlair_leftIndent must be added
	// depending on if some text exists on the current position or not
	private boolean mustWriteDoorsIndentForText = false;

	private boolean testListIndentIsSet = false;

	private static final String blockProperties[] = { "left indent", "right indent", "hanging indent",
			"first line indent" };

	// A map to store for each element the number of the columns written and their width
	// Key: table number
	// Value: cell widths
	private HashMap<Integer, TableCellsWidths> tableColWidthMap = new HashMap<Integer, TableCellsWidths>();
	boolean previousElementActsLikeAParagraph = false;

	// variable set to indicate if the next element after a container that needs its own listNumbers
	// is a text or not
	boolean waitingDirectTextChild = true;

	// holds the current element and the previous element type
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;

	// if the output is modified in some way, so saving must be performed
	private boolean mustSave = false;

	/*
	 * Specifies whether we are allowed to generate multi-part Word documents.
	 */
	protected boolean multiPartAllowed = true;
	/*
	 * Current section for multi-part support
	 */
	/** Multi-section support **/
	private int currentSectionIndex = 0;
	/*
	 * List of regions markers encountered so far
	 */
	private ArrayList<BookmarkStart> regionStartMarkers = new ArrayList<BookmarkStart>();
	/*
	 * keep track of all the bookmarks in a document
	 */
	private ArrayList<BookmarkStart> regionBookmarkStarts = new ArrayList<BookmarkStart>();
	/*
	 * keep track of all the bookmark sub-nodes in a document
	 */
	private ArrayList<Node> regionBookmarkStartNodes = new ArrayList<Node>();
	/**
	 * Filled alongside regionBookmarkStarts and regionBookmarkStartNodes, and read at the same
	 * index during finalization.
	 */
	private ArrayList<Node> regionBookmarkEndNodes = new ArrayList<Node>();
	/*
	 * sections indexes for multi-part support
	 */
	/**
	 * Maps each section to its index. It is filled only in multi-part mode.
	 */
	/**
	 * Keyed by Section object and filled only in multi-part modes.
	 */
	private HashMap<Section, Integer> sectionIndexes = new HashMap<Section, Integer>();
	/*
	 * The paths list for the serialized parts, later included through INCLUDETEXT fields.
	 */
	private ArrayList<String> serializedParts = new ArrayList<String>();

	// delimiter characters
	/**
	 * Characters that handleBIDI treats as neutral. Text made only of these still gets the bidi
	 * flag.
	 */
	private String delim = " .()[]{}:<>";

	/**
	 * The license is read from a resource stored beside this class. Any failure stops construction
	 * with an OutputException instead of producing unlicensed output.
	 */
	public WordCOMDriver() {
		// Loading a registered Aspose.Words license
		License license = new License();
		try {
			InputStream licstream = WordCOMDriver.class.getResourceAsStream("Aspose.Words.lic");
			license.setLicense(licstream);
		} catch (Exception e) {
			throw new OutputException(Messages.getInstance().getMessage("output.word.error.license"), e); //$NON-NLS-1$
		}
	}

	public void initializeSession(OutputSession session) {

		this.session = session;

		// outpath must already be set here, because the output directory and, in multi-part mode,
		// every part name are derived from it.
		outputDir = FileUtils.getFilePath(this.outpath);

		String styleDoc = stylesheet;

		try {
			if (styleDoc != null && styleDoc.trim().length() != 0) {
				// A stylesheet that is not a local file is fetched and cached through the
				// session's URL provider, using the stored credential.
				if (!FileUtils.fileExists(styleDoc)) {
					URLDataProvider provider = session.getUrlDataProvider();
					styleDoc = provider.cacheResource(styleDoc, credential);
				}
				doc = new Document(styleDoc);
				lastStylesheetSection = doc.getLastSection();
				// check whether the last paragraph of the last stylesheet section body has text
				if (lastStylesheetSection.getBody().getLastParagraph().getRuns().get(0) != null)
					lastStylesheetSectionHasTextInBody = true;
			}
		} catch (Exception e) {
			// A stylesheet that cannot be loaded is only logged; the doc == null check below then
			// falls back to a blank document.
			RPELog.getInstance().logMessage("3186", new String[]{stylesheet}, e, Messages.getInstance()); //$NON-NLS-1$
		}

		try {
			if (doc == null) {
				doc = new Document();
			}

			// Cleared so the generated file does not inherit the stylesheet's read-only
			// recommendation.
			if (doc.getWriteProtection().getReadOnlyRecommended()) {
				doc.getWriteProtection().setReadOnlyRecommended(false);
			}

			docBuilder = new DocumentBuilder(doc);

			applyDefaultDocumentSettings();

			defRowFormat = new DefaultRowFormat(docBuilder);
			defCellFormat = new DefaultCellFormat(docBuilder);

			// this should be an empty list
			defList = docBuilder.getListFormat().getList();
		} catch (Exception e) {
			throw new OutputException(Messages.getInstance().getMessage("output.word.error.create_document"), e); //$NON-NLS-1$
		}

		doc.getBuiltInDocumentProperties().setNameOfApplication("IBM Rational Publishing Engine " + BuildInfo.getEngineVersion());
		
		tocStylesIdentifiers.add(19);
		tocStylesIdentifiers.add(20);
		tocStylesIdentifiers.add(21);
		tocStylesIdentifiers.add(22);
		tocStylesIdentifiers.add(23);
		tocStylesIdentifiers.add(24);
		tocStylesIdentifiers.add(25);
		tocStylesIdentifiers.add(26);
		tocStylesIdentifiers.add(27);

		Style heading1Style = null;
		try {
			// 1 - Heading 1 style
			heading1Style = doc.getStyles().getByStyleIdentifier(1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Keeping the stylesheet's Heading 1 list on the stack lets heading numbering continue
		// with that list rather than starting a new one.
		if (heading1Style != null) {			
			ListFormat heading1ListFormat = heading1Style.getListFormat();
			if (heading1ListFormat != null) {
				try {
					List headingList = heading1ListFormat.getList();				
					if (headingList != null) {
						headingsListsStack.push(new HeadingListObj(1, headingList));
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3444", null, e, Messages.getInstance());//$NON-NLS-1$
				}
			}
		}	

		try {
			if (docBuilder.getParagraphFormat() != null) {
				tabStopCollection = docBuilder.getParagraphFormat().getTabStops();
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3444", null, e, Messages.getInstance());//$NON-NLS-1$
		}

		// Initialize default section index for multi-part support
		if (getMultiPartMode() != MultiPartMode.NONE) {
			// Seeds the index map with every section already in the document (a stylesheet may
			// bring several), in order from 0. Both serializers look up every section they save
			// with sectionIndexes.get(...).intValue(), so any section added later must also be
			// registered or the lookup throws.
			for (Section section : doc.getSections())
				sectionIndexes.put(section, new Integer(sectionIndexes.size()));
			currentSectionIndex = sectionIndexes.size() - 1;
		}
	}

	private void applyDefaultDocumentSettings() {
	}

	/**
	 * Compute the name of a part
	 * 
	 * @param master
	 *            - The main document path
	 * @param index
	 *            - The currently section index
	 * @return The part path
	 */
	private String computePartName(String master, int index) {
		String ext = FileUtils.getFileExtension(master);
		String strIndex = null;

		// Pads the index to three digits so the lexical sort in serializeSectionsStatic follows
		// index order for indexes 0 to 999. For example, "out/report.doc" with index 7 gives
		// "out/report_part_007.doc".
		if (index < 10)
			strIndex = "00" + Integer.toString(index);
		else if (index < 100)
			strIndex = "0" + Integer.toString(index);
		else
			strIndex = Integer.toString(index);

		if (ext.length() > 0) {
			// Drops the extension and its dot before inserting the part suffix.
			String base = master.substring(0, master.length() - ext.length() - 1);
			return base + "_part_" + strIndex + "." + ext;
		}

		return master + "_part_" + strIndex + "." + ext;
	}

	/**
	 * Extract the multi-part mode from the system properties.
	 * 
	 * @return The multi-part mode.
	 */
	private MultiPartMode getMultiPartMode() {
		// multiPartAllowed overrides the system property. The property is re-read on every call
		// and matched case-insensitively; an absent or unknown value means NONE.
		if (!multiPartAllowed)
			return MultiPartMode.NONE;

		String prop = System.getProperty(COM_IBM_RATIONAL_RPE_WORD_MULTIPART);
		if (prop != null && prop.equalsIgnoreCase("dynamic"))
			return MultiPartMode.DYNAMIC;
		if (prop != null && prop.equalsIgnoreCase("static"))
			return MultiPartMode.STATIC;

		return MultiPartMode.NONE;
	}

	/**
	 * Serializes those sections that do not contain a region marker.
	 * 
	 * @param currentSection
	 *            - The section that needs to be preserved.
	 * @throws Exception
	 *             - Thrown in case of errors.
	 */
	private void serializeSectionsDynamic(Section currentSection) throws Exception {
		ArrayList<Section> forSerialize = new ArrayList<Section>();

		// Search for all section whose parent is not a region marker or one of the markers parent, and put those
		// sections in the serialization pool.
		for (Section section : doc.getSections()) {
			boolean canSerialize = true;

			// The section currently being written always stays in the document.
			if (section == currentSection)
				continue;

			// A section is kept if any region start marker has it as an ancestor, so region
			// bookmarks stay in the live document.
			for (BookmarkStart bkm : regionStartMarkers)
				for (Node parent = bkm.getParentNode(); parent != null; parent = parent.getParentNode()) {
					if (parent == section) {
						canSerialize = false;
						break;
					}
				}

			if (canSerialize)
				forSerialize.add(section);
		}

		// Serialize the sections
		for (Section section : forSerialize) {
			int index = sectionIndexes.get(section).intValue();
			String path = computePartName(outpath, index);
			Document tmp = new Document();

			tmp.getFirstSection().remove();
			Node dstSection = tmp.importNode(section, true, 1);
			// Removing the section from the document and from sectionIndexes keeps later passes
			// from saving it twice.
			doc.getSections().remove(section);
			tmp.getSections().add(dstSection);
			sectionIndexes.remove(section);
			System.gc();
			tmp.save(path);

			serializedParts.add(path);
		}

		forSerialize.clear();
	}

	/**
	 * Saves each section as a separate part and replaces the document content with INCLUDETEXT fields for the parts.
	 * 
	 * @throws Exception
	 *             - Thrown in case of errors.
	 */
	private void serializeSectionsStatic() throws Exception {
		// Loops until only one section is left. That last section is saved by saving doc itself,
		// so it needs no temporary Document.
		while (doc.getSections().getCount() > 1) {
			Section section = doc.getFirstSection();
			Document tmp = new Document();

			tmp.getFirstSection().remove();
			Node dstSection = tmp.importNode(section, true, 1);
			tmp.getSections().add(dstSection);
			doc.getFirstSection().remove();
			System.gc();

			int index = sectionIndexes.get(section).intValue();
			String partPath = computePartName(outpath, index);
			tmp.save(partPath);

			serializedParts.add(partPath);
		}

		// Serialize the last section
		Section section = doc.getFirstSection();
		int index = sectionIndexes.get(section).intValue();
		String partPath = computePartName(outpath, index);

		doc.save(partPath); // Save it so a temporary Document instance is not needed
		serializedParts.add(partPath);

		// Create a new section and add the INCLUDETEXT fields
		docBuilder.moveToDocumentEnd();
		// Opens a fresh section at the end. Once the old remaining section is removed, this new
		// section is the only content and holds only the INCLUDETEXT fields.
		docBuilder.insertBreak(BreakType.SECTION_BREAK_CONTINUOUS);
		docBuilder.getCurrentSection().getPageSetup().setOrientation(1);
		doc.getFirstSection().remove();

		// Sorting the paths puts the includes in section-index order, which depends on the zero
		// padding in computePartName.
		Collections.sort(serializedParts);
		for (String path : serializedParts) {
			insertIncludeTextField(path);
			docBuilder.writeln();
		}

		doc.save(outpath);
	}

	/**
	 * Finalizes the session and saves the document.
	 */
	protected void finalizeSessionImpl(String docpath, OutputStream docstream, SaveOptions saveOptions) {
		// Callers supply either a path, or a stream together with options. With null saveOptions
		// the document is always saved to docpath.
		assert (docpath != null || (docstream != null && saveOptions != null));

		tableColWidthMap.clear();
		// clean up paragraphs left around the region bookmarks
		if (!regionBookmarkStarts.isEmpty()) {
			// regionBookmarkStarts, regionBookmarkStartNodes and regionBookmarkEndNodes are
			// index-aligned, so j always equals i. Each bookmark is cleaned up on its own, and a
			// failure is logged without stopping the rest.
			int count = regionBookmarkStarts.toArray().length;
			for (int i = 0; i < count; i++) {
				String bkmName = regionBookmarkStarts.get(i).getName();
				boolean isBkmEndExist = true;
				// iterate through the bookmark vector and check if the bookmark start and end nodes
				// are getting sepereated form the para context.
				int j = i;

				try {
					docBuilder.moveToBookmark(bkmName, true, false);
					Node[] nodeCol = docBuilder.getCurrentParagraph().getChildNodes().toArray();
					// The paragraph holds only the bookmark start. It is removed, and the start
					// node is moved to the front of the paragraph holding the bookmark end. If
					// that paragraph then holds only start and end, it is removed as well.
					if (nodeCol.length == 1 && nodeCol[0] == regionBookmarkStartNodes.get(j)) {
						docBuilder.getCurrentParagraph().remove();
						// bkmName pointing to the bookmarkStart is lost, so move to bookark with bkmName bookmark
						docBuilder.moveToBookmark(bkmName, false, true);
						Node firstNode = docBuilder.getCurrentParagraph().getFirstChild();
						docBuilder.getCurrentParagraph().insertBefore(regionBookmarkStartNodes.get(j), firstNode);
						Node[] nodeColTmp = docBuilder.getCurrentParagraph().getChildNodes().toArray();
						if (nodeColTmp != null && nodeColTmp.length == 2) {
							if (nodeColTmp[0] == regionBookmarkStartNodes.get(j)
									&& nodeColTmp[1] == regionBookmarkEndNodes.get(j)) {
								docBuilder.getCurrentParagraph().remove();
								isBkmEndExist = false;
							}
						}
					} else if (nodeCol.length == 2
							&& nodeCol[0] == regionBookmarkStartNodes.get(j)
							&& nodeCol[1] == regionBookmarkEndNodes.get(j)) {
						docBuilder.getCurrentParagraph().remove();
						isBkmEndExist = false;
					} else if (nodeCol.length > 1
							&& (docBuilder.getCurrentParagraph().getLastChild() == regionBookmarkStartNodes.get(j))
							&& (docBuilder.getCurrentParagraph().getNextSibling().getNodeType() == 8)
							&& docBuilder.getCurrentParagraph().getLastChild().getPreviousSibling().getNodeType() == 15) {
						// next sibling is a paragraph and the node before the bookmark start is a run
						Run run = (Run) docBuilder.getCurrentParagraph().getLastChild().getPreviousSibling();
						if (run.getText().contains(ControlChar.PAGE_BREAK)) {
							Paragraph nextPara = (Paragraph) docBuilder.getCurrentParagraph().getNextSibling();
							for (Node node : nextPara.getChildNodes().toArray()) {
								docBuilder.getCurrentParagraph().appendChild(node);
							}
							docBuilder.getCurrentParagraph().getNextSibling().remove();
						}
					}

					// Only checked while the end node is still in the document; the branches above
					// that remove it set isBkmEndExist to false.
					if (isBkmEndExist == true) {
						docBuilder.moveToBookmark(bkmName, false, true);

						// previous sibling is a table
						if (docBuilder.getCurrentParagraph().getPreviousSibling() != null
								&& (docBuilder.getCurrentParagraph().getPreviousSibling().getNodeType() == 5)
								&& (docBuilder.getCurrentParagraph().getChildNodes().getCount() == 1)
								&& (docBuilder.getCurrentParagraph().getChildNodes().get(0))
										.equals(regionBookmarkEndNodes.get(j))) {
							docBuilder.getCurrentParagraph().remove();
						}
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3448", null, e, Messages.getInstance());//$NON-NLS-1$
				}
			}
		}
		/*
		 * If multi-part document supported then serialize and include the sections
		 */
		try {
			// Multi-part mode saves to outpath only. It ignores docpath, docstream and
			// saveOptions, and skips field updating and watermarks.
			if (getMultiPartMode() != MultiPartMode.NONE) {
				serializeSectionsStatic();
			} else {
				if (this.updateFields)
					this.doc.updateFields();

				MasterPage masterPageCurrent;

				// apply watermark
				masterPageCurrent = session.getMasterPages().get(session.getCurrentMasterPageName());

				if (masterPageCurrent != null && masterPageCurrent.getLayout() != null) {
					FormatInfo formatInfo = masterPageCurrent.getLayout();

					// apply text watermark
					Property prop = PropertyUtils.findPropertyDeep(formatInfo, "text");
					// Text and picture watermarks are applied independently, so both are inserted
					// when both are set. Blank values are ignored.
					if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
						insertWatermark(prop.getValue().getRawValue().trim(), formatInfo, true);
					}

					// apply picture watermark
					prop = PropertyUtils.findPropertyDeep(formatInfo, "picture file");
					if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
						insertWatermark(prop.getValue().getRawValue().trim(), formatInfo, false);
					}
				}

				if (saveOptions != null) {
					if (docpath != null)
						doc.save(docpath, saveOptions);
					else
						doc.save(docstream, saveOptions);
				} else
					doc.save(docpath);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3131", null, e, Messages.getInstance()); //$NON-NLS-1$
		}

		// The macro runs after the save attempt, even if saving failed, and only on Windows.
		Property prop = output.getProperty("macro");
		if (PropertyUtils.getPropertyRawValue(prop, "").trim().length() > 0) {
			if (SystemUtils.isOSWin()) {
				// execute VBScript
				String macro = prop.getValue().getRawValue();
				RPELog.getInstance().logMessage("3132", new String[]{macro}, null, Messages.getInstance()); //$NON-NLS-1$

				String rpeHome = null;
				try {
					rpeHome = AppUtils.getProductHome();
				} catch (RPEException e) {
					RPELog.getInstance().logMessage("3133", null, e, Messages.getInstance()); //$NON-NLS-1$
					// Without the product home the script cannot be located, so the macro step is
					// abandoned.
					return;
				}
				String path = new File(rpeHome, "utils" + File.separator + "word" + File.separator + "runmacro.vbs").getAbsolutePath();
				// This string is only logged. The process below gets an argument array, so a
				// script path containing spaces stays a single argument.
				String command = "cscript \"" + path + "\" \"" + docpath + "\" " + macro;
				RPELog.getInstance().logMessage("3134", new String[]{command}, null, Messages.getInstance()); //$NON-NLS-1$

				try {
					String[] cmdArray = new String[]{"cscript", path, String.valueOf(docpath), macro};
					Process proc = Runtime.getRuntime().exec(cmdArray);
					// Blocks until the script finishes; its exit code is not checked.
					proc.waitFor();
				} catch (IOException e) {
					RPELog.getInstance().logMessage("3135", null, e, Messages.getInstance()); //$NON-NLS-1$
				} catch (InterruptedException e) {
					RPELog.getInstance().logMessage("3136", null, e, Messages.getInstance()); //$NON-NLS-1$
				}
			} else
				RPELog.getInstance().logMessage("3137", null, null, Messages.getInstance()); //$NON-NLS-1$
		}
	}

	public void finalizeSession() {
		finalizeSessionImpl(outpath, null, null);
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
		String bidiProp = System.getProperty(COM_IBM_RATIONAL_RPE_WORD_BIDI);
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

			// Is the current cell the beginning of a complex merge
			if (mergeCellData.getColumn() == columnNo && mergeCellData.getRow() == rowNo)
			{
				// The top-left cell of a merged block starts both merges, and the search stops at
				// the first match.
				docBuilder.getCellFormat().setHorizontalMerge(CellMerge.FIRST);
				docBuilder.getCellFormat().setVerticalMerge(CellMerge.FIRST);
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
				docBuilder.getCellFormat().setHorizontalMerge(CellMerge.PREVIOUS);
				docBuilder.getCellFormat().setVerticalMerge(CellMerge.FIRST);
			}
			
			// Is the current cell a continuation of a vertical complex merge
			if ((rowNo > mergeCellData.getRow()) && 
				(rowNo <= (mergeCellData.getRow() + mergeCellData.getRowMerge() -1) && (mergeCellData.getColumn() == columnNo)))
			{
				// Vertical continuation is limited to the block's first column; that cell keeps
				// horizontal value 1.
				docBuilder.getCellFormat().setVerticalMerge(CellMerge.PREVIOUS);
				docBuilder.getCellFormat().setHorizontalMerge(CellMerge.FIRST);
				break;
			}
			else if ((columnNo > mergeCellData.getColumn()) && 
					 (columnNo <= (mergeCellData.getColumn() + mergeCellData.getColumnMerge() - 1)) &&
					 (rowNo > mergeCellData.getRow()) && 
					 (rowNo <= (mergeCellData.getRow() + mergeCellData.getRowMerge() -1))) 
			{
				// Cells inside the block, right of and below its start, continue both merges.
				docBuilder.getCellFormat().setHorizontalMerge(CellMerge.PREVIOUS);
				docBuilder.getCellFormat().setVerticalMerge(CellMerge.PREVIOUS);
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
	
	// a cell width together with its column and row index
	private class CellData {
		// cell width
		/**
		 * -1 until a width is recorded.
		 */
		/**
		 * A width of -1 means no width was given.
		 */
		double width = -1;
		// col index
		int colIndex = 0;
		// row index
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
						|| stlName.equals("Heading" + styleName))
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

	public void endParagraph(FormatInfo format) {
		previousElementActsLikeAParagraph = true;
		waitingDirectTextChild = false;
		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.paragraph;

		popFromFormatsStack();
	}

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

	public void beginTable(FormatInfo format) {
		try {
			// A break is inserted only when the current paragraph is empty, is not the first, and
			// follows something paragraph-like other than a table.
			if (!docBuilder.getCurrentParagraph().hasChildNodes()
					&& !isFirstParagraph()
					&& previousElementType != OutputElementType.table
					&& previousElementActsLikeAParagraph)
				docBuilder.insertBreak(BreakType.PARAGRAPH_BREAK);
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

	private void handleTableBorderProperties(Table table, FormatInfo format){
		Property prop = null;
		double all=-1.0,top=-1.0,left=-1.0,right=-1.0,bottom=-1.0;
		Color allColor=null,topColor=null,leftColor=null,rightColor=null,bottomColor=null;
		int allStyle=-1,topStyle=-1,leftStyle=-1,rightStyle=-1,bottomStyle=-1;
		
		// Set table border width from all borders and from each border, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders width");
		// Unset values stay at their sentinels (-1.0 width, null color, -1 style). Each side then
		// falls back to the matching "all borders" value.
		all = parseBorderWidthFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border width");
		top = parseBorderWidthFromProperty(prop);
		if(top == -1.0)
			top = all;
		prop = PropertyUtils.findPropertyDeep(format, "left border width");
		left = parseBorderWidthFromProperty(prop);
		if(left == -1.0)
			left = all;
		prop = PropertyUtils.findPropertyDeep(format, "right border width");
		right = parseBorderWidthFromProperty(prop);
		if(right == -1.0)
			right = all;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border width");
		bottom = parseBorderWidthFromProperty(prop);
		if(bottom == -1.0)
			bottom = all;
		
		// Set border colors, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders color");
		allColor = parseBorderColorFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border color");
		topColor = parseBorderColorFromProperty(prop);
		if(topColor == null)
			topColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "left border color");
		leftColor = parseBorderColorFromProperty(prop);
		if(leftColor == null)
			leftColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "right border color");
		rightColor = parseBorderColorFromProperty(prop);
		if(rightColor == null)
			rightColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border color");
		bottomColor = parseBorderColorFromProperty(prop);
		if(bottomColor == null)
			bottomColor = allColor;
		
		// Set border style, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders style");
		allStyle = parseBorderStyleFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border style");
		topStyle = parseBorderStyleFromProperty(prop);
		if(topStyle == -1)
			topStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "left border style");
		leftStyle = parseBorderStyleFromProperty(prop);
		if(leftStyle == -1)
			leftStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "right border style");
		rightStyle = parseBorderStyleFromProperty(prop);
		if(rightStyle == -1)
			rightStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border style");
		bottomStyle = parseBorderStyleFromProperty(prop);
		if(bottomStyle == -1)
			bottomStyle = allStyle;
		
		// Apply the table's outer borders to the edge cells when a cell has no border or a thinner one
		double tmpCellLineWidth = 0.0;
		int tmpCellLineStyle = 0;
		Iterator<Cell> cells = table.getFirstRow().getCells().iterator();
		// A side whose style is "none" is not applied at all. A cell with no border takes the
		// table's border. A thicker cell border is kept. At equal width, the style ranked higher
		// by getPreferredBorderStyle wins.
		while( cells.hasNext() && (topStyle != this.getBorderStyle("none"))){
			Cell cell = cells.next();
			tmpCellLineStyle = cell.getCellFormat().getBorders().getTop().getLineStyle();
			if(tmpCellLineStyle == this.getBorderStyle("none")){
				// Width and color are written only when set. A non-positive width or a missing
				// color leaves the cell's own value.
				if (top > 0 )
					cell.getCellFormat().getBorders().getTop().setLineWidth(top);
				if (topColor != null) cell.getCellFormat().getBorders().getTop().setColor(topColor);
				if (topStyle != -1) cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
			}else{
				tmpCellLineWidth = cell.getCellFormat().getBorders().getTop().getLineWidth();
				if( top > tmpCellLineWidth){
					if (top > 0 )
						cell.getCellFormat().getBorders().getTop().setLineWidth(top);
					if (topColor != null) cell.getCellFormat().getBorders().getTop().setColor(topColor);
					if (topStyle != -1) cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
				}else{
					if( (top == tmpCellLineWidth) && (getPreferredBorderStyle(topStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && topStyle != -1){
						cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
					}
				}
			}
		}
		// Only the last row gets the bottom border, just as only the first row gets the top
		// border.
		cells = table.getLastRow().getCells().iterator();
		while( cells.hasNext() && (bottomStyle !=  this.getBorderStyle("none"))){
			Cell cell = cells.next();
			tmpCellLineStyle = cell.getCellFormat().getBorders().getBottom().getLineStyle();
			if(tmpCellLineStyle == this.getBorderStyle("none")){
					if (bottom > 0)
						cell.getCellFormat().getBorders().getBottom().setLineWidth(bottom);
					if (bottomColor != null) cell.getCellFormat().getBorders().getBottom().setColor(bottomColor);
					if (bottomStyle != -1)
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
			}else{
				tmpCellLineWidth = cell.getCellFormat().getBorders().getBottom().getLineWidth();
				if( bottom > tmpCellLineWidth){
					if (bottom > 0)
						cell.getCellFormat().getBorders().getBottom().setLineWidth(bottom);
					if (bottomColor != null) 
						cell.getCellFormat().getBorders().getBottom().setColor(bottomColor);
					if (bottomStyle != -1)
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
				}else{
					if( (bottom == tmpCellLineWidth) &&  (getPreferredBorderStyle(bottomStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && bottomStyle != -1){
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
					}
				}
			}
		}
		// Only the first and last cell of each row receive the left and right borders. Inner cells
		// keep their own borders.
		Iterator<Row> tableRows = table.getRows().iterator();
		while(tableRows.hasNext()){
			 // For each row, check left cell
			Row row = tableRows.next();
			if( leftStyle !=  this.getBorderStyle("none")){
				tmpCellLineStyle = row.getFirstCell().getCellFormat().getBorders().getLeft().getLineStyle();
				if(tmpCellLineStyle == this.getBorderStyle("none")){
						if (left >  0)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineWidth(left);
						if (leftColor != null) row.getFirstCell().getCellFormat().getBorders().getLeft().setColor(leftColor);
						if (leftStyle != -1)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
				}else{
					tmpCellLineWidth = row.getFirstCell().getCellFormat().getBorders().getLeft().getLineWidth();
					if( left > tmpCellLineWidth){
						if (left > 0)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineWidth(left);
						if (leftColor != null) row.getFirstCell().getCellFormat().getBorders().getLeft().setColor(leftColor);
						if (leftStyle != -1)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
					}else{
						if( (left == tmpCellLineWidth) &&  (getPreferredBorderStyle(leftStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && leftStyle != -1){
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
						}
					}
				}
			}
			
			// For each row, check right cell
			if( rightStyle !=  this.getBorderStyle("none")){
				tmpCellLineStyle = row.getLastCell().getCellFormat().getBorders().getRight().getLineStyle();
				if(tmpCellLineStyle == this.getBorderStyle("none")){
						if (right > 0)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineWidth(right);
						if (rightColor != null) row.getLastCell().getCellFormat().getBorders().getRight().setColor(rightColor);
						if (rightStyle != -1)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
				}else{
					tmpCellLineWidth = row.getLastCell().getCellFormat().getBorders().getRight().getLineWidth();
					if( right > tmpCellLineWidth){
						if (right > 0)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineWidth(right);
						if (rightColor != null) row.getLastCell().getCellFormat().getBorders().getRight().setColor(rightColor);
						if (rightStyle != -1)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
					}else{
						if( (right == tmpCellLineWidth) &&  (getPreferredBorderStyle(rightStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && rightStyle != -1){
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
						}
					}
				}
			}
		}
		
	}
	@Override
	public void endTable(FormatInfo format) {
		try{
			// The builder's table must be ended first to obtain the Table that the width and
			// border handling modify.
			Table table = docBuilder.endTable();
			Property prop = PropertyUtils.findPropertyDeep(format, "table auto fit");
			String autofitBehavior = PropertyUtils.getPropertyRawValue(prop, "");
            boolean resizeToFitContents = true;
			Property propResize = PropertyUtils.findPropertyDeep(format, "resize to fit contents");
			// Resizing to fit contents is on by default. It is turned off only by a raw value
			// equal to "false", ignoring case.
			if ((propResize != null) && (propResize.getValue().getRawValue() != null) && (propResize.getValue().getRawValue().equalsIgnoreCase("false"))){
                resizeToFitContents = false;
			}
            handleColumnWidths(table, session.getTableData().getTable(), autofitBehavior, resizeToFitContents);
			// The table's width entry is replaced with null, not removed, so the key stays in the
			// map.
			tableColWidthMap.put(session.getTableData().getTable(), null);
			// Take care of table borders
			this.handleTableBorderProperties(table, format);
			
		}catch( Exception e){
			RPELog.getInstance().logMessage("3141", null, e, Messages.getInstance());
		}
		// This state reset and the stack pop run even after a logged failure, so the formats stack
		// stays balanced.
		this.currentElementType = OutputElementType.unknown;
		this.previousElementType = OutputElementType.table;
		this.previousElementActsLikeAParagraph = false;
		this.popFromFormatsStack();
	}

	/*
	 * This method does not log any error
	 */
	public int getScore() {
		return 2;
	}

	private String prepareIncludedResource(String path) {
		// Only paths starting with "resources" are resolved through the template loader; any other
		// path is returned unchanged.
		if (path.indexOf( "resources") != 0)
			return path;
		try{
			return template.getLoader().getEntryPath(path);
		}catch(TemplateException e){
			RPELog.getInstance().logMessage("3142",new String[] {path}, e, Messages.getInstance());
		}
		// On a lookup failure an empty path is returned, and putImage then returns without
		// inserting anything.
		return "";
	}

	@Override
	public void putImage(String path, FormatInfo format) {
		
		String solvedPath = null;
		try {
			solvedPath = prepareIncludedResource(path);
		} catch (OutputException e1) {
			RPELog.getInstance().logMessage("3143",new String[] {path}, e1, Messages.getInstance());
			return;
		}
		
		// Check if image exists by verifying path
		if (solvedPath == null) return;
		if (solvedPath.length() == 0) return;
		if (! FileUtils.fileExists(solvedPath)) {
			RPELog.getInstance().logMessage("3144",new String[] {path},null, Messages.getInstance());
			return;
		}
		
		double imageMaxWidth = -1.0;
		double imageMaxHeight = -1.0;
		Property prop = null; 
		// take image width and height attributes from image format
		prop = PropertyUtils.findPropertyDeep( format, "image max width");
		String maxWidth = "";
		if( (prop != null) && (prop.getValue() != null) ){
			maxWidth = prop.getValue().getRawValue();
			imageMaxWidth = NumberUtils.parseDouble(maxWidth, -1.0);
		}
		prop = PropertyUtils.findPropertyDeep( format, "image max height");
		String maxHeight = "";
		if( (prop != null) && (prop.getValue() != null) ){
			maxHeight = prop.getValue().getRawValue();
			imageMaxHeight = NumberUtils.parseDouble(maxHeight, -1.0);
		}
		
		// If the image max height/width are not set in the format, load them from the related style
		if( (imageMaxHeight == -1.0) || (imageMaxWidth == -1.0)){
			Property propInheritedStyle = PropertyUtils.findPropertyDeep(format, "style name");
			if( (propInheritedStyle != null) && (propInheritedStyle.getValue() != null) ){
				String styleName = propInheritedStyle.getValue().getRawValue();
				if( (styleName != null) && (styleName.length() != 0)){
					StyleManager.StyleObject styleObject = this.session.getStyleManager().getStyle(styleName);
					if(styleObject != null){
						FormatInfo formatStyle = styleObject.getFormatInfo();
						if(formatStyle != null){
							if ( imageMaxHeight == -1.0 ){
								Property propMaxHeight = PropertyUtils.findPropertyDeep(formatStyle, "image max height");
								String height = "";
								if( (propMaxHeight != null) && (propMaxHeight.getValue() != null) ){
									height = propMaxHeight.getValue().getRawValue();
									imageMaxHeight = NumberUtils.parseDouble(height, -1.0);
								}
							}
							if( imageMaxWidth == -1.0){
								Property propMaxWidth = PropertyUtils.findPropertyDeep(formatStyle, "image max width");
								String width = "";
								if( (propMaxWidth != null) && (propMaxWidth.getValue() != null) ){
									width = propMaxWidth.getValue().getRawValue();
									imageMaxWidth = NumberUtils.parseDouble(width, -1.0);
								}
							}
						}
					}
				}
			}
		}
		
		// Insert image 
		Shape shape = null;
		boolean widthModifiedByAPI = false;
		boolean heightModifiedByAPI = false;
		try {
			shape = docBuilder.insertImage(solvedPath);
			// insertImage may give the shape a size other than the image's natural size. These
			// flags tell resizeShape to ignore that size and start from the natural one.
			if (shape.getHeight() != shape.getImageData().getImageSize().getHeightPoints()) heightModifiedByAPI = true;
			if (shape.getWidth() != shape.getImageData().getImageSize().getWidthPoints() ) widthModifiedByAPI = true;
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3148",new String[] {path},e,Messages.getInstance());
			return;
		}
		
		// Define global var that will be used inside formating 
		imageShape = shape;
		
		// Set image formatting
		this.handleContextFormats(OutputElementType.image);
		// Formatting runs before the resize, so a width or height set by the format is the size
		// checked against the maximums.
		this.writeFormatting(OutputElementType.image, format, null);
		
		// Set image max dimensions
		try{
			// With neither maximum set in the format or its style, the limit is the page minus its
			// margins. Images are therefore always capped.
			if( ((imageMaxWidth == -1.0) && (imageMaxHeight == -1.0))){
				imageMaxWidth = docBuilder.getPageSetup().getPageWidth() - (docBuilder.getPageSetup().getRightMargin() +docBuilder.getPageSetup().getLeftMargin());
				imageMaxHeight = docBuilder.getPageSetup().getPageHeight() - (docBuilder.getPageSetup().getTopMargin() + docBuilder.getPageSetup().getBottomMargin());
			}
			if( ((imageMaxWidth >= 0.0) && (imageMaxHeight >= 0.0))){
				resizeShape(imageMaxWidth, imageMaxHeight, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}else if( ((maxHeight.length() == 0) && (imageMaxWidth >= 0.0)) || ((imageMaxHeight == -1.0) && (imageMaxWidth >= 0.0))){
				resizeShape(imageMaxWidth, -1.0, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}else if( ((maxWidth.length() == 0) && (imageMaxHeight >= 0.0)) || ((imageMaxWidth == -1.0) && (imageMaxHeight >= 0.0))){
				resizeShape(-1.0, imageMaxHeight, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}
			shape.setWrapType(0);

		}catch(Exception e){
			RPELog.getInstance().logMessage("3149",new String[] {solvedPath},e,Messages.getInstance());
		}
	}
	
	private void resizeShape(double widthMax, double heightMax, Shape shape, boolean widthModifiedByAPI, boolean heightModifiedByAPI){
		double width = 0.0, height = 0.0;
		try{
			// Get previous dimension of the image
			width = shape.getImageData().getImageSize().getWidthPoints();
			height = shape.getImageData().getImageSize().getHeightPoints();
		}catch(Exception e){
			RPELog.getInstance().logMessage("3210", null, e, Messages.getInstance());
			return;
		}
		
		//Check for image size set 
		double widthSet = shape.getWidth();
		double heightSet = shape.getHeight();
		// A size already on the shape wins over the natural size, unless insertImage produced it.
		if( (widthSet > 0.0) && ! widthModifiedByAPI) width = widthSet;
		if( (heightSet > 0.0) && ! heightModifiedByAPI) height = heightSet;
		
		// if current dimensions are within max dimensions, do nothing, or if max dimensions  are not defined, do nothing
		if ((width <= widthMax) && (height <= heightMax)) return;
		if ( (width <= widthMax) && (heightMax == -1.0)) return;
		if ( (widthMax == -1.0) && (height <= heightMax)) return;
		
		// Image is too large, resize it!
		double newWidth = width;
		double newHeight = height;
		double ratioWidthHeight = width/height;
		// This is negative when heightMax is -1.0, but it is only used when both limits are
		// non-negative.
		double ratioWidthMaxHeightMax = widthMax/heightMax;
		// Both limits are exceeded, so the tighter one is chosen by comparing aspect ratios. For
		// example, 800x600 with max 400x400 gives ratio 1.33 >= 1, so the result is 400x300.
		if( (widthMax >=0.0) && (heightMax >= 0.0) && (widthMax <= width) && (heightMax <= height) ){
			if( ratioWidthHeight < ratioWidthMaxHeightMax){
				//set height to heightMax and keeping the orignal ratio compute the correct width
				newHeight = heightMax;
				newWidth = newHeight*ratioWidthHeight;
			}else{
				newWidth = widthMax;
				newHeight = newWidth/ratioWidthHeight;
			}
		}else{
			// Only one limit is exceeded. For example, 800x400 with max 500x500 fails the test
			// above, and the width branch below gives 500x250.
			if( (heightMax >= 0.0) && (heightMax <= height) && ((widthMax == -1.0) || (widthMax > width))){
				//set height to heightMax and keeping the orignal ratio compute the correct width
				newHeight = heightMax;
				newWidth = newHeight*ratioWidthHeight;
			}else if( (widthMax >= 0.0) && (widthMax <= width)  && ((heightMax == -1.0) || (heightMax > height))){
				//set width to widthMax and keeping the orignal ratio compute the correct height
				newWidth = widthMax;
				newHeight = newWidth/ratioWidthHeight;
			}
		}

		//set new size for image
		shape.setWidth(newWidth);
		shape.setHeight(newHeight);
	}
	
	/**
	 * Returns 0 for any language not listed here, which makes handleBIDI skip all bidi formatting.
	 * Both "iw" and "he" map to the same id, so either language code gives the same result.
	 */
	private int getLCID(){
		int lcid = 0;
		ULocale locale = session.getOutputLocale();
		if (locale == null)
			locale = ULocale.getDefault();
		String language = locale.getLanguage();
		if (language.equalsIgnoreCase("ar"))
			lcid = 1025;
		else if (language.equalsIgnoreCase("iw"))
			lcid = 1037;
		else if (language.equalsIgnoreCase("he"))
			lcid = 1037;
		else if (language.equalsIgnoreCase("fa"))
			lcid = 1065;
		else if (language.equalsIgnoreCase("ur"))
			lcid = 1056;
		return lcid;
	}
	/**
	 * Any exception from bidi processing is swallowed, and the text is not split into runs, so the
	 * font keeps whatever settings it reached before the failure.
	 */
	private void handleBIDI(String val,Font font,ParagraphFormat paragraphFormat){
		try{
			handleBIDI(val,font,paragraphFormat,false);
		}catch(Exception e){}
	}
	private String handleBIDI(String val,Font font,ParagraphFormat paragraphFormat,boolean splitMixed) throws Exception{
		int lcid = getLCID();
		// Bidi handling runs only for the languages getLCID maps; for every other locale the font
		// and paragraph are left untouched.
		if (lcid != 0 ){
			// The base direction comes from the first strong character, and is left-to-right when
			// there is none.
			Bidi bidi = new Bidi( val, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			if( bidi.isLeftToRight()){
				// Text made only of delimiter characters is still marked as bidi
				boolean setbidi = true;
				// An empty string never clears the flag, so it is also marked bidi.
				for( int i = 0; i < val.length(); i++ ){
					if ( delim.indexOf(val.charAt(i)) < 0 )
						setbidi = false;
				}
				font.setBidi( setbidi );
				font.setLocaleId(1033);
			}else{
				if ( bidi.isMixed() ){
					if (splitMixed){
					// Write each run separately, in logical order, with its own direction
					char[] txt = bidi.getText();
					int count = bidi.getRunCount();
					// getVisualRun returns runs in display order. Inserting each run before the
					// first run with a larger start sorts them by start offset, so they are
					// written in logical order. For example, visual starts 10, 0, 4 become 0, 4,
					// 10.
					ArrayList<BidiRun> runs = new ArrayList<BidiRun>();
					for( int i = 0; i < count; i++ ){
						BidiRun run = bidi.getVisualRun(i);
						boolean found = false;
						for (int j=0; j < runs.size();j++){
							if ( run.getStart() < runs.get(j).getStart() ){
								runs.add(j,run);
								found = true;
								break;
							}
						}
						if (! found)
							runs.add(run);
						
					}
					for( int i = 0; i < runs.size(); i++ ){
						BidiRun run = runs.get(i);
						String runtxt = new String( txt, run.getStart(),run.getLength());
						if( run.getDirection() == Bidi.RTL ){
							font.setBidi( true );
							font.setLocaleIdBi(lcid);
						}else{
							font.setBidi(false);
							font.setLocaleId(1033);
						}
						docBuilder.write(runtxt);
					}
					// The runs have already been written to the builder, so the returned text is
					// emptied; a caller that writes the result would otherwise output the text
					// twice.
					val = "";
					}else{
						font.setBidi(true);
						font.setLocaleIdBi(lcid);
					}
				}else{
					font.setBidi( true );
					font.setLocaleIdBi(lcid);
				}
			}
			// This is reached for any text in a bidi locale, including left-to-right text, so the
			// paragraph is always marked bidi there.
			paragraphFormat.setBidi( true );
		}
		
		return val;
	}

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
				docBuilder.insertBreak(BreakType.SECTION_BREAK_CONTINUOUS);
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

	public void endText(FormatInfo fm) {
		// Font
		try {
			// Undoes the font pushed for this text element. A failure is logged and the remaining
			// cleanup still runs.
			docBuilder.popFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3256", null, e, Messages.getInstance());
		}

		// Paragraph
		try {
			docBuilder.clearRunAttrs();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3257", null, e, Messages.getInstance());
		}

		// Text carrying a TOC item style counts as paragraph-like for the next element.
		previousElementActsLikeAParagraph = false;
		String textTocStyleName = getTocItemStyleName(fm);
		if (textTocStyleName != null) {
			previousElementActsLikeAParagraph = true;
		}

		// List indent
		if (testListIndentIsSet) {
			Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listFormatInfo != null) {
					Formats listFormat = formatsStackCurrent.peek();
					String indentValue = null;
					Property listIndent = PropertyUtils.findPropertyDeep(listFormat.listFormatInfo, "list indent");
					if (listIndent != null && listIndent.getValue() != null) {
						indentValue = listIndent.getValue().getRawValue();
					}
					if (indentValue != null && indentValue.length() != 0) {
						testListIndentIsSet = false;
					}
				}
			}
		}

		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.text;
		// Popped last, so the peek above still sees this text's formats.
		popFromFormatsStack();
	}

	public void beginTableOfContents(FormatInfo fm) {
		buildToc(fm);
		writeFormatting(OutputElementType.table_of_contents, fm, null);
		documentHasContent = true;
	}
	
	public void endTableOfContents(FormatInfo fm) {}
	
	public void beginRegion(FormatInfo fm) {
		documentHasContent = true;
	}
	
	public void endRegion(FormatInfo fm) {
		Property prop = PropertyUtils.findPropertyDeep(fm, "region name");
		if (prop == null) {
			return;
		}
		// Assumes a found "region name" property always carries a value.
		String name = prop.getValue().getRawValue();

		// Region names may have been renamed to keep them unique. Only entries from this driver's
		// template count, and the first matching original name wins. If nothing matches, the name
		// from the format is used unchanged.
		if (session.hasUniqueRegions()) {
			// look up the new name given to the region in the current template
			for (OutputSession.RegionData regionData : session.getRegionDataArray()) {
				if (regionData.template == this.template) {
					if (regionData.originalName.equals(name)) {
						name = regionData.newName;
						break;
					}
				}
			}
		}
		
		try {
			// The flags select the bookmark end and the position after it, so the next output goes
			// past the region instead of into it. If the bookmark is missing or the move fails,
			// this is only logged and the cursor stays where it was.
			docBuilder.moveToBookmark(name,false,true);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3258", null, e, Messages.getInstance());
		}
	}
	
	
	public void registerRegion(String bookmarkName) {
		Node position = null;
		try {
			// Saves the cursor so the bookmark can be placed at the end of the document and output
			// can carry on where it was.
			position = docBuilder.getCurrentNode();
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			
			
			// The start is followed at once by its end, so the bookmark is empty at first. The
			// node is recorded in several lists that are kept side by side.
			BookmarkStart bkm = docBuilder.startBookmark(bookmarkName);
			regionBookmarkStarts.add(bkm);
			regionBookmarkStartNodes.add(bkm);
			
			// Start markers are only collected when output is split into parts.
			if (getMultiPartMode() != MultiPartMode.NONE) {
				regionStartMarkers.add(bkm);
			}
			
			BookmarkEnd bkmEnd = docBuilder.endBookmark(bookmarkName);
			regionBookmarkEndNodes.add(bkmEnd);
			
			// With no saved node, the cursor is parked on the new bookmark start instead.
			if (position != null) {
				docBuilder.moveTo(position);
			} else {
				docBuilder.moveTo(bkm);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3259", null, e, Messages.getInstance());
		}
	}
	
	private void buildToc(FormatInfo formatInfo) {
		// First we will try using the provided Toc code
		Property propTocCode = PropertyUtils.findPropertyDeep(formatInfo, "toc code");
		String tocCode = null;
		if (propTocCode != null) {
			tocCode = propTocCode.getValue().getRawValue();
			if (tocCode != null && tocCode.trim().length() != 0) {
				try {
					docBuilder.insertTableOfContents(tocCode);
					return;
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3260", null, e, Messages.getInstance());
				}
			}
		}		

		// Then we will try using the level setting to construct a Toc
		Property propLevel = PropertyUtils.findPropertyDeep(formatInfo, "level");
		if (propLevel != null) {
			String level = propLevel.getValue().getRawValue();
			if (level != null && level.trim().length() != 0) {
				// Blank, unparseable or non-positive levels insert no table of contents. For
				// example, "3" gives the switch \o "1,3" and the style names "1", "Heading1", "2",
				// "Heading2", "3", "Heading3".
				int headingLevel = NumberUtils.parseInt(level, 0);
				if (headingLevel > 0) {
					tocStyleNames.clear();
					for (int i = 1; i <= headingLevel; i++) {
						tocStyleNames.add(String.valueOf(i));
						tocStyleNames.add("Heading" + String.valueOf(i));					
					}
					
					try {
						docBuilder.insertTableOfContents("\\o \"1," + String.valueOf(headingLevel) + "\" \\h \\z \\t ");
					} catch (Exception e) {
						RPELog.getInstance().logMessage("3261", null, e, Messages.getInstance());
					}
				}
			}
		}
	}

	public void handleAllCapsProperty(OutputElementType elementType, String value, Object hint) {
		// All Caps property values: true, false
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		boolean val = value.equalsIgnoreCase("true");
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getFont().setAllCaps(val);
		} else {
			//		 Make sure we are only setting font if we are still within a text box. If we are after it then just add the properties to the property list
			if (elementType.equals(OutputElementType.text) || elementType.equals(OutputElementType.hyperlink) || elementType.equals(OutputElementType.field)) { 
				docBuilder.getFont().setAllCaps(val);
				handleTextProperty(formatsStackCurrent, "all caps", value);
			} else if (elementType.equals(OutputElementType.footnote) || elementType.equals(OutputElementType.comment)) {
				if (runObject != null) {
					runObject.getFont().setAllCaps(val);
				}
			} else {
				if (formatsStackCurrent.size() > 0) {
					// Assumes the top entry's fontFormatInfo is non-null; the helper methods check
					// this first.
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("all caps", new Value("", value)));
				}
			}
		}
	}
	
	public void handleBackgroundColorProperty(String value) {
		// Not yet used
	}
	
	public void handleBeforeSpacingProperty(String value, Object hint) {
		// Unparseable or negative input is ignored; zero is applied.
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getParagraphFormat().setSpaceBefore(val);
		} else {
			docBuilder.getParagraphFormat().setSpaceBefore(val);
			
			// we don't know yet if this is a list item or a real paragraph
			// try to add the property to both the current paragraph and list format info. We will check later whether there is a list used or not
			handleParagraphProperty(getCurrentFormatsStack(), "before spacing", value);
			handleListDetailProperty(getCurrentFormatsStack(), "before spacing", value);
		}
	}
	
	public void handleAfterSpacingProperty(String value, Object hint) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getParagraphFormat().setSpaceAfter(val);
		} else {		
			docBuilder.getParagraphFormat().setSpaceAfter(val);
			
			// we don't know yet if this is a list item or a real paragraph
			// try to add the property to both the current paragraph and list format info. We will check later whether there is a list used or not
			handleParagraphProperty(getCurrentFormatsStack(), "after spacing", value);
			handleListDetailProperty(getCurrentFormatsStack(), "after spacing", value);
		}
	}
	
	/**
	 * Each of these helpers records a property only while mustSave is set, the stack is not empty,
	 * and the matching format info on top exists. Otherwise the value is dropped.
	 */
	private void handleListProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listFormatInfo != null) {
					formatsStackCurrent.peek().listFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleTextProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().fontFormatInfo != null) {
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleParagraphProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().paragraphFormatInfo != null) {
					formatsStackCurrent.peek().paragraphFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleListDetailProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().listDetailFormatInfo != null) {
					formatsStackCurrent.peek().listDetailFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}			
	
	private void handleCommonProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().commonFormatInfo != null) {
					formatsStackCurrent.peek().commonFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleImageProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().imageFormatInfo != null) {
					formatsStackCurrent.peek().imageFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}
	
	private void handleTableProperty(Stack<Formats> formatsStackCurrent, String name, String value) {
		if (mustSave) {
			if (formatsStackCurrent.size() > 0) {
				if (formatsStackCurrent.peek().tableFormatInfo != null) {
					formatsStackCurrent.peek().tableFormatInfo.addProperty(new Property(name, new Value("", value)));
				}
			}
		}
	}	
	
	public void handleBoldProperty(OutputElementType elementType, String value, Object hint) {
		// Bold property values: true, false
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		boolean val = value.equalsIgnoreCase("true");
		if (hint != null) {
			Style docStyle = (Style)hint;
			docStyle.getFont().setBold(val);
			// For bidirectional documents the complex-script bold is set as well.
			if(isBidi) {
				docStyle.getFont().setBoldBi(val);
			}
		} else {
			//		 Make sure we are only setting font if we are still within a text box. If we are after it then just add the properties to the property list
			if (elementType.equals(OutputElementType.text) || elementType.equals(OutputElementType.hyperlink) || elementType.equals(OutputElementType.field)) { 
				docBuilder.getFont().setBold(val);
				if(isBidi) {
					docBuilder.getFont().setBoldBi(val);
				}
				handleTextProperty(formatsStackCurrent, "bold", value);
			} else if (elementType.equals(OutputElementType.footnote) || elementType.equals(OutputElementType.comment)) {
				if (runObject != null) {
					runObject.getFont().setBold(val);
					if(isBidi) {
						runObject.getFont().setBoldBi(val);
					}
				}
			} else if (elementType.equals(OutputElementType.table_of_contents)) {
				try {
					Style tocStyle = null;
					// Applies to every style listed in tocStylesIdentifiers; identifiers with no
					// style are skipped. The first exception stops the loop and leaves later
					// styles unchanged.
					for (int i = 0; i < tocStylesIdentifiers.size(); i++) {
						tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i));
						if (tocStyle != null) {
							tocStyle.getFont().setBold(val);
							if(isBidi) {
								tocStyle.getFont().setBoldBi(val);
							}
						}
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3154", null, e, Messages.getInstance());
				}
			} else if (elementType.equals(OutputElementType.table_of_figures) || elementType.equals(OutputElementType.table_of_tables)) {
				try {
					Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
					if (tofStyle != null) {
						tofStyle.getFont().setBold(val);
						if(isBidi) {
							tofStyle.getFont().setBoldBi(val);
						}
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3155", null, e, Messages.getInstance());
				}
			} else {
				if (formatsStackCurrent.size() > 0) {
					formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("bold", new Value("", value)));
				}
			}
		}
	}
	
	
	public void handleBottomBorderMarginProperty(OutputElementType elementType, String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		// Margins above 1500 are clamped; for example, "2000" becomes 1500. Negative or
		// unparseable values are ignored, and only paragraphs are affected.
		if (val > 1500) {
			val = 1500;
		}	
		
		if (elementType != OutputElementType.table && elementType == OutputElementType.paragraph) {		
			docBuilder.getParagraphFormat().setSpaceAfter(val);
			handleParagraphProperty(getCurrentFormatsStack(), "bottom border margin", value);
		}
	}
	
	/**
	 * Matching ignores case. "dash small gap" and "dashed" share a code, 4 is never returned, and
	 * unknown names give -1.
	 */
	private int getBorderStyle(String value) {
		if (value.equalsIgnoreCase("none")) {
			return 0;
		} else if (value.equalsIgnoreCase("single")) {
			return 1;
		} else if (value.equalsIgnoreCase("thick")) {
			return 2;
		} else if (value.equalsIgnoreCase("double")) {
			return 3;
		} else if (value.equalsIgnoreCase("hairline")) {
			return 5;
		} else if (value.equalsIgnoreCase("dotted")) {
			return 6;
		} else if (value.equalsIgnoreCase("dash large gap")) {
			return 7;
		} else if (value.equalsIgnoreCase("dot dash")) {
			return 8;
		} else if (value.equalsIgnoreCase("dot dot dash")) {
			return 9;
		} else if (value.equalsIgnoreCase("triple")) {
			return 10;
		} else if (value.equalsIgnoreCase("thin thick small gap")) {
			return 11;
		} else if (value.equalsIgnoreCase("thick thin small gap")) {
			return 12;
		} else if (value.equalsIgnoreCase("thin thick thin small gap")) {
			return 13;
		} else if (value.equalsIgnoreCase("thin thick medium gap")) {
			return 14;
		} else if (value.equalsIgnoreCase("thick thin medium gap")) {
			return 15;
		} else if (value.equalsIgnoreCase("thin thick thin medium gap")) {
			return 16;
		} else if (value.equalsIgnoreCase("thin thick large gap")) {
			return 17;
		} else if (value.equalsIgnoreCase("thick thin large gap")) {
			return 18;
		} else if (value.equalsIgnoreCase("thin thick thin large gap")) {
			return 19;
		} else if (value.equalsIgnoreCase("wave")) {
			return 20;
		} else if (value.equalsIgnoreCase("double wave")) {
			return 21;
		} else if (value.equalsIgnoreCase("dash small gap")) {
			return 22;
		} else if (value.equalsIgnoreCase("dashed")) {
			return 22;
		} else if (value.equalsIgnoreCase("dash dot stroker")) {
			return 23;
		} else if (value.equalsIgnoreCase("emboss 3d")) {
			return 24;
		} else if (value.equalsIgnoreCase("engrave 3d")) {
			return 25;
		} else if (value.equalsIgnoreCase("outset")) {
			return 26;
		} else if (value.equalsIgnoreCase("inset")) {
			return 27;
		}
		return -1;
	}	
	
	public void handleBulletAlignmentProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleBulletImageProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleBulletShapeProperty(String value) {
		String bulletCode = getBulletCode(value);
		// getBulletCode returns this same literal for unknown shapes, so the identity comparison
		// matches it and nothing is applied.
		if (bulletCode == "none") {
			return;
		}
		
		try {
			// Applies the default bullet list first, then replaces the current level's symbol.
			docBuilder.getListFormat().applyBulletDefault();
			docBuilder.getListFormat().getListLevel().setNumberFormat(bulletCode); 
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3262", null, e, Messages.getInstance());
		}
	}
	
	private String getBulletCode(String value) {
		if (value.equalsIgnoreCase("disc")) {
			return "\u00b7";
		} else if (value.equalsIgnoreCase("diamond")) {
			return "\u00a8";
		} else if (value.equalsIgnoreCase("circle")) {
			return "o";
		} 
		return "none";
	}
	
	public void handleBulletSymbolProperty(String value) {
		// Not implemented for Word
	}
	
	public void handleCellAlignmentProperty(OutputElementType elementType, String value, Object hint) {
		int hAlign = -1;
		String horizAlign = "";
		// Values name a vertical and a horizontal position together; "center" alone means centered
		// both ways.
		if (value.equalsIgnoreCase("center right") || value.equalsIgnoreCase("top right") || value.equalsIgnoreCase("bottom right")) {
			hAlign = ParagraphAlignment.RIGHT;
			horizAlign = "right";
		} else if (value.equalsIgnoreCase("center left") || value.equalsIgnoreCase("top left") || value.equalsIgnoreCase("bottom left")) {
			hAlign = ParagraphAlignment.LEFT;
			horizAlign = "left";
		} else if (value.equalsIgnoreCase("top center") || value.equalsIgnoreCase("center") || value.equalsIgnoreCase("bottom center")) {
			hAlign = ParagraphAlignment.CENTER;
			horizAlign = "center";
		}
		
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		// For tables the value is only stored for later cells. The horizontal part is also stored
		// as paragraph alignment, even when no vertical position is recognised.
		if (elementType.equals(OutputElementType.table) && formatsStackCurrent.size() > 0) {
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("cell alignment", new Value("", value))); 
			if (horizAlign.length() != 0) {
				formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("paragraph alignment", new Value("", horizAlign)));
			}
			return;
		}
		
		int vAlign = -1;
		if (value.equalsIgnoreCase("top center") || value.equalsIgnoreCase("top right") || value.equalsIgnoreCase("top left")) {
			vAlign = CellVerticalAlignment.TOP;
		} else if (value.equalsIgnoreCase("center") || value.equalsIgnoreCase("center left") || value.equalsIgnoreCase("center right")) {
			vAlign = CellVerticalAlignment.CENTER;
		} else if (value.equalsIgnoreCase("bottom center") || value.equalsIgnoreCase("bottom left") || value.equalsIgnoreCase("bottom right")) {
			vAlign = CellVerticalAlignment.BOTTOM;
		}
		
		// Both parts must be recognised; a partly recognised value changes nothing.
		if (vAlign == -1 || hAlign == -1) {
			//make sure we are not just setting the vAlign or hAlign and forgetting the other one then we exit
			return;
		}
		
		if (hint != null) {
			Style docStyle = (Style)hint;
			// A style only takes the horizontal alignment. Outside a style only the vertical
			// alignment goes to the cell, and the horizontal one is kept for the cell's text.
			docStyle.getParagraphFormat().setAlignment(hAlign);
		} else {
			//Check to see if we are copying in a cell
			if (elementType.equals(OutputElementType.cell) && formatsStackCurrent.size() > 0 && horizAlign.length() != 0) {
				formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("paragraph alignment", new Value("", horizAlign)));
			}
			docBuilder.getCellFormat().setVerticalAlignment(vAlign);
		}
	}
	
	public void handleCellSpacingProperty(String value) {
		int spacing = NumberUtils.parseInt(value, -1);
		if (spacing < 0) {
			return;
		}
		// Integer halving; for example, "5" gives 2 and "1" gives 0. Negative or unparseable input
		// is ignored.
		docBuilder.getRowFormat().setCellSpacing(spacing / 2);
	}
	
	public void handleCellHorizontalMergeProperty(String value) {
		// Unrecognised merge values leave the current merge setting unchanged.
		if (value.equalsIgnoreCase("first")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.FIRST);
		} else if (value.equalsIgnoreCase("previous")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.PREVIOUS);
		} else if (value.equalsIgnoreCase("none")) {
			docBuilder.getCellFormat().setHorizontalMerge(CellMerge.NONE);
		}
	}
	
	public void handleCellVerticalMergeProperty(String value) {
		if (value.equalsIgnoreCase("first")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.FIRST);
		} else if (value.equalsIgnoreCase("previous")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.PREVIOUS);
		} else if (value.equalsIgnoreCase("none")) {
			docBuilder.getCellFormat().setVerticalMerge(CellMerge.NONE);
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
							tableCells.add(new CellData(val, session.getTableData().getCell(), 0));
						}
					} else{
						// add new cell to list
						tableCells.add(new CellData(val, session.getTableData().getCell(), session.getTableData().getRow()));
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

	@Override
	public void handleInheritedStyleNameProperty(OutputElementType element, String value, Object hint) {
		try {
			// value may name a style that already exists in the document
			Style style = doc.getStyles().get(value);
			if (style != null) {
				docBuilder.clearRunAttrs();
				if (style.getType() == 2) // character style
					docBuilder.getFont().setStyleName(value);
				else if (style.getType() == 1) // paragraph style
					docBuilder.getParagraphFormat().setStyleName(value);
				handleCommonProperty(getCurrentFormatsStack(), "style name", value);
			} else {
				int styleNumber = NumberUtils.parseInt(value, 0);
				if (styleNumber > 0) {
					// a numeric name maps to the matching "Heading n" style, if the document has it
					styleNumber += this.session.getHeadingLevelOffset();
					String styleName = "Heading " + String.valueOf(styleNumber);
					Style styleNumbered = doc.getStyles().get(styleName);
					if (styleNumbered != null) {
						docBuilder.getParagraphFormat().setStyleName(styleName);
						handleHeadingsList(styleNumber);
						return;
					}
				}

				// fall back to the local styles of the style manager
				StyleManager.StyleObject styleObject = this.session.getStyleManager().getStyle(value);
				if (styleObject == null)
					return;
				if (styleObject.getType() != null && styleObject.getType().equals("paragraph")) {
					if (element.equals(OutputElementType.text))
						DriverHelpers.parseFormat(element, styleObject.getFormatInfo(), this, hint);
				} else {
					DriverHelpers.parseFormat(element, styleObject.getFormatInfo(), this, hint);
				}
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3263", new String[] { value }, e, Messages.getInstance());
		}
	}

	@Override
	public void handleInheritedStyleTypeProperty(String value) {
	}

	@Override
	public void handleInsideMirrorIndentProperty(String value) {
	}

	@Override
	public void handleOutsideMirrorIndentProperty(String value) {
	}

	@Override
	public void handleLeftIndentProperty(String value, Object hint) {
		double indent = NumberUtils.parseDouble(value, -2000);
		if (indent < -1500 || indent > 1500)
			return;
		if (hint != null) {
			Style docStyle = (Style) hint;
			docStyle.getParagraphFormat().setLeftIndent(indent);
		} else {
			docBuilder.getParagraphFormat().setLeftIndent(indent);

			handleParagraphProperty(getCurrentFormatsStack(), "left indent", value);
			handleTableProperty(getCurrentFormatsStack(), "table indent", value);
			handleImageProperty(getCurrentFormatsStack(), "image indent", value);
			handleListProperty(getCurrentFormatsStack(), "list indent", value);
		}
	}
	
	private void handleListIndentProperty(OutputElementType element, String value, Object hint){
		double indent = NumberUtils.parseDouble(value, -2000);
		if (indent < -1500 || indent > 1500)
			return;
		if (hint == null){
			ListLevel listLevel = null;
			try { 
				listLevel = docBuilder.getListFormat().getListLevel();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3324", null, e, Messages.getInstance());
				return;
			}
			if (listLevel != null) {
				try {
				 	double numberPosition = listLevel.getNumberPosition();
				 	double textPosition = listLevel.getTextPosition();
				 	listLevel.setNumberPosition(numberPosition + indent);
				 	listLevel.setTextPosition(textPosition + indent);
				 	listLevel.setTabPosition(listLevel.getTextPosition());
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3325", null, e, Messages.getInstance());
					return;
				}
			 	handleListProperty(getCurrentFormatsStack(), "list indent", value);	
			} else if (element.equals(OutputElementType.text) && !testListIndentIsSet) {
			 	// no current list level: record the list indent once for text elements
			 	testListIndentIsSet = true;
			 	handleListProperty(getCurrentFormatsStack(), "list indent", value);
			 }
		 }
	}

	@Override
	public void handleRightIndentProperty(String value, Object hint) {
		double indent = NumberUtils.parseDouble(value, -2000);
		if (indent < -1500 || indent > 1500)
			return;
		if (hint != null) {
			Style docStyle = (Style) hint;
			docStyle.getParagraphFormat().setRightIndent(indent);
		} else {
			docBuilder.getParagraphFormat().setRightIndent(indent);

			handleParagraphProperty(getCurrentFormatsStack(), "right indent", value);
			handleImageProperty(getCurrentFormatsStack(), "right indent", value);
			handleListDetailProperty(getCurrentFormatsStack(), "right indent", value);
		}
	}

	@Override
	public void handleItalicProperty(OutputElementType element, String value, Object hint) {
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
			return;
		boolean val = value.equalsIgnoreCase("true");
		final Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if (hint != null) {
			Style docStyle = (Style) hint;
			docStyle.getFont().setItalic(val);
			if (this.isBidi)
				docStyle.getFont().setItalicBi(val);
		} else if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) {
			docBuilder.getFont().setItalic(val);
			if (this.isBidi)
				docBuilder.getFont().setItalicBi(val);
			handleTextProperty(formatsStackCurrent, "italic", value);
		} else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) {
			if (this.runObject != null) {
				this.runObject.getFont().setItalic(val);
				if(this.isBidi)
					this.runObject.getFont().setItalicBi(val);
			}
		} else if (element.equals(OutputElementType.table_of_contents)) {
			try {
				Style tocStyle = null;
				for (int i = 0; i < this.tocStylesIdentifiers.size(); i++) {
					tocStyle = this.doc.getStyles().getByStyleIdentifier(this.tocStylesIdentifiers.get(i));
					if (tocStyle != null) {
						tocStyle.getFont().setItalic(val);
						if(this.isBidi)
							tocStyle.getFont().setItalicBi(val);
					}
				}
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3167", null, e, Messages.getInstance());
			}
		} else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)) {
			try {
				Style tofStyle = this.doc.getStyles().getByStyleIdentifier(35);
				if (tofStyle != null) {
					tofStyle.getFont().setItalic(val);
					if(this.isBidi)
						tofStyle.getFont().setItalicBi(val);
				}
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3168", null, e, Messages.getInstance());
			}
		} else {
			if (formatsStackCurrent.size() > 0)
				formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("italic", new Value("", value)));
		}
	}

	@Override
	public void handleAllParagraphPaddings(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 31)
			return;
		try {
			docBuilder.getParagraphFormat().getBorders().getLeft().setDistanceFromText(val);
			docBuilder.getParagraphFormat().getBorders().getRight().setDistanceFromText(val);
			docBuilder.getParagraphFormat().getBorders().getTop().setDistanceFromText(val);
			docBuilder.getParagraphFormat().getBorders().getBottom().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3264", null, e, Messages.getInstance());
		}
	}

	@Override
	public void handleLeftParagraphPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 31)
			return;
		try {
			docBuilder.getParagraphFormat().getBorders().getLeft().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3265", null, e, Messages.getInstance());
		}
	}

	@Override
	public void handleRightParagraphPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 31)
			return;
		try {
			docBuilder.getParagraphFormat().getBorders().getRight().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3266", null, e, Messages.getInstance());
		}
	}

	@Override
	public void handleBottomParagraphPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 31)
			return;
		try {
			docBuilder.getParagraphFormat().getBorders().getBottom().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3268", null, e, Messages.getInstance());
		}
	}

	@Override
	public void handleTopParagraphPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0 || val > 31)
			return;
		try {
			docBuilder.getParagraphFormat().getBorders().getTop().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3267", null, e, Messages.getInstance());
		}
	}
	
	@Override
	public void handleLevelIndentProperty(String value, Object hint) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 1 || val > 200)
			return;
		if (hint != null) {
			Style docStyle = (Style) hint;
			try {
				if (docStyle.getListFormat() == null)
					return;
				else if (docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().setTabPosition(val);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3269", null, e, Messages.getInstance());
				return;
			}
		} else {
			try {
				if (docBuilder.getListFormat() == null)
					return;	
				else if (docBuilder.getListFormat().getListLevel() != null)
					docBuilder.getListFormat().getListLevel().setTabPosition(val);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3270", null, e, Messages.getInstance());
				return;
			}
		}
	}
	
	private String getLevelCode(int level) {		
		if (level == 1)
			return "";
		else if (level == 2)
			return "";
		else if (level == 3)
			return "";
		else if (level == 4)
			return "";
		else if (level == 5)
			return "";
		else if (level == 6)
			return "";
		else if (level == 7)
			return "";
		else if (level == 8)
			return "";
		else if (level == 9)
			return "";
		return null;
	}


	@Override
	public void handleLevelNumberProperty(String value, Object hint) {
		int level = NumberUtils.parseInt(value, -1);
		if (level > 0) {
			String levelCode = getLevelCode(level);
			if (levelCode != null) {
				if (docBuilder.getListFormat() != null)
				docBuilder.getListFormat().setListLevelNumber(level - 1);
				handleNumberingCodeFormat(levelCode, hint);
			}
		}
	}

	@Override
	public void handleMasterpageProperty(String value) {
	}

	@Override
	public void handleMultipleLineSpacingProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0.5 || val > 132)
			return;
		docBuilder.getParagraphFormat().setLineSpacing(12 * val);
		handleParagraphProperty(getCurrentFormatsStack(), "multiple line spacing", value);
		handleListDetailProperty(getCurrentFormatsStack(), "multiple line spacing", value);
	}

	@Override
	public void handleNumberingAlignmentProperty(String value, Object hint) {
		int val = getListLevelAlignment(value);
		if (val == -1)
			return;
		if (hint != null) {
			Style docStyle = (Style) hint;
			try {
				if (docStyle.getListFormat() == null)
					return;	
				else if (docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().setAlignment(val);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3271", null, e, Messages.getInstance());
				return;
			}
		} else {
			try {
				if (docBuilder.getListFormat() == null)
					return;	
				else if (docBuilder.getListFormat().getListLevel() != null)
					docBuilder.getListFormat().getListLevel().setAlignment(val);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3272", null, e, Messages.getInstance());
				return;
			}
		}
	}

	private int getListLevelAlignment(String value) {
		if (value.equalsIgnoreCase("left"))
			return 0;
		else if (value.equalsIgnoreCase("right"))
			return 2;
		else if (value.equalsIgnoreCase("center"))
			return 1;
		return -1;
	}

	@Override
	public void handleNumberingCodeFormat(String value, Object hint) {
		if (hint != null) {
			Style docStyle = (Style) hint;
			try {
				if (docStyle.getListFormat() == null)
					return;	
				else if (docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().setNumberFormat(value);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3273", null, e, Messages.getInstance());
				return;
			}
		} else {
			try {
				if (docBuilder.getListFormat() == null)
					return;
				else if (docBuilder.getListFormat().getListLevel() != null) {
					int listLevelNumber = docBuilder.getListFormat().getListLevelNumber();
					if (listLevelNumber > 0)
						docBuilder.getListFormat().getListLevel().setRestartAfterLevel(listLevelNumber - 1);
					docBuilder.getListFormat().getListLevel().setNumberFormat(value);
				}
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3274", null, e, Messages.getInstance());
				return;
			}
		}
	}

	@Override
	public void handleNumberingStyleProperty(String value, Object hint) {
		int numberStyle = getNumberStyle(value);
		if (numberStyle == 255)
			return;
		try {
			if (docBuilder.getListFormat() == null)
				return;	
			else if (docBuilder.getListFormat().getListLevel() == null)
				return;
			else
				docBuilder.getListFormat().getListLevel().setNumberStyle(numberStyle);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3275", null, e, Messages.getInstance());
		}
	}

	// Maps a numbering style name to its number style code; 255 when unknown
	private int getNumberStyle(String value) {
		if (value.equalsIgnoreCase("bullet"))
			return 23;
		else if (value.equalsIgnoreCase("arabic"))
			return 0;
		else if (value.equalsIgnoreCase("uppercase roman"))
			return 1;
		else if (value.equalsIgnoreCase("lowercase roman"))
			return 2;
		else if (value.equalsIgnoreCase("uppercase alpha"))
			return 3;
		else if (value.equalsIgnoreCase("lowercase alpha"))
			return 4;
		else if (value.equalsIgnoreCase("ordinal"))
			return 5;
		else if (value.equalsIgnoreCase("numbered"))
			return 6;
		else if (value.equalsIgnoreCase("ordinal text"))
			return 7;
		else if (value.equalsIgnoreCase("chicago manual"))
			return 9;
		else if (value.equalsIgnoreCase(""))
			return 10;
		else if (value.equalsIgnoreCase(""))
			return 11;
		else if (value.equalsIgnoreCase("aiueo half width"))
			return 12;
		else if (value.equalsIgnoreCase("iroha half width"))
			return 13;
		else if (value.equalsIgnoreCase("arabic full width"))
			return 14;
		else if (value.equalsIgnoreCase("arabic half width"))
			return 15;
		else if (value.equalsIgnoreCase("kanji traditional"))
			return 16;
		else if (value.equalsIgnoreCase("kanji traditional 2"))
			return 17;
		else if (value.equalsIgnoreCase("number in circle"))
			return 18;
		else if (value.equalsIgnoreCase("decimal full width"))
			return 19;
		else if (value.equalsIgnoreCase(""))
			return 20;
		else if (value.equalsIgnoreCase("iroha"))
			return 21;
		else if (value.equalsIgnoreCase("leading zero"))
			return 22;
		else if (value.equalsIgnoreCase("bullet"))
			return 23;
		else if (value.equalsIgnoreCase("ganada"))
			return 24;
		else if (value.equalsIgnoreCase("chosung"))
			return 25;
		else if (value.equalsIgnoreCase("enclosed full stop"))
			return 26;
		else if (value.equalsIgnoreCase("enclosed parenthesis "))
			return 27;
		else if (value.equalsIgnoreCase("enclosed circle chinese "))
			return 28;
		else if (value.equalsIgnoreCase("ideograph enclosed circle "))
			return 29;
		else if (value.equalsIgnoreCase("ideograph traditional "))
			return 30;
		else if (value.equalsIgnoreCase("ideograph zodiac "))
			return 31;
		else if (value.equalsIgnoreCase("ideograph zodiac traditional "))
			return 32;
		else if (value.equalsIgnoreCase("taiwanese counting"))
			return 33;
		else if (value.equalsIgnoreCase("ideograph legal traditional"))
			return 34;
		else if (value.equalsIgnoreCase("taiwanese counting thousand"))
			return 35;
		else if (value.equalsIgnoreCase("taiwanese digital"))
			return 36;
		else if (value.equalsIgnoreCase("chinese counting"))
			return 37;
		else if (value.equalsIgnoreCase("chinese legal simplified"))
			return 38;
		else if (value.equalsIgnoreCase("chinese counting thousand"))
			return 39;
		else if (value.equalsIgnoreCase("chinese"))
			return 40;
		else if (value.equalsIgnoreCase("korean digital"))
			return 41;
		else if (value.equalsIgnoreCase("korean counting"))
			return 42;
		else if (value.equalsIgnoreCase("korea legal"))
			return 43;
		else if (value.equalsIgnoreCase("korea digital2"))
			return 44;
		else if (value.equalsIgnoreCase("arabic alpha"))
			return 46;
		else if (value.equalsIgnoreCase("hebrew 1"))
			return 47;
		else if (value.equalsIgnoreCase("hebrew 2"))
			return 48;
		else if (value.equalsIgnoreCase("hindi vowels"))
			return 49;
		else if (value.equalsIgnoreCase("hindi consonants"))
			return 50;
		else if (value.equalsIgnoreCase("hindi numbers"))
			return 51;
		else if (value.equalsIgnoreCase("Hindi descriptive"))
			return 52;
		else if (value.equalsIgnoreCase("thai letters"))
			return 53;
		else if (value.equalsIgnoreCase("thai numbers"))
			return 54;
		else if (value.equalsIgnoreCase("thai numbers"))
			return 54;
		else if (value.equalsIgnoreCase("thai descriptive"))
			return 55;
		else if (value.equalsIgnoreCase("vietnamese descriptive"))
			return 56;
		else if (value.equalsIgnoreCase("page number format"))
			return 57;
		else if (value.equalsIgnoreCase("lowercase russian"))
			return 58;
		else if (value.equalsIgnoreCase("uppercase russian"))
			return 59;
			
		return 255;
	}

	@Override
	public void handleOleAlignmentProperty(String value) {
		
	}

	@Override
	public void handleOleAutostartProperty(String value) {
		
	}

	@Override
	public void handleOleControllerProperty(String value) {
		
	}

	@Override
	public void handleOleControlsCountProperty(String value) {
	}

	@Override
	public void handleOleEndTimeProperty(String value) {
	}

	@Override
	public void handleOleHeightProperty(String value) {
	}

	@Override
	public void handleOleHiddenProperty(String value) {
	}

	@Override
	public void handleOleHrefProperty(String value) {
	}

	public void handleOleLoopProperty(String value) 
	{
	}

	public void handleOleMastersoundProperty(String value) 
	{
	}

	public void handleOleNameProperty(String value) 
	{
	}

	public void handleOlePlayCountProperty(String value) 
	{
	}

	public void handleOlePluginspaceProperty(String value) 
	{
	}

	public void handleOleStartTimeProperty(String value) 
	{
	}

	public void handleOleTargetProperty(String value) 
	{
	}

	public void handleOleTypeProperty(String value) 
	{
	}

	public void handleOleVolumeProperty(String value) 
	{
	}

	public void handleOleWidthProperty(String value) 
	{
	}

	public void handlePageBreakAfterProperty(String value) 
	{
	}

  	/**
  	 * Only "true" or "false", in any case, take effect. The value must not be null because it is
  	 * dereferenced first. A hint, when present, must be a Style.
  	 */
  	public void handlePageBreakBeforeProperty(String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true");
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	  		docStyle.getParagraphFormat().setPageBreakBefore(val);
  		}
  		else 
  		{
  			docBuilder.getParagraphFormat().setPageBreakBefore(val);
  		}
  	}
      	
  	private void handleParagraphForegroundDensityProperty(String value, Object hint) 
  	{
  		// The density is applied as a shading texture. Failures are logged with separate codes for
  		// the style and builder paths and are not rethrown.
  		int density = getForegroundDensity(value);
  		if (hint != null) {
	  		Style docStyle = (Style) hint;
  			try 
  			{
				 docStyle.getParagraphFormat().getShading().setTexture(density);
			} 
  			catch (Exception e)
			{
  				RPELog.getInstance().logMessage("3276", null, e, Messages.getInstance());
  				return;  				
			}
  		}
  		else {
	  		try 
  			{
				 docBuilder.getParagraphFormat().getShading().setTexture(density);
			} 
  			catch (Exception e)
			{
  				RPELog.getInstance().logMessage("3277", null, e, Messages.getInstance());			
  				return;
			}
  		}
  	}

	private void handleParagraphForegroundColorProperty(String value) 
	{
  		Color color = getColor(value);
  		try 
  		{
  			// A null colour is skipped inside the try, so the log entry only covers failures of
  			// the setter.
  			if (color != null)
  				docBuilder.getParagraphFormat().getShading().setForegroundPatternColor(color);
		} 
  		catch (Exception e) 
  		{			
  			RPELog.getInstance().logMessage("3278", null, e, Messages.getInstance());
  			return;
		}		
	}
  	
  	private void handleParagraphBackgroundColorProperty(String value) 
  	{
  		Color color = getColor(value);
  		if (color == null)
  			return;
  		try 
  		{

			docBuilder.getParagraphFormat().getShading().setBackgroundPatternColor(color);
		} 
  		catch (Exception e) 
  		{		
  			RPELog.getInstance().logMessage("3279", null, e, Messages.getInstance());
  			return;
		}		
	}
  	private void handleTableBackgroundColorProperty(String value) 
  	{
  		Color color = getColor(value);
  		if (color == null)
  			return;
	}  	

  	public void handleParagraphAlignmentProperty(OutputElementType element, String value, Object hint) 
  	{
  		int paraAlign = -1;
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();

  		boolean propertyCanBeSaved = false;
  		// Image and table alignment are saved only for paragraph elements while the formats stack
  		// is non-empty, and only for right, left and center. Justify and distributed affect the
  		// paragraph alone.
  		if ( element==OutputElementType.paragraph && formatsStackCurrent.size()>0)
  			propertyCanBeSaved = true;
  		
  		if (value.equalsIgnoreCase("right")) 
  		{
  			paraAlign = ParagraphAlignment.RIGHT;
  		
	    	// This runs before the hint check, so image and table alignment are saved even when
	    	// the paragraph alignment goes to a style.
	    	if (propertyCanBeSaved) {
	    		handleImageProperty(formatsStackCurrent, "image alignment", value);
	    		handleTableProperty(formatsStackCurrent, "table alignment", value);
	    	}  
  		} 
  		else if (value.equalsIgnoreCase("left")) 
  		{
	    	paraAlign = ParagraphAlignment.LEFT;
	  		
	    	if (propertyCanBeSaved) {
	    		handleImageProperty(formatsStackCurrent, "image alignment", value);	
	    		handleTableProperty(formatsStackCurrent, "table alignment", value);
	    	}
  		} 
  		else if (value.equalsIgnoreCase("center")) 
  		{
	    	paraAlign = ParagraphAlignment.CENTER;
	    	
	    	if (propertyCanBeSaved) {
	    		handleImageProperty(formatsStackCurrent, "image alignment", value);
	    		handleTableProperty(formatsStackCurrent, "table alignment", value);
	    	}
  		} 
  		else if (value.equalsIgnoreCase("justify")) 
  		{
	    	paraAlign = ParagraphAlignment.JUSTIFY;
  		} 
  		else if (value.equalsIgnoreCase("distributed")) 
  		{
	    	paraAlign = ParagraphAlignment.DISTRIBUTED;
  		} 	
  		
    	if (paraAlign == -1)
    		return;
    	
    	// Alignments applied to a style are not recorded on the formats stack. Only builder
    	// alignments are passed to the paragraph and list-detail handlers.
    	if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	    	docStyle.getParagraphFormat().setAlignment(paraAlign);	    	
  		}
    	else {
    		docBuilder.getParagraphFormat().setAlignment(paraAlign);
    	
    		handleParagraphProperty(formatsStackCurrent, "paragraph alignment", value);
    		handleListDetailProperty(formatsStackCurrent, "paragraph alignment", value);
    	}
	}

	public void handleParagraphOutlineLevelProperty(String value) 
	{
	}

  	/**
  	 * A non-null hint must be a Style and receives the setting. Otherwise text, hyperlink and
  	 * field set the builder font and are recorded. Footnote and comment go to runObject. Any other
  	 * element is stored on the top of the formats stack. Values other than true or false, in any
  	 * case, are ignored.
  	 */
  	public void handleShadowProperty(OutputElementType element, String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true"); 
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	  		docStyle.getFont().setShadow(val);
  		}
  		else 
  		{
	  		if (element.equals(OutputElementType.text)|| element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setShadow(val);  			
  				handleTextProperty(formatsStackCurrent, "shadow", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				// Nothing happens for footnotes or comments while runObject is null.
  				if (runObject != null)
  					runObject.getFont().setShadow(val);
			}  				  			
  			else 
  			{
  				// Other elements only store the property for later use. With an empty stack the
  				// property is dropped.
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("shadow", new Value("", value)));
  			}
  		}
	}

  	public void handleOutlineProperty(OutputElementType element, String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true"); 
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	    	docStyle.getFont().setOutline(val);	    	
  		}
  		else 
  		{
  			if (element.equals(OutputElementType.text)|| element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setOutline(val);  			
  				handleTextProperty(formatsStackCurrent, "outline", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
  					runObject.getFont().setOutline(val);
			}  				  			
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("outline", new Value("", value)));
  			}
  		}
	}
  	
  	
  	public void handleSmallCapsProperty(OutputElementType element, String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true"); 
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
    		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	    	docStyle.getFont().setSmallCaps(val);	    	
  		}
  		else 
  		{
  			if (element.equals(OutputElementType.text)|| element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setSmallCaps(val);	  			
  				handleTextProperty(formatsStackCurrent, "small caps", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
  					runObject.getFont().setSmallCaps(val);
			}							  			
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("small caps", new Value("", value)));
  			}
  		}
	}

  	public void handleStrikethroughProperty(OutputElementType element, String value, Object hint) 
  	{
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;    		
	    	if (value.equalsIgnoreCase("true")) 
	    		docStyle.getFont().setStrikeThrough(true);
	    	else if (value.equalsIgnoreCase("false")) {
	    		docStyle.getFont().setStrikeThrough(false);	
	    		docStyle.getFont().setDoubleStrikeThrough(false);
	    	}
	    	else if (value.equalsIgnoreCase("double")) 
	    		docStyle.getFont().setDoubleStrikeThrough(true);
  		}
  		else 
  		{
  			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				// "true" sets single strike and leaves any double strike in place, "false" clears
  				// both, and "double" adds double strike without clearing single.
  				if (value.equalsIgnoreCase("true")) 
  				{	    	
  					docBuilder.getFont().setStrikeThrough(true);
  				}
  				else if (value.equalsIgnoreCase("false")) 
  				{
  					docBuilder.getFont().setStrikeThrough(false);
  					docBuilder.getFont().setDoubleStrikeThrough(false);
  				}
  				else if (value.equalsIgnoreCase("double")) 
  					docBuilder.getFont().setDoubleStrikeThrough(true);
  				// The value is passed on whatever it is, but only true, false and double change
  				// the builder font above.
  				handleTextProperty(formatsStackCurrent, "strikethrough", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
  				{
  					if (value.equalsIgnoreCase("true")) 
  					{	    	
  						runObject.getFont().setStrikeThrough(true);
  					}
  					else if (value.equalsIgnoreCase("false")) 
  					{
  						runObject.getFont().setStrikeThrough(false);
  						runObject.getFont().setDoubleStrikeThrough(false);
  					}
  					else if (value.equalsIgnoreCase("double")) 
  					{
  						runObject.getFont().setDoubleStrikeThrough(true);
  					}
  				}  		    	 				
			}				
  			else if (element.equals(OutputElementType.table_of_contents)) 
  			{
  				try 
				{
  					Style tocStyle = null;
  					// Every identifier in the list is updated, and identifiers with no matching
  					// style in the document are skipped. An empty list changes nothing.
  					for (int i = 0; i < tocStylesIdentifiers.size(); i++)
  					{
  						tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i));
  						if (tocStyle != null) 
  						{
  							if (value.equalsIgnoreCase("true")) 
	    						tocStyle.getFont().setStrikeThrough(true);
	    					else if (value.equalsIgnoreCase("false")) {
	    						tocStyle.getFont().setStrikeThrough(false);	
	    						tocStyle.getFont().setDoubleStrikeThrough(false);
	    					}
	    					else if (value.equalsIgnoreCase("double")) 
	    						tocStyle.getFont().setDoubleStrikeThrough(true);
  						}  								
  					}
				} 
  				catch (Exception e) 
				{
  					// A failure here aborts output with an OutputException, whereas the underline
  					// path only logs and returns.
  					throw new OutputException(Messages.getInstance().getMessage("output.word.error"), e);
				}
  				
  			}
  			else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)) 
  			{
  				// A failure is logged and the property is otherwise ignored.
  				try 
				{
  					// 35 is the "Table of Figures" built-in style
  					Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
					if (tofStyle != null) 
					{
						if (value.equalsIgnoreCase("true")) 
    						tofStyle.getFont().setStrikeThrough(true);
    					else if (value.equalsIgnoreCase("false")) {
    						tofStyle.getFont().setStrikeThrough(false);	
    						tofStyle.getFont().setDoubleStrikeThrough(false);
    					}
    					else if (value.equalsIgnoreCase("double")) 
    						tofStyle.getFont().setDoubleStrikeThrough(true);
	    				
					}
				} 
  				catch (Exception e) 
				{
  					RPELog.getInstance().logMessage("3170", null, e, Messages.getInstance());
  					return;
				}
  			}
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("strikethrough", new Value("", value)));
  			}
  		}
	}

  	public void handleSubscriptProperty(OutputElementType element, String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true"); 
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	  		docStyle.getFont().setSubscript(val);
  		}
  		else 
  		{
  			if (element.equals(OutputElementType.text)|| element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setSubscript(val);  				
  				handleTextProperty(formatsStackCurrent, "subscript", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
  					runObject.getFont().setSubscript(val);
			}				  			
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("subscript", new Value("", value)));
  			}
  		}
  	}

  	public void handleSuperscriptProperty(OutputElementType element, String value, Object hint) 
  	{
  		if (!value.equalsIgnoreCase("true") && !(value.equalsIgnoreCase("false")))
  			return;
  		boolean val = value.equalsIgnoreCase("true"); 
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	  		docStyle.getFont().setSuperscript(val);
  		}
  		else 
  		{
  			if (element.equals(OutputElementType.text)|| element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setSuperscript(val);
  				handleTextProperty(formatsStackCurrent, "superscript", value);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
  					runObject.getFont().setSuperscript(val);
			}  				  			
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("superscript", new Value("", value)));
  			}
  		}
  	}

	public void handleTOCProperty() 
	{
	}

	public void handleTableAlignmentProperty(String value) // right, center, left
	{
		// Values other than center, left and right leave the row alignment unchanged.
		if (value.equalsIgnoreCase("center")) 
			docBuilder.getRowFormat().setAlignment(ParagraphAlignment.CENTER);
    	else if (value.equalsIgnoreCase("left")) 
    		docBuilder.getRowFormat().setAlignment(ParagraphAlignment.LEFT);
    	else if (value.equalsIgnoreCase("right"))
    		docBuilder.getRowFormat().setAlignment(ParagraphAlignment.RIGHT);
	}

	public void handleTableHeightProperty(String value) 
	{
	}

	public void handleTableIndentProperty(String value) 
	{
		// Unparsable text becomes -1 and is rejected by the same range check as a negative indent.
		// For example, "12.5" is applied and "600" is ignored.
		double val = NumberUtils.parseDouble(value, -1);
		if ( val < 0 || val > 500) // only indents from 0 to 500 are applied
			return;
		docBuilder.getRowFormat().setLeftIndent(val);
	}

	public void handleTableWidthProperty(String value) 
	{
	}

	public void handleTightWrapProperty(String value) 
	{
	}
	
	public void handleAllCellTextPaddingsProperty(OutputElementType element, String value) 
	{
		// The fallback of -1 makes unparsable text fail the check below, so none of the four sides
		// change.
		double padding = NumberUtils.parseDouble(value, -1);
		if ( padding < 0)
			return;		
		docBuilder.getCellFormat().setTopPadding(padding);
		docBuilder.getCellFormat().setLeftPadding(padding);
		docBuilder.getCellFormat().setRightPadding(padding);
		docBuilder.getCellFormat().setBottomPadding(padding);				
	}

	public void handleCellTextTopPadding(OutputElementType element, String value) 
	{
		// Unparsable text falls back to 0, so "abc" sets this padding to 0 rather than leaving it
		// unchanged. handleAllCellTextPaddingsProperty falls back to -1 and skips instead.
		double padding = NumberUtils.parseDouble(value, 0);
		if ( padding < 0)
			return;
		docBuilder.getCellFormat().setTopPadding(padding);
	}
	
	public void handleCellTextLeftPadding(OutputElementType element, String value) 
	{
		double padding = NumberUtils.parseDouble(value, 0);
		if ( padding < 0)
			return;
		docBuilder.getCellFormat().setLeftPadding(padding);
	}

	public void handleCellTextRightPadding(OutputElementType element, String value) 
	{
		double padding = NumberUtils.parseDouble(value, 0);
		if ( padding < 0)
			return;		
		docBuilder.getCellFormat().setRightPadding(padding);
	}

	public void handleCellTextBottomPadding(OutputElementType element, String value) 
	{
		double padding = NumberUtils.parseDouble(value, 0);
		if ( padding < 0)
			return;
		docBuilder.getCellFormat().setBottomPadding(padding);
	}

  	
  	/**
  	 * A value that getColor cannot turn into a colour is ignored before any routing.
  	 */
  	public void handleUnderlineColorProperty(OutputElementType element, String value, Object hint) 
  	{
  		Color color = getColor(value);
  		if (color == null)
  			return;
  		
  		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
  		
  		if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
    		docStyle.getFont().setUnderlineColor(color);
  		}
  		else 
  		{
  			// The builder colour is not passed to handleTextProperty here. Only elements outside
  			// the listed types keep the colour on the formats stack.
  			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{	    	
  				docBuilder.getFont().setUnderlineColor(color);
  			} 
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{
  				if (runObject != null)
	    			runObject.getFont().setUnderlineColor(color);		        		    	 								  				  			
  			}
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("underline color", new Value("", value)));
  			}
	    }
  	}

  	// Maps an underline name to its Word underline type code; -1 when unknown
  	private int getUnderlineType(String value) 
  	{
  		int val = 0;
  		
    	// "false" and "true" are accepted as aliases for none and single, so boolean values work
    	// as underline names.
    	if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("false")) 
    		val = 0;
    	else if (value.equalsIgnoreCase("single") || value.equalsIgnoreCase("true")) 
    		val = 1;
    	else if (value.equalsIgnoreCase("words")) 
    		val = 2;
    	else if (value.equalsIgnoreCase("double")) 
    		val = 3;
    	else if (value.equalsIgnoreCase("dotted")) 
    		val = 4;
    	else if (value.equalsIgnoreCase("thick")) 
    		val = 6;
    	else if (value.equalsIgnoreCase("dash")) 
    		val = 7;
    	else if (value.equalsIgnoreCase("dash long")) 
    		val = 39;
    	else if (value.equalsIgnoreCase("dot dash")) 
    		val = 9;
    	else if (value.equalsIgnoreCase("dot dot dash")) 
    		val = 10;
    	else if (value.equalsIgnoreCase("wavy")) 
    		val = 11;
    	else if (value.equalsIgnoreCase("dotted heavy")) 
    		val = 20;
    	else if (value.equalsIgnoreCase("dash heavy")) 
    		val = 23;
    	else if (value.equalsIgnoreCase("dash long heavy")) 
    		val = 55;
    	else if (value.equalsIgnoreCase("dot dash heavy")) 
    		val = 25;
    	else if (value.equalsIgnoreCase("dot dot dash heavy")) 
    		val = 26;
    	else if (value.equalsIgnoreCase("wavy heavy")) 
    		val = 27;
    	else if (value.equalsIgnoreCase("wavy double")) 
    		val = 43;
    	else
     		val = -1;
    	
    	return val;
  	}
  	
  	public void handleUnderlineProperty(OutputElementType element, String value, Object hint) 
  	{
		int val = getUnderlineType(value);
		// Unknown names are ignored entirely, and nothing is recorded on the formats stack.
		if (val == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
    		  			
    	if (hint != null) 
    	{
	  		Style docStyle = (Style) hint;
	    	docStyle.getFont().setUnderline(val);	    	
  		}
    	else {
  			if (element.equals(OutputElementType.text) || element.equals(OutputElementType.hyperlink) || element.equals(OutputElementType.field)) 
  			{
  				docBuilder.getFont().setUnderline(val);
  				handleTextProperty(formatsStackCurrent, "underline", value);
  			}
  			else if (element.equals(OutputElementType.footnote) || element.equals(OutputElementType.comment)) 
  			{    	 				
    			if (runObject != null)
    				runObject.getFont().setUnderline(val);	    	
			}		        		    	 								  				  					
  			else if (element.equals(OutputElementType.table_of_contents)) 
  			{
  				try 
				{
  					Style tocStyle = null;
  					for (int i = 0; i < tocStylesIdentifiers.size(); i++)
  					{
  						tocStyle = doc.getStyles().getByStyleIdentifier(tocStylesIdentifiers.get(i));
  						if (tocStyle != null) 
    						tocStyle.getFont().setUnderline(val);  								
  					}
				} 
  				catch (Exception e) 
				{
  					// Styles updated before the failure keep the new underline, and the remaining
  					// ones are left unchanged.
  					RPELog.getInstance().logMessage("3171", null, e, Messages.getInstance());
  					return;
				}  				
  			}
  			else if (element.equals(OutputElementType.table_of_figures) || element.equals(OutputElementType.table_of_tables)) 
  			{
  				try 
				{
  					// 35 is the "Table of Figures" built-in style
  					Style tofStyle = doc.getStyles().getByStyleIdentifier(35);
					if (tofStyle != null) 
						tofStyle.getFont().setUnderline(val);
				} 
  				catch (Exception e) 
				{
  					RPELog.getInstance().logMessage("3172", null, e, Messages.getInstance());
  					return;
				}  				
  			}
  			else 
  			{
  				if (formatsStackCurrent.size()>0)
		      		formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("underline", new Value("", value)));
  			}	
  		}
  	}

	public void handleWordSpacingProperty(String value) 
	{
	}

	public void handleAllImageCropsProperty(String value) {

  		
	}

	public void handleBottomImageCropProperty(String value) 
	{
	}

  	/**
  	 * Returns a ParagraphAlignment constant, or -1 for anything but right, left and center.
  	 */
  	private int getImageAlignment(String value) 
  	{
  		int imgAlign = -1;
  		if (value.equalsIgnoreCase("right")) 
  			imgAlign = ParagraphAlignment.RIGHT;
  		else if (value.equalsIgnoreCase("left")) 
  			imgAlign = ParagraphAlignment.LEFT;
  		else if (value.equalsIgnoreCase("center")) 
  			imgAlign = ParagraphAlignment.CENTER;
  		return imgAlign;
  	}
	
	public void handleImageAlignmentProperty(String value) {
		// Image properties are ignored until an image shape exists. Alignment is applied to the
		// builder's paragraph, not to the shape.
		if (imageShape == null) return;
		int val = getImageAlignment(value);
		if (val != -1) {
			docBuilder.getParagraphFormat().setAlignment(val);
		}
	}
	

	public void handleImageConstrainProportionsProperty(String value) {
	}

	
	public void handleImageHeightProperty(String value) {
		if (imageShape == null) return;
		// Zero or unparsable height is ignored, so the shape keeps its size.
		double val = NumberUtils.parseDouble(value, 0);
		if (val > 0) {
			imageShape.setHeight(val);
		}
	}

	
	public void handleImageIndentProperty(String value) {
		if (imageShape == null) return;
		
		// An indent of 0 is accepted. Only negative or unparsable values are ignored.
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
				
		docBuilder.getParagraphFormat().setLeftIndent(val);
	}

	
	public void handleImageWidthProperty(String value) {
		if (imageShape == null) return;
		
		double val = NumberUtils.parseDouble(value, 0);
		if (val > 0) {
			imageShape.setWidth(val);
		}
	}

	
	public void handleLeftImageCropProperty(String value) {
	}

	
	public void handleRightImageCropProperty(String value) {
	}

	
	public void handleTopImageCropProperty(String value) {
	}



	/**
	 * Returns null when there is no "style type" property, when the type is not exactly
	 * "paragraph", "character" or "list" (case-sensitive), or when adding the style fails.
	 */
	private Style createWordStyle(String id, Feature format) {
		Property prop = null;
		
		prop = PropertyUtils.findPropertyDeep(format, "style type");
		if (prop == null) return null;
		
		String type = prop.getValue().getRawValue();
		
		Style docStyle = null;
		try {
			// Style types: 1 = paragraph, 2 = character, 4 = list
			if (type.equals("paragraph")) {
				docStyle = doc.getStyles().add(1, id);
			} else if (type.equals("character")) {
				docStyle = doc.getStyles().add(2, id);
			} else if (type.equals("list")) {
				docStyle = doc.getStyles().add(4, id);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3326",new String[]{id}, e, Messages.getInstance());
			docStyle = null;
		}
		return docStyle;
	}


	public void setTargetRegion(String bookmarkName, boolean newRegion) {
		if (bookmarkName == null || bookmarkName.length() == 0) {
			if (curNodeForRegions != null) {
				try {
					docBuilder.moveTo(curNodeForRegions);
					curNodeForRegions = null;
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3283",null, e, Messages.getInstance());
				}
			}

		} else {

			// Store current node
			if (curNodeForRegions == null) {

				// The position is saved only when none is held yet, so switching from one bookmark
				// straight to another still returns to where writing was before the first switch.
				// A call with a null or empty name moves back there and clears it.
				curNodeForRegions = docBuilder.getCurrentNode();
				if (curNodeForRegions == null) {
					// Falls back to the current paragraph when the builder reports no current
					// node, so there is still a position to return to.
					curNodeForRegions = docBuilder.getCurrentParagraph();
				}

			}

			// Move to bookmark
			if (newRegion) {
				try {
					boolean bmkExist = docBuilder.moveToBookmark(bookmarkName, false, false);
					// A missing bookmark sends the builder back to the saved position and clears
					// it, so output continues where it was instead of staying at an unknown place.
					if (!bmkExist && curNodeForRegions != null) {
						try {
							docBuilder.moveTo(curNodeForRegions);
							curNodeForRegions = null;
						} catch (Exception e) {
							RPELog.getInstance().logMessage("3181",null, e, Messages.getInstance());
						}
					}

				} catch (Exception e) {
					RPELog.getInstance().logMessage("3182",null, e, Messages.getInstance());
				}

			}
		}
	}

	public void setCustomFormat(boolean customFormat) {
		// Do nothing
	}

	public void setMasterPage(String masterPageName) {
		// Do nothing
	}

	public void notifyParseFormat(boolean start) {
		// ignore
	}

	public void handleTextWrappingProperty(String value) {
	}

	
	public void handleRowRepeatAtPageBeginingProperty(String value, Object hint) {
		// Only "true" or "false", in any case, are acted on. The heading flag is set only when no
		// hint is given.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			return;
		}
		
		boolean val = value.equalsIgnoreCase("true");
		if (hint == null) {
			docBuilder.getRowFormat().setHeadingFormat(val);
		}
	}


	public void handleRegionIdProperty(String value) {
	}


	public void handleRegionNameProperty(String value) {
	}


	public void handleTargetRegionProperty(String value) {
	}


	public void insertSection() {
		// The first section has no content yet, so the properties about to be set can apply to it
		// directly. A break here would leave an empty leading section.
		if (doc.getSections().get(0).equals(docBuilder.getCurrentSection()) && !documentHasContent) {
			// We are in first section with nothing yet inserted.
			// Current section break properties will apply to this section,
			// so do nothing more.
			return;
		}
		
		try {
			docBuilder.insertBreak(BreakType.SECTION_BREAK_NEW_PAGE);
			
			MultiPartMode mode = getMultiPartMode();
			if (mode != MultiPartMode.NONE) {
				// Index new section
				this.currentSectionIndex += 1;
				sectionIndexes.put(docBuilder.getCurrentSection(), new Integer(currentSectionIndex));
				
				if (mode == MultiPartMode.DYNAMIC) {
					// Serialize current sections model
					try {	
						serializeSectionsDynamic(docBuilder.getCurrentSection());
					} catch (Exception e) {
						RPELog.getInstance().logMessage("3131",null, e, Messages.getInstance());
					}
				}
			}
			
			/* Disconnect headers/footers from previous section */
			if (doc.getLastSection() != null && doc.getLastSection().getHeadersFooters() != null) {
				// The new section is the last one. Unlinking it means headers and footers set
				// later for it neither come from nor change the previous section.
				doc.getLastSection().getHeadersFooters().linkToPrevious(false);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3173",null, e, Messages.getInstance());
		}
	}
	
	public void handlePageOrientationProperty(String value) {
		try {
			// Orientation: 1 = portrait, 2 = landscape
			if (value.equalsIgnoreCase("landscape")) {
				docBuilder.getCurrentSection().getPageSetup().setOrientation(2);
			} else if (value.equalsIgnoreCase("portrait")) {
				docBuilder.getCurrentSection().getPageSetup().setOrientation(1);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3327",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderColorProperty(String value) {
		// An unparsable colour gives null, and the border is left unchanged.
		Color color = getColor(value);
		
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3328",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		// Both -1 and 0 from getBorderStyle leave the border unchanged.
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3332",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		// Widths above 31 are clamped, so "40" becomes 31. Negative or unparsable input, which
		// parses as -1, leaves the border as it is. The other border-width handlers follow the
		// same rule.
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3336",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setColor(color);	
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3330",null, e, Messages.getInstance());
		}
	}

	public void handleLeftPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3334",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3338",null, e, Messages.getInstance());
		}
	}


	public void handleRightPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3331",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3335",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getRight().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3339",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().setColor(color);	
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3341",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderColorProperty(String value) {
		Color color = getColor(value);
		try {
			if (color != null) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setColor(color);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3329",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3342",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderStyleProperty(String value) {
		int borderStyle = getBorderStyle(value);	
		if (borderStyle == -1)
			return;
		try {
			if (borderStyle != 0) {
				docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setLineStyle(borderStyle);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3333",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageBordersWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().setLineWidth(val);	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3340",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageBorderWidthProperty(String value) {
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		if (val > 31) {
			val = 31;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().getBorders().getTop().setLineWidth(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3337",null, e, Messages.getInstance());
		}
	}

	
	public void handleBottomPageMarginProperty(String value) {
		// "none" leaves the margin unchanged. Any other unparsable value sets the margin to 0.
		if (value.equalsIgnoreCase("none")) return ;
	
		try {
			docBuilder.getCurrentSection().getPageSetup().setBottomMargin(NumberUtils.parseDouble(value, 0.0));
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3337",null, e, Messages.getInstance());
		}
	}

	
	public void handleAllPageMarginsProperty(String value) {
		if (value.equalsIgnoreCase("none")) return ;
		// Negative or unparsable input changes no margin. Otherwise all four margins get the same
		// value.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setLeftMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setRightMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setTopMargin(val);
			docBuilder.getCurrentSection().getPageSetup().setBottomMargin(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3346",null, e, Messages.getInstance());
		}
	}

	
	public void handleLeftPageMarginProperty(String value) {
		if (value.equalsIgnoreCase("none")) return ;
		
		try {
			docBuilder.getCurrentSection().getPageSetup().setLeftMargin(NumberUtils.parseDouble(value, 0.0));	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3345",null, e, Messages.getInstance());
		}
	}

	
	public void handleRightPageMarginProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setRightMargin(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3346",null, e, Messages.getInstance());
		}
	}

	
	public void handleTopPageMarginProperty(String value) {
		int val = NumberUtils.parseInt(value, -1);
		if (val < 0) {
			return;
		}
		try {
			docBuilder.getCurrentSection().getPageSetup().setTopMargin(val);	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3344",null, e, Messages.getInstance());
		}
	}

	
	private void insertPageField() {
		try {
			docBuilder.insertField("PAGE", "");	
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3353",null, e, Messages.getInstance());
		}
	}

	private void insertTotalPagesNumberField() {
		try {
			docBuilder.insertField("NUMPAGES", "");
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3284",null, e, Messages.getInstance());
		}
	}
	
	private void insertIncludeTextField(String path) {
		// The "< file>" placeholder is replaced by the path as a file URL. For example,
		// "/tmp/a.doc" becomes "file:/tmp/a.doc".
		String include_field = "INCLUDETEXT  \"< file>\"  \\* MERGEFORMAT";
		try {
			File f = new File(path);
			URL url= f.toURL();
			path = url.toString();
			include_field = include_field.replace("< file>", path);
			docBuilder.insertField(include_field, "");
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3285",null, e, Messages.getInstance());
		}
	}

	
	public void handlePageNumberingStyleProperty(String value) {
		int numberStyle = getNumberStyle(value);
		try {
			docBuilder.getCurrentSection().getPageSetup().setPageNumberStyle(numberStyle);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3354",null, e, Messages.getInstance());
		}
	}


	public void handlePageStartingNumberProperty(String value) {		
		try {
			// Restart is switched on together with the starting number, because the starting
			// number only applies when numbering restarts in this section. Unparsable input gives
			// 0.
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(true);
			docBuilder.getCurrentSection().getPageSetup().setPageStartingNumber(NumberUtils.parseInt(value, 0));
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3355",null, e, Messages.getInstance());
		}
	}

	public void handleRestartPageNumberingProperty(String value) {
		// Any value other than "true", in any case, turns restart off.
		if (value.equalsIgnoreCase("true")) {
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(true);
		} else {
			docBuilder.getCurrentSection().getPageSetup().setRestartPageNumbering(false);
		}
	}

	
	public void beginField(FormatInfo format) {
		String textTocStyleName = getTocItemStyleName(format);

		boolean insertNewLine = false;
		// A new line is needed after a table-of-contents item or a paragraph-like element, but
		// never while still waiting for the first direct text child.
		if (textTocStyleName != null && !waitingDirectTextChild) {
			insertNewLine = true;
		}
		if (this.previousElementActsLikeAParagraph && !this.waitingDirectTextChild) {
			insertNewLine = true;
		}

		if (insertNewLine) {
			try {
				// writeln is skipped on the first paragraph so the document does not start with an
				// empty paragraph.
				if (!isFirstParagraph()) {
					docBuilder.writeln();	
				}
				try {
					// Moves the new paragraph off the numbered-paragraph list so the field does
					// not continue that numbering.
					if (docBuilder.getListFormat() != null && listNumberedParagraphs != null
							&& docBuilder.getListFormat().getList() == listNumberedParagraphs) {
						docBuilder.getListFormat().setList(defList);
					}
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3356",null, e, Messages.getInstance());
					return;
				}	
				
				// Resets paragraph and run formatting to Normal so the field does not inherit the
				// previous paragraph's look.
				docBuilder.getParagraphFormat().clearFormatting();
				Style style = doc.getStyles().get("Normal");
				if (style != null) {
					docBuilder.getParagraphFormat().setStyle(style);
				}
				docBuilder.clearRunAttrs();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3357",null, e, Messages.getInstance());
				return;
			}
		}

		handleContextFormats(OutputElementType.field);

		try {
			// endField pops this font, so each beginField must be matched by exactly one endField.
			docBuilder.pushFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3358",null, e, Messages.getInstance());
			return;
		}

		writeFormatting(OutputElementType.field, format, null);
		previousElementActsLikeAParagraph = false;
		currentElementType = OutputElementType.field;

		// Only "page number" and "total pages number" insert a field. Any other type inserts
		// nothing.
		Property propFieldType = PropertyUtils.findPropertyDeep(format, "field type");
		if (propFieldType != null) {
			String fieldType = propFieldType.getValue().getRawValue();
			if (fieldType != null && fieldType.length() != 0) {
				handleFieldTypeProperty(fieldType);
			}
		}


		currentElementType = OutputElementType.field;
		// Once this is true, the next insertSection call adds a real break instead of reusing the
		// first section.
		documentHasContent = true;
	}


	private void handleFieldCodeProperty(String value) {
		if (value != null && value.length() != 0) {
			try {
				docBuilder.insertField(value, "");
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3174",new String[]{value}, e, Messages.getInstance());
			}
		}
	}


	public void endField(FormatInfo format) {
		try {
			// Restores the font pushed in beginField before run attributes are cleared.
			docBuilder.popFont();
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3359",null, e, Messages.getInstance());
			return;
		}
		docBuilder.clearRunAttrs();
		previousElementActsLikeAParagraph = false;

		String textTocStyleName = getTocItemStyleName(format);
		// A field styled as a table-of-contents item behaves like a paragraph, so the next field
		// starts on a new line.
		if (textTocStyleName != null) {
			previousElementActsLikeAParagraph = true;	
		}

		currentElementType = OutputElementType.unknown;
		previousElementType = OutputElementType.field;
	}

	public void handleFieldTypeProperty(String value) {
		if (value.equalsIgnoreCase("page number")) {
			insertPageField();
		} else if (value.equalsIgnoreCase("total pages number")) {
			insertTotalPagesNumberField();
		}
	}


	public void handleRowBreakAcrossPagesProperty(String value) {
		if (value.equalsIgnoreCase("true")) {
			docBuilder.getRowFormat().setAllowBreakAcrossPages(true);
		} else {
			docBuilder.getRowFormat().setAllowBreakAcrossPages(false);
		}
	}

	
	public void handleRowHeightProperty(String value) {
		// Negative or unparsable height sets the row height to 0 instead of keeping the previous
		// value.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0) {
			docBuilder.getRowFormat().setHeight(0);
			return;	
		} 
		docBuilder.getRowFormat().setHeight(val);
	}

	
	public void handleRowHeightSpecifierProperty(String value) {
		// Height rules: 0 = at least, 1 = exactly, 2 = auto
		if (value.equalsIgnoreCase("auto")) {
			docBuilder.getRowFormat().setHeightRule(2);
		} else if (value.equalsIgnoreCase("exactly")) {
			docBuilder.getRowFormat().setHeightRule(1);
		} else /* "at least" */{
			// Any value other than "auto" or "exactly" falls back to "at least".
			docBuilder.getRowFormat().setHeightRule(0);
		}
	}
	
	/**
	 * Dispatches one property by name. Names are compared with case-sensitive equals, so "Bold"
	 * does not reach the "bold" branch. A name that matches no key returns with no effect and no
	 * error. A null value throws NullPointerException at the marker check, before any name is
	 * looked at. A null name throws at the first name comparison. The keys are all distinct, so
	 * their order only changes how many comparisons run. A second branch reusing an existing key
	 * would never be reached, because the earlier branch returns first.
	 */
	@Override
	public void handleProperty(OutputElementType element, String name,
			String value, Object hint) {
		
		//No operation is necessary for ALTAIR_NONE value
		if (value.equalsIgnoreCase(ALTAIR_NONE_VALUE)) {
			return;
		}

		
		
		// Each literal must match the incoming name character for character. Changing a key's
		// spelling here alone stops its branch from matching, and that property is then silently
		// ignored.
		if(name.equals("row repeat at page begining")){
			handleRowRepeatAtPageBeginingProperty(value, hint);
			return;
		}
		
		if(name.equals("row break across pages")){
			handleRowBreakAcrossPagesProperty(value);
			return;
		}
		
		if(name.equals("row height")){
			handleRowHeightProperty(value);
			return;
		}
		
		if(name.equals("row height specifier")){
			handleRowHeightSpecifierProperty(value);
			return;
		}
		
		if(name.equals("image text wrapping")){
			handleTextWrappingProperty(value);
			return;
		}
		
		// The table-of-contents handler takes no arguments. Here the value only decides whether
		// the call is skipped, and element and hint are dropped.
		if(name.equals("toc")){
			handleTOCProperty();
			return;
		}
		
		// Character-format keys from here through "character scale" forward element and hint as
		// well as the value.
		if(name.equals("font color")){
			handleFontColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("font size")){
			handleFontSizeProperty(element,value,hint);
			return;
		}
		
		if(name.equals("font family")){
			handleFontFamilyProperty(element,value,hint);
			return;
		}
		
		if(name.equals("bold")){
			handleBoldProperty(element,value,hint);
			return;
		}
		
		if(name.equals("italic")){
			handleItalicProperty(element,value,hint);
			return;
		}
		
		if(name.equals("superscript")){
			handleSuperscriptProperty(element,value,hint);
			return;
		}
		
		if(name.equals("subscript")){
			handleSubscriptProperty(element,value,hint);
			return;
		}
		
		if(name.equals("shadow")){
			handleShadowProperty(element,value,hint);
			return;
		}
		
		if(name.equals("outline")){
			handleOutlineProperty(element,value,hint);
			return;
		}
		
		if(name.equals("emboss")){
			handleEmbossProperty(element,value,hint);
			return;
		}
		
		if(name.equals("engrave")){
			handleEngraveProperty(element,value,hint);
			return;
		}
		
		if(name.equals("small caps")){
			handleSmallCapsProperty(element,value,hint);
			return;
		}
		
		if(name.equals("hidden")){
			handleHiddenProperty(element,value,hint);
			return;
		}
		
		if(name.equals("all caps")){
			handleAllCapsProperty(element,value,hint);
			return;
		}
		
		if(name.equals("underline")){
			handleUnderlineProperty(element,value,hint);
			return;
		}
		
		if(name.equals("underline color")){
			handleUnderlineColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("strikethrough")){
			handleStrikethroughProperty(element,value,hint);
			return;
		}
		
		if(name.equals("character spacing")){
			handleCharacterSpacingProperty(element,value,hint);
			return;
		}
		
		if(name.equals("character position")){
			handleCharacterPositionProperty(element,value,hint);
			return;
		}
		
		if(name.equals("character kerning")){
			handleCharacterKerningProperty(element,value,hint);
			return;
		}
		
		if(name.equals("character scale")){
			handleCharacterScaleProperty(element,value,hint);
			return;
		}
		
		// Numbering keys are matched as whole strings. "numbering bold" never falls through to the
		// "bold" branch above, even though it ends with the same word. These branches forward
		// value and hint but not element.
		if(name.equals("numbering style")){
			handleNumberingStyleProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering indent")){
			handleNumberingIndentProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering alignment")){
			handleNumberingAlignmentProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering font color")){
			handleNumberingFontColorProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering font size")){
			handleNumberingFontSizeProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering font family")){
			handleNumberingFontFamilyProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering bold")){
			handleNumberingBoldProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering italic")){
			handleNumberingItalicProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering character position")){
			handleNumberingCharacterPositionProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering character scale")){
			handleNumberingCharacterScaleProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering character spacing")){
			handleNumberingCharacterSpacingProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering character kerning")){
			handleNumberingCharacterKerningProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering superscript")){
			handleNumberingSuperscriptProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering subscript")){
			handleNumberingSubscriptProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering shadow")){
			handleNumberingShadowProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering emboss")){
			handleNumberingEmbossProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering outline")){
			handleNumberingOutlineProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering engrave")){
			handleNumberingEngraveProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering small caps")){
			handleNumberingSmallCapsProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering all caps")){
			handleNumberingAllCapsProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering hidden")){
			handleNumberingHiddenProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering underline")){
			handleNumberingUnderlineProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering underline color")){
			handleNumberingUnderlineColorProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering strikethrough")){
			handleNumberingStrikethroughProperty(value,hint);
			return;
		}
		
		if(name.equals("numbering restart")){
			handleNumberingRestartProperty(value,hint);
			return;
		}
		
		// The level keys also forward hint but not element.
		if(name.equals("level number")){
			handleLevelNumberProperty(value,hint);
			return;
		}
		
		if(name.equals("level indent")){
			handleLevelIndentProperty(value,hint);
			return;
		}
		
		// Bullet keys pass only the value. Element and hint do not reach these handlers.
		if(name.equals("bullet alignment")){
			handleBulletAlignmentProperty(value);
			return;
		}
		
		if(name.equals("bullet shape")){
			handleBulletShapeProperty(value);
			return;
		}
		
		if(name.equals("bullet image")){
			handleBulletImageProperty(value);
			return;
		}
		
		if(name.equals("bullet symbol")){
			handleBulletSymbolProperty(value);
			return;
		}
		
		if(name.equals("background color")){
			handleBackgroundColorProperty(value);
			return;
		}
		
		// Table border keys pass element and value but not hint. The cell border keys further down
		// use the same side and aspect names but also pass hint.
		if(name.equals("all borders color")){
			handleAllBordersColorProperty(element,value);
			return;
		}
		
		if(name.equals("top border color")){
			handleTopBorderColorProperty(element,value);
			return;
		}
		
		if(name.equals("right border color")){
			handleRightBorderColorProperty(element,value);
			return;
		}
		
		if(name.equals("bottom border color")){
			handleBottomBorderColorProperty(element,value);
			return;
		}
		
		if(name.equals("left border color")){
			handleLeftBorderColorProperty(element,value);
			return;
		}
		
		if(name.equals("all borders width")){
			handleAllBordersWidthProperty(element,value);
			return;
		}
		
		if(name.equals("top border width")){
			handleTopBorderWidthProperty(element,value);
			return;
		}
		
		if(name.equals("right border width")){
			handleRightBorderWidthProperty(element,value);
			return;
		}
		
		if(name.equals("bottom border width")){
			handleBottomBorderWidthProperty(element,value);
			return;
		}
		
		if(name.equals("left border width")){
			handleLeftBorderWidthProperty(element,value);
			return;
		}
		
		if(name.equals("all borders style")){
			handleAllBordersStyleProperty(element,value);
			return;
		}
		
		if(name.equals("top border style")){
			handleTopBorderStyleProperty(element,value);
			return;
		}
		
		if(name.equals("right border style")){
			handleRightBorderStyleProperty(element,value);
			return;
		}
		
		if(name.equals("bottom border style")){
			handleBottomBorderStyleProperty(element,value);
			return;
		}
		
		if(name.equals("left border style")){
			handleLeftBorderStyleProperty(element,value);
			return;
		}
		
		if(name.equals("all borders margin")){
			handleAllBordersMarginProperty(element,value);
			return;
		}
		
		if(name.equals("top border margin")){
			handleTopBorderMarginProperty(element,value);
			return;
		}
		
		if(name.equals("right border margin")){
			handleRightBorderMarginProperty(element,value);
			return;
		}
		
		if(name.equals("bottom border margin")){
			handleBottomBorderMarginProperty(element,value);
			return;
		}
		
		if(name.equals("left border margin")){
			handleLeftBorderMarginProperty(element,value);
			return;
		}
		
		// Cell border keys are a separate set from the table border keys above. "all cell borders
		// color" does not trigger the "all borders color" branch.
		if(name.equals("all cell borders color")){
			handleAllCellBordersColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("top cell border color")){
			handleTopCellBorderColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("right cell border color")){
			handleRightCellBorderColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("bottom cell border color")){
			handleBottomCellBorderColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("left cell border color")){
			handleLeftCellBorderColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("all cell borders width")){
			handleAllCellBordersWidthProperty(element,value,hint);
			return;
		}
		
		if(name.equals("top cell border width")){
			handleTopCellBorderWidthProperty(element,value,hint);
			return;
		}
		
		if(name.equals("right cell border width")){
			handleRightCellBorderWidthProperty(element,value,hint);
			return;
		}
		
		if(name.equals("bottom cell border width")){
			handleBottomCellBorderWidthProperty(element,value,hint);
			return;
		}
		
		if(name.equals("left cell border width")){
			handleLeftCellBorderWidthProperty(element,value,hint);
			return;
		}
		
		if(name.equals("all cell borders style")){
			handleAllCellBordersStyleProperty(element,value,hint);
			return;
		}
		
		if(name.equals("top cell border style")){
			handleTopCellBorderStyleProperty(element,value,hint);
			return;
		}
		
		if(name.equals("right cell border style")){
			handleRightCellBorderStyleProperty(element,value,hint);
			return;
		}
		
		if(name.equals("bottom cell border style")){
			handleBottomCellBorderStyleProperty(element,value,hint);
			return;
		}
		
		if(name.equals("left cell border style")){
			handleLeftCellBorderStyleProperty(element,value,hint);
			return;
		}
		
		// Paragraph padding keys pass only the value. The cell text padding keys that follow also
		// pass element.
		if(name.equals("all paragraph paddings")){
			handleAllParagraphPaddings(value);
			return;
		}
		
		if(name.equals("top paragraph padding")){
			handleTopParagraphPadding(value);
			return;
		}
		
		if(name.equals("bottom paragraph padding")){
			handleBottomParagraphPadding(value);
			return;
		}
		
		if(name.equals("right paragraph padding")){
			handleRightParagraphPadding(value);
			return;
		}
		
		if(name.equals("left paragraph padding")){
			handleLeftParagraphPadding(value);
			return;
		}
		
		if(name.equals("all cell text paddings")){
			handleAllCellTextPaddingsProperty(element,value);
			return;
		}
		
		if(name.equals("cell text top padding")){
			handleCellTextTopPadding(element,value);
			return;
		}
		
		if(name.equals("cell text left padding")){
			handleCellTextLeftPadding(element,value);
			return;
		}
		
		if(name.equals("cell text right padding")){
			handleCellTextRightPadding(element,value);
			return;
		}
		
		if(name.equals("cell text bottom padding")){
			handleCellTextBottomPadding(element,value);
			return;
		}
		
		// Header, footer, master page, page border and table layout keys from here to "resize to
		// fit contents" pass only the value.
		if(name.equals("header from top")){
			handleHeaderFromTopProperty(value);
			return;
		}
		
		if(name.equals("footer from bottom")){
			handleFooterFromBottomProperty(value);
			return;
		}
		
		if(name.equals("masterpage")){
			handleMasterpageProperty(value);
			return;
		}
		
		if(name.equals("page color")){
			handlePageColorProperty(value);
			return;
		}
		
		if(name.equals("surround header")){
			handleSurroundHeaderProperty(value);
			return;
		}
		
		if(name.equals("surround footer")){
			handleSurroundFooterProperty(value);
			return;
		}
		
		if(name.equals("border distance reference")){
			handleBorderDistanceReferenceProperty(value);
			return;
		}
		
		if(name.equals("display in front")){
			handleDisplayInFrontProperty(value);
			return;
		}
		
		if(name.equals("page borders apply option")){
			handlePageBordersApplyOptionProperty(value);
			return;
		}
		
		if(name.equals("table width")){
			handleTableWidthProperty(value);
			return;
		}
		
		
		if(name.equals("table height")){
			handleTableHeightProperty(value);
			return;
		}
		
		if(name.equals("table alignment")){
			handleTableAlignmentProperty(value);
			return;
		}
		
		if(name.equals("table indent")){
			handleTableIndentProperty(value);
			return;
		}
		
		if (name.equals("resize to fit contents")) {
			handleAutomaticallyResizeToFitContents(value);
			return;
		}

		// "cell alignment" and "default cell alignment" call the same handler with the same
		// arguments. A change to that handler affects both keys.
		if(name.equals("cell alignment")){
			handleCellAlignmentProperty(element,value,hint);
			return;
		}
		/*
		 *default cell alignment handled as cell alignment
		 */
		if(name.equals("default cell alignment")){
			handleCellAlignmentProperty(element,value,hint);
			return;
		}
		
		if(name.equals("cell spacing")){
			handleCellSpacingProperty(value);
			return;
		}
		
		if(name.equals("horizontal merge")){
			handleCellHorizontalMergeProperty(value);
			return;
		}
		
		if(name.equals("vertical merge")){
			handleCellVerticalMergeProperty(value);
			return;
		}
		
		if(name.equals("cell width")){
			handleCellWidthProperty(value);
			return;
		}
		
		if(name.equals("cell background color")){
			handleCellBackgroundColorProperty(value);
			return;
		}
		
		if(name.equals("cell foreground color")){
			handleCellForegroundColorProperty(value);
			return;
		}
		
		// The cell foreground density branch passes no hint. The paragraph foreground density
		// branch further down does.
		if(name.equals("cell foreground density")){
			handleCellForegroundDensityProperty(value);
			return;
		}
		
		if(name.equals("keep with next")){
			handleKeepWithNextProperty(value,hint);
			return;
		}
		
		// The key keeps its spelling as written, and only a name spelled the same way reaches this
		// handler.
		if(name.equals("keep lines togheter")){
			handleKeepLinesTogheterProperty(value,hint);
			return;
		}
		
		// The slash is part of the key. A name such as "widow orphan control" without it does not
		// match.
		if(name.equals("widow/orphan control")){
			handleWidowOrphanControlProperty(value,hint);
			return;
		}
		
		if(name.equals("same style paragraph spacing")){
			handleSameStyleParagraphSpacingProperty(value,hint);
			return;
		}
		
		if(name.equals("paragraph alignment")){
			handleParagraphAlignmentProperty(element,value,hint);
			return;
		}
		
		if(name.equals("paragraph outline level")){
			handleParagraphOutlineLevelProperty(value);
			return;
		}
		
		if(name.equals("paragraph background color")){
			handleParagraphBackgroundColorProperty(value);
			return;
		}
		
		if(name.equals("table background color")){
			handleTableBackgroundColorProperty(value);
			return;
		}
		
		if(name.equals("paragraph foreground color")){
			handleParagraphForegroundColorProperty(value);
			return;
		}
		
		// Unlike the paragraph background and foreground color branches around it, this one also
		// forwards hint.
		if(name.equals("paragraph foreground density")){
			handleParagraphForegroundDensityProperty(value,hint);
			return;
		}
		
		if(name.equals("tight wrap")){
			handleTightWrapProperty(value);
			return;
		}
		
		if(name.equals("first line indent")){
			handleFirstLineIndentProperty(value,hint);
			return;
		}
		
		// Hanging indent and list indent forward element. Left and right indent forward only value
		// and hint, and the mirror indents forward only the value.
		if (name.equals("hanging indent")) {
			handleHangingIndentProperty(element,value, hint);
			return;
		}

		if(name.equals("left indent")){
			handleLeftIndentProperty(value,hint);
			return;
		}

		if (name.equals("list indent")) {
			handleListIndentProperty(element,value, hint);
			return;
		}

		if(name.equals("right indent")){
			handleRightIndentProperty(value,hint);
			return;
		}
		
		if(name.equals("inside mirror indent")){
			handleInsideMirrorIndentProperty(value);
			return;
		}
		
		if(name.equals("outside mirror indent")){
			handleOutsideMirrorIndentProperty(value);
			return;
		}
		
		// Page break before forwards hint, while page break after passes only the value.
		if(name.equals("page break before")){
			handlePageBreakBeforeProperty(value,hint);
			return;
		}
		
		if(name.equals("page break after")){
			handlePageBreakAfterProperty(value);
			return;
		}
		
		if(name.equals("before spacing")){
			handleBeforeSpacingProperty(value,hint);
			return;
		}
		
		if(name.equals("after spacing")){
			handleAfterSpacingProperty(value,hint);
			return;
		}
		
		if(name.equals("multiple line spacing")){
			handleMultipleLineSpacingProperty(value);
			return;
		}
		
		if(name.equals("word space")){
			handleWordSpacingProperty(value);
			return;
		}
		
		// All ole keys pass only the value, each to its own handler.
		if(name.equals("ole type")){
			handleOleTypeProperty(value);
			return;
		}
		
		if(name.equals("ole alignment")){
			handleOleAlignmentProperty(value);
			return;
		}
		
		if(name.equals("ole name")){
			handleOleNameProperty(value);
			return;
		}
		
		if(name.equals("ole pluginspace")){
			handleOlePluginspaceProperty(value);
			return;
		}
		
		if(name.equals("ole hidden")){
			handleOleHiddenProperty(value);
			return;
		}
		
		if(name.equals("ole href")){
			handleOleHrefProperty(value);
			return;
		}
		
		if(name.equals("ole target")){
			handleOleTargetProperty(value);
			return;
		}
		
		if(name.equals("ole autostart")){
			handleOleAutostartProperty(value);
			return;
		}
		
		if(name.equals("ole loop")){
			handleOleLoopProperty(value);
			return;
		}
		
		if(name.equals("ole playcount")){
			handleOlePlayCountProperty(value);
			return;
		}
		
		if(name.equals("ole volume")){
			handleOleVolumeProperty(value);
			return;
		}
		
		if(name.equals("ole controls")){
			handleOleControlsCountProperty(value);
			return;
		}
		
		if(name.equals("ole controller")){
			handleOleControllerProperty(value);
			return;
		}
		
		if(name.equals("ole mastersound")){
			handleOleMastersoundProperty(value);
			return;
		}
		
		if(name.equals("ole start time")){
			handleOleStartTimeProperty(value);
			return;
		}
		
		if(name.equals("ole end time")){
			handleOleEndTimeProperty(value);
			return;
		}
		
		if(name.equals("ole width")){
			handleOleWidthProperty(value);
			return;
		}
		
		if(name.equals("ole height")){
			handleOleHeightProperty(value);
			return;
		}
		
		if(name.equals("direction")){
			handleDirectionProperty(value);
			return;
		}
		
		// Text background color is the only key in this later block that forwards element and
		// hint.
		if(name.equals("text background color")){
			handleTextBackgroundColorProperty(element,value,hint);
			return;
		}
		
		if(name.equals("bottom image crops")){
			handleAllImageCropsProperty(value);
			return;
		}
		
		if(name.equals("bottom image crop")){
			handleBottomImageCropProperty(value);
			return;
		}
		
		if(name.equals("top image crop")){
			handleTopImageCropProperty(value);
			return;
		}
		
		if(name.equals("right image crop")){
			handleRightImageCropProperty(value);
			return;
		}
		
		if(name.equals("left image crop")){
			handleLeftImageCropProperty(value);
			return;
		}
		
		if(name.equals("image alignment")){
			handleImageAlignmentProperty(value);
			return;
		}
		
		if(name.equals("image constrain proportions")){
			handleImageConstrainProportionsProperty(value);
			return;
		}
		
		if(name.equals("image height")){
			handleImageHeightProperty(value);
			return;
		}
		
		if(name.equals("image width")){
			handleImageWidthProperty(value);
			return;
		}
		
		if(name.equals("image indent")){
			handleImageIndentProperty(value);
			return;
		}
		
		if(name.equals("region id")){
			handleRegionIdProperty(value);
			return;
		}
		
		if(name.equals("region name")){
			handleRegionNameProperty(value);
			return;
		}
		
		if(name.equals("target region")){
			handleTargetRegionProperty(value);
			return;
		}
		
		// Page setup keys from here through "page vertical alignment" pass only the value.
		if(name.equals("page orientation")){
			handlePageOrientationProperty(value);
			return;
		}
		
		if(name.equals("all page borders style")){
			handleAllPageBordersStyleProperty(value);
			return;
		}
		
		if(name.equals("top page border style")){
			handleTopPageBorderStyleProperty(value);
			return;
		}
		
		if(name.equals("right page border style")){
			handleRightPageBorderStyleProperty(value);
			return;
		}
		
		if(name.equals("bottom page border style")){
			handleBottomPageBorderStyleProperty(value);
			return;
		}
		
		if(name.equals("left page border style")){
			handleLeftPageBorderStyleProperty(value);
			return;
		}
		
		if(name.equals("all page borders color")){
			handleAllPageBordersColorProperty(value);
			return;
		}
		
		if(name.equals("top page border color")){
			handleTopPageBorderColorProperty(value);
			return;
		}
		
		if(name.equals("right page border color")){
			handleRightPageBorderColorProperty(value);
			return;
		}
		
		if(name.equals("bottom page border color")){
			handleBottomPageBorderColorProperty(value);
			return;
		}
		
		if(name.equals("left page border color")){
			handleLeftPageBorderColorProperty(value);
			return;
		}
		
		if(name.equals("all page borders width")){
			handleAllPageBordersWidthProperty(value);
			return;
		}
		
		if(name.equals("top page border width")){
			handleTopPageBorderWidthProperty(value);
			return;
		}
		
		if(name.equals("right page border width")){
			handleRightPageBorderWidthProperty(value);
			return;
		}
		
		if(name.equals("bottom page border width")){
			handleBottomPageBorderWidthProperty(value);
			return;
		}
		
		if(name.equals("left page border width")){
			handleLeftPageBorderWidthProperty(value);
			return;
		}
		
		if(name.equals("all page margins")){
			handleAllPageMarginsProperty(value);
			return;
		}
		
		if(name.equals("left page margin")){
			handleLeftPageMarginProperty(value);
			return;
		}
		
		if(name.equals("right page margin")){
			handleRightPageMarginProperty(value);
			return;
		}
		
		if(name.equals("top page margin")){
			handleTopPageMarginProperty(value);
			return;
		}
		
		if(name.equals("bottom page margin")){
			handleBottomPageMarginProperty(value);
			return;
		}
		
		if(name.equals("all page borders margin")){
			handleAllPageBordersMarginProperty(value);
			return;
		}
		
		if(name.equals("left page border margin")){
			handleLeftPageBorderMarginProperty(value);
			return;
		}
		
		if(name.equals("right page border margin")){
			handleRightPageBorderMarginProperty(value);
			return;
		}
		
		if(name.equals("top page border margin")){
			handleTopPageBorderMarginProperty(value);
			return;
		}
		
		if(name.equals("bottom page border margin")){
			handleBottomPageBorderMarginProperty(value);
			return;
		}
		
		if(name.equals("page numbering style")){
			handlePageNumberingStyleProperty(value);
			return;
		}
		
		if(name.equals("page starting number")){
			handlePageStartingNumberProperty(value);
			return;
		}
		
		if(name.equals("restart page numbering")){
			handleRestartPageNumberingProperty(value);
			return;
		}
		
		if(name.equals("paper size")){
			handlePaperSizeProperty(value);
			return;
		}
		
		if(name.equals("paper width")){
			handlePaperWidthProperty(value);
			return;
		}
		
		if(name.equals("paper height")){
			handlePaperHeightProperty(value);
			return;
		}
		
		if(name.equals("page gutter")){
			handlePageGutterProperty(value);
			return;
		}
		
		if(name.equals("page vertical alignment")){
			handlePageVerticalAlignmentProperty(value);
			return;
		}
		
		// This is the last key. Any name not matched by now leaves the method with nothing
		// applied.
		if(name.equals("field code")){
			handleFieldCodeProperty(value);
			return;
		}
		
		
	}

	/**
	 * Handle left cell border style property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleLeftCellBorderStyleProperty(OutputElementType element , String value , Object hint){
		// getBorderStyle is used only to validate; -1 means the value is not recognised and
		// nothing is recorded. The raw string, not the parsed number, is what gets stored.
		int borderStyle = getBorderStyle(value);
		if(borderStyle == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		// Cell border settings apply only to tables with an open format entry. They go on the top
		// entry's cellFormatInfo under a fixed key, and are dropped silently otherwise.
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("left border style",new Value("",value)));
	}
	
	/**
	 * Handle bottom cell border style property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleBottomCellBorderStyleProperty(OutputElementType element , String value , Object hint){
		int borderStyle = getBorderStyle(value);
		if(borderStyle == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("bottom border style",new Value("",value)));
	}
	
	/**
	 * Handle right cell border style property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleRightCellBorderStyleProperty(OutputElementType element , String value , Object hint){
		int borderStyle = getBorderStyle(value);
		if(borderStyle == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("right border style",new Value("",value)));
	}
	
	/**
	 * Handle top cell border style property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleTopCellBorderStyleProperty(OutputElementType element , String value , Object hint){
		int borderStyle = getBorderStyle(value);
		if(borderStyle == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("top border style",new Value("",value)));
	}
	
	/**
	 * Handle all cell borders style property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleAllCellBordersStyleProperty(OutputElementType element , String value , Object hint){
		int borderStyle = getBorderStyle(value);
		if(borderStyle == -1)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("all borders style",new Value("",value)));
	}

	/**
	 * Handle left cell border width property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleLeftCellBorderWidthProperty(OutputElementType element , String value , Object hint){
		// The parse fallback of -1 rejects unparsable text and negative widths, while 0 is
		// accepted. For example "0.5" is stored as "0.5" and "abc" is dropped.
		double borderWidth = NumberUtils.parseDouble(value,-1);
		if(borderWidth < 0)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("left border width",new Value("",value)));		
	}
	
	/**
	 * Handle bottom cell border width property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleBottomCellBorderWidthProperty(OutputElementType element , String value , Object hint){
		double borderWidth = NumberUtils.parseDouble(value,-1);
		if(borderWidth < 0)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("bottom border width",new Value("",value)));
	}
	
	/**
	 * Handle right cell border width property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleRightCellBorderWidthProperty(OutputElementType element , String value , Object hint){
		double borderWidth = NumberUtils.parseDouble(value,-1);
		if(borderWidth < 0)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("right border width",new Value("",value)));		
	}
	
	/**
	 * Handle top cell border width property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleTopCellBorderWidthProperty(OutputElementType element , String value , Object hint){
		double borderWidth = NumberUtils.parseDouble(value,-1);
		if(borderWidth < 0)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("top border width",new Value("",value)));		
	}
	
	/**
	 * Handle all cell borders width property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleAllCellBordersWidthProperty(OutputElementType element , String value , Object hint){
		double borderWidth = NumberUtils.parseDouble(value,-1);
		if(borderWidth < 0)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("all borders width",new Value("",value)));
	}

	/**
	 * Handle left cell border color property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleLeftCellBorderColorProperty(OutputElementType element , String value , Object hint){
		// A value that getColor cannot turn into a Color is ignored. Valid values are stored as
		// the original string.
		Color color = getColor(value);
		if(color == null)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("left border color",new Value("",value)));		
	}
	
	/**
	 * Handle bottom cell border color property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleBottomCellBorderColorProperty(OutputElementType element , String value , Object hint){
		Color color = getColor(value);
		if(color == null)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("bottom border color",new Value("",value)));
	}
	
	/**
	 * Handle right cell border color property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleRightCellBorderColorProperty(OutputElementType element , String value , Object hint){
		Color color = getColor(value);
		if(color == null)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("right border color",new Value("",value)));		
	}
	
	/**
	 * Handle top cell border color property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleTopCellBorderColorProperty(OutputElementType element , String value , Object hint){
		Color color = getColor(value);
		if(color == null)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("top border color",new Value("",value)));		
	}
	
	/**
	 * Handle all cell borders color property.
	 *
	 * @param element the element
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleAllCellBordersColorProperty(OutputElementType element , String value , Object hint){
		Color color = getColor(value);
		if(color == null)
			return;
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();
		if(element == OutputElementType.table && formatsStackCurrent.size() > 0)
			formatsStackCurrent.peek().cellFormatInfo.addProperty(new Property("all borders color",new Value("",value)));
	}

	/**
	 * Handle same style paragraph spacing property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleSameStyleParagraphSpacingProperty(String value , Object hint){
		// Values other than "true" or "false" in any case are ignored. value must not be null,
		// because equalsIgnoreCase is called on it.
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;
		boolean val = false;
		if(value.equalsIgnoreCase("true"))
			val = true;
		if(hint != null){
			Style docStyle =(Style) hint;
			if(docStyle.getParagraphFormat() == null)
				return;
			// The flag is the inverse of the property: "true" (spacing wanted) sets no-space to
			// false, and "false" sets it to true.
			docStyle.getParagraphFormat().setNoSpaceBetweenParagraphsOfSameStyle(!val);
		}
		else{
			if(docBuilder.getParagraphFormat() == null)
				return;
			docBuilder.getParagraphFormat().setNoSpaceBetweenParagraphsOfSameStyle(!val);
			// Only the builder branch records the raw value on the current formats stack. A style
			// target stores it solely in the style's paragraph format.
			handleParagraphProperty(this.getCurrentFormatsStack(), "same style paragraph spacing", value);
		}
	}

	/**
	 * Handle keep lines togheter property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleKeepLinesTogheterProperty(String value , Object hint){
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;
		boolean val = false;
		if(value.equalsIgnoreCase("true"))
			val = true;
		if(hint != null){
			Style docStyle =(Style) hint;
			// A style that rejects the change throws IllegalStateException. It is logged and
			// skipped, so processing goes on. The builder branch has no such guard.
			try{
			if(docStyle.getParagraphFormat() == null)
				return;
			docStyle.getParagraphFormat().setKeepTogether(val);
			}catch(IllegalStateException e){
				RPELog.getInstance().logMessage("3360",null,e,Messages.getInstance());
			}
		}
		else{
			if(docBuilder.getParagraphFormat() == null)
				return;
			docBuilder.getParagraphFormat().setKeepTogether(val);			
		}
	}

	/**
	 * Handle widow orphan control property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleWidowOrphanControlProperty(String value , Object hint){
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;
		boolean val = false;
		if(value.equalsIgnoreCase("true"))
			val = true;
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getParagraphFormat() == null)
					return;
				docStyle.getParagraphFormat().setWidowControl(val);
			}catch(IllegalStateException e){
				RPELog.getInstance().logMessage("3361",null,e,Messages.getInstance());
			}
		}
		else{
			if(docBuilder.getParagraphFormat() == null)
				return;
			docBuilder.getParagraphFormat().setWidowControl(val);			
		}
	}

	/**
	 * Handle keep with next property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleKeepWithNextProperty(String value , Object hint){
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;
		boolean val = false;
		if(value.equalsIgnoreCase("true"))
			val = true;
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getParagraphFormat() == null)
					return;
				docStyle.getParagraphFormat().setKeepWithNext(val);
			}catch(IllegalStateException e){
				RPELog.getInstance().logMessage("3362",null,e,Messages.getInstance());
			}
		}
		else{
			if(docBuilder.getParagraphFormat() == null)
				return;
			docBuilder.getParagraphFormat().setKeepWithNext(val);			
		}
	}
	
	/**
	 * Handle numbering indent property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingIndentProperty(String value , Object hint){
		// Unlike the other numeric handlers, an unparsable value is not skipped. It falls back to
		// 0, so for example "abc" sets the number position to 0.
		double val = NumberUtils.parseDouble(value,0d);		
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getListFormat() == null)
					return;
				// A list format without a current list level leaves the setting unapplied.
				if(docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().setNumberPosition(val);
			}catch(Exception e){
				// For a style target the failure is rethrown as OutputException and stops output.
				// The builder branch below only logs it.
				throw new OutputException(Messages.getInstance().getMessage("output.word.error"),e);
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null)
					docBuilder.getListFormat().getListLevel().setNumberPosition(val);
			}catch(Exception e){
				RPELog.getInstance().logMessage("3363",null,e,Messages.getInstance());
			}			
		}
	}

	/**
	 * Handle numbering font color property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingFontColorProperty(String value, Object hint) {
		// An unrecognised colour leaves the list level font untouched for both targets.
		Color color = getColor(value);
		if(color == null)
			return;
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getListFormat() == null)
					return;
				if(docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().getFont().setColor(color);
			}catch(Exception e){
				RPELog.getInstance().logMessage("3364",null,e,Messages.getInstance());
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null)
					docBuilder.getListFormat().getListLevel().getFont().setColor(color);
			}catch(Exception e){
				RPELog.getInstance().logMessage("3365",null,e,Messages.getInstance());
			}		
		}
	}

	/**
	 * Handle numbering underline color property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingUnderlineColorProperty(String value, Object hint) {
		Color color = getColor(value);
		if(color == null)
			return;
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getListFormat() == null)
					return;
				if(docStyle.getListFormat().getListLevel() != null)
					docStyle.getListFormat().getListLevel().getFont().setUnderlineColor(color);
			}catch(Exception e){
				RPELog.getInstance().logMessage("3366",null,e,Messages.getInstance());
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null)
					docBuilder.getListFormat().getListLevel().getFont().setUnderlineColor(color);
			}catch(Exception e){
				RPELog.getInstance().logMessage("3367",null,e,Messages.getInstance());
			}			
		}
	}

	/**
	 * Gets the style number.
	 *
	 * @param styleIdentifier the style identifier
	 * @return the style number
	 */
	private int getStyleNumber(int styleIdentifier){
		// Only built-in identifiers 1 to 9 keep their value; anything else yields -1, which turns
		// off numbering restart. For example 3 gives 3, while 0 or 10 gives -1.
		if(styleIdentifier == 1)
			return 1;
		else if(styleIdentifier == 2)
			return 2;
		else if(styleIdentifier == 3)
			return 3;
		else if(styleIdentifier == 4)
			return 4;
		else if(styleIdentifier == 5)
			return 5;
		else if(styleIdentifier == 6)
			return 6;
		else if(styleIdentifier == 7)
			return 7;
		else if(styleIdentifier == 8)
			return 8;
		else if(styleIdentifier == 9)
			return 9;
		return -1;
	}

	/**
	 * Handle numbering restart property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingRestartProperty(String value , Object hint){
		// Only "true", in any case, restarts numbering. "false" and all other values do nothing.
		if(!value.equalsIgnoreCase("true"))
			return;
		int styleNumber = -1;
		try{
		// If the current style cannot be read, the trace is printed and styleNumber stays -1, so
		// no restart happens.
		Style style =docBuilder.getParagraphFormat().getStyle();
		if(style != null)
			styleNumber = getStyleNumber(style.getStyleIdentifier());
		}catch(Exception e1){
			e1.printStackTrace();
		}
		try{
			// A positive number means the current paragraph uses one of the nine heading styles
			// handled by getStyleNumber.
			if(styleNumber > 0){								
				if(headingsListsStack != null && headingsListsStack.size() > 0){
					//The bottom of the stack holds the list the copy is made from
					HeadingListObj heading1List = headingsListsStack.get(0);
					if(heading1List != null && heading1List.list != null){
						// A fresh copy of the bottom list starts counting again from the
						// beginning, leaving paragraphs already numbered by earlier copies as they
						// were.
						List headingListCopy = doc.getLists().addCopy(heading1List.list);
						docBuilder.getListFormat().setList(headingListCopy);
						//keep the new copied list as the list copy for this heading
						if(headingsListsStack.size() > 0){
							HeadingListObj headingList = headingsListsStack.peek();
							if(headingList != null){
								// If the same heading level restarts twice in a row, its previous
								// copy is replaced rather than stacked. A different level is
								// pushed on top, so index 0 is never removed here.
								if(headingList.styleNumber == styleNumber)
									headingsListsStack.pop();								
							}
							headingsListsStack.push(new HeadingListObj(styleNumber,headingListCopy));
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Handle numbering strikethrough property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingStrikethroughProperty(String value , Object hint){
		// "true" sets single strikethrough only and "double" sets double only. "false" is the only
		// value that clears both, and any other value changes nothing.
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
			if(docStyle.getListFormat() == null)
				return;
			if(docStyle.getListFormat().getListLevel() != null){
				if(value.equalsIgnoreCase("true")){
					docStyle.getListFormat().getListLevel().getFont().setStrikeThrough(true);
				}
				else if(value.equalsIgnoreCase("false")){
					docStyle.getListFormat().getListLevel().getFont().setStrikeThrough(false);
					docStyle.getListFormat().getListLevel().getFont().setDoubleStrikeThrough(false);
				}
				else if(value.equalsIgnoreCase("double")){
					docStyle.getListFormat().getListLevel().getFont().setDoubleStrikeThrough(true);
				}
			}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3368",null,e,Messages.getInstance());
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null){
					if(value.equalsIgnoreCase("true")){
						docBuilder.getListFormat().getListLevel().getFont().setStrikeThrough(true);
					}
					else if(value.equalsIgnoreCase("false")){
						docBuilder.getListFormat().getListLevel().getFont().setStrikeThrough(false);
						docBuilder.getListFormat().getListLevel().getFont().setDoubleStrikeThrough(false);
					}
					else if(value.equalsIgnoreCase("double"))
						docBuilder.getListFormat().getListLevel().getFont().setDoubleStrikeThrough(true);					
				}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3369",null,e,Messages.getInstance());
			}
		}	
	}

	/**
	 * Handle numbering underline property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingUnderlineProperty(String value , Object hint){
		// The underline type is applied as returned, with no early return on an unrecognised
		// value.
		int val = getUnderlineType(value);
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
			if(docStyle.getListFormat() == null)
				return;
			if(docStyle.getListFormat().getListLevel() != null){
				docStyle.getListFormat().getListLevel().getFont().setUnderline(val);
			}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3370",null,e,Messages.getInstance());
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null){
					docBuilder.getListFormat().getListLevel().getFont().setUnderline(val);
				}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3371",null, e,Messages.getInstance());
			}
			
		}			
	}

	/**
	 * Handle numbering hidden property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingHiddenProperty(String value , Object hint){
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;		
		// Validated above, so any value other than "true" here means false.
		boolean val = value.equalsIgnoreCase("true");
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
				if(docStyle.getListFormat() == null)
					return;
				if(docStyle.getListFormat().getListLevel() != null){
					docStyle.getListFormat().getListLevel().getFont().setHidden(val);
				}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3372",null, e, Messages.getInstance());
			}
		}
		else{
			try{
				if(docBuilder.getListFormat() == null)
					return;
				if(docBuilder.getListFormat().getListLevel() != null){
					docBuilder.getListFormat().getListLevel().getFont().setHidden(val);
				}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3373",null, e, Messages.getInstance());
			}
		}			
	}

	/**
	 * Handle numbering all caps property.
	 *
	 * @param value the value
	 * @param hint the hint
	 */
	private void handleNumberingAllCapsProperty(String value , Object hint){
		if(!value.equalsIgnoreCase("true") &&
				!value.equalsIgnoreCase("false") )
			return;		
		boolean val = value.equalsIgnoreCase("true");
		if(hint != null){
			Style docStyle =(Style) hint;
			try{
			if(docStyle.getListFormat() == null)
				return;
			if(docStyle.getListFormat().getListLevel() != null){
				docStyle.getListFormat().getListLevel().getFont().setAllCaps(val);
			}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3374",null, e, Messages.getInstance());
			}
		}
		else{
			try{
			if(docBuilder.getListFormat() == null)
				return;
			if(docBuilder.getListFormat().getListLevel() != null){
				docBuilder.getListFormat().getListLevel().getFont().setAllCaps(val);
			}
			}catch(Exception e){
				RPELog.getInstance().logMessage("3375",null,e, Messages.getInstance());
			}
		}			
	}

	/**
	 * Sets small caps on the numbering font of the current list level. It works on the given
	 * Style, or on the builder's list format when hint is null. The value must not be null,
	 * because equalsIgnoreCase is called on it outside any try. Only "true" or "false" in any
	 * letter case is applied; any other text leaves the formats unchanged.
	 */
	private void handleNumberingSmallCapsProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            // The cast sits outside the try block, so a hint that is not a Style throws
            // ClassCastException to the caller instead of being logged. The same holds in every
            // numbering handler below.
            Style docStyle = (Style)hint;
            
            // Each handler logs under its own message id. The Style branch uses the even id and
            // the builder branch the next odd one: 3376 and 3377 here, up to 3404 and 3405 for
            // font size. A log entry therefore identifies both the property and the branch, so
            // keep ids unique when adding handlers.
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    // A style without a list format, or a list format without a current list
                    // level, silently drops the property and nothing is logged.
                    return;
                }

                // Set the numbering smallcaps property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSmallCaps(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3376",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            // Only reached when hint is null. This changes the builder's current list level, so
            // the effect depends on where the builder is positioned when the call is made.
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering smallcaps property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSmallCaps(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3377",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes engrave property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingEngraveProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            // Same rule as the other handlers: a non-Style hint throws here, before the try, and
            // is not logged.
            Style docStyle = (Style)hint;
            
            // If anything here throws, the exception is logged and the method ends. Because of the
            // if/else, the builder's formats are never used as a fallback for a failed style
            // update.
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering engrave property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setEngrave(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3378",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering engrave property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setEngrave(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3379",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    
    /**
     * Changes emboss property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingEmbossProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering emboss property
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setEmboss(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3380",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering emboss property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setEmboss(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3381",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes outline property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingOutlineProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setOutline(val);
                }

                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3382",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setOutline(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3383",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes shadow property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingShadowProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setShadow(val);
                }

                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3384",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setShadow(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3385",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes subscript property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingSubscriptProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSubscript(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3386",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSubscript(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3387",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes superscript property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingSuperscriptProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setSuperscript(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3388",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSuperscript(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3389",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character kerning property for the numbering format
     * @param value numeric kerning value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterKerningProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Unlike the boolean handlers, bad input is not skipped. Whatever parseDouble
                	// returns with its 0 default is written, so malformed text sets kerning to
                	// that default instead of leaving it.
                	docStyle.getListFormat().getListLevel().getFont().setKerning(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3390",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setKerning(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3391",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character spacing property for the numbering format
     * @param value numeric spacing value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterSpacingProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Malformed text is not skipped; the parse result with its 0 default is
                	// written as the spacing.
                	docStyle.getListFormat().getListLevel().getFont().setSpacing(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3392",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSpacing(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3393",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes character scale property for the numbering format
     * @param value integer scaling value
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterScaleProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        int val = NumberUtils.parseInt(value, 0);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// Parsed as an int with default 0, and the result is written as the scaling
                	// without any range check.
                	docStyle.getListFormat().getListLevel().getFont().setScaling(val);
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3394",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setScaling(val);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3395",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes position property for the numbering format
     * @param value numeric position value, multiplied by 10 when applied
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingCharacterPositionProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The parsed value is multiplied by 10 before it is applied. Example: "1.5"
                	// becomes position 15 and "-2" becomes -20. Unparseable text yields the 0
                	// default and writes position 0.
                	docStyle.getListFormat().getListLevel().getFont().setPosition(val*10);                	
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3396",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	// Same factor of 10 as the Style branch; keep the two in step.
                	docBuilder.getListFormat().getListLevel().getFont().setPosition(val*10);
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3397",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }    
    
    /**
     * Changes italic property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingItalicProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setItalic(val);
                	// The bidirectional variant is set only when isBidi is true, and always after
                	// the plain one. When isBidi is false the Bi property is left unchanged.
                	if (isBidi){
                	 docStyle.getListFormat().getListLevel().getFont().setItalicBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;

            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3398",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setItalic(val);
                	// Same rule as the Style branch: the plain italic is always set first, and the
                	// Bi variant only when isBidi is true.
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setItalicBi(val);
                	}	
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3399",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }    
    
    /**
     * Changes bold property for the numbering format
     * @param value true | false
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingBoldProperty(String value, Object hint) {
        // Validate our arguments and initialize
        if (value.equalsIgnoreCase("true") == false &&
                value.equalsIgnoreCase("false") == false) {
            // The value was indeterminate.
            return;
        }
        boolean val = value.equalsIgnoreCase("true");

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	docStyle.getListFormat().getListLevel().getFont().setBold(val);
                	// The bold Bi variant follows the same isBidi rule as italic.
                	if (isBidi){
                	    docStyle.getListFormat().getListLevel().getFont().setBoldBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3400",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setBold(val);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setBoldBi(val);
                	}
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3401",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes font family property for the numbering format
     * @param value the font name
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingFontFamilyProperty(String value, Object hint) {
        
        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }
                
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The name is written without validation or trimming. When isBidi is true, the
                	// same name is also used for the bidirectional font.
                	docStyle.getListFormat().getListLevel().getFont().setName(value);
                	if (isBidi){
                		docStyle.getListFormat().getListLevel().getFont().setNameBi(value);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3402",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }
                
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setName(value);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setNameBi(value);
                	}
                }
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3403",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }
    
    /**
     * Changes font size property for the numbering format
     * @param value numeric font size
     * @param hint A hint about where the formats can go
     */
    private void handleNumberingFontSizeProperty(String value, Object hint) {
        // Parse the value, defaulting to 0
        double val = NumberUtils.parseDouble(value, 0.0d);

        // Should we use the formats that we were passed or the current go
        // to formats?
        if (hint != null) {
            Style docStyle = (Style)hint;
            
            try {
                // Handle the case were we have no list format.
                if (docStyle.getListFormat() == null) {
                    return;
                }

                // Set the numbering font size property
                if (docStyle.getListFormat().getListLevel() != null) {
                	// The size is written without a range check. Unparseable text yields the 0
                	// default and writes size 0. The same value goes to the Bi size when isBidi is
                	// true.
                	docStyle.getListFormat().getListLevel().getFont().setSize(val);
                	if (isBidi){
                		docStyle.getListFormat().getListLevel().getFont().setSizeBi(val);
                	}
                }
                
                // Return so that the current styles are NOT set also.
                return;
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3404",
                        null,
                        e,
                        Messages.getInstance());
            }
        } else {
            try {
                // Handle the case were we have no list format.
                if (docBuilder.getListFormat() == null) {
                    return;
                }

                // Set the numbering font size property
                if (docBuilder.getListFormat().getListLevel() != null) {
                	docBuilder.getListFormat().getListLevel().getFont().setSize(val);
                	if (isBidi){
                		docBuilder.getListFormat().getListLevel().getFont().setSizeBi(val);
                	}
                }
                
            } catch (Exception e) {
                // An unexpected exception occurred, log it this error but continue
                // to try to process document.
                RPELog.getInstance().logMessage(
                        "3405",
                        null,
                        e,
                        Messages.getInstance());
            }
        }
    }

    /**
     * Applies only to the builder's current section. There is no try here, so a null value or a
     * library failure reaches the caller.
     */
    private void handlePageVerticalAlignmentProperty(String value) {
    	int pageAlignment = getPageAlignment(value);
    	docBuilder.getCurrentSection().getPageSetup().setVerticalAlignment(pageAlignment);
    }

	// Maps the alignment name to the page vertical alignment code (top by default)
	private int getPageAlignment(String value) {
		// Matching ignores letter case: "top" maps to 0, "center" to 1, "justify" to 2 and
		// "bottom" to 3. Any other text also yields 0, so an unknown name silently sets the top
		// code rather than leaving the section unchanged.
		int pageAlignment = 0;
		
    	if (value.equalsIgnoreCase("bottom")){
    		pageAlignment = 3;
    	} else if (value.equalsIgnoreCase("center")){
    		pageAlignment = 1;
    	} else if (value.equalsIgnoreCase("top")){
    		pageAlignment = 0;
    	} else if (value.equalsIgnoreCase("justify")){
    		pageAlignment = 2;
    	}
    	
		return pageAlignment;
	}

    private void handlePageGutterProperty(String value) {
    	// The default of -1 makes unparseable text fail the check below. Only values of 0 or more
    	// are applied, and 0 itself is accepted. There is no try, so a library failure reaches the
    	// caller.
    	int val = NumberUtils.parseInt(value, -1);
    	if(val >= 0){
    		docBuilder.getCurrentSection().getPageSetup().setGutter(val);
    	}
    }
	
	private void handleTextBackgroundColorProperty(OutputElementType element, String value, Object hint) {
		// An unresolved colour drops the property for every element type; it is not recorded in
		// the formats stack either.
		Color color = getColor(value);
		if(color == null){
			return;
		}

		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();        
        // Text, hyperlink and field get the colour on the builder's font, which affects text
        // written next. It is also recorded through handleTextProperty under the same key that the
        // last branch stores directly.
        if(element.equals(OutputElementType.text) || 
        		element.equals(OutputElementType.hyperlink) || 
        		element.equals(OutputElementType.field)){
        	docBuilder.getFont().setHighlightColor(color);

        	// Also record the colour in the current text formats.
        	handleTextProperty(formatsStackCurrent, "text background color",  value);
        } else if((element.equals(OutputElementType.footnote) || 
        			element.equals(OutputElementType.comment))){
        	// Footnotes and comments only change the run already held in runObject. With no run
        	// the colour is dropped and, unlike the other branches, not stored anywhere.
        	if(runObject != null){
        		runObject.getFont().setHighlightColor(color);
        	}
        } else {
            // Any other element only records the raw string value in the top formats entry. With
            // an empty stack the colour is dropped.
            if(formatsStackCurrent.size() > 0){
            	// Store the colour in the current font format info.
            	formatsStackCurrent.peek().fontFormatInfo.addProperty(new Property("text background color",  new Value("",  value)));
            }
        }
	}

	/**
	 * Sets the bottom page border's distance from text for the builder's current section. The
	 * value must not be null, since "none" is tested before parsing and outside the try.
	 */
	private void handleBottomPageBorderMarginProperty(String value) {
		// "none" in any letter case means leave the distance as it is. The same rule holds in the
		// sibling border handlers.
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		// The -1 default makes unparseable text count as negative and be ignored. Examples: "0" is
		// applied as 0, "12.5" as 12.5, and "40" is clamped to 31.
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}	
		
		Border pageBorder = null;	
		// The border lookup and the distance change share one try. Any failure is logged under
		// 3347 and the method returns normally.
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getBottom();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3347",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Top border version of the same rules: "none" is skipped, negative or unparseable input is
	 * ignored, values above 31 become 31, and failures log under 3348.
	 */
	private void handleTopPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getTop();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3348",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Right border version of the same rules; failures log under 3350.
	 */
	private void handleRightPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getRight();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3350",
					null,
					e,
					Messages.getInstance());
		}
	}

	/**
	 * Applies one distance to all page borders of the current section, with the same "none",
	 * negative and clamp rules as the single-side handlers.
	 */
	private void handleAllPageBordersMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		try {
			// Sets the distance on the whole borders collection in one call rather than border by
			// border. Failures log under 3352.
			docBuilder.getCurrentSection().getPageSetup().getBorders().setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3352",
					null,
					e,
					Messages.getInstance());
		}		
	}

	/**
	 * Left border version of the same rules; failures log under 3349.
	 */
	private void handleLeftPageBorderMarginProperty(String value) {
		if(value.equalsIgnoreCase("none")){
			return;
		}
		
		double val = NumberUtils.parseDouble(value, -1.0d);
		if (val < 0) {
			return; //-- Bad value
		}
		
		if (val > 31) {
			val = 31; //-- Clamp to the maximum distance
		}
		
		Border pageBorder = null;	
		try {
			pageBorder = docBuilder.getCurrentSection().getPageSetup().getBorders().getLeft();
			pageBorder.setDistanceFromText(val);
		} catch (Exception e) {
			RPELog.getInstance().logMessage(
					"3349",
					null,
					e,
					Messages.getInstance());
		}
	}

	/*
	 * Some property enumeration values depend on the word library
	 */
	private void handlePageBordersApplyOptionProperty(String value)
	{
		// Matching ignores case. An unrecognised value leaves the current apply-to setting
		// unchanged.
		if(value.equalsIgnoreCase("all section pages"))
			docBuilder.getCurrentSection().getPageSetup().setBorderAppliesTo(0);
		else if (value.equalsIgnoreCase("other section pages"))
			docBuilder.getCurrentSection().getPageSetup().setBorderAppliesTo(2);
		else if (value.equalsIgnoreCase("first section page"))
			docBuilder.getCurrentSection().getPageSetup().setBorderAppliesTo(1);	
	}
	
	private void handleDisplayInFrontProperty(String value)
	{
		// Any value other than "true", ignoring case, sets the border behind the text.
		boolean val = value.equalsIgnoreCase("true");
		docBuilder.getCurrentSection().getPageSetup().setBorderAlwaysInFront(val);
	}
	
	private void handleBorderDistanceReferenceProperty(String value)
	{
		// Values other than the two names leave the distance reference unchanged.
		if(value.equalsIgnoreCase("text edge"))
			docBuilder.getCurrentSection().getPageSetup().setBorderDistanceFrom(0);
		else if (value.equalsIgnoreCase("page edge"))
			docBuilder.getCurrentSection().getPageSetup().setBorderDistanceFrom(1);
	}
	
	private void handleHeaderFromTopProperty(String value)
	{
		// An unparsable value falls back to -1.0, so it and any negative distance leave the
		// current setting unchanged.
		double val = NumberUtils.parseDouble(value, -1.0);
		if(val < 0)
			return;
		docBuilder.getCurrentSection().getPageSetup().setHeaderDistance(val);
	}
	
	private void handleFooterFromBottomProperty(String value)
	{
		double val = NumberUtils.parseDouble(value, -1.0);
		if(val < 0)
			return;
		docBuilder.getCurrentSection().getPageSetup().setFooterDistance(val);
	}
	
	private void handleSurroundFooterProperty(String value)
	{
		// Only the exact lowercase "true" or "false" is accepted. Other spellings leave the border
		// setting as it was.
		if(!value.equals("true") && !value.equals("false"))
			return;
		boolean val = value.equalsIgnoreCase("true");
		docBuilder.getCurrentSection().getPageSetup().setBorderSurroundsFooter(val);
	}
	
	private void handleSurroundHeaderProperty(String value)
	{
		if(!value.equals("true") && !value.equals("false"))
			return;
		boolean val = value.equalsIgnoreCase("true");
		docBuilder.getCurrentSection().getPageSetup().setBorderSurroundsHeader(val);
	}
	
	private void handlePageColorProperty(String value)
	{
	}
	
	private void handlePaperHeightProperty(String value)
	{
		// The -1 default makes an unparsable or negative height a no-op, so the section keeps its
		// current height.
		Double height = NumberUtils.parseDouble(value, -1);
		if(height < 0)
			return;
		docBuilder.getCurrentSection().getPageSetup().setPageHeight(height);
	}
	
	private void handlePaperWidthProperty(String value)
	{
		Double width = NumberUtils.parseDouble(value, -1);
		if(width < 0)
			return;
		docBuilder.getCurrentSection().getPageSetup().setPageWidth(width);
	}
	
	private void handlePaperSizeProperty(String value)
	{
		// A value equal to ALTAIR_NONE_VALUE leaves the current paper size untouched.
		if(value.equalsIgnoreCase(ALTAIR_NONE_VALUE))
			return;
		
		int paperSize = getPaperSize(value);
		// Failures from the page setup are logged under 3406 rather than thrown, so generation
		// goes on with the previous size.
		try {
			docBuilder.getCurrentSection().getPageSetup().setPaperSize(paperSize);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3406", null, e, Messages.getInstance());
		} 
	}
	
	/**
	 * Matching is case-insensitive. Any name not listed returns 1, the same as "a4", so an unknown
	 * size never raises here.
	 */
	private int getPaperSize(String value  ) {	
		if (value.equalsIgnoreCase("a4"))
			return 1;
		if (value.equalsIgnoreCase("a3"))
			return 0;
		if (value.equalsIgnoreCase("a5"))
			return 2;
		if (value.equalsIgnoreCase("b4"))
			return 3;
		if (value.equalsIgnoreCase("b5"))
			return 4;
		if (value.equalsIgnoreCase("executive"))
			return 5;
		if (value.equalsIgnoreCase("folio"))
			return 6;
		if (value.equalsIgnoreCase("ledger"))
			return 7;
		if (value.equalsIgnoreCase("legal"))
			return 8;
		if (value.equalsIgnoreCase("envelope dl"))
			return 10;
		if (value.equalsIgnoreCase("quarto"))
			return 11;
		if (value.equalsIgnoreCase("statement"))
			return 12;
		if (value.equalsIgnoreCase("tabloid"))
			return 13;
		if (value.equalsIgnoreCase("paper 10x14"))
			return 14;
		if (value.equalsIgnoreCase("paper 11x17"))
			return 15;
		if (value.equalsIgnoreCase("letter"))
			return 9;
		if (value.equalsIgnoreCase("custom"))
			return 16;
		
		// Default value in case of undefined size
		return 1;
	}
	
	/*
	 * Convert the value string in a foreground density enumeration
	 * 
	 * Indicates that the density visible in the table shading pattern.
	 * This is essentially how solid or light the color is.
	 */
	private void handleCellForegroundDensityProperty(String value)
	{
		int density = getForegroundDensity(value);
		try 
		{
			// A failure to set the texture is logged under 3407, and the cell keeps its previous
			// shading.
			docBuilder.getCellFormat().getShading().setTexture(density);
		} 
		catch (Exception e) 
		{
			RPELog.getInstance().logMessage("3407", null, e, Messages.getInstance());
		} 
	}
	
	private int getForegroundDensity(String value) {
		//The raw value is a number when it gives the foreground density as a percentage
		Double density = NumberUtils.parseDouble(value, 0.0);
		// Text that is not numeric parses to the 0.0 default, so it is matched against the pattern
		// names below. "0" also lands there and ends up as 0.
		if (density != 0)
		{
			if ( density < 2.5 )
				return 0;

			if ( 2.5 <= density && density < 7.5)
				return 2;

			if ( 7.5 <= density && density < 11.25)
				return 3;

			if ( 11.25 <= density && density < 13.75)
				return 37;

			if ( 13.75 <= density && density < 17.5)
				return 38;

			if ( 17.5 <= density && density < 22.5)
				return 4;

			if ( 22.5 <= density && density < 27.5)
				return 5;

			if ( 27.5 <= density && density < 31.25)
				return 6;

			if ( 31.25 <= density && density < 33.75)
				return 42;

			if ( 33.75 <= density && density < 36.25)
				return 43;

			if ( 36.25 <= density && density < 38.75)
				return 44;

			if ( 38.75 <= density && density < 42.5)
				return 7;

			if ( 42.5 <= density && density < 47.5)
				return 46;

			if ( 47.5 <= density && density < 52.5)
				return 8;

			if ( 52.5 <= density && density < 57.5)
				return 49;

			if ( 57.5 <= density && density < 61.25)
				return 9;

			if ( 61.25 <= density && density < 63.75)
				return 51;

			if ( 63.75 <= density && density < 67.5)
				return 52;

			if ( 67.5 <= density && density < 72.5)
				return 10;

			if ( 72.5 <= density && density < 77.5)
				return 11;

			if ( 77.5 <= density && density < 82.5)
				return 12;

			if ( 82.5 <= density && density < 86.25)
				return 57;

			if ( 86.25 <= density && density < 88.75)
				return 58;

			if ( 88.75 <= density && density < 91.25)
				return 13;

			if ( 91.25 <= density && density < 93.75)
				return 59;

			if ( 93.75 <= density && density < 96.25)
				return 60;

			if ( 96.25 <= density && density < 98.75)
				return 61;

			if ( 98.75 <= density && density <= 100)
				return 1;
		}
		else
		{
			//Otherwise the raw value may name a texture pattern

			if ( value.equalsIgnoreCase("cross"))
				return 24;

			if ( value.equalsIgnoreCase("dark cross"))
				return 18;

			if ( value.equalsIgnoreCase("dark diagonal cross"))
				return 19;

			if ( value.equalsIgnoreCase("dark diagonal down"))
				return 16;

			if ( value.equalsIgnoreCase("dark diagonal up"))
				return 17;

			if ( value.equalsIgnoreCase("dark horizontal"))
				return 14;

			if ( value.equalsIgnoreCase("dark vertical"))
				return 15;

			if ( value.equalsIgnoreCase("diagonal cross"))
				return 25;

			if ( value.equalsIgnoreCase("diagonal down"))
				return 22;

			if ( value.equalsIgnoreCase("diagonal up"))
				return 23;

			if ( value.equalsIgnoreCase("horizontal"))
				return 20;

			if ( value.equalsIgnoreCase("none"))
				return 0;

			if ( value.equalsIgnoreCase("solid"))
				return 1;

			if ( value.equalsIgnoreCase("vertical"))
				return 21;
		}
		//Default value: no texture
		return 0;
	}
	
	private void handleCellForegroundColorProperty(String value)
	{
		Color color = getColor(value);
		try 
		{
			// When getColor yields null, the cell shading keeps its current colour. Errors are
			// logged under 3408 and not thrown.
			if(color != null)
				docBuilder.getCellFormat().getShading().setForegroundPatternColor(color);
		} 
		catch (Exception e) 
		{
			RPELog.getInstance().logMessage("3408", null, e, Messages.getInstance());
		} 
	}
		
	private void handleCellBackgroundColorProperty(String value)
	{
		Color color = getColor(value);
		
		try 
		{
			// A null colour leaves the background unchanged. Errors are logged under 3409.
			if(color != null)
				docBuilder.getCellFormat().getShading().setBackgroundPatternColor(color);
		} 
		catch (Exception e) 
		{
			RPELog.getInstance().logMessage("3409", null, e, Messages.getInstance());
		} 
	}
		
	/**
	 * Add a style in the document
	 */
	public void createStyle(String id, Feature format) {
		
		Style docStyle =  createWordStyle(id, format);
		// The format properties are parsed only when a style was created. A null result means
		// nothing is applied.
		if (docStyle != null)
			DriverHelpers.parseFormat(null, format, this, docStyle);
	}
	
	/*
	 * Get stack format depending on current story type (body, header or footer)
	 */
	private Stack<Formats> getCurrentFormatsStack()
	{
		Story currentStory = docBuilder.getCurrentStory();
		int storyType = currentStory.getStoryType();
		Stack<Formats> formatsStackCurrent = null;
		
		// footer story types
		if (storyType == 8 || storyType == 11 || storyType == 9)
			formatsStackCurrent = formatsStackFooter;
		// header story types
		else if (storyType == 6 || storyType == 10 || 
				 storyType == 7)
			formatsStackCurrent = formatsStackHeader;
		else
			formatsStackCurrent = formatsStackBody;
		
		return formatsStackCurrent;
	}
	
	/* 
	 * This function pushes a new formats state on the stack for each
	 * begun element in order to keep a hierarchy, and applies the formats
	 * stacked for the enclosing elements (table=>row, cell etc.)
	 */
	private void handleContextFormats(OutputElementType element)
	{
		Stack<Formats> formatsStackCurrent = getCurrentFormatsStack();

		if (element.equals(OutputElementType.table))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.table);
			Formats formats = new Formats(OutputElementType.table, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
						                                   new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}
		else if (element.equals(OutputElementType.row))
		{
			Formats formats = new Formats(OutputElementType.row, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}
		else if (element.equals(OutputElementType.cell))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.cell);
			Formats formats = new Formats(OutputElementType.cell, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}		
		else if (element.equals(OutputElementType.paragraph))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.paragraph);
			Formats formats = new Formats(OutputElementType.paragraph, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}
		else if (element.equals(OutputElementType.list_detail))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.list_detail);
			Formats formats = new Formats(OutputElementType.list_detail, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}	
		else if (element.equals(OutputElementType.list))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.list);
			Formats formats = new Formats(OutputElementType.list, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}	
		
		else if (element.equals(OutputElementType.text))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.text);
			Formats formats = new Formats(OutputElementType.text, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}
		else if (element.equals(OutputElementType.hyperlink))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.hyperlink);
		}
		else if (element.equals(OutputElementType.field))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.field);
		}
		else if (element.equals(OutputElementType.header))
		{
			Formats formats = new Formats(OutputElementType.header, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		} 
		else if (element.equals(OutputElementType.footer))
		{
			Formats formats = new Formats(OutputElementType.footer, new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo(),
			   										       new FormatInfo(), new FormatInfo(), new FormatInfo(), new FormatInfo()); 
			// push on top stack
			formatsStackCurrent.push(formats);
		}
		else if (element.equals(OutputElementType.image))
		{
			applyStackFormats(formatsStackCurrent, OutputElementType.image);
		}	
	}
	
	/*
	 * This function applies properties stated for this element and handles styles before
	 * setting properties, it's an entry point for each "handlePropetyName" function
	 */
	private void writeFormatting(OutputElementType element, Feature format, Object hint)
	{
		
		Property propInheritedStyle = PropertyUtils.findPropertyDeep(format, "style name");

		if (propInheritedStyle != null)
		{
			String styleName = propInheritedStyle.getValue().getRawValue();
			if (styleName != null && styleName.length() != 0)
			{	
				// apply the inherited style first
				handleInheritedStyleNameProperty(element, styleName, hint);
			}
		}
		
		// Look for other properties and apply them
		DriverHelpers.parseFormat(element, format, this, hint);
	}
	
	/*
	 * This method tells whether the given master page must keep the page setup of the previous one
	 */
	private boolean hasMPSameAsPrevious(String masterPageName)
	{
		boolean mustInheritPageSetup = false;
		MasterPage masterPage = session.getMasterPages().get(masterPageName);
		if(masterPage != null)
		{
			FormatInfo formatInfo = masterPage.getLayout();
			if(formatInfo != null)
			{
				Property prop = PropertyUtils.findPropertyDeep(formatInfo, "same as previous");
				if (prop != null)
				{
					String val = prop.getValue().getRawValue();
					if(val != null && val.length() != 0)
					{
						if(val.equals("true"))
							mustInheritPageSetup = true;
					}
				}
			}
		}
		return mustInheritPageSetup;
	}
	
	public void beginPageHeader(FormatInfo format) 
	{
		MasterPage masterPageCurrent = session.getMasterPages().get(session.getCurrentMasterPageName());
		boolean templateHeaderIsEmpty = false;
		Element headerTemplateElement = null;
		
		if(masterPageCurrent != null)
		{
			headerTemplateElement = masterPageCurrent.getHeader();
			templateHeaderIsEmpty = currentElementIsEmpty(headerTemplateElement);
		} 
		
		// when the template defines a header, clear the content of the existing primary header
		if(!templateHeaderIsEmpty)
		{
			HeaderFooter header = null;
			
			try
			{
				header = docBuilder.getCurrentSection().getHeadersFooters().getByHeaderFooterType(HeaderFooterType.HEADER_PRIMARY);
			}
			catch (Exception e1)
			{
				RPELog.getInstance().logMessage("3504", null, e1, Messages.getInstance());
			}
			
			if(header != null &&  header.isComposite() && currentNodeHasContent(header))
			{
	    		try 
	    		{
	    			header.removeAllChildren();
				}
	    		catch (Exception e) 
	    		{
					RPELog.getInstance().logMessage("3502", null, e, Messages.getInstance());
				}	
			}
			
		}
		
		try {
			// Saves the body position so endPageHeader can return the cursor there. When no
			// current node exists, the current paragraph is kept instead.
			curNodeInDocument = docBuilder.getCurrentNode();
			if (curNodeInDocument == null)
				curNodeInDocument = docBuilder.getCurrentParagraph();
			// The cursor goes to the last section's body first, so the header edited next belongs
			// to the last section of the document.
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			docBuilder.moveToHeaderFooter(HeaderFooterType.HEADER_PRIMARY);
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3286", null, e, Messages.getInstance());
		} 

		// The formats stack is chosen from the builder's current story, so this must run after
		// moveToHeaderFooter. Run earlier, the header state would be pushed on the body stack.
		handleContextFormats(OutputElementType.header);
		
		writeFormatting(OutputElementType.header, format, null);
		
		// Starting a header marks the document as having content, even when the header ends up
		// empty.
		documentHasContent = true;
	}
	
	/*
	 * Tells whether the node contains content nodes, searching its children recursively
	 */
	private boolean currentNodeHasContent(Node node)
	{
		CompositeNode compositeNode = (CompositeNode) node;
		Node [] nodeCol = compositeNode.getChildNodes().toArray();
		Node nodeChild	= null;
		for (int i=0; i < nodeCol.length; i++)
		{
			nodeChild = nodeCol[i];
			 
			switch (nodeChild.getNodeType())
			{
				case 15:
				case 12:
				case 5:
				case 16:
				case 14:
				case 13:
				case 9:
				{
					return true;
				}
			}
			// Children of unlisted types are still searched when they hold children of their own.
			if(nodeChild.isComposite() && currentNodeHasContent(nodeChild))
				return true;		
		}

		return false;
	}

	private boolean currentElementIsEmpty(Element element)
	{
		boolean isEmpty = true;
		if(element != null)
		{
			java.util.List<Element> elements = element.getElements();
			if(elements != null && elements.size() != 0)
				isEmpty = false;
		}
		
		return isEmpty;
	}
	
	private boolean mustBeLinkedToPrevious(FormatInfo format)
	{
		boolean mustBeLinked = false;
		if(format != null)
		{
			Property propSameAsPrevious = PropertyUtils.findPropertyDeep(format, "same as previous");
			if (propSameAsPrevious != null)
			{
				String value = propSameAsPrevious.getValue().getRawValue();
				if(value != null && value.length() != 0)
					if(value.equals("true"))
						mustBeLinked = true;
			}
		}	
		return mustBeLinked;
	}
	
	public void endPageHeader(FormatInfo format)
	{
		MasterPage masterPageCurrent = session.getMasterPages().get(session.getCurrentMasterPageName());
		boolean headerIsEmpty = false;
		Element headerTemplateElement = null;
		
		if(masterPageCurrent != null)
		{
			headerTemplateElement = masterPageCurrent.getHeader();
			headerIsEmpty = currentElementIsEmpty(headerTemplateElement);
		} 
		
		// pop the formats pushed for the header
		popFromFormatsStack();
		
		boolean mustBeLinked = false;
		if (headerTemplateElement != null)
			mustBeLinked = mustBeLinkedToPrevious(headerTemplateElement.getFormatInfo());
		
		// The header is linked to the previous section only when the template header has no
		// elements and its own "same as previous" is "true". With no current master page nothing
		// is linked.
		if( headerIsEmpty && (mustBeLinked == true))
		{
			try 
			{
				// This cast assumes the builder is still inside the header story opened by
				// beginPageHeader. A failure is logged under 3188 and the header stays unlinked.
				HeaderFooter headerWord  = (HeaderFooter) docBuilder.getCurrentStory();
				headerWord.isLinkedToPrevious(true);
			}
			catch (Exception e) 
			{
				RPELog.getInstance().logMessage("3188", null, e, Messages.getInstance());
			}	
		}
		
		try {
			if (curNodeInDocument != null)
			{
				docBuilder.moveTo(curNodeInDocument);
				// Reset so that a later call without a saved position falls back to the last body
				// paragraph.
				curNodeInDocument = null;
			} 
			else
				docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3287", null, e, Messages.getInstance());
		} 
	}
	
	/**
     * Call when start page footer content. Draws footer on the page.
     * 
     * @param format Formatting information.
     */
	public void beginPageFooter(FormatInfo format) {
		
		// The lookup may find no master page, and then both flags below keep their defaults.
		MasterPage masterPageCurrent = session.getMasterPages().get(session.getCurrentMasterPageName());
		boolean templateFooterIsEmpty = false;
		Element footerTemplateElement = null;
		if (masterPageCurrent != null) {
			footerTemplateElement = masterPageCurrent.getFooter();
			templateFooterIsEmpty = currentElementIsEmpty(footerTemplateElement);
		}

		// An existing footer is cleared only when this flag is false. With no master page under
		// the current name the flag stays false, so the footer is cleared then too. With an empty
		// template footer the existing content is kept, and endPageFooter may link that footer to
		// the previous section.
		if (!templateFooterIsEmpty) {
			HeaderFooter footer = null;
			try {
				footer = docBuilder.getCurrentSection().getHeadersFooters().getByHeaderFooterType(HeaderFooterType.FOOTER_PRIMARY);
			} catch (Exception e1) {
				RPELog.getInstance().logMessage("3505", null, e1, Messages.getInstance());
			}

			// Only a composite footer that already holds content is emptied.
			if (footer != null && footer.isComposite() && currentNodeHasContent(footer)) {
				// strip off content already present in the footer
				try {
					footer.removeAllChildren();
				} catch (Exception e) {
					RPELog.getInstance().logMessage("3503", null, e, Messages.getInstance());
				}
			}
		}
		
		try {
			
			// remember the current node so we can come back to it after the footer
			Node curNode = docBuilder.getCurrentNode();
			// getCurrentNode returns null when the cursor sits at the end of a paragraph, so the
			// paragraph itself then serves as the point to return to.
			if (curNode == null) {
				curNode = docBuilder.getCurrentParagraph();
			}
			curNodeInDocument = curNode;
			
			// moveToHeaderFooter works on the builder's current section, so the builder is first
			// put on the last paragraph of the last section; the footer written is always the
			// primary footer of that section.
			docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			docBuilder.moveToHeaderFooter(HeaderFooterType.FOOTER_PRIMARY);
			
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3288", null, e, Messages.getInstance());
		}
		
		// Footer formatting is applied only after the builder has entered the footer, so it
		// reaches footer content rather than the body.
		handleContextFormats(OutputElementType.footer);
		writeFormatting(OutputElementType.footer, format, null);

		documentHasContent = true;
		// Any region position saved from earlier content is dropped on entering the footer.
		curNodeForRegions = null;
	}

	/**
     * Call when end page footer content.
     * 
     * @param format Formatting information.
     */
	public void endPageFooter(FormatInfo format) {
		
		MasterPage masterPageCurrent = session.getMasterPages().get(session.getCurrentMasterPageName());
		boolean footerIsEmpty = false;
		Element footerTemplateElement = null;
		if (masterPageCurrent != null) {
			footerTemplateElement = masterPageCurrent.getFooter();
			footerIsEmpty = currentElementIsEmpty(footerTemplateElement);
		}

		boolean mustBeLinked = false;
		if (footerTemplateElement != null) {
			mustBeLinked = mustBeLinkedToPrevious(footerTemplateElement.getFormatInfo());
		}

		// Linking needs both an empty template footer and a format that asks for it; a footer with
		// template content is not linked here.
		if (footerIsEmpty && mustBeLinked) {

			try {
				// link the footer to the previous section through the current story
				HeaderFooter footerWord = (HeaderFooter) docBuilder.getCurrentStory();
				footerWord.isLinkedToPrevious(true);
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3189", null, e, Messages.getInstance());
			}
			try {
				// go back to the main document
				docBuilder.moveToDocumentEnd();
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3190", null, e, Messages.getInstance());
			}
		}

		// Runs whether or not the footer was linked, before the builder leaves the footer.
		popFromFormatsStack();
		
		// The saved node is used once and then cleared. Without one, the builder goes to the last
		// paragraph of the last section.
		try {
			if (curNodeInDocument != null) {
				docBuilder.moveTo(curNodeInDocument);
				curNodeInDocument = null;
			} else {
				docBuilder.moveTo(doc.getLastSection().getBody().getLastParagraph());
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3289", null, e, Messages.getInstance());
		}
		
		// reset the flag so we can do the first node test for numbered lists again
		firstListDetail = true;
	}

	/**
	 * Handles "bottomBorderColor" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleBottomBorderColorProperty(OutputElementType element, String value) {
		
		// A null color leaves every border unchanged and is not logged.
		Color color = getColor(value);
		if (color == null) { 
			return; 
		}
		
		try {
			
			// Rows and tables both set the builder's row format, which applies to the rows the
			// builder creates after this call.
			if (element == OutputElementType.row) {
	            docBuilder.getRowFormat().getBorders().getBottom().setColor(color);
			}
			else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getBottom().setColor(color);
	        }
			else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getBottom().setColor(color);
	        }
			else if (element == OutputElementType.paragraph)
	        {
				docBuilder.getParagraphFormat().getBorders().getBottom().setColor(color);
				
				// Only paragraph settings are also passed to the current formats stack. Rows,
				// cells and tables change only the builder.
				handleParagraphProperty(getCurrentFormatsStack(), "bottom border color", value);
	        }
			
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3410", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "bottomBorderStyle" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleBottomBorderStyleProperty(OutputElementType element, String value) {
		
		// A style of -1 leaves every border unchanged and is not logged.
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1) {
			return;
		}
		
		try {
			
			if (element == OutputElementType.row) {
	            docBuilder.getRowFormat().getBorders().getBottom().setLineStyle(borderStyle);
			}
			else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getBottom().setLineStyle(borderStyle);
	        }
			else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getBottom().setLineStyle(borderStyle);
	        }
			else if (element == OutputElementType.paragraph)
	        {
				docBuilder.getParagraphFormat().getBorders().getBottom().setLineStyle(borderStyle);

				handleParagraphProperty(getCurrentFormatsStack(), "bottom border style", value);
	        }
			
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3414", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "bottomBorderWidth" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleBottomBorderWidthProperty(OutputElementType element, String value) {
		
		// Unparsable text falls back to -1.0 and is ignored like any negative width, while zero is
		// accepted. Widths above 30 are capped, so "45" becomes 30.0.
		double borderWidth = NumberUtils.parseDouble(value, -1.0);
        if (borderWidth < 0.0) {
            return;
        }
        
        if (borderWidth > 30.0)
        {
            borderWidth = 30.0;
        }
        
        try {
        	
			if (element == OutputElementType.row) {
	            docBuilder.getRowFormat().getBorders().getBottom().setLineWidth(borderWidth);
			}
			else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getBottom().setLineWidth(borderWidth);
	        }
			else if (element == OutputElementType.table)
	        {
				docBuilder.getRowFormat().getBorders().getBottom().setLineWidth(borderWidth);
	        }
			else if (element == OutputElementType.paragraph)
	        {
				docBuilder.getParagraphFormat().getBorders().getBottom().setLineWidth(borderWidth);

				// The paragraph setting is recorded with the original value string, not the capped
				// number, so "45" is recorded while 30.0 is applied.
				handleParagraphProperty(getCurrentFormatsStack(), "bottom border width", value);
	        }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3418", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "leftBorderColor" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleLeftBorderColorProperty(OutputElementType element, String value) {
		
		Color color = getColor(value);
		if (color == null) { 
			return; 
		}
		
		try {
 	        
 	        if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getLeft().setColor(color);
	        } 
 	        else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getLeft().setColor(color);
	        } 
 	        else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getLeft().setColor(color);
	        } 
 	        else if (element == OutputElementType.paragraph)
	        {
				docBuilder.getParagraphFormat().getBorders().getLeft().setColor(color);
				
				handleParagraphProperty(getCurrentFormatsStack(), "left border color", value);
	        }

		} catch (Exception e) {
			RPELog.getInstance().logMessage("3412", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "leftBorderMargin" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleLeftBorderMarginProperty(OutputElementType element, String value) {

		// Unparsable or negative text is ignored and values are capped at 1000, so "1200" becomes
		// 1000.0. Tables take the margin as row left indent, paragraphs as paragraph left indent,
		// and other elements are ignored.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0.0) { 
			return; 
		}
		if (val > 1000.0)
        {
            val = 1000.0;
        }
		
		try {
			
			if (element == OutputElementType.table) {
				docBuilder.getRowFormat().setLeftIndent(val);
			}
			else if (element == OutputElementType.paragraph) {
				docBuilder.getParagraphFormat().setLeftIndent(val);
				handleParagraphProperty(getCurrentFormatsStack(), "left border margin", value);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3424", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "leftBorderStyle" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleLeftBorderStyleProperty(OutputElementType element, String value) {

		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1) { 
			return; 
		}
		
		try {
			
			if (element == OutputElementType.row) {
	            docBuilder.getRowFormat().getBorders().getLeft().setLineStyle(borderStyle);
			} else if (element == OutputElementType.cell) {
	            docBuilder.getCellFormat().getBorders().getLeft().setLineStyle(borderStyle);
	        } else if (element == OutputElementType.table) {
				docBuilder.getRowFormat().getBorders().getLeft().setLineStyle(borderStyle);
	        } else if (element == OutputElementType.paragraph) {
				docBuilder.getParagraphFormat().getBorders().getLeft().setLineStyle(borderStyle);
				
				handleParagraphProperty(getCurrentFormatsStack(), "left border style", value);
	        }
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3416", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "leftBorderWidth" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleLeftBorderWidthProperty(OutputElementType element, String value) {

		// Same width rule as the bottom border: ignored below zero or when unparsable, capped at
		// 30.
		double borderWidth = NumberUtils.parseDouble(value, -1.0);
        if (borderWidth < 0.0) { 
        	return; 
        }
        if (borderWidth > 30.0)
        {
        	borderWidth = 30.0;
        }
        
        try {
        	
        	if (element == OutputElementType.row) {
	            docBuilder.getRowFormat().getBorders().getLeft().setLineWidth(borderWidth);
			} else if (element == OutputElementType.cell) {
	            docBuilder.getCellFormat().getBorders().getLeft().setLineWidth(borderWidth);
	        } else if (element == OutputElementType.table) {
				docBuilder.getRowFormat().getBorders().getLeft().setLineWidth(borderWidth);
	        } else if (element == OutputElementType.paragraph) {
				docBuilder.getParagraphFormat().getBorders().getLeft().setLineWidth(borderWidth);
				
				handleParagraphProperty(getCurrentFormatsStack(), "left border width", value);
	        }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3420", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "rightBorderColor" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleRightBorderColorProperty(OutputElementType element, String value) {
		
		Color color = getColor(value);
		if (color == null) { 
			return; 
		}
		
		try {

        	if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setColor(color);
	        }
        	else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getRight().setColor(color);
	        }
        	else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setColor(color);
	        }
        	else if (element == OutputElementType.paragraph)
	        {
	            docBuilder.getParagraphFormat().getBorders().getRight().setColor(color);
	            
	            handleParagraphProperty(getCurrentFormatsStack(), "right border color", value);
	        }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3413", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "rightBorderMargin" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleRightBorderMarginProperty(OutputElementType element, String value) {
		
		// Same rule as the left margin: ignored below zero or when unparsable, capped at 1000.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0.0) { 
			return; 
		}
		if (val > 1000.0)
        {
			val = 1000.0;
        }
		
		try {

			// only paragraphs take a right margin
			if (element == OutputElementType.paragraph) {
		        docBuilder.getParagraphFormat().setRightIndent(val);
		        handleParagraphProperty(getCurrentFormatsStack(), "right border margin", value);
			}
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3425", null, e, Messages.getInstance());
		}
	}

	/**
	 * Handles "rightBorderStyle" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleRightBorderStyleProperty(OutputElementType element, String value) {
		
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1) { 
			return; 
		}
		
		try {

        	if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setLineStyle(borderStyle);
	        } 
        	else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getRight().setLineStyle(borderStyle);
	        } 
        	else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setLineStyle(borderStyle);
	        } 
        	else if (element == OutputElementType.paragraph)
	        {
	            docBuilder.getParagraphFormat().getBorders().getRight().setLineStyle(borderStyle);
	            
	            handleParagraphProperty(getCurrentFormatsStack(), "right border style", value);
	        }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3417", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "rightBorderWidth" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleRightBorderWidthProperty(OutputElementType element, String value) {
		
		// Same width rule as the bottom border: ignored below zero or when unparsable, capped at
		// 30.
		double borderWidth = NumberUtils.parseDouble(value, -1.0);
        if (borderWidth < 0.0) { 
        	return; 
        }
        
        if (borderWidth > 30.0) {
        	borderWidth = 30.0;
        }

        try {

        	if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setLineWidth(borderWidth);
	        }
        	else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getRight().setLineWidth(borderWidth);
	        }
        	else if (element == OutputElementType.table)
	        {
	            docBuilder.getRowFormat().getBorders().getRight().setLineWidth(borderWidth);
	        }
        	else if (element == OutputElementType.paragraph)
	        {
	            docBuilder.getParagraphFormat().getBorders().getRight().setLineWidth(borderWidth);
	            
	            handleParagraphProperty(getCurrentFormatsStack(), "right border width", value);
	            
	        }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3421", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "allBordersColor" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleAllBordersColorProperty(OutputElementType element, String value) {
		
		Color color = getColor(value);
		if (color == null) { 
			return; 
		}
		
		try {
			
        	if (element.equals(OutputElementType.row)) {
	            docBuilder.getRowFormat().getBorders().setColor(color);
	        } else if (element.equals(OutputElementType.cell)) {
	            docBuilder.getCellFormat().getBorders().setColor(color);
	        } else if (element.equals(OutputElementType.table)) {	        	
	            // For tables the four outer sides are set one at a time on the row format. The
	            // collection-wide setter used for rows and cells is not used here, so other
	            // borders the collection holds keep their settings.
	            docBuilder.getRowFormat().getBorders().getBottom().setColor(color);
	            docBuilder.getRowFormat().getBorders().getLeft().setColor(color);
	            docBuilder.getRowFormat().getBorders().getRight().setColor(color);
	            docBuilder.getRowFormat().getBorders().getTop().setColor(color);
		    } else if (element.equals(OutputElementType.paragraph)) {
	            docBuilder.getParagraphFormat().getBorders().setColor(color);
	            
	            handleParagraphProperty(getCurrentFormatsStack(), "all borders color", value);
		    } else if (element == OutputElementType.text) {
				// Text borders are handled only by the all-borders handlers, through the font
				// border; single-side handlers ignore text.
				docBuilder.getFont().getBorder().setColor(color);
			}
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3426", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "topBorderColor" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleTopBorderColorProperty(OutputElementType element, String value) {
		
		Color color = getColor(value);
		if (color == null) { 
			return; 
		}
		
		try {
			
			if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getTop().setColor(color);
	        }
			else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getTop().setColor(color);
	        }
			else if (element == OutputElementType.table)
		    {
		        docBuilder.getRowFormat().getBorders().getTop().setColor(color);
		    }
			else if (element == OutputElementType.paragraph)
		    {
		        docBuilder.getParagraphFormat().getBorders().getTop().setColor(color);
		        
		        handleParagraphProperty(getCurrentFormatsStack(), "top border color", value);
		    }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3411", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "allBordersStyle" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleAllBordersStyleProperty(OutputElementType element, String value) {
		
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1) { 
			return; 
		}
		
		try {
			
			if (element.equals(OutputElementType.row)) {
	            docBuilder.getRowFormat().getBorders().setLineStyle(borderStyle);
	        } else if (element.equals(OutputElementType.cell)) {
	            docBuilder.getCellFormat().getBorders().setLineStyle(borderStyle);
	        } else if (element.equals(OutputElementType.table)) {
	            // Same side-by-side rule as for the table border color: only the outer four sides
	            // get the style.
	            docBuilder.getRowFormat().getBorders().getBottom().setLineStyle(borderStyle);
	            docBuilder.getRowFormat().getBorders().getLeft().setLineStyle(borderStyle);
	            docBuilder.getRowFormat().getBorders().getRight().setLineStyle(borderStyle);
	            docBuilder.getRowFormat().getBorders().getTop().setLineStyle(borderStyle);
	        } else if (element.equals(OutputElementType.paragraph)) {
	            docBuilder.getParagraphFormat().getBorders().setLineStyle(borderStyle);
	            
	            handleParagraphProperty(getCurrentFormatsStack(), "all borders style", value);
	        } else if (element == OutputElementType.text) {
	        	docBuilder.getFont().getBorder().setLineStyle(borderStyle);
		    }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3428", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "topBorderStyle" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleTopBorderStyleProperty(OutputElementType element, String value) {
		
		int borderStyle = getBorderStyle(value);
		if (borderStyle == -1) { 
			return; 
		}
		
		try {
			
			if (element == OutputElementType.row)
	        {
	            docBuilder.getRowFormat().getBorders().getTop().setLineStyle(borderStyle);
	        }
			else if (element == OutputElementType.cell)
	        {
	            docBuilder.getCellFormat().getBorders().getTop().setLineStyle(borderStyle);
	        }
			else if (element == OutputElementType.table)
		    {
		        docBuilder.getRowFormat().getBorders().getTop().setLineStyle(borderStyle);
		    }
			else if (element == OutputElementType.paragraph)
		    {
		        docBuilder.getParagraphFormat().getBorders().getTop().setLineStyle(borderStyle);
		        
		        handleParagraphProperty(getCurrentFormatsStack(), "top border style", value);
		    }
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3415", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "allBordersMargin" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleAllBordersMarginProperty(OutputElementType element, String value) {
		
		// An unparsable or negative value is ignored and values are capped at 1500. Example: "20"
		// sets space before, space after, left indent and right indent all to 20, while "2000"
		// sets them to 1500.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0.0) { 
			return; 
		}
		if (val > 1500) {
			val = 1500;
		}

		try {
			
			if (element.equals(OutputElementType.paragraph)) {
		        docBuilder.getParagraphFormat().setSpaceBefore(val);
		        docBuilder.getParagraphFormat().setRightIndent(val);
		        docBuilder.getParagraphFormat().setLeftIndent(val);
		        docBuilder.getParagraphFormat().setSpaceAfter(val);
		        
		        handleParagraphProperty(getCurrentFormatsStack(), "all borders margin", value);
		    }

        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3429", null, e, Messages.getInstance());
        }
	}

	/**
	 * Handles "topBorderMargin" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleTopBorderMarginProperty(OutputElementType element, String value) {
		
		// Same parsing rule with a cap of 1500. There is no try block here, so a failure from the
		// builder reaches the caller.
		double val = NumberUtils.parseDouble(value, -1.0);
		if (val < 0.0) {
			return; 
		}
		if (val > 1500) {
			val = 1500;		
		}
		
		// only paragraphs take a top margin
		if (element == OutputElementType.paragraph) {
			docBuilder.getParagraphFormat().setSpaceBefore(val);
			
			handleParagraphProperty(getCurrentFormatsStack(), "top border margin", value);
		}
	}

	/**
	 * Handles "allBordersWidth" property.
	 * 
	 * @param element - Element to apply formatting
	 * @param value - Property value
	 */
	public void handleAllBordersWidthProperty(OutputElementType element, String value) {
		
		// Same width rule as the bottom border: ignored below zero or when unparsable, capped at
		// 30.
		double borderWidth = NumberUtils.parseDouble(value, -1.0);
		if (borderWidth < 0.0) { 
			return; 
		}
		
        if (borderWidth > 30.0) {
        	borderWidth = 30.0;
        }

        try {
			
        	if (element.equals(OutputElementType.row)) {
	            docBuilder.getRowFormat().getBorders().setLineWidth(borderWidth);
	        } else if (element.equals(OutputElementType.cell)) {
	            docBuilder.getCellFormat().getBorders().setLineWidth(borderWidth);
	        } else if (element.equals(OutputElementType.table)) {
	    		// Same side-by-side rule as for the table border color: only the outer four sides
	    		// get the width.
	    		docBuilder.getRowFormat().getBorders().getBottom().setLineWidth(borderWidth);
	    		docBuilder.getRowFormat().getBorders().getLeft().setLineWidth(borderWidth);
	    		docBuilder.getRowFormat().getBorders().getRight().setLineWidth(borderWidth);
	    		docBuilder.getRowFormat().getBorders().getTop().setLineWidth(borderWidth);
		    } else if (element.equals(OutputElementType.paragraph)) {
	            docBuilder.getParagraphFormat().getBorders().setLineWidth(borderWidth);

	            handleParagraphProperty(getCurrentFormatsStack(), "all borders width", value);
		    } else if (element == OutputElementType.text) {
		    	docBuilder.getFont().getBorder().setLineWidth(borderWidth);
			}
        } catch (Exception e) {
        	RPELog.getInstance().logMessage("3427", null, e, Messages.getInstance());
        }
	}

  private class Dimensions {
    public double left = 0.0;
    public double right = 0.0;
    public double top = 0.0;
    public double bottom = 0.0;
  }
  private class DefaultRowFormat {
    /**
     * Row padding captured when this object is built. apply restores it after resetRowFormatting
     * clears the row format. If reading fails, the values not yet read stay 0.0.
     */
    private Dimensions padding = new Dimensions();
    public DefaultRowFormat(DocumentBuilder builder) {
      try {
        padding.top = docBuilder.getRowFormat().getTopPadding(); 
        padding.bottom = docBuilder.getRowFormat().getBottomPadding();
        padding.left = docBuilder.getRowFormat().getLeftPadding();
        padding.right = docBuilder.getRowFormat().getRightPadding();
      } catch (Exception e) {
        RPELog.getInstance().logMessage("3184", null, e, Messages.getInstance());
      }
    }
    public void apply(DocumentBuilder builder) {
      docBuilder.getRowFormat().setTopPadding(padding.top);
      docBuilder.getRowFormat().setBottomPadding(padding.bottom);
      docBuilder.getRowFormat().setLeftPadding(padding.left);
      docBuilder.getRowFormat().setRightPadding(padding.right);
    }
  }

    public void handleTopBorderWidthProperty(OutputElementType elementType, String val) {
    // Unparsable input gives -1, so both bad and negative widths leave the borders unchanged.
    // Larger widths are capped at 30, so "45" becomes 30.
    double width = NumberUtils.parseDouble(val, -1);
    if (width < 0)
      return;
    if (width > 30)
      width = 30;
    try {
      if (elementType == OutputElementType.row) {
        docBuilder.getRowFormat().getBorders().getTop().setLineWidth(width);
      } else if (elementType == OutputElementType.cell) {
        docBuilder.getCellFormat().getBorders().getTop().setLineWidth(width);
      } else if (elementType == OutputElementType.table) {
        // A table's top border is set on the row format, the same as for a row.
        docBuilder.getRowFormat().getBorders().getTop().setLineWidth(width);
      } else if (elementType == OutputElementType.paragraph) {
        docBuilder.getParagraphFormat().getBorders().getTop().setLineWidth(width);
        // Paragraph borders are also recorded on the current formats stack, so they are reapplied
        // to later paragraphs.
        handleParagraphProperty(getCurrentFormatsStack(), "top border width", val);
      }
    } catch (Exception e) {
      RPELog.getInstance().logMessage("3419", null, e, Messages.getInstance());
    }
  }

    /**
   * Adds named styles to the resulting document.
   */
  private void processStyles(Template template) {
    if (template.getStyles() == null)
      return;
    Iterator<com.ibm.rational.rpe.common.template.model.Style> it = template.getStyles()
        .iterator();
    while (it.hasNext()) {
      com.ibm.rational.rpe.common.template.model.Style style = it.next();
      FormatInfo s = style.getFormatInfo();
      if (s == null)
        continue;
      boolean external = false;

      for (Iterator<Feature> iterator = s.getFeatures().iterator(); iterator.hasNext();) {
        Feature format = iterator.next();
        if (!format.getTag().equals("style")) {
          continue;
        }
        // Only features tagged "style" are checked. The first one without a "style location" ends
        // the scan. Any one that has it marks the style as external, and external styles are not
        // created here.
        java.util.List<Property> properties = PropertyUtils.findPropertiesByName(format, "style location");
        if (properties.size() == 0)
          break;
        else
          external = true;
      }
      if (!external)
        createStyle(style.getId(), style.getFormatInfo());
    }
  }

  private void resetCellFormatting() {
    // Clearing removes all cell formatting, so the stored defaults are reapplied. defCellFormat
    // must be set before this is called.
    docBuilder.getCellFormat().clearFormatting();
    defCellFormat.apply(docBuilder);
  }
  
  private void resetRowFormatting() {
    // defRowFormat must be set before this is called.
    docBuilder.getRowFormat().clearFormatting();
    defRowFormat.apply(docBuilder);
  }
  
  public void beginContainer(FormatInfo formatInfo) {
    writeFormatting(OutputElementType.container, formatInfo, null);
    currentElementType = OutputElementType.container;
  }

  public void endContainer(FormatInfo formatInfo) {
    currentElementType = OutputElementType.unknown;
    // Reset to unknown so that the following element sees a container as the previous element.
    previousElementType = OutputElementType.container;
  }

  private void writeWordDefaultBorderAndMarginSettings() {
    docBuilder.getPageSetup().setBorderDistanceFrom(1);
    try {
      docBuilder.getPageSetup().getBorders().setDistanceFromText(24);
    } catch (Exception e) {
      // Unlike most failures in this driver, this one is rethrown rather than logged.
      throw new OutputException(Messages.getInstance().getMessage("output.word.error"), e);
    }
    // 72 points on every side, a one-inch margin, is the baseline before template values are
    // applied.
    docBuilder.getPageSetup().setBottomMargin(72);
    docBuilder.getPageSetup().setLeftMargin(72);
    docBuilder.getPageSetup().setRightMargin(72);
    docBuilder.getPageSetup().setTopMargin(72);
  }
  public void writeSectionFormat(FormatInfo formatInfo, String masterPageType) {
    // When the last section is still the stylesheet section and already has body text, a fresh
    // section is started so the new page setup does not change that text.
    if (lastStylesheetSection != null && lastStylesheetSection.equals(doc.getLastSection())
        && lastStylesheetSectionHasTextInBody) {
        insertSection();
    }
    // With no master-page flow, a master page equal to the previous one keeps the current page
    // setup untouched.
    if (session.getMasterPagesFlow().size() == 0) {
      if (hasMPSameAsPrevious(masterPageType))
        return;
    }
    
    // Order matters: clear the page setup, apply the Word defaults, then parse the template format
    // so its values override the defaults.
    docBuilder.getCurrentSection().getPageSetup().clearFormatting();
    writeWordDefaultBorderAndMarginSettings();
    DriverHelpers.parseFormat(OutputElementType.unknown, formatInfo, this, null);
  }


  private int getPageBreakType(String breakType) {
    if (breakType.equals("column")) {
      return BreakType.COLUMN_BREAK;
    }
    else if (breakType.equals("page")) {
      return BreakType.PAGE_BREAK;
    }
    else {
      return -1;
    }
  }
  
  private int getSectionBreakType(String breakType) {
    if (breakType.equals("even page")) {
      return BreakType.SECTION_BREAK_EVEN_PAGE;
    }
    else if (breakType.equals("odd page")) {
      return BreakType.SECTION_BREAK_ODD_PAGE;
    }
    else if (breakType.equals("continuous")) {
      return BreakType.SECTION_BREAK_CONTINUOUS;
    }
    else if (breakType.equals("new column")) {
      return BreakType.SECTION_BREAK_NEW_COLUMN;
    }
    else if (breakType.equals("new page")) {
      return BreakType.SECTION_BREAK_NEW_PAGE;
    }
    else {
      return -1;
    }
  }
  
  public void beginPageBreak(FormatInfo formatInfo) {
    Property prop = PropertyUtils.findPropertyDeep(formatInfo, "page break type");
    String breakType = "page";
    if (prop != null) {
      breakType = prop.getValue().getRawValue();
    }
    // An unknown type gives -1, and then nothing is inserted. documentHasContent is still set.
    int brkType = getPageBreakType(breakType);
    try {
      if (brkType != -1) {
        // A paragraph break is inserted first, so the page or column break starts on a fresh
        // paragraph.
        docBuilder.insertBreak(BreakType.PARAGRAPH_BREAK);
        docBuilder.insertBreak(brkType);
      }
    } catch (Exception e) {
      RPELog.getInstance().logMessage("3182", null, e, Messages.getInstance());
    }
    documentHasContent = true;
  }

  public void beginSectionBreak(FormatInfo formatInfo) {
    Property propSBType = PropertyUtils.findPropertyDeep(formatInfo, "section break type");
    String breakType = "new page";
    if (propSBType != null) {
      breakType = propSBType.getValue().getRawValue();
    }
    int brkType = getSectionBreakType(breakType);
    // The break is inserted before the section bookkeeping, so the current section used below is
    // the newly started one.
    try {
      docBuilder.insertBreak(brkType);
      
      if (brkType != -1) {
        MultiPartMode mode;
        if((mode = getMultiPartMode()) != MultiPartMode.NONE) {
          // Sections are numbered only in a multi-part mode. The map key is the section object
          // just created by the break.
          currentSectionIndex++;
          //set the current section index
          sectionIndexes.put(docBuilder.getCurrentSection(), new Integer(currentSectionIndex));
          if (mode == MultiPartMode.DYNAMIC) {
            try {
              serializeSectionsDynamic(docBuilder.getCurrentSection());
            } catch (Exception e) {
              RPELog.getInstance().logMessage("3131", null, e, Messages.getInstance());
            }
          } 
        }
        //set same as previous property
        Property propSameAsPrevious = PropertyUtils.findPropertyDeep(formatInfo, "same as previous");
        if (propSameAsPrevious != null) {
          String value = propSameAsPrevious.getValue().getRawValue();
          if (value != null && value.length() != 0) {
            // "true" links headers and footers to the previous section. "false" unlinks them and
            // clears the new section's page setup. Any other value leaves both unchanged.
            if (value.equals("true")) {
              if ((docBuilder.getCurrentSection() != null) && (docBuilder.getCurrentSection().getHeadersFooters() != null))
                docBuilder.getCurrentSection().getHeadersFooters().linkToPrevious(true);
            } else if (value.equals("false")) {
              //setting the new section to break from previous section -> new header/footers!
              if ((docBuilder.getCurrentSection() != null) && (docBuilder.getCurrentSection().getHeadersFooters() != null))
                docBuilder.getCurrentSection().getHeadersFooters().linkToPrevious(false);
              
              docBuilder.getCurrentSection().getPageSetup().clearFormatting();
            }
          }
        }
      }
    } catch (Exception e) {
      RPELog.getInstance().logMessage("3183", null, e, Messages.getInstance());
    }
    documentHasContent = true;
  }
  
  public void endPageBreak(FormatInfo formatInfo) {
    previousElementActsLikeAParagraph = false;
  }
  
  public void endSectionBreak(FormatInfo formatInfo) {
    previousElementActsLikeAParagraph = false;
  }
  
  //---------------------------------------------------------------------------
  // beginNewLine(FormatInfo)
  //---------------------------------------------------------------------------

  public void beginNewLine(FormatInfo formatInfo) {
    try {
      Property softCRProp = PropertyUtils.findPropertyDeep(formatInfo, "soft CR");
      if(softCRProp != null) {
        // A soft CR stays inside the current paragraph. It returns early, so list, style and
        // stacked formats are not reset.
        if(PropertyUtils.getPropertyRawValue(softCRProp, "").equals("true")) {
          docBuilder.write(ControlChar.LINE_BREAK);
          return;
        }
      }
      docBuilder.writeln();
      
      try {
        // Leaving a numbered paragraph switches the list back to defList and drops the reference,
        // so the next paragraph is not numbered.
        if(docBuilder.getListFormat() != null &&
                listNumberedParagraphs != null && docBuilder.getListFormat().getList() == listNumberedParagraphs){
          docBuilder.getListFormat().setList(defList);
          listNumberedParagraphs =null;
        }
      } catch(Exception e) {
        RPELog.getInstance().logMessage("3430", null, e, Messages.getInstance());  
        return;
      }
      
      //apply the paragraph style
      docBuilder.getParagraphFormat().clearFormatting();
      Style style = doc.getStyles().get("Normal");
      if (style != null) {
        docBuilder.getParagraphFormat().setStyle(style);
      }
      docBuilder.clearRunAttrs();
      int indent = session.getIndent();
      if(indent > 0) {
        mustWriteDoorsIndentForText = true;
      }
    } catch(Exception e) {
      RPELog.getInstance().logMessage("3431", null, e, Messages.getInstance());
      // Early returns on failure skip applyStackFormats, and documentHasContent is left unchanged.
      return;
    }
    applyStackFormats(getCurrentFormatsStack(), OutputElementType.paragraph);
    documentHasContent = true;
  }

  //---------------------------------------------------------------------------
  // endNewLine(FormatInfo)
  //---------------------------------------------------------------------------

  public void endNewLine(FormatInfo formatInfo) {
    previousElementActsLikeAParagraph = false;
    currentElementType = OutputElementType.unknown;
    // This records that the last element was a line break, for the next element's context
    // handling.
    previousElementType = OutputElementType.line_break;
  }

  private void putCaptionLabel(FormatInfo formatInfo) {
    Property propLabel = PropertyUtils.findPropertyDeep(formatInfo, "field label");
    if (propLabel == null || propLabel.getValue() == null)
      return;
    String label = propLabel.getValue().getRawValue();
    if (label == null || label.length() == 0)
      return;
    try {
      if(isBidi) {
        this.handleBIDI(label, docBuilder.getFont(), docBuilder.getParagraphFormat());
      }
      // The label is preceded by three spaces to separate it from the caption's field. BIDI
      // handling is applied before writing.
      docBuilder.write("   " + label);
    } catch (Exception e) {
      RPELog.getInstance().logMessage("3432", null, e, Messages.getInstance());
      return;
    }
  }

  public void beginFigureCaption(FormatInfo formatInfo) {
    handleContextFormats(OutputElementType.field);
    writeFormatting(OutputElementType.field, formatInfo, null);
    currentElementType = OutputElementType.field;
    putCaptionLabel(formatInfo);
    documentHasContent = true;
  }

  public void endFigureCaption(FormatInfo formatInfo) {
    currentElementType = OutputElementType.unknown;
    previousElementType = OutputElementType.field;
  }

  public void beginTableCaption(FormatInfo formatInfo) {
    handleContextFormats(OutputElementType.field);
    writeFormatting(OutputElementType.field, formatInfo, null);
    currentElementType = OutputElementType.field;
    putCaptionLabel(formatInfo);
    documentHasContent = true;
  }

  public void endTableCaption(FormatInfo formatInfo) {
    currentElementType = OutputElementType.unknown;
    previousElementType = OutputElementType.field;
  }
  
  public void beginTableOfFigures(FormatInfo formatInfo) {
    // The table of contents is built before the element formatting is written.
    buildToc(formatInfo);
    writeFormatting(OutputElementType.table_of_figures, formatInfo, null);
    documentHasContent = true;
  }

  public void endTableOfFigures(FormatInfo formatInfo) {}

  public void beginTableOfTables(FormatInfo formatInfo) {
    buildToc(formatInfo);
    writeFormatting(OutputElementType.table_of_tables, formatInfo, null);
    documentHasContent = true;
  }

  public void endTableOfTables(FormatInfo formatInfo) {}
  
  public void beginIndent(FormatInfo formatInfo) {
    mustWriteDoorsIndentForText = true;
    Property propLeftIndent = PropertyUtils.findPropertyDeep(formatInfo, "left indent");
    Property propFirstLineIndent = PropertyUtils.findPropertyDeep(formatInfo, "first line indent");
    String leftIndent = "";
    String firstLineIndent = "";
    // Indents are kept as raw strings. A missing property gives "".
    if(propLeftIndent != null && propLeftIndent.getValue() != null) {
      leftIndent = propLeftIndent.getValue().getRawValue();      
    }
    if(propFirstLineIndent != null && propFirstLineIndent.getValue() != null) {
      firstLineIndent = propFirstLineIndent.getValue().getRawValue();      
    }
    // Each beginIndent must be paired with an endIndent. An unpaired endIndent pops an empty stack
    // and throws EmptyStackException.
    indentsDataStack.push(new IndentData(firstLineIndent, leftIndent));
  }
  
  public void endIndent(FormatInfo formatInfo) {
    indentsDataStack.pop();
  }

  public void insertWatermark(String watermarkInfo, FormatInfo formatInfo, Boolean isTextWatermark) {
    Shape watermark = null;
    Property prop = null;
    
    // True means the text is rendered as a plain-text shape. False means watermarkInfo is loaded
    // as an image. The property names for size and rotation differ between the two modes.
    if(isTextWatermark) {
      watermark = new Shape(doc, ShapeType.TEXT_PLAIN_TEXT);
      watermark.getTextPath().setText(watermarkInfo);
      //set the font
      prop = PropertyUtils.findPropertyDeep(formatInfo, "font");
      if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
        watermark.getTextPath().setFontFamily(prop.getValue().getRawValue().trim());
      }

      //set the font color
      prop = PropertyUtils.findPropertyDeep(formatInfo, "color");
      Color watermarkColor = Color.LIGHT_GRAY;
      if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
        // A missing or unparsable color falls back to light gray.
        watermarkColor = getColor(prop.getValue().getRawValue().trim());
        if(watermarkColor == null)
          watermarkColor = Color.LIGHT_GRAY;
      }
      watermark.getFill().setColor(watermarkColor);
      watermark.setStrokeColor(watermarkColor);
      
      //set the font width
      prop = PropertyUtils.findPropertyDeep(formatInfo, "width");
    } else {
      watermark = new Shape(doc, ShapeType.IMAGE);
      try {
        watermark.getImageData().setImage(watermarkInfo);
      } catch (Exception e) {
        RPELog.getInstance().logMessage("3148", new String[]{watermarkInfo}, e, Messages.getInstance());
        return;
      }
      //set the image width
      prop = PropertyUtils.findPropertyDeep(formatInfo, "watermark width");
    }
    
    //set the width if exists
    if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
      // Parse fallbacks are used only when a value is present but not a number: width 500, height
      // 100, rotation -40.
      watermark.setWidth(NumberUtils.parseDouble(prop.getValue().getRawValue().trim(), 500));
    }

    //set the height if exists
    if(isTextWatermark) {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "height");
    } else {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "watermark height");
    }

    if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
      watermark.setHeight(NumberUtils.parseDouble(prop.getValue().getRawValue().trim(), 100));
    }

    //set the rotation of text
    if(isTextWatermark) {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "rotation");
    } else {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "watermark rotation");
    }
    if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
      watermark.setRotation(NumberUtils.parseDouble(prop.getValue().getRawValue().trim(), -40));
    }
  
    // The shape is centered on the page with no text wrapping, independent of header content.
    watermark.setRelativeHorizontalPosition(RelativeHorizontalPosition.PAGE);
    watermark.setRelativeVerticalPosition(RelativeVerticalPosition.PAGE);
    watermark.setWrapType(WrapType.NONE);
    watermark.setVerticalAlignment(VerticalAlignment.CENTER);
    watermark.setHorizontalAlignment(HorizontalAlignment.CENTER);
    
    // Create a paragraph inside the header for placing the watermark in.
    Paragraph watermarkPara = new Paragraph(doc);
    watermarkPara.appendChild(watermark);
    
    // Only sections that exist at this point receive the watermark. Sections added later do not
    // get it.
    for (Section sect : doc.getSections()) {
      // Put the watermark into the primary, first page and even page headers.
      insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_PRIMARY);
      insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_FIRST);
      insertWatermarkIntoHeader(watermarkPara, sect, HeaderFooterType.HEADER_EVEN);
    }
  }
  
  
  /**
   * Inserts the specified paragraph into a header of the specified section.
   */
  private static void insertWatermarkIntoHeader(Paragraph watermarkPara, Section sect, int headerType) {
    HeaderFooter header = sect.getHeadersFooters().getByHeaderFooterType(headerType);
    // A missing header of this type is created, so every section gets all three watermark headers.
    if (header == null) {
      header = new HeaderFooter(sect.getDocument(), headerType); 
      sect.getHeadersFooters().add(header);
    }
    // Each header receives its own deep clone, so one paragraph can be placed into many headers.
    header.appendChild(watermarkPara.deepClone(true));
  }
  private class Formats {
    private OutputElementType elementType = null;
    private FormatInfo cellFormatInfo = null;
    private FormatInfo paragraphFormatInfo = null;
    private FormatInfo childParagraphFormatInfo = null;
    private FormatInfo fontFormatInfo = null;
    private FormatInfo imageFormatInfo = null;
    private FormatInfo commonFormatInfo = null;
    private FormatInfo tableFormatInfo = null;
    private FormatInfo listFormatInfo = null;
    private FormatInfo listDetailFormatInfo = null;
    
    /**
     * Parameter order differs from field order: type, table, cell, paragraph, font, image, common,
     * list, list detail.
     */
    public Formats(OutputElementType type, FormatInfo tableFmt, FormatInfo cellFmt, FormatInfo paragraphFmt, FormatInfo fontFmt, FormatInfo imageFmt, FormatInfo commonFmt, FormatInfo listFmt, FormatInfo listDetailFmt) {
      elementType = type;
      cellFormatInfo = cellFmt;
      paragraphFormatInfo = paragraphFmt;
      fontFormatInfo = fontFmt;
      imageFormatInfo = imageFmt;
      commonFormatInfo = commonFmt;
      tableFormatInfo = tableFmt;
      listFormatInfo = listFmt;
      listDetailFormatInfo = listDetailFmt;
    }
    public FormatInfo computeChildPararaphInfo() {
      if (childParagraphFormatInfo != null)
        return childParagraphFormatInfo;
      if (paragraphFormatInfo == null)
        return null;
      
      // The result is cached after the first call. Block properties are blanked in the result of
      // copyFormatInfo, not in paragraphFormatInfo, so child paragraphs do not inherit them.
      childParagraphFormatInfo = paragraphFormatInfo.copyFormatInfo();
      Property prop = null;
      for (String propname : blockProperties) {
        prop = PropertyUtils.findPropertyDeep(childParagraphFormatInfo, propname);
        if (prop != null && prop.getValue() != null) {
          //clear the property value!
          prop.setValue(new Value("", ""));
        }
      }
      return childParagraphFormatInfo;
    }
  }
}

package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.BookmarkStart;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.License;
import com.aspose.words.List;
import com.aspose.words.ListFormat;
import com.aspose.words.Node;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.SaveOptions;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Style;
import com.aspose.words.TabStopCollection;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.defs.BuildInfo;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.SystemUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Stack;

/**
 * Holds the Aspose.Words document and builder for one output session; initializeSession must run
 * before any content is written, and finalizeSession saves the result.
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
	private class RowContent {
		public RowContent() {
		}

		private int cellsNo = 0;
	};

	private enum MultiPartMode {
		NONE, DYNAMIC, STATIC
	}

	private class TableCellsWidths {
		public TableCellsWidths(boolean fixedCellWidthInColumn) {
			this.fixedCellWidthInColumn = fixedCellWidthInColumn;
			tableCells = new ArrayList<CellData>();
		}

		boolean fixedCellWidthInColumn = true;
		ArrayList<CellData> tableCells = null;
	};

	private class HeadingListObj {
		int styleNumber = -1;
		List list = null;

		public HeadingListObj(int styleNumber, List list) {
			this.styleNumber = styleNumber;
			this.list = list;
		}
	};

	private class IndentData {
		private String firstLineIndent = "";
		private String leftIndent = "";

		public IndentData(String firstLineIndent, String leftIndent) {
			this.firstLineIndent = firstLineIndent;
			this.leftIndent = leftIndent;
		}
	};

	private static final String COM_IBM_RATIONAL_RPE_WORD_BIDI = "com.ibm.rational.rpe.word.bidi";
	private static final String COM_IBM_RATIONAL_RPE_WORD_MULTIPART = "com.ibm.rational.rpe.word.multipart";
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	protected RPEOutput output = null;
	protected String outpath = null;
	protected String extension = "doc";
	private String stylesheet = null;
	private String outputDir = null;
	private String ALTAIR_NONE_VALUE = "";
	private List listNumberedParagraphs = null;
	private List defList = null;
	private Template template = null;
	private int listLevel = 0;
	private boolean firstListDetail = true;
	private DefaultRowFormat defRowFormat = null;
	private DefaultCellFormat defCellFormat = null;
	private Shape imageShape = null;
	private Node curNodeForRegions = null;
	private Node curNodeInDocument = null;
	private OutputSession session = null;
	private Boolean isBidi = false;
	private boolean listDetailNeedCRLFOrNot = true;

	// whether the document fields are updated before saving
	protected boolean updateFields = false;

	private ArrayList<String> tocStyleNames = new ArrayList<String>();

	private Stack<RowContent> rowContentStack = new Stack<RowContent>();

	// stack for Header, Body and Footer to handle new data for each section
	private Stack<Formats> formatsStackBody = new Stack<Formats>();
	private Stack<Formats> formatsStackHeader = new Stack<Formats>();
	private Stack<Formats> formatsStackFooter = new Stack<Formats>();

	private Section lastStylesheetSection = null;
	private boolean lastStylesheetSectionHasTextInBody = false;
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList<Integer>();

	// A run object used for internal operations only
	private Run runObject = null;

	private Credential credential = null;
	private boolean documentHasContent = false;

	private TabStopCollection tabStopCollection = null;

	// stack to handle Lists for Headings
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
	private HashMap<Section, Integer> sectionIndexes = new HashMap<Section, Integer>();
	/*
	 * The paths list for the serialized parts, later included through INCLUDETEXT fields.
	 */
	private ArrayList<String> serializedParts = new ArrayList<String>();

	// delimiter characters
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
			// Seeds the index map with the first section as index 0. Both serializers look up
			// every section they save with sectionIndexes.get(...).intValue(), so any section
			// added later must also be registered or the lookup throws.
			sectionIndexes.put(docBuilder.getCurrentSection(), new Integer(currentSectionIndex));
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
		docBuilder.insertBreak(3);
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
				masterPageCurrent = (MasterPage) session.getMasterPages().get(session.getCurrentMasterPageName());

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
}

package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.BreakType;
import com.aspose.words.ControlChar;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.HorizontalAlignment;
import com.aspose.words.List;
import com.aspose.words.Paragraph;
import com.aspose.words.RelativeHorizontalPosition;
import com.aspose.words.RelativeVerticalPosition;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.ShapeType;
import com.aspose.words.Style;
import com.aspose.words.VerticalAlignment;
import com.aspose.words.WrapType;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver {

  protected Document doc = null;
  protected DocumentBuilder docBuilder = null;

  private List listNumberedParagraphs = null;
  private List defList = null;
  private DefaultRowFormat defRowFormat = null;
  private DefaultCellFormat defCellFormat = null;

  private static final String[] blockProperties;
  boolean previousElementActsLikeAParagraph = false;
  private OutputElementType currentElementType = OutputElementType.unknown;
  private OutputElementType previousElementType = OutputElementType.unknown;
  private int currentSectionIndex = 0;

  private class Dimensions {
    public double left = 0.0;
    public double right = 0.0;
    public double top = 0.0;
    public double bottom = 0.0;
  }
  private class DefaultCellFormat {
    public DefaultCellFormat(DocumentBuilder docBuilder) {
    }
    public void apply(DocumentBuilder docBuilder) {
    }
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
  private OutputSession session = null;

  private Boolean isBidi = false;

  /**
   * A class to store the number of cells in a particular row.
   */
  private class RowContent {
    private int cellsNo = 0;

    public RowContent() {}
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
        Feature format = (Feature) iterator.next();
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

  private Section lastStylesheetSection = null;
  private boolean lastStylesheetSectionHasTextInBody = false;
  private boolean documentHasContent = false;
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
      Style copy = doc.getStyles().get("Normal");
      if (copy != null) {
        docBuilder.getParagraphFormat().setStyle(copy);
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
  
  private class IndentData {
    private String firstLineIndent = "";
    private String leftIndent = "";
    
    public IndentData(String firstIndent, String leftIndent) {
      this.firstLineIndent = firstIndent;
      this.leftIndent = leftIndent;
    }
  }

  private Stack<IndentData> indentsDataStack = new Stack<IndentData>();
  private boolean mustWriteDoorsIndentForText = false;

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

  public void insertWatermark(String watermarkInfo, FormatInfo formatInfo, Boolean absolutePathExists) {
    Shape watermark = null;
    Property prop = null;
    
    // True means the text is rendered as a plain-text shape. False means watermarkInfo is loaded
    // as an image. The property names for size and rotation differ between the two modes.
    if(absolutePathExists) {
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
        e.printStackTrace();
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
    if(absolutePathExists) {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "height");
    } else {
      prop = PropertyUtils.findPropertyDeep(formatInfo, "watermark height");
    }

    if (prop != null && prop.getValue() != null && prop.getValue().getRawValue().trim().length() != 0) {
      watermark.setHeight(NumberUtils.parseDouble(prop.getValue().getRawValue().trim(), 100));
    }

    //set the rotation of text
    if(absolutePathExists) {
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
  
  private class HeadingListObj {
    int styleNumber = -1;
    List list = null;
    public HeadingListObj(int styleNo, List list) {
      this.styleNumber = styleNo;
      this.list = list;
    }
  }
  private class CellData {
    /**
     * A width of -1 means no width was given.
     */
    double width = -1;
    int colIndex = 0;
    int rowIndex = 0;
    public CellData(double width, int col, int row) {
      this.colIndex = col; this.rowIndex = row; this.width = width;
    }
  }
  private class TableCellsWidths {
    boolean fixedCellWidthInColumn = true;
    ArrayList<CellData> tableCells = null;
    public TableCellsWidths(boolean fixedWidth){
      fixedCellWidthInColumn = fixedWidth;
      tableCells = new ArrayList<CellData>();
    }
    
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
  /**
   * Keyed by Section object and filled only in multi-part modes.
   */
  private HashMap<Section, Integer> sectionIndexes = new HashMap<Section, Integer>();
  private enum MultiPartMode {NONE, DYNAMIC, STATIC}; 

}

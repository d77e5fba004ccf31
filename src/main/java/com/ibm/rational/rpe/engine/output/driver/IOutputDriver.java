/*
 * Declares the callbacks of an output driver: the lifecycle, begin/end pairs per element kind, put
 * calls for leaf content, region and section control, and property handlers. Besides the engine,
 * DriverCommands replays begin and end calls for the open elements on an OutputSession stack.
 * DriverHelpers.parseFormat walks a format tree and sends each property to handleProperty. Methods
 * with default bodies do nothing unless a driver overrides them.
 */
package com.ibm.rational.rpe.engine.output.driver;

import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

/**
 * What the engine calls on an output driver: setSession, setOutput, initializeSession, then per template
 * startDocument, the begin/put/end calls and endDocument, and finalizeSession at the end.
 * handleProperty receives each format property that DriverHelpers.parseFormat walks.
 */
public interface IOutputDriver
{
	/**
	 * Receives the RPEOutput whose properties the output configurators fill from the
	 * configuration.
	 */
	void setOutput(RPEOutput output);
	void initializeSession(OutputSession session);
	void startDocument(Template t);
	void endDocument();
	void finalizeSession();
	int getScore();
	void createStyle(String id, Feature format);
	void beginBookmark(FormatInfo fi);
	/**
	 * The begin and end calls for cell, container, hyperlink, list, list detail, paragraph, row,
	 * table and text are also made by DriverCommands.handleElementsStack, using the format stored
	 * on the stack. So one element may get more than one begin/end pair around a split point.
	 */
	void beginCell(FormatInfo format);
	void beginColumn(int weight, FormatInfo format);
	void beginComment(FormatInfo fi);
	void beginContainer(FormatInfo format);
	void beginField(FormatInfo format);
	void beginFigureCaption(FormatInfo format);
	void beginFootnote(FormatInfo fi);
	void beginHyperlink(FormatInfo fi);
	void beginImage(FormatInfo fi);
	void beginIncludeFile(FormatInfo format);
	void beginIndent(FormatInfo format);
	void beginList(FormatInfo format);
	void beginListDetail(FormatInfo fi);
	void beginNewLine(FormatInfo format);
	void beginOle(FormatInfo fi);
	/**
	 * No OutputElementType names page or section breaks, so handleElementsStack never calls the
	 * break begin or end methods.
	 */
	void beginPageBreak(FormatInfo format);
	void beginPageFooter(FormatInfo format);
	void beginPageHeader(FormatInfo format);
	void beginParagraph(FormatInfo format);
	void beginRegion(FormatInfo fi);
	void beginRow(FormatInfo format);
	void beginSectionBreak(FormatInfo format);
	void beginTable(FormatInfo format);
	void beginTableCaption(FormatInfo format);
	void beginTableOfContents(FormatInfo fi);
	void beginTableOfFigures(FormatInfo format);
	void beginTableOfTables(FormatInfo format);
	void beginText(FormatInfo fi);
	void endBookmark(FormatInfo fi);
	void endCell(FormatInfo format);
	void endColumn(FormatInfo format);
	void endComment(FormatInfo fi);
	void endContainer(FormatInfo format);
	void endField(FormatInfo format);
	void endFigureCaption(FormatInfo format);
	void endFootnote(FormatInfo fi);
	void endHyperlink(FormatInfo fi);
	void endImage(FormatInfo fi);
	void endIncludeFile(FormatInfo format);
	void endIndent(FormatInfo format);
	void endList(FormatInfo format);
	void endListDetail(FormatInfo fi);
	void endNewLine(FormatInfo format);
	void endOle(FormatInfo fi);
	void endPageBreak(FormatInfo format);
	void endPageFooter(FormatInfo format);
	void endPageHeader(FormatInfo format);
	void endParagraph(FormatInfo format);
	void endRegion(FormatInfo fi);
	void endRow(FormatInfo format);
	void endSectionBreak(FormatInfo format);
	void endTable(FormatInfo format);
	void endTableCaption(FormatInfo format);
	void endTableOfContents(FormatInfo fi);
	void endTableOfFigures(FormatInfo format);
	void endTableOfTables(FormatInfo format);
	void endText(FormatInfo fi);
	void insertSection();
	void putBookmark(String name, FormatInfo fi);
	void putComment(String rawValue, FormatInfo format);
	void putFootnote(String val, FormatInfo format);
	void putHyperlink(String url, FormatInfo fi);
	void putImage(String path, FormatInfo format);
	void putIncludeFile(String path, String cache, String alternate, FormatInfo format);
	void putOle(String path, FormatInfo format);
	void putText(String val, FormatInfo format);
	void registerRegion(String regionID);
	void setTargetRegion(String id, boolean newRegion);
	void writeSectionFormat(FormatInfo format, String masterPageName);

	void handleAllParagraphPaddings(String value);
	void handleBottomParagraphPadding(String value);
	void handleInheritedStyleTypeProperty(String value);
	void handleInsideMirrorIndentProperty(String value);
	void handleLeftParagraphPadding(String value);
	void handleMasterpageProperty(String value);
	void handleMultipleLineSpacingProperty(String value);
	void handleOleAlignmentProperty(String value);
	void handleOleAutostartProperty(String value);
	void handleOleControllerProperty(String value);
	void handleOleControlsCountProperty(String value);
	void handleOleEndTimeProperty(String value);
	void handleOleHeightProperty(String value);
	void handleOleHiddenProperty(String value);
	void handleOleHrefProperty(String value);
	void handleOutsideMirrorIndentProperty(String value);
	/**
	 * Gets the element kind and hint that parseFormat was given, passed on unchanged, plus the
	 * property's name as expression and its raw value. Properties with a null name or value are
	 * skipped. A feature's direct properties arrive before those of its nested features.
	 */
	void handleProperty(OutputElementType element, String expression, String value, Object hint);
	void handleRightParagraphPadding(String value);
	void handleTOCProperty();
	void handleTopParagraphPadding(String value);

	// implemented by one driver only
	default void setSession(OutputSession session)
	{
	}
	/**
	 * Unlike the other end calls, endItem takes no format, so a driver that needs the format at
	 * the end must keep it from beginItem.
	 */
	default void beginItem(FormatInfo format)
	{
	}
	default void endItem()
	{
	}
	/**
	 * Takes the element kind and hint as handleProperty does; by default this method and the ones
	 * after it ignore their arguments.
	 */
	default void handleInheritedStyleNameProperty(OutputElementType element, String value, Object hint)
	{
	}
	default void handleItalicProperty(OutputElementType element, String value, Object hint)
	{
	}
	default void handleLeftIndentProperty(String value, Object hint)
	{
	}
	default void handleLevelIndentProperty(String value, Object hint)
	{
	}
	default void handleLevelNumberProperty(String value, Object hint)
	{
	}
	default void handleNumberingAlignmentProperty(String value, Object hint)
	{
	}
	default void handleNumberingCodeFormat(String value, Object hint)
	{
	}
	default void handleNumberingStyleProperty(String value, Object hint)
	{
	}
	default void handleRightIndentProperty(String value, Object hint)
	{
	}
}

package com.ibm.rational.rpe.engine.output.driver.word;

import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;

/**
 * Output driver that routes each named style property to its own handler. Every branch in
 * handleProperty ends in a return, so at most one handler runs per call.
 */
public class WordCOMDriver implements IOutputDriver {

	/**
	 * Marker value that handleProperty treats as "no setting". Incoming values are compared with
	 * it ignoring case, so a value that differs only in letter case is skipped the same way.
	 */
	private String ALTAIR_NONE_VALUE ="";
	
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
}

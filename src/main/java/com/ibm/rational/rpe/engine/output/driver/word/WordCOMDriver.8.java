package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.ListLevel;
import com.aspose.words.Run;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.util.ArrayList;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver {
	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	private int listLevel = 0;
	private OutputSession session = null;
	private Boolean isBidi = false;
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList<Integer>();
	private Run runObject = null;
 	private boolean testListIndentIsSet = false;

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
			return 28;
		else if (value.equalsIgnoreCase("enclosed circle chinese "))
			return 27;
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
}

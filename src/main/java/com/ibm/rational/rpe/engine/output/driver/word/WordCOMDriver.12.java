package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.List;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;

import java.awt.Color;
import java.util.Stack;

/**
 * Property handlers take an optional hint: when it is non-null it must be a Style, and the setting
 * goes into that style; when it is null the setting goes to docBuilder's current formatting. Any
 * other hint type fails with a ClassCastException.
 */
public class WordCOMDriver implements IOutputDriver {
	//===========================================================================
	// Class variables and objects
	//===========================================================================
	protected Document doc = null;
	/**
	 * The null-hint branches dereference docBuilder without a check, so it must be set before any
	 * handler is called without a style.
	 */
	protected DocumentBuilder docBuilder = null;

	//Keeps a copy of all headings lists
	private Stack<HeadingListObj> headingsListsStack = new Stack<HeadingListObj>();

	/**
	 * The Class HeadingListObj.
	 */
	private class HeadingListObj{
		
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
		public HeadingListObj(int styleNumber , List list){
			this.styleNumber = styleNumber;
			this.list = list;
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
}

package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.ParagraphAlignment;
import com.aspose.words.Run;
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
import java.util.ArrayList;
import java.util.Stack;

/**
 * Applies formatting properties through Aspose Words. The target is a Style when a hint is given,
 * otherwise the DocumentBuilder's current formats, a footnote or comment run, or the formats stack
 * for later elements.
 */
public class WordCOMDriver implements IOutputDriver
{
	protected Document doc = null;

	protected DocumentBuilder docBuilder = null;

	/**
	 * Style identifiers updated when formatting a table_of_contents element. While the list is
	 * empty, such formatting has no effect.
	 */
	private ArrayList<Integer> tocStylesIdentifiers = new ArrayList<>();

	/**
	 * Run that receives font settings for footnote and comment elements. While it is null, those
	 * settings are dropped.
	 */
	private Run runObject = null;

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
  	
}

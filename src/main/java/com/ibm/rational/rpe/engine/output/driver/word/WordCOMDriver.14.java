package com.ibm.rational.rpe.engine.output.driver.word;

import com.aspose.words.CompositeNode;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.Node;
import com.aspose.words.Story;
import com.aspose.words.Style;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.Color;
import java.util.Stack;

public class WordCOMDriver implements IOutputDriver {

 	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	
	private String ALTAIR_NONE_VALUE					= "";
	
	/**
	 * Body position saved by beginPageHeader and restored by endPageHeader. It is null whenever no
	 * header is being written.
	 */
	private Node curNodeInDocument = null;
	
	private OutputSession session = null;
		
	//A body, header and footer are different types of stories, and each one uses its own formats stack
	private Stack<Formats> formatsStackBody = new Stack<Formats>();
	private Stack<Formats> formatsStackHeader = new Stack<Formats>();
	private Stack<Formats> formatsStackFooter = new Stack<Formats>();
	
	//Tell if the document has already some content
	private boolean documentHasContent = false;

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
		Double height = NumberUtils.parseDouble(value, (double) -1);
		if(height < 0)
			return;
		docBuilder.getCurrentSection().getPageSetup().setPageHeight(height);
	}
	
	private void handlePaperWidthProperty(String value)
	{
		Double width = NumberUtils.parseDouble(value, (double) -1);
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
		if (value.equalsIgnoreCase("statement"))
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
				return 50;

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
		MasterPage masterPage = (MasterPage) session.getMasterPages().get(masterPageName);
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
		MasterPage masterPageCurrent = (MasterPage) session.getMasterPages().get(session.getCurrentMasterPageName());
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
				// 1 = primary header
				header = docBuilder.getCurrentSection().getHeadersFooters().getByHeaderFooterType(1);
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
			docBuilder.moveToHeaderFooter(1);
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
		MasterPage masterPageCurrent = (MasterPage) session.getMasterPages().get(session.getCurrentMasterPageName());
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
}

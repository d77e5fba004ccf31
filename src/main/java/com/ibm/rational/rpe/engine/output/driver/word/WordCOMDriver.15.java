package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.HeaderFooter;
import com.aspose.words.HeaderFooterType;
import com.aspose.words.Node;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.Color;

/**
 * Writes output through an Aspose.Words DocumentBuilder. The property handlers change the
 * builder's current formats, so they affect content written after the call. Most handlers catch
 * failures and log them under message ids instead of throwing.
 */
public class WordCOMDriver implements IOutputDriver {

	protected Document doc = null;
	protected DocumentBuilder docBuilder = null;
	
	/**
	 * Set back to true each time a footer ends.
	 */
	private boolean firstListDetail = true;

	// node at which region content continues to be written
	private Node curNodeForRegions = null;
	// node in the main document to return to after writing a header or footer
	private Node curNodeInDocument = null;

	private OutputSession session = null;
	
	/**
	 * Set to true once a footer has begun.
	 */
	private boolean documentHasContent = false;
	
	/**
     * Call when start page footer content. Draws footer on the page.
     * 
     * @param format Formatting information.
     */
	public void beginPageFooter(FormatInfo format) {
		
		// The lookup may find no master page, and then both flags below keep their defaults.
		MasterPage masterPageCurrent = (MasterPage) session.getMasterPages().get(session.getCurrentMasterPageName());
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
		
		MasterPage masterPageCurrent = (MasterPage) session.getMasterPages().get(session.getCurrentMasterPageName());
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
}

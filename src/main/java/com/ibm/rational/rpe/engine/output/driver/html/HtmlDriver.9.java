package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class HtmlDriver implements IOutputDriver {
	private Frame toc = null;
	private OutputSession session = null;
	private boolean paragraphIsTocItemAndMustBeHandled = false;
	private Frame currentFrame = null;
	private Frame mainFrame = null;
	private boolean split = false;	
	
	/**
	 * Skipped when getColor/getBorderStyle returns null. The same value is applied to all four
	 * sides.
	 */
	private void handleAllCellBordersStyleProperty(OutputElementType element,
			String value) {
		String val = getBorderStyle(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-style : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-style : " + val
					+ ";";
		}
	}
	
	/**
	 * The width value is appended exactly as given, with no parsing or check.
	 */
	private void handleLeftCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-width : " + value
					+ ";";
		}
	}
	
	private void handleBottomCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-width : " + value
					+ ";";
		}
	}
	
	private void handleRightCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-width : " + value
					+ ";";
		}
	}
	
	private void handleTopCellBorderWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-width : " + value
					+ ";";
		}
	}
	
	private void handleAllCellBordersWidthProperty(OutputElementType element,
			String value) {

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-width : " + value
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-width : " + value
					+ ";";
		}
	}
	
	/**
	 * Skipped when getColor returns null for the value.
	 */
	private void handleLeftCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-color : " + val
					+ ";";
		}
	}

	private void handleBottomCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-color : " + val
					+ ";";
		}
	}
	
	private void handleRightCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-color : " + val
					+ ";";
		}
	}
	
	private void handleTopCellBorderColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-color : " + val
					+ ";";
		}
	}
	
	private void handleAllCellBordersColorProperty(OutputElementType element,
			String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}

		if (cssDefCellStyleSubclass != null) {
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-bottom-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-top-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-right-color : " + val
					+ ";";
			cssDefCellStyleSubclass.content += "\r\n";
			cssDefCellStyleSubclass.content += "border-left-color : " + val
					+ ";";
		}
	}
	
	/**
	 * Unparseable values fall back to -1 and are skipped. Negative values are also skipped, but 0
	 * is written. No unit is added, and the double is printed in Java form, for example "5"
	 * becomes "padding-bottom : 5.0".
	 */
	private void handleCellTextBottomPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellTextRightPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellTextLeftPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}
	
	/**
	 * Writes the same value to top, left, right and bottom, in that order, with each declaration
	 * followed by setLineEnd.
	 */
	private void handleAllCellTextPaddings(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-left : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-right : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
		writeToCssFile("padding-bottom : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}

	
	private void handleCellTextTopPadding(String value) {
		double val = NumberUtils.parseDouble(value, -1);
		if (val < 0) {
			return;
		}
		writeToCssFile("padding-top : " + String.valueOf(val), cssWriterTemplateStyles);
		setLineEnd();
	}
	

	/**
	 * Skipped when getColor returns null.
	 */
	private void handleTextBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleParagraphBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	private void handleCellBackgroundColorProperty(String value) {
		String val = getColor(value);
		if (val == null) {
			return;
		}
		writeToCssFile("background-color :" + val, cssWriterTemplateStyles);
		setLineEnd();
	}

	/**
	 * value must not be null. Only the text before the first "%" is parsed. For example, "50%"
	 * gives "width : 50.0%" and "120" gives "width : 120.0". Zero, negative or unparseable widths
	 * write nothing.
	 */
	public void handleCellWidthProperty(String value) {
		int percentIndex = value.indexOf("%");

		if (percentIndex == -1) {
			double val = NumberUtils.parseDouble(value, 0d);
			if (val > 0) {
				writeToCssFile("width : " + val, cssWriterTemplateStyles);
				setLineEnd();
			}
		} else {
			value = value.substring(0, percentIndex);
			double val = NumberUtils.parseDouble(value, 0d);
			if (val > 0) {
				writeToCssFile("width : " + val + "%", cssWriterTemplateStyles);
				setLineEnd();
			}
		}
	}
	
	
	/**
	 * Collects cell style declarations as text. Each one is preceded by a CRLF.
	 */
	private class CssSubclass {
		String content = "";
	}
	
	private Writer cssWriterTemplateStyles = null;
	private Map<String, String> specialProperties = new HashMap<String, String>();
	private boolean isInHeaderSection = false;
	private boolean isInFooterSection = false;
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass();
	private Borders borders = null;

	/**
	 * Records which border sides got an explicit style or width while the current style is parsed.
	 */
	private class Borders {
		boolean topBorderStyleIsSet = false;
		boolean leftBorderStyleIsSet = false;
		boolean rightBorderStyleIsSet = false;
		boolean bottomBorderStyleIsSet = false;
		boolean topBorderWidthIsSet = false;
		boolean leftBorderWidthIsSet = false;
		boolean rightBorderWidthIsSet = false;
		boolean bottomBorderWidthIsSet = false;

		public Borders() {}
	}

	/**
	 * Each side gets both a style and a width. A width with no style gets style "single", and a
	 * style with no width gets width "1". Sides with both or neither set are left as they are.
	 */
	private void handleBorders() {
		if (borders.topBorderWidthIsSet && !borders.topBorderStyleIsSet) {
			handleTopBorderStyleProperty("single");
		} else if (!borders.topBorderWidthIsSet && borders.topBorderStyleIsSet) {
			handleTopBorderWidthProperty("1");
		}

		if (borders.leftBorderWidthIsSet && !borders.leftBorderStyleIsSet) {
			handleLeftBorderStyleProperty("single");
		} else if (!borders.leftBorderWidthIsSet && borders.leftBorderStyleIsSet) {
			handleLeftBorderWidthProperty("1");
		}

		if (borders.rightBorderWidthIsSet && !borders.rightBorderStyleIsSet) {
			handleRightBorderStyleProperty("single");
		} else if (!borders.rightBorderWidthIsSet && borders.rightBorderStyleIsSet) {
			handleRightBorderWidthProperty("1");
		}

		if (borders.bottomBorderWidthIsSet && !borders.bottomBorderStyleIsSet) {
			handleBottomBorderStyleProperty("single");
		} else if (!borders.bottomBorderWidthIsSet && borders.bottomBorderStyleIsSet) {
			handleBottomBorderWidthProperty("1");
		}
	}

	
	@Override
	public void createStyle(String id, Feature format) {

		OutputElementType element = null;
		// Border flags start fresh for every style, so a border set in one style never fills in
		// defaults for the next.
		borders = new Borders();

		if (id != null) {
			// A null id leaves element null. A non-null id must match an OutputElementType
			// constant exactly, or valueOf throws IllegalArgumentException.
			element = OutputElementType.valueOf(id);
		}

		// Cleared before parsing so that only properties found in this format get written.
		specialProperties.clear();
		DriverHelpers.parseFormat(element, format, this,
				null);
		// Runs after parsing so that every explicit border property has already set its flag.
		handleBorders();

		// write any special properties identified while processing the format
		writeSpecialProperties();

		specialProperties.clear();
		// Closes the CSS rule, so every property for this style must be written before this line.
		writeToCssFile("}\r\n", cssWriterTemplateStyles);
	}

	@Override
	public void beginPageHeader(FormatInfo format) {
		// A TOC paragraph still open at a header must be closed first, innermost element first.
		// Otherwise the header content would be nested inside it.
		if (paragraphIsTocItemAndMustBeHandled) {
			// at this point we need to close any open paragraphs.
			if (!split) {
				writeEndElement(toc.xmlWriter); // close off the paragraph
				writeEndElement(toc.xmlWriter); // close off the emitted
												// reference
			}
			writeEndElement(currentFrame.xmlWriter); // close off the heading
														// item
		}
		// Cleared in every case, so a later header or footer never closes the same elements twice.
		paragraphIsTocItemAndMustBeHandled = false;
		isInHeaderSection = true;
	}

	@Override
	public void endPageHeader(FormatInfo format) {
		isInHeaderSection = false;
	}

	@Override
	public void beginPageFooter(FormatInfo format) {
		// Same closing sequence as in beginPageHeader, for a TOC paragraph still open when a
		// footer starts.
		if (paragraphIsTocItemAndMustBeHandled) {
			// at this point we need to close any open paragraphs.
			if (!split) {
				writeEndElement(toc.xmlWriter); // close off the paragraph
				writeEndElement(toc.xmlWriter); // close off the emitted
												// reference
			}
			writeEndElement(currentFrame.xmlWriter); // close off the heading
														// item
		}
		paragraphIsTocItemAndMustBeHandled = false;
		isInFooterSection = true;
	}

	@Override
	public void endPageFooter(FormatInfo format) {
		isInFooterSection = false;
		// an empty region context means we have left the out of body content
		if (session.getRegionContext().size() == 0) {
			currentFrame = mainFrame;
		}
	}

}

package com.ibm.rational.rpe.engine.output.driver.word;
import com.aspose.words.Cell;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.ParagraphFormat;
import com.aspose.words.Row;
import com.aspose.words.Shape;
import com.aspose.words.Table;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;
import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WordCOMDriver implements IOutputDriver {
	protected DocumentBuilder docBuilder = null;
	private Template template = null;
	private Shape imageShape = null;
	private OutputSession session = null;
	private HashMap<Integer,TableCellsWidths> tableColWidthMap = new HashMap<Integer,TableCellsWidths>();
	boolean previousElementActsLikeAParagraph = false;
	private OutputElementType currentElementType = OutputElementType.unknown;
	private OutputElementType previousElementType = OutputElementType.unknown;
	/**
	 * Characters that handleBIDI treats as neutral. Text made only of these still gets the bidi
	 * flag.
	 */
	private String delim = " .()[]{}:<>";

	private void handleTableBorderProperties(Table table, FormatInfo format){
		Property prop = null;
		double all=-1.0,top=-1.0,left=-1.0,right=-1.0,bottom=-1.0;
		Color allColor=null,topColor=null,leftColor=null,rightColor=null,bottomColor=null;
		int allStyle=-1,topStyle=-1,leftStyle=-1,rightStyle=-1,bottomStyle=-1;
		
		// Set table border width from all borders and from each border, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders width");
		// Unset values stay at their sentinels (-1.0 width, null color, -1 style). Each side then
		// falls back to the matching "all borders" value.
		all = parseBorderWidthFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border width");
		top = parseBorderWidthFromProperty(prop);
		if(top == -1.0)
			top = all;
		prop = PropertyUtils.findPropertyDeep(format, "left border width");
		left = parseBorderWidthFromProperty(prop);
		if(left == -1.0)
			left = all;
		prop = PropertyUtils.findPropertyDeep(format, "right border width");
		right = parseBorderWidthFromProperty(prop);
		if(right == -1.0)
			right = all;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border width");
		bottom = parseBorderWidthFromProperty(prop);
		if(bottom == -1.0)
			bottom = all;
		
		// Set border colors, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders color");
		allColor = parseBorderColorFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border color");
		topColor = parseBorderColorFromProperty(prop);
		if(topColor == null)
			topColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "left border color");
		leftColor = parseBorderColorFromProperty(prop);
		if(leftColor == null)
			leftColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "right border color");
		rightColor = parseBorderColorFromProperty(prop);
		if(rightColor == null)
			rightColor = allColor;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border color");
		bottomColor = parseBorderColorFromProperty(prop);
		if(bottomColor == null)
			bottomColor = allColor;
		
		// Set border style, if a border has not been set use default value
		prop = PropertyUtils.findPropertyDeep(format, "all borders style");
		allStyle = parseBorderStyleFromProperty(prop);
		prop = PropertyUtils.findPropertyDeep(format, "top border style");
		topStyle = parseBorderStyleFromProperty(prop);
		if(topStyle == -1)
			topStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "left border style");
		leftStyle = parseBorderStyleFromProperty(prop);
		if(leftStyle == -1)
			leftStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "right border style");
		rightStyle = parseBorderStyleFromProperty(prop);
		if(rightStyle == -1)
			rightStyle = allStyle;
		prop = PropertyUtils.findPropertyDeep(format, "bottom border style");
		bottomStyle = parseBorderStyleFromProperty(prop);
		if(bottomStyle == -1)
			bottomStyle = allStyle;
		
		// Apply the table's outer borders to the edge cells when a cell has no border or a thinner one
		double tmpCellLineWidth = 0.0;
		int tmpCellLineStyle = 0;
		Iterator<Cell> cells = table.getFirstRow().getCells().iterator();
		// A side whose style is "none" is not applied at all. A cell with no border takes the
		// table's border. A thicker cell border is kept. At equal width, the style ranked higher
		// by getPreferredBorderStyle wins.
		while( cells.hasNext() && (topStyle != this.getBorderStyle("none"))){
			Cell cell = cells.next();
			tmpCellLineStyle = cell.getCellFormat().getBorders().getTop().getLineStyle();
			if(tmpCellLineStyle == this.getBorderStyle("none")){
				// Width and color are written only when set. A non-positive width or a missing
				// color leaves the cell's own value.
				if (top > 0 )
					cell.getCellFormat().getBorders().getTop().setLineWidth(top);
				if (topColor != null) cell.getCellFormat().getBorders().getTop().setColor(topColor);
				if (topStyle != -1) cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
			}else{
				tmpCellLineWidth = cell.getCellFormat().getBorders().getTop().getLineWidth();
				if( top > tmpCellLineWidth){
					if (top > 0 )
						cell.getCellFormat().getBorders().getTop().setLineWidth(top);
					if (topColor != null) cell.getCellFormat().getBorders().getTop().setColor(topColor);
					if (topStyle != -1) cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
				}else{
					if( (top == tmpCellLineWidth) && (getPreferredBorderStyle(topStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && topStyle != -1){
						cell.getCellFormat().getBorders().getTop().setLineStyle(topStyle);
					}
				}
			}
		}
		// Only the last row gets the bottom border, just as only the first row gets the top
		// border.
		cells = table.getLastRow().getCells().iterator();
		while( cells.hasNext() && (bottomStyle !=  this.getBorderStyle("none"))){
			Cell cell = cells.next();
			tmpCellLineStyle = cell.getCellFormat().getBorders().getBottom().getLineStyle();
			if(tmpCellLineStyle == this.getBorderStyle("none")){
					if (bottom > 0)
						cell.getCellFormat().getBorders().getBottom().setLineWidth(bottom);
					if (bottomColor != null) cell.getCellFormat().getBorders().getBottom().setColor(bottomColor);
					if (bottomStyle != -1)
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
			}else{
				tmpCellLineWidth = cell.getCellFormat().getBorders().getBottom().getLineWidth();
				if( bottom > tmpCellLineWidth){
					if (bottom > 0)
						cell.getCellFormat().getBorders().getBottom().setLineWidth(bottom);
					if (bottomColor != null) 
						cell.getCellFormat().getBorders().getBottom().setColor(bottomColor);
					if (bottomStyle != -1)
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
				}else{
					if( (bottom == tmpCellLineWidth) &&  (getPreferredBorderStyle(bottomStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && bottomStyle != -1){
						cell.getCellFormat().getBorders().getBottom().setLineStyle(bottomStyle);
					}
				}
			}
		}
		// Only the first and last cell of each row receive the left and right borders. Inner cells
		// keep their own borders.
		Iterator<Row> tableRows = table.getRows().iterator();
		while(tableRows.hasNext()){
			 // For each row, check left cell
			Row row = tableRows.next();
			if( leftStyle !=  this.getBorderStyle("none")){
				tmpCellLineStyle = row.getFirstCell().getCellFormat().getBorders().getLeft().getLineStyle();
				if(tmpCellLineStyle == this.getBorderStyle("none")){
						if (left >  0)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineWidth(left);
						if (leftColor != null) row.getFirstCell().getCellFormat().getBorders().getLeft().setColor(leftColor);
						if (leftStyle != -1)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
				}else{
					tmpCellLineWidth = row.getFirstCell().getCellFormat().getBorders().getLeft().getLineWidth();
					if( left > tmpCellLineWidth){
						if (left > 0)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineWidth(left);
						if (leftColor != null) row.getFirstCell().getCellFormat().getBorders().getLeft().setColor(leftColor);
						if (leftStyle != -1)
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
					}else{
						if( (left == tmpCellLineWidth) &&  (getPreferredBorderStyle(leftStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && leftStyle != -1){
							row.getFirstCell().getCellFormat().getBorders().getLeft().setLineStyle(leftStyle);
						}
					}
				}
			}
			
			// For each row, check right cell
			if( rightStyle !=  this.getBorderStyle("none")){
				tmpCellLineStyle = row.getLastCell().getCellFormat().getBorders().getRight().getLineStyle();
				if(tmpCellLineStyle == this.getBorderStyle("none")){
						if (right > 0)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineWidth(right);
						if (rightColor != null) row.getLastCell().getCellFormat().getBorders().getRight().setColor(rightColor);
						if (rightStyle != -1)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
				}else{
					tmpCellLineWidth = row.getLastCell().getCellFormat().getBorders().getRight().getLineWidth();
					if( right > tmpCellLineWidth){
						if (right > 0)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineWidth(right);
						if (rightColor != null) row.getLastCell().getCellFormat().getBorders().getRight().setColor(rightColor);
						if (rightStyle != -1)
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
					}else{
						if( (right == tmpCellLineWidth) &&  (getPreferredBorderStyle(rightStyle) > getPreferredBorderStyle(tmpCellLineStyle)) && rightStyle != -1){
							row.getLastCell().getCellFormat().getBorders().getRight().setLineStyle(rightStyle);
						}
					}
				}
			}
		}
		
	}
	@Override
	public void endTable(FormatInfo format) {
		try{
			// The builder's table must be ended first to obtain the Table that the width and
			// border handling modify.
			Table table = docBuilder.endTable();
			Property prop = PropertyUtils.findPropertyDeep(format, "table auto fit");
			String autofitBehavior = PropertyUtils.getPropertyRawValue(prop, "");
            boolean resizeToFitContents = true;
			Property propResize = PropertyUtils.findPropertyDeep(format, "resize to fit contents");
			// Resizing to fit contents is on by default. It is turned off only by a raw value
			// equal to "false", ignoring case.
			if ((propResize != null) && (propResize.getValue().getRawValue() != null) && (propResize.getValue().getRawValue().equalsIgnoreCase("false"))){
                resizeToFitContents = false;
			}
            handleColumnWidths(table, session.getTableData().getTable(), autofitBehavior, resizeToFitContents);
			// The table's width entry is replaced with null, not removed, so the key stays in the
			// map.
			tableColWidthMap.put(session.getTableData().getTable(), null);
			// Take care of table borders
			this.handleTableBorderProperties(table, format);
			
		}catch( Exception e){
			RPELog.getInstance().logMessage("3141", (String[])null, e, Messages.getInstance());
		}
		// This state reset and the stack pop run even after a logged failure, so the formats stack
		// stays balanced.
		this.currentElementType = OutputElementType.unknown;
		this.previousElementType = OutputElementType.table;
		this.previousElementActsLikeAParagraph = false;
		this.popFromFormatsStack();
	}

	/*
	 * This method does not log any error
	 */
	public int getScore() {
		return 2;
	}

	private String prepareIncludedResource(String path) {
		// Only paths starting with "resources" are resolved through the template loader; any other
		// path is returned unchanged.
		if (path.indexOf( "resources") != 0)
			return path;
		String sourceFileFullPath = null;
		try{
			sourceFileFullPath = template.getLoader().getEntryPath(path);
			return sourceFileFullPath;
		}catch(TemplateException e){
			RPELog.getInstance().logMessage("3142",new String[] {path}, e, Messages.getInstance());
		}
		// On a lookup failure an empty path is returned, and putImage then returns without
		// inserting anything.
		return "";
	}

	@Override
	public void putImage(String path, FormatInfo format) {
		
		String solvedPath = null;
		try {
			solvedPath = prepareIncludedResource(path);
		} catch (OutputException e1) {
			RPELog.getInstance().logMessage("3143",new String[] {path}, e1, Messages.getInstance());
			return;
		}
		
		// Check if image exists by verifying path
		if (solvedPath == null) return;
		if (solvedPath.length() == 0) return;
		if (! FileUtils.fileExists(solvedPath)) {
			RPELog.getInstance().logMessage("3144",new String[] {path},null, Messages.getInstance());
			return;
		}
		
		double imageMaxWidth = -1.0;
		double imageMaxHeight = -1.0;
		Property prop = null; 
		// take image width and height attributes from image format
		prop = PropertyUtils.findPropertyDeep( format, "image max width");
		String maxWidth = "";
		if( (prop != null) && (prop.getValue() != null) ){
			maxWidth = prop.getValue().getRawValue();
			imageMaxWidth = NumberUtils.parseDouble(maxWidth, -1.0);
		}
		prop = PropertyUtils.findPropertyDeep( format, "image max height");
		String maxHeight = "";
		if( (prop != null) && (prop.getValue() != null) ){
			maxHeight = prop.getValue().getRawValue();
			imageMaxHeight = NumberUtils.parseDouble(maxHeight, -1.0);
		}
		
		// If the image max height/width are not set in the format, load them from the related style
		if( (imageMaxHeight == -1.0) || (imageMaxWidth == -1.0)){
			Property propInheritedStyle = PropertyUtils.findPropertyDeep(format, "style name");
			if( (propInheritedStyle != null) && (propInheritedStyle.getValue() != null) ){
				String styleName = propInheritedStyle.getValue().getRawValue();
				if( (styleName != null) && (styleName.length() != 0)){
					StyleManager.StyleObject styleObject = this.session.getStyleManager().getStyle(styleName);
					if(styleObject != null){
						FormatInfo formatStyle = styleObject.getFormatInfo();
						if(formatStyle != null){
							if ( imageMaxHeight == -1.0 ){
								Property propMaxHeight = PropertyUtils.findPropertyDeep(formatStyle, "image max height");
								String height = "";
								if( (propMaxHeight != null) && (propMaxHeight.getValue() != null) ){
									height = propMaxHeight.getValue().getRawValue();
									imageMaxHeight = NumberUtils.parseDouble(height, -1.0);
								}
							}
							if( imageMaxWidth == -1.0){
								Property propMaxWidth = PropertyUtils.findPropertyDeep(formatStyle, "image max width");
								String width = "";
								if( (propMaxWidth != null) && (propMaxWidth.getValue() != null) ){
									width = propMaxWidth.getValue().getRawValue();
									imageMaxWidth = NumberUtils.parseDouble(width, -1.0);
								}
							}
						}
					}
				}
			}
		}
		
		// Insert image 
		Shape shape = null;
		boolean widthModifiedByAPI = false;
		boolean heightModifiedByAPI = false;
		try {
			shape = docBuilder.insertImage(solvedPath);
			// insertImage may give the shape a size other than the image's natural size. These
			// flags tell resizeShape to ignore that size and start from the natural one.
			if (shape.getHeight() != shape.getImageData().getImageSize().getHeightPoints()) heightModifiedByAPI = true;
			if (shape.getWidth() != shape.getImageData().getImageSize().getWidthPoints() ) widthModifiedByAPI = true;
		} catch (Exception e) {
			RPELog.getInstance().logMessage("3148",new String[] {path},e,Messages.getInstance());
			return;
		}
		
		// Define global var that will be used inside formating 
		imageShape = shape;
		
		// Set image formatting
		this.handleContextFormats(OutputElementType.image);
		// Formatting runs before the resize, so a width or height set by the format is the size
		// checked against the maximums.
		this.writeFormatting(OutputElementType.image, format, null);
		
		// Set image max dimensions
		try{
			// With neither maximum set in the format or its style, the limit is the page minus its
			// margins. Images are therefore always capped.
			if( ((imageMaxWidth == -1.0) && (imageMaxHeight == -1.0))){
				imageMaxWidth = (double)(docBuilder.getPageSetup().getPageWidth() - (docBuilder.getPageSetup().getRightMargin() +docBuilder.getPageSetup().getLeftMargin()));
				imageMaxHeight = (double)(docBuilder.getPageSetup().getPageHeight() - (docBuilder.getPageSetup().getTopMargin() + docBuilder.getPageSetup().getBottomMargin()));
			}
			if( ((imageMaxWidth >= 0.0) && (imageMaxHeight >= 0.0))){
				resizeShape(imageMaxWidth, imageMaxHeight, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}else if( ((maxHeight.length() == 0) && (imageMaxWidth >= 0.0)) || ((imageMaxHeight == -1.0) && (imageMaxWidth >= 0.0))){
				resizeShape(imageMaxWidth, -1.0, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}else if( ((maxWidth.length() == 0) && (imageMaxHeight >= 0.0)) || ((imageMaxWidth == -1.0) && (imageMaxHeight >= 0.0))){
				resizeShape(-1.0, imageMaxHeight, this.imageShape, widthModifiedByAPI, heightModifiedByAPI);
			}
			shape.setWrapType(0);

		}catch(Exception e){
			RPELog.getInstance().logMessage("3149",new String[] {solvedPath},e,Messages.getInstance());
		}
	}
	
	private void resizeShape(double widthMax, double heightMax, Shape shape, boolean widthModifiedByAPI, boolean heightModifiedByAPI){
		double width = 0.0, height = 0.0;
		try{
			// Get previous dimension of the image
			width = shape.getImageData().getImageSize().getWidthPoints();
			height = shape.getImageData().getImageSize().getHeightPoints();
		}catch(Exception e){
			RPELog.getInstance().logMessage("3210", null, e, Messages.getInstance());
			return;
		}
		
		//Check for image size set 
		double widthSet = shape.getWidth();
		double heightSet = shape.getHeight();
		// A size already on the shape wins over the natural size, unless insertImage produced it.
		if( (widthSet > 0.0) && ! widthModifiedByAPI) width = widthSet;
		if( (heightSet > 0.0) && ! heightModifiedByAPI) height = heightSet;
		
		// if current dimensions are within max dimensions, do nothing, or if max dimensions  are not defined, do nothing
		if ((width <= widthMax) && (height <= heightMax)) return;
		if ( (width <= widthMax) && (heightMax == -1.0)) return;
		if ( (widthMax == -1.0) && (height <= heightMax)) return;
		
		// Image is too large, resize it!
		double newWidth = width;
		double newHeight = height;
		double ratioWidthHeight = width/height;
		// This is negative when heightMax is -1.0, but it is only used when both limits are
		// non-negative.
		double ratioWidthMaxHeightMax = widthMax/heightMax;
		// Both limits are exceeded, so the tighter one is chosen by comparing aspect ratios. For
		// example, 800x600 with max 400x400 gives ratio 1.33 >= 1, so the result is 400x300.
		if( (widthMax >=0.0) && (heightMax >= 0.0) && (widthMax <= width) && (heightMax <= height) ){
			if( ratioWidthHeight < ratioWidthMaxHeightMax){
				//set height to heightMax and keeping the orignal ratio compute the correct width
				newHeight = heightMax;
				newWidth = newHeight*ratioWidthHeight;
			}else{
				newWidth = widthMax;
				newHeight = newWidth/ratioWidthHeight;
			}
		}else{
			// Only one limit is exceeded. For example, 800x400 with max 500x500 fails the test
			// above, and the width branch below gives 500x250.
			if( (heightMax >= 0.0) && (heightMax <= height) && ((widthMax == -1.0) || (widthMax > width))){
				//set height to heightMax and keeping the orignal ratio compute the correct width
				newHeight = heightMax;
				newWidth = newHeight*ratioWidthHeight;
			}else if( (widthMax >= 0.0) && (widthMax <= width)  && ((heightMax == -1.0) || (heightMax > height))){
				//set width to widthMax and keeping the orignal ratio compute the correct height
				newWidth = widthMax;
				newHeight = newWidth/ratioWidthHeight;
			}
		}

		//set new size for image
		shape.setWidth(newWidth);
		shape.setHeight(newHeight);
	}
	
	/**
	 * Returns 0 for any language not listed here, which makes handleBIDI skip all bidi formatting.
	 * Both "iw" and "he" map to the same id, so either language code gives the same result.
	 */
	private int getLCID(){
		int lcid = 0;
		ULocale locale = session.getOutputLocale();
		if (locale == null)
			locale = ULocale.getDefault();
		String language = locale.getLanguage();
		if (language.equalsIgnoreCase("ar"))
			lcid = 1025;
		else if (language.equalsIgnoreCase("iw"))
			lcid = 1037;
		else if (language.equalsIgnoreCase("he"))
			lcid = 1037;
		else if (language.equalsIgnoreCase("fa"))
			lcid = 1065;
		else if (language.equalsIgnoreCase("ur"))
			lcid = 1056;
		return lcid;
	}
	/**
	 * Any exception from bidi processing is swallowed, and the text is not split into runs, so the
	 * font keeps whatever settings it reached before the failure.
	 */
	private void handleBIDI(String val,Font font,ParagraphFormat paragraphFormat){
		try{
			handleBIDI(val,font,paragraphFormat,false);
		}catch(Exception e){}
	}
	private String handleBIDI(String val,Font font,ParagraphFormat paragraphFormat,boolean splitMixed) throws Exception{
		int lcid = getLCID();
		// Bidi handling runs only for the languages getLCID maps; for every other locale the font
		// and paragraph are left untouched.
		if (lcid != 0 ){
			// The base direction comes from the first strong character, and is left-to-right when
			// there is none.
			Bidi bidi = new Bidi( val, com.ibm.icu.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			if( bidi.isLeftToRight()){
				// Text made only of delimiter characters is still marked as bidi
				boolean setbidi = true;
				// An empty string never clears the flag, so it is also marked bidi.
				for( int i = 0; i < val.length(); i++ ){
					if ( delim.indexOf(val.charAt(i)) < 0 )
						setbidi = false;
				}
				font.setBidi( setbidi );
				font.setLocaleId(1033);
			}else{
				if ( bidi.isMixed() ){
					if (splitMixed){
					// Write each run separately, in logical order, with its own direction
					char[] txt = bidi.getText();
					int count = bidi.getRunCount();
					// getVisualRun returns runs in display order. Inserting each run before the
					// first run with a larger start sorts them by start offset, so they are
					// written in logical order. For example, visual starts 10, 0, 4 become 0, 4,
					// 10.
					ArrayList<BidiRun> runs = new ArrayList<BidiRun>();
					for( int i = 0; i < count; i++ ){
						BidiRun run = bidi.getVisualRun(i);
						boolean found = false;
						for (int j=0; j < runs.size();j++){
							if ( run.getStart() < runs.get(j).getStart() ){
								runs.add(j,run);
								found = true;
								break;
							}
						}
						if (! found)
							runs.add(run);
						
					}
					for( int i = 0; i < runs.size(); i++ ){
						BidiRun run = runs.get(i);
						String runtxt = new String( txt, run.getStart(),run.getLength());
						if( run.getDirection() == com.ibm.icu.text.Bidi.RTL ){
							font.setBidi( true );
							font.setLocaleIdBi(lcid);
						}else{
							font.setBidi(false);
							font.setLocaleId(1033);
						}
						docBuilder.write(runtxt);
					}
					// The runs have already been written to the builder, so the returned text is
					// emptied; a caller that writes the result would otherwise output the text
					// twice.
					val = "";
					}else{
						font.setBidi(true);
						font.setLocaleIdBi(lcid);
					}
				}else{
					font.setBidi( true );
					font.setLocaleIdBi(lcid);
				}
			}
			// This is reached for any text in a bidi locale, including left-to-right text, so the
			// paragraph is always marked bidi there.
			paragraphFormat.setBidi( true );
		}
		
		return val;
	}
}

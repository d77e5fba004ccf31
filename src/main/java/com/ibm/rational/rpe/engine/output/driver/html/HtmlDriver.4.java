package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class HtmlDriver implements IOutputDriver {

	/**
	 * Cleared while inside a non-first merged cell so that its content is skipped.
	 */
	private boolean canWrite = true;

	/**
	 * anchor holds the TOC id. content gathers text through handleTocItem when output is split.
	 */
	private class Item{
		private String anchor = "";
		private String content = "";
		private String containerFilePath = "";
		
		public Item( String tocId, String containerFilePath ){
			this.anchor = tocId;
			this.containerFilePath = containerFilePath;
		}
	}


	private Frame toc = null;

	private OutputSession session = null;

	/**
	 * Set when the current paragraph opened a TOC item that still needs closing.
	 */
	private boolean paragraphIsTocItemAndMustBeHandled = false;
	private boolean textIsTocItem = false;
	/**
	 * The list nesting depth goes up in beginList and down in endList.
	 */
	private int listLevel = 0;
	
	
	private boolean headingsMustBeNumbered = false;
	
	/**
	 * One counter per heading level. Index 0 is level 1.
	 */
	private ArrayList<Integer> headingNumberingArray = new ArrayList<Integer>();
		
	private Map<Integer, List<String>> tableDefaultCellMap = new HashMap<Integer, List<String>>();
	private Map<String, String> tableDefaultFormatMap = new HashMap<String, String>();

	private Frame currentFrame = null;

	private boolean split = false;

	private List<Item> tocItems = new ArrayList<Item>();
	

	@Override
	public void beginColumn(int weight, FormatInfo format) {
	}

	@Override
	public void beginList(FormatInfo format) {
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}				
			this.writeEndElement(currentFrame.xmlWriter);
		}	
		paragraphIsTocItemAndMustBeHandled = false;
		listLevel++;
		
		this.writeFormatting("ul", format, OutputElementType.list);				  
	}


	@Override
	public void beginParagraph(FormatInfo format) {
		String tocId = null;
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);					
			}
			this.writeEndElement(currentFrame.xmlWriter);
		}		
		paragraphIsTocItemAndMustBeHandled = false;
		
		String inheritedStyleName = getInheritedStyleName(format);
		// The TOC tags are written before the p element opens, so endParagraph must close the p
		// first and the TOC element after it.
		if( isTocStyle(inheritedStyleName) ){
			paragraphIsTocItemAndMustBeHandled = true;
			tocId = this.getNextTocItemId();
			//We set the html-file based toc tags here
			setTocTagsInHtmlFile(true);
		}
		
		this.writeFormatting("p", format, OutputElementType.paragraph);
		
					
		// A style name that is not a number parses to 0, which means no heading. The offset is
		// added only to real heading numbers.
		int styleNumber = 0;
		if(inheritedStyleName != null && inheritedStyleName.length() != 0 )
			styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		if( styleNumber > 0 ){
			styleNumber += this.session.getHeadingLevelOffset();
		}
		
		
		Property propLevelNumber = PropertyUtils.findPropertyDeep(format, "level number");
		int levelNumber = 0;
		if(propLevelNumber != null){
			String level = propLevelNumber.getValue().getRawValue();
			if(level != null && level.length() != 0 )
				levelNumber = NumberUtils.parseInt( level, 0);
		}
		// With numbering on and no explicit "level number", the heading style number is used as
		// the level. For example, style "2" with an offset of 1 numbers at level 3.
		if( headingsMustBeNumbered && (styleNumber > 0) && (levelNumber == 0) ){
			levelNumber = styleNumber;
		}
		
		
		// Heading counters live in headingNumberingArray, one slot per level. Only levels 1 to the
		// array size get a number; any other level writes no number but can still make a TOC item.
		if( (levelNumber > 0) && (levelNumber <= headingNumberingArray.size()) ) {
			boolean numberingRestart = false;
			Property propNumberingRestart = PropertyUtils.findPropertyDeep(format, "numbering restart");
			if(propNumberingRestart != null){
				if(propNumberingRestart.getValue() != null){
					String val = propNumberingRestart.getValue().getRawValue();
					// Restart only applies when the raw value is exactly "true".
					if(val != null && val.equals("true")){
						numberingRestart = true;
					}
				}
			}
			String fullHeadingNumber = "";
			
			// Bump the counter at the target level and set any zero counter above it to 1. With
			// [2,3,0] and level 2 this gives [2,4,0]. With [0,0,0] and level 2 it gives [1,1,0]. A
			// zero counter at the target level always starts at 1, restart or not.
			for(int i = 1; i <= levelNumber; i++){
				int val = headingNumberingArray.get(i-1);
				if( (val != 0) && (i == levelNumber) ){
					if(numberingRestart == false){
						headingNumberingArray.set(i-1, val+1);
					}
					else{
						headingNumberingArray.set(i-1, 1);
					}
				}
				if(val == 0){
					headingNumberingArray.set(i-1, 1);
				}
			}
			
			// Reset all deeper levels to zero, so the next deeper heading starts again at 1. For
			// example, [2,4,5] at level 2 becomes [2,4,0].
			for (int i = headingNumberingArray.size(); i > levelNumber; i--){
				headingNumberingArray.set(i-1, 0);		 
			}
			
			for(int i = 1; i <= levelNumber; i++){
				int val = headingNumberingArray.get(i-1);
				fullHeadingNumber = fullHeadingNumber + val + ".";
			}
			
			// Join the counters with dots and drop the trailing dot, so [2,4] gives "2.4". The
			// number goes in its own span ahead of the paragraph text.
			if(fullHeadingNumber.length() != 0){
				fullHeadingNumber = fullHeadingNumber.substring(0, fullHeadingNumber.length() - 1);
				this.writeStartElement(currentFrame.xmlWriter, "span");
			    this.writeCharacters(currentFrame.xmlWriter, fullHeadingNumber+" ");
			    this.writeEndElement(currentFrame.xmlWriter);
			    if( isTocStyle(inheritedStyleName) ) {
			    	paragraphIsTocItemAndMustBeHandled = true;
				    // The TOC level is the raw style number without the heading level offset,
				    // while the numbering level includes the offset.
				    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0), fullHeadingNumber, tocId);
			    }
			}
			else{
				if( isTocStyle(inheritedStyleName) ){
					paragraphIsTocItemAndMustBeHandled = true;
				    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0),"", tocId);
				}
			}
		}
		else{
			if( isTocStyle(inheritedStyleName) ){
				paragraphIsTocItemAndMustBeHandled = true;
			    this.setTocItemInTocFile(NumberUtils.parseInt(inheritedStyleName, 0),"", tocId);
			}
		}
	}

	@Override
	public void endParagraph(FormatInfo format) {
		String inheritedStyleName = getInheritedStyleName(format);
		int styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		if( styleNumber > 0 ){
			styleNumber += this.session.getHeadingLevelOffset();
			this.writeEndElement(currentFrame.xmlWriter);
		}
		else{
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		//Close the TOC item opened for this paragraph
		if(this.paragraphIsTocItemAndMustBeHandled == true){			
			if(this.split == false){
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}				
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		paragraphIsTocItemAndMustBeHandled = false;
	}
	
	/**
	 * Maps one char to its replacement string. Chars not listed come back unchanged as a one-char
	 * string.
	 */
	private String getCode(char charToEval) {
		int ascii = (int) charToEval;
		String result = "";
		if (ascii == 177) {
			result = "\u00B1";
		} else if (ascii == 180) {
			result = "\u00D7";
		} else if (ascii == 184) {
			result = "\u00F7";
		} else if (ascii == 210) {
			result = "\u00AE";
		} else if (ascii == 211) {
			result = "\u00A9";
		} else if (ascii == 216) {
			result = "\u00AC";
		} else if (ascii == 226) {
			result = "\u00AE";
		} else if (ascii == 227) {
			result = "\u00A9";
		} else if (ascii == 166) {
			result = "\u0192";
		} else if (charToEval == 'A') { //"Alpha"
			result = "\u0391";
		} else if (charToEval == 'B') {
			result = "\u0392";
		} else if (charToEval == 'G') { //"Gamma"
			result = "\u0393";
		} else if (charToEval == 'D') { //"Delta"
			result = "\u0394";
		} else if (charToEval == 'E') {
			result = "\u0395";
		} else if (charToEval == 'Z') { //"zeta"
			result = "\u0396";
		} else if (charToEval == 'H') { //"eta"
			result = "\u0397";
		} else if (charToEval == 'Q') { //"theta"
			result = "\u0398";
		} else if (charToEval == 'I') { //"iota"
			result = "\u0399";
		} else if (charToEval == 'K') { //"kappa"
			result = "\u039A";
		} else if (charToEval == 'L') { //"Lambda"
			result = "\u039B";
		} else if (charToEval == 'M') { //"Mu"
			result = "\u039C";
		} else if (charToEval == 'N') { //"Nu"
			result = "\u039D";
		} else if (charToEval == 'X') { //"Xi"
			result = "\u039E";
		} else if (charToEval == 'O') { //"Omikron"
			result = "\u039F";
		} else if (charToEval == 'P') { //"Pi"
			result = "\u03A0";
		} else if (charToEval == 'R') { //"Rho"
			result = "\u03A1";
		} else if (charToEval == 'S') { //"Sigma"
			result = "\u03A3";
		} else if (charToEval == 'T') { //"Tau"
			result = "\u03A4";
		} else if (charToEval == 'U') { //"Ypsilon"
			result = "\u03A5";
		} else if (charToEval == 'F') { //"Phi"
			result = "\u03A6";
		} else if (charToEval == 'C') { //"Chi"
			result = "\u03A7";
		} else if (charToEval == 'Y') { //"Psi"
			result = "\u03A8";
		} else if (charToEval == 'W') { //"omega"
			result = "\u03A9";
		} else if (charToEval == 'a') { //"alpha"
			result = "\u03B1";
		} else if (charToEval == 'b') { //"beta"
			result = "\u03B2";
		} else if (charToEval == 'g') { //"gamma"
			result = "\u03B3";
		} else if (charToEval == 'd') { //"delta"
			result = "\u03B4";
		} else if (charToEval == 'e') { //"epsilon"
			result = "\u03B5";
		} else if (charToEval == 'z') { //"zeta"
			result = "\u03B6";
		} else if (charToEval == 'h') { //"eta"
			result = "\u03B7";
		} else if (charToEval == 'q') { //"theta"
			result = "\u03B8";
		} else if (charToEval == 'i') { //"iota"
			result = "\u03B9";
		} else if (charToEval == 'k') { //"kappa"
			result = "\u03BA";
		} else if (charToEval == 'l') { //"lamda"
			result = "\u03BB";
		} else if (charToEval == 'm') { //"mu"
			result = "\u03BC";
		} else if (charToEval == 'n') { //"nu"
			result = "\u03BD";
		} else if (charToEval == 'x') { //"xi"
			result = "\u03BE";
		} else if (charToEval == 'o') { //"omikron"
			result = "\u03BF";
		} else if (charToEval == 'p') { //"pi"
			result = "\u03C0";
		} else if (charToEval == 'r') { //"rho"
			result = "\u03C1";
		} else if (charToEval == 'V') { //"sigmaf"
			result = "\u03C2";
		} else if (charToEval == 's') { //"sigma"
			result = "\u03C3";
		} else if (charToEval == 't') { //"tau"
			result = "\u03C4";
		} else if (charToEval == 'u') { //"ypsilon"
			result = "\u03C5";
		} else if (charToEval == 'f') { //"phi"
			result = "\u03C6";
		} else if (charToEval == 'c') { //"chi"
			result = "\u03C7";
		} else if (charToEval == 'y') { //"psi"
			result = "\u03C8";
		} else if (charToEval == 'w') { //"omega"
			result = "\u03C9";
		} else if (charToEval == 'J') { //"Theta symbol"
			result = "\u03D1";
		} else if (charToEval == 'j') { //"Phi symbol"
			result = "\u03D5";
		} else if (charToEval == 'v') { //"Pi symbol"
			result = "\u03D6";
		} else if (ascii == 161) {
			result = "\u03D2";
		} else if (ascii == 162) {
			result = "\u2032";
		} else if (ascii == 164) {
			result = "\u2044";
		} else if (ascii == 178) {
			result = "\u2033";
		} else if (ascii == 188) {
			result = "\u2026";
		} else if (ascii == 192) {
			result = "\u2135";
		} else if (ascii == 193) {
			result = "\u2111";
		} else if (ascii == 194) {
			result = "\u211C";
		} else if (ascii == 195) {
			result = "\u2118";
		} else if (ascii == 212) {
			result = "\u2122";
		} else if (ascii == 228) {
			result = "\u2122";
		} else if (ascii == 240) {
			result = "\u20AC";
		} else if (ascii == 171) {
			result = "\u2194";
		} else if (ascii == 172) {
			result = "\u2190";
		} else if (ascii == 173) {
			result = "\u2191";
		} else if (ascii == 174) {
			result = "\u2192";
		} else if (ascii == 175) {
			result = "\u2193";
		} else if (ascii == 191) {
			result = "\u21B5";
		} else if (ascii == 219) {
			result = "\u21D4";
		} else if (ascii == 220) {
			result = "\u21D0";
		} else if (ascii == 221) {
			result = "\u21D1";
		} else if (ascii == 222) {
			result = "\u21D2";
		} else if (ascii == 223) {
			result = "\u21D3";
		} else if (ascii == 34) {
			result = "\u2200";
		} else if (ascii == 36) {
			result = "\u2203";
		} else if (ascii == 39) {
			result = "\u220D";
		} else if (ascii == 42) {
			result = "\u2217";
		} else if (ascii == 45) {
			result = "\u2212";
		} else if (ascii == 64) {
			result = "\u2245";
		} else if (ascii == 92) {
			result = "\u2234";
		} else if (ascii == 94) {
			result = "\u22A5";
		} else if (ascii == 126) {
			result = "\u223C";
		} else if (ascii == 163) {
			result = "\u2264";
		} else if (ascii == 165) {
			result = "\u221E";
		} else if (ascii == 179) {
			result = "\u2265";
		} else if (ascii == 181) {
			result = "\u221D";
		} else if (ascii == 182) {
			result = "\u2202";
		} else if (ascii == 183) {
			result = "\u2219";
		} else if (ascii == 185) {
			result = "\u2260";
		} else if (ascii == 186) {
			result = "\u2261";
		} else if (ascii == 187) {
			result = "\u2248";
		} else if (ascii == 196) {
			result = "\u2297";
		} else if (ascii == 197) {
			result = "\u2295";
		} else if (ascii == 198) {
			result = "\u2205";
		} else if (ascii == 199) {
			result = "\u2229";
		} else if (ascii == 200) {
			result = "\u222A";
		} else if (ascii == 201) {
			result = "\u2283";
		} else if (ascii == 202) {
			result = "\u2287";
		} else if (ascii == 203) {
			result = "\u2284";
		} else if (ascii == 204) {
			result = "\u2282";
		} else if (ascii == 205) {
			result = "\u2286";
		} else if (ascii == 206) {
			result = "\u2208";
		} else if (ascii == 207) {
			result = "\u2209";
		} else if (ascii == 208) {
			result = "\u2220";
		} else if (ascii == 209) {
			result = "\u2207";
		} else if (ascii == 213) {
			result = "\u220F";
		} else if (ascii == 214) {
			result = "\u221A";
		} else if (ascii == 215) {
			result = "\u22C5";
		} else if (ascii == 217) {
			result = "\u2227";
		} else if (ascii == 218) {
			result = "\u2228";
		} else if (ascii == 229) {
			result = "\u2211";
		} else if (ascii == 242) {
			result = "\u222B";
		} else if (ascii == 190) {
			result = "\u23AF";
		} else if (ascii == 225) {
			result = "\u2329";
		} else if (ascii == 230) {
			result = "\u239B";
		} else if (ascii == 231) {
			result = "\u239C";
		} else if (ascii == 232) {
			result = "\u239D";
		} else if (ascii == 233) {
			result = "\u23A1";
		} else if (ascii == 234) {
			result = "\u23A2";
		} else if (ascii == 235) {
			result = "\u23A3";
		} else if (ascii == 236) {
			result = "\u23A7";
		} else if (ascii == 237) {
			result = "\u23A8";
		} else if (ascii == 238) {
			result = "\u23A9";
		} else if (ascii == 239) {
			result = "\u23AA";
		} else if (ascii == 241) {
			result = "\u232A";
		} else if (ascii == 243) {
			result = "\u2320";
		} else if (ascii == 245) {
			result = "\u2321";
		} else if (ascii == 244) {
			result = "\u23AE";
		} else if (ascii == 246) {
			result = "\u239E";
		} else if (ascii == 247) {
			result = "\u239F";
		} else if (ascii == 248) {
			result = "\u23A0";
		} else if (ascii == 249) {
			result = "\u23A4";
		} else if (ascii == 250) {
			result = "\u23A5";
		} else if (ascii == 251) {
			result = "\u23A6";
		} else if (ascii == 252) {
			result = "\u23AB";
		} else if (ascii == 253) {
			result = "\u23AC";
		} else if (ascii == 254) {
			result = "\u23AD";
		} else if (ascii == 189) {
			result = "|";
		} else if (ascii == 224) {
			result = "\u25CA";
		} else if (ascii == 167) {
			result = "\u2663";
		} else if (ascii == 168) {
			result = "\u2666";
		} else if (ascii == 169) {
			result = "\u2665";
		} else if (ascii == 170) {
			result = "\u2660";
		} else if (ascii == 96) {
			result = "\u00AF";
		} else {
			result = String.valueOf(charToEval);
		}
		return result;
	}
	
	/**
	 * Only the exact font family "Symbol" triggers translation. A missing property, value or name,
	 * or any other font, returns the text unchanged.
	 */
	private String handleSymbolsWithinText(String val, FormatInfo format) {
		String result = "";
		Property propFont = PropertyUtils.findPropertyDeep(format, "font family");
		if(propFont != null)
			if(propFont.getValue() != null){
				String fontName = propFont.getValue().getRawValue();
				if(fontName != null){
					if(fontName.equals("Symbol")){
						char[] sourceArray = val.toCharArray();
						// Each char is translated on its own, so one char may become a string of a
						// different length.
						for(int index = 0; index < sourceArray.length; index++){
							result += getCode(sourceArray[index]);
						}
					}
					else{
						result = val;
					}
				}
				else
				{
					result = val;
				}
			}
			else
			{
				result = val;
			}
		else
		{
			result = val;
		}
		
		return result;
	}

	@Override
	public void putText(String val, FormatInfo format) {
		// Symbol translation runs first, so both the page and the TOC get the translated text.
		val = handleSymbolsWithinText( val, format);
		// A one-shot TOC flag: the item is opened here and closed later in this same call, and the
		// flag is always cleared at the end.
		if(this.textIsTocItem == true){
			this.setTocItemInTocFile(0,null, this.getNextTocItemId());
			this.setTocTagsInHtmlFile(true);
		}
		
		// Empty text still sends an empty character event.
		if (val.equals("")) {

			this.writeCharacters(currentFrame.xmlWriter, "");
			
		} else {
			
			int startIndex = 0;
			int endIndex = 0;
			boolean hasLineBreak = false;
			// Each newline (char 10) becomes an empty br element between text pieces. "a\nb"
			// writes "a", br, "b". A trailing newline leaves an empty last piece.
			while( val.indexOf(10, startIndex) != -1 ){
				endIndex = val.indexOf(10, startIndex);
				this.writeCharacters(currentFrame.xmlWriter, val.substring(startIndex, endIndex));
				
				this.writeStartElement(currentFrame.xmlWriter, "br");
				this.writeEndElement(currentFrame.xmlWriter);
				startIndex = endIndex + 1;
				hasLineBreak = true;
			}
			if(hasLineBreak == true)
				this.writeCharacters(currentFrame.xmlWriter, val.substring(startIndex, val.length()));				
			else
				this.writeCharacters(currentFrame.xmlWriter, val);
			
		}

		if(this.textIsTocItem == true){
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);
			}
			else {
				handleTocItem(val);
			}
			
			
			this.writeEndElement(currentFrame.xmlWriter);
		}
		else if(this.paragraphIsTocItemAndMustBeHandled == true){
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);							
			}
			else{
				this.handleTocItem(val);				
			}
			
		}
		else if(this.isTocEntry(format)){
			if(this.split == false){
				this.writeCharacters(toc.xmlWriter, val);
				this.writeEndElement(toc.xmlWriter);
				this.writeEndElement(toc.xmlWriter);						
			}
			else{
				this.handleTocItem(val);
			}
			
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		
		
		this.textIsTocItem = false;
		
	}
		
	/**
	 * Appends to the most recent item. If no item exists, the text is dropped.
	 */
	private void handleTocItem( String val ){
		if(tocItems.size() > 0 ){
			Item tocItem = tocItems.get(tocItems.size() - 1);
			if(tocItem != null){
				tocItem.content += val;
			}
		}
	}

	/**
	 * Only the exact raw value "true" marks a TOC entry.
	 */
	private boolean isTocEntry( Feature feature ){
		Property prop = PropertyUtils.findPropertyDeep(feature, "toc");
		if(prop != null){
			String toc = prop.getValue().getRawValue();
			if( toc != null && toc.equals("true"))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	@Override
	public void beginRow(FormatInfo format) {
		// Walk the enclosing table positions, skipping the innermost. If any enclosing cell is a
		// merged cell other than the first of its group, canWrite is cleared and the row is not
		// written. With fewer than two levels there is no enclosing cell, so writing is allowed.
		if( this.session.getTableData().data.size() >= 2 ){
			int lastDepth = this.session.getTableData().data.size();
			for(int i = lastDepth-2; i >= 0; i--){
				OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
				int tableNo = position.table;
				int columnNo = position.cell;
				int rowNo = position.row;
				boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
				boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

				if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
					canWrite = false;
					return;
				}
				else{
					canWrite = true;
				}
			}
		}
		else{
			canWrite = true;
		}
		
		this.writeFormatting("tr", format, OutputElementType.row);


	}

	@Override
	public void beginTable(FormatInfo format) {
		if(this.session.getTableData().data.size() >= 2 ){
			int lastDepth = this.session.getTableData().data.size();
			for(int i = lastDepth-2; i >= 0; i--){
				OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
				int tableNo = position.table;
				int columnNo = position.cell;
				int rowNo = position.row;
				boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
				boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

				if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
					canWrite = false;
					return;
				}
				else{
					canWrite = true;
				}
			}
		}
		else{
			canWrite = true;
		}
		
		
		
		//Close a TOC item still open from the previous paragraph
		if(this.paragraphIsTocItemAndMustBeHandled  == true){			
			this.writeEndElement(toc.xmlWriter);
			this.writeEndElement(toc.xmlWriter);					
			this.writeEndElement(currentFrame.xmlWriter);
		}
		
		paragraphIsTocItemAndMustBeHandled = false;
		
		String tableClass = this.writeFormatting("table", format, OutputElementType.table );
		
        //We temporarily store default cell formats as a table is started, so cells can inherit them from the table formats
        List<String> defaulClases = tableDefaultCellMap.get(session.getTableData().getTable());
        if(tableDefaultCellMap.get(session.getTableData().getTable()) == null){
            defaulClases = new ArrayList<String>();
            tableDefaultCellMap.put(session.getTableData().getTable(), defaulClases);			            	
        }

        // The class string is split on spaces. Only classes with an entry in tableDefaultFormatMap
        // add a default.
        StringTokenizer st = new StringTokenizer(tableClass, " ");
        while (st.hasMoreTokens()) {
        	String className = st.nextToken();
        	if(tableDefaultFormatMap.get(className) != null)
                defaulClases.add(tableDefaultFormatMap.get(className));
        }



	}


	@Override
	public void endCell(FormatInfo format) {
		// Unlike beginRow, this also checks the innermost cell. For a non-first merged cell it
		// returns early, so no end element is written for that cell.
		for(int i = this.session.getTableData().data.size()-1; i >= 0; i--){
			OutputSession.TableData.Position position = this.session.getTableData().data.get(i);
			int tableNo = position.table;
			int columnNo = position.cell;
			int rowNo = position.row;
			boolean cellIsInMergedGroup = this.cellIsInMergedGroup(tableNo, columnNo, rowNo);
			boolean cellIsFirstInMergedGroup = this.cellIsFirstInMergedGroup(tableNo, columnNo, rowNo);

			if(cellIsInMergedGroup == true && cellIsFirstInMergedGroup == false ){
				canWrite = false;
				return;
			}
			else{
				canWrite = true;
			}
		}
		
		this.writeEndElement(currentFrame.xmlWriter); //Ends the cell element
	}

	@Override
	public void endColumn(FormatInfo format) {
	}

	@Override
	public void endList(FormatInfo format) {
		this.writeEndElement(currentFrame.xmlWriter);
		listLevel--;
	}
	
	
}

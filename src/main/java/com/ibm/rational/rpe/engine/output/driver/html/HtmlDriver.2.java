package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.OutputException;
import com.ibm.rational.rpe.engine.output.driver.DriverHelpers;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class HtmlDriver implements IOutputDriver
{
	private class Tag
	{
		String name = null;
		public Tag(String name) {
			this.name = name;
		}
	}
	
	private Writer cssWriter = null;
	private Writer cssWriterDefaultStyles = null;
	private Writer cssWriterTemplateStyles = null;
	private File cssFileDefaultStyles = null;
	private File cssFileTemplateStyles = null;
	
	private Map<Feature, ElementStyle> stylesUsed =
		new HashMap<Feature, ElementStyle>();	

	private class Frame
	{
		private XMLStreamWriter xmlWriter = null;
		private OutputStream outputStream = null;
		private String filePath = "";
		
		private boolean hasRegions = false;
		private List<String> regionsFiles = new ArrayList<String>();
				
		public Frame(XMLStreamWriter xmlWriter, OutputStream outputStream, String filePath)
		{
			this.xmlWriter = xmlWriter;
			this.outputStream = outputStream;
			this.filePath = filePath;	
		}
	}
	private Map<String, Frame> framesMap = 
		new HashMap<String, Frame>();

	private Frame toc = null;
	private Frame tof = null;
	private Frame tot = null;	

	private RPEOutput output = null;
	private String outpath = null;
	private String outputDir = null;
	private String stylesheet = null;
	private String cssName = null;
	private String whiteSpaceSubstitute = "";
	private OutputSession session = null;
	private boolean headingsMustBeNumbered = false;
	private CssSubclass cssDefCellStyleSubclass = new CssSubclass(); 
	private Map<String, String> tableDefaultFormatMap = new HashMap<String,String>();
	
	// split output properties
	private boolean split = false;
	private int maxFilesPerFolder = 500;
	private boolean isBidi = false;
	
	// xml factory
	private XMLOutputFactory xmlOutputFactory = null;

	private String mainOutputPath = "";
	
	private List<Frame> unsolvedSplitFrames = new ArrayList<HtmlDriver.Frame>();
	
	private String prefix = "";
	
	
	private Credential credential = null;
	
	private List<Item> tocItems = new ArrayList<Item>();
	private List<Item> tofItems = new ArrayList<Item>();
	private List<Item> totItems = new ArrayList<Item>();
	private List<Item> tFileItems = new ArrayList<Item>();
	
	/**
	 * Replaces each pending split frame by the file that finally represents it and returns those
	 * files in the same order as unsolvedSplitFrames. A frame with regions gets a new merged temp
	 * file, and every reference to the frame's file or its region files is repointed to it. A
	 * frame without regions keeps its own file.
	 */
	private List<File> solveFinalSplitFiles()
	{
		File file = null;
		
		List<File> listFilesFinal = new ArrayList<File>();

        for (Frame frame : unsolvedSplitFrames) 
        {        		       	
			if (frame.hasRegions == true)
			{
				//pass filePath and return finalTempFilePath
				file = createFinalTempFile(frame.filePath);
				
				changeTocItemReference(tocItems, frame.filePath, file.getAbsolutePath());
				changeTocItemReference(tofItems, frame.filePath, file.getAbsolutePath());
				changeTocItemReference(totItems, frame.filePath, file.getAbsolutePath());

				changeTocItemReference(tFileItems, frame.filePath, file.getAbsolutePath());
				
				//must now search all TOC items referencing one of the region files and change them			
	        	for (String regionFile : frame.regionsFiles) 
	        	{
	        		changeTocItemReference(tocItems, regionFile, file.getAbsolutePath());
					changeTocItemReference(tofItems, regionFile, file.getAbsolutePath());
					changeTocItemReference(totItems, regionFile, file.getAbsolutePath());	        		
				}
	        	
				// Hyperlinks are repointed only after the item lists, using the same old and new
				// paths.
				changeHyperlinkReferences(frame.filePath, file.getAbsolutePath());
			}
			else
				file = new File(frame.filePath);
			
			listFilesFinal.add(file);		
		}
        
        return listFilesFinal;
	}
	
	private void deleteUnsolvedSplitFiles(List<Frame> listFramesMap)
	{
        for (Frame itFrames : listFramesMap) 
        {
        	try
        	{
        		File fileCurrent = new File(itFrames.filePath);
        		fileCurrent.delete();
        	}
        	catch (SecurityException exc)
        	{
        		RPELog.getInstance().logMessage("3239", new String[] {itFrames.filePath}, exc, Messages.getInstance());
        	}
		}
	}
	
	private void deleteSolvedSplitFiles(List<File> listFilesFinal)
	{
		for (File itFiles : listFilesFinal) 
		{
			try
			{
				itFiles.delete();
			} catch (SecurityException exc)
			{
				RPELog.getInstance().logMessage("3240", new String[] {itFiles.getAbsolutePath()}, exc, Messages.getInstance());
			}
		}
	}
	
	/**
	 * Deletes the current main output file and the files of all entries in framesMap.
	 */
	private void deleteSourceFiles()
	{
		// Existence is checked first so that deleting is only tried on files that are present.
		if (FileUtils.fileExists(mainOutputPath))
		{
			try 
			{
				File fileCurrent = new File(mainOutputPath);
				fileCurrent.delete();
			} 
			catch (SecurityException exc)
			{
				RPELog.getInstance().logMessage("3241", new String[] {mainOutputPath}, exc, Messages.getInstance());
			}
		}
		for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
		{
			if (FileUtils.fileExists(region.getValue().filePath))
			{
				try
				{
					File fileCurrent = new File(region.getValue().filePath); 
					fileCurrent.delete();
				} 
				catch (SecurityException exc)
				{
					RPELog.getInstance().logMessage("3242", new String[] {region.getValue().filePath}, exc, Messages.getInstance());
				}
			}
		}
	}
	
	private void copyFinalTempToOutputTarget(File fileFinalTemp)
	{
		try
		{
			// A missing temp file is skipped without error; only a failed copy raises
			// OutputException.
			if (FileUtils.fileExists(fileFinalTemp.getAbsolutePath()))
				FileUtils.copyFile(fileFinalTemp.getAbsolutePath(), outpath);
		} 
		catch (IOException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.copy_file", new String[] {fileFinalTemp.getAbsolutePath(), outpath}), exc);
		}
	}
	
	/**
	 * This method receives a list of files which must be copied to the output target location.
	 * Any html references to those files stored previously in the toc items
	 * will be repointed to the new target location.
	 */
	private void handleSolvedSplitFiles(List<File> listFilesFinal)
	{
		int fileNumber = 0;

		String tempFolder = getTempName();
		
		if (!(new File(outputDir + File.separator + tempFolder)).mkdir())
		{
			return;
		}
		
		String relativePath = "";
		String fileCurrentFileSource = "";
		String fileCurrentFileTarget = "";
		
		for (File fileCurrent : listFilesFinal) 
		{
			// The counter is raised before the check, so with 500 the first folder holds files 1
			// to 499 and file 500 opens a new folder. maxFilesPerFolder must be positive for the
			// modulo.
			fileNumber++;		
			if (fileNumber % maxFilesPerFolder == 0) 
			{
				tempFolder = getTempName();
				if (!(new File(outputDir + File.separator + tempFolder)).mkdir())
				{
					return;
				}
			}

			try
			{
				if (FileUtils.fileExists(fileCurrent.getAbsolutePath()))
				{
					// The link path always uses "/" because it goes into HTML references, while
					// the copy target below uses the platform separator.
					relativePath = tempFolder + "/" + FileUtils.getFileNameNoExtension(fileCurrent.getName()) + ".html";

					fileCurrentFileSource = fileCurrent.getAbsolutePath();
					fileCurrentFileTarget = outputDir + File.separator + tempFolder + File.separator + FileUtils.getFileNameNoExtension(fileCurrent.getName()) + ".html";
					FileUtils.copyFile(fileCurrentFileSource, fileCurrentFileTarget);
				
					// Only the link form gets the prefix; the copy target stays a plain file
					// system path.
					replacePaths(tocItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					replacePaths(tofItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					replacePaths(totItems, prefix + relativePath, fileCurrent.getAbsolutePath());
									
					replacePaths(tFileItems, prefix + relativePath, fileCurrent.getAbsolutePath());
					
					changeHyperlinkReferences(fileCurrent.getAbsolutePath(), prefix + relativePath);
				}
			} 
			catch (IOException exc)
			{
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.copy_file", new String[] {fileCurrentFileSource, fileCurrentFileTarget}), exc);
			}
		}
	}
	
	/**
	 * Frame does not override equals, so this finds the very frame held in toc, and closes its
	 * element only if that frame is registered in framesMap.
	 */
	private void endToc()
	{
		if (toc != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(toc))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}
	
	
	private void endTot()
	{
		if (tot != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(tot))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}

	private void endTof()
	{
		if (tof != null)
		{
			for (Map.Entry<String, Frame> region : framesMap.entrySet()) 
			{
				if (region.getValue().equals(tof))
				{
					writeEndElement(region.getValue().xmlWriter);
					break;
				}
			}		
		}
	}

	@Override
	public void setOutput(RPEOutput output)
	{
		this.output = output;
		Property prop = null;

		// Missing credential properties become empty strings, so a Credential is always built.
		String username = "";
		String password = "";
		String cookies = "";
		
		prop = output.getProperty("username");
		if (prop != null && prop.getValue() != null)
			username = prop.getValue().getRawValue();
		prop = output.getProperty("password");
		if (prop != null && prop.getValue() != null)
			password = prop.getValue().getRawValue();
		prop = output.getProperty("cookies");
		if (prop != null && prop.getValue() != null)
			cookies = prop.getValue().getRawValue();
		
		credential = new Credential(username, password, cookies);
		
		prop = output.getProperty("path");
		if (prop != null)
		{
			outpath = prop.getValue().getRawValue();
			outpath = PropertyUtils.extractSystemVariables(outpath);
			String fileExtension = FileUtils.getFileExtension(outpath);
			// An output path without an extension gets ".htm", and the property is updated so
			// later readers see the same path.
			if (fileExtension.equals(""))
			{
				outpath += ".htm";
				prop.setValue(new Value("", outpath));
			}
			
			// outputDir is derived from outpath, so it stays null when there is no "path"
			// property.
			outputDir = FileUtils.getFilePath(outpath);
		}
		
		prop = output.getProperty("stylesheet");
		if (prop != null)
		{
			stylesheet = prop.getValue().getRawValue();
			stylesheet = PropertyUtils.extractSystemVariables(stylesheet);
			if (stylesheet != null && stylesheet.length() != 0) 
			{
				if (FileUtils.fileExists(stylesheet))
				{
					processStyleFile(stylesheet);
				}
				else
				{
		    		// A stylesheet that is not a local file is fetched through the session's URL
		    		// provider. The session must therefore be set before this runs.
		    		URLDataProvider provider = session.getUrlDataProvider();
		    		String newname = "";
		    		try 
		    		{
			    		stylesheet = provider.cacheResource(stylesheet, credential);
			    		// The cached copy is saved again with a ".css" suffix, and that copy is
			    		// the one processed. A failure here is logged and does not stop setOutput.
			    		newname = stylesheet + ".css";
			    		FileUtils.copyFile(stylesheet, newname);
			    		stylesheet = newname;

			    		processStyleFile(stylesheet);
		    		}
		    		catch(Exception e)
		    		{
		    			RPELog.getInstance().logMessage("3244", new String[] {stylesheet, newname}, e, Messages.getInstance());
		    		}
				}
			}
		}
		
		Property propHeadingsMustBeNumbered = output.getProperty("numbered headings");		
		if (propHeadingsMustBeNumbered != null)
		{
			String numberedHeadings = propHeadingsMustBeNumbered.getValue().getRawValue();
			
			// Only "true" or "false", in any case, change the setting. Any other value keeps the
			// current one.
			if (numberedHeadings != null && numberedHeadings.length() != 0) 
			{
				if (numberedHeadings.equalsIgnoreCase("true"))
				{
					headingsMustBeNumbered = true;
				}

				if (numberedHeadings.equalsIgnoreCase("false"))
				{
					headingsMustBeNumbered = false;
				}
			}			
		}
		
		Property propSplit = output.getProperty("split");
		if (propSplit != null)
		{
			String htmlSplit = propSplit.getValue().getRawValue();
			if (htmlSplit != null && htmlSplit.length() != 0) 
			{
				if (htmlSplit.equalsIgnoreCase("true"))
				{
					split = true;
				}
				else if (htmlSplit.equalsIgnoreCase("false"))
				{
					split = false;
				}
			}
		}
		
		Property propBidi = output.getProperty("bidi");
		if (propBidi != null)
		{
			String htmlBidi = propBidi.getValue().getRawValue();
			if (htmlBidi != null && htmlBidi.length() != 0) 
			{
				if (htmlBidi.equalsIgnoreCase("true"))
				{
					isBidi = true;
				}
				else if (htmlBidi.equalsIgnoreCase("false"))
				{
					isBidi = false;
				}
			}
		}
		
		Property propMaxFiles = output.getProperty("max files per folder");
		if (propMaxFiles != null)
		{
			String value = propMaxFiles.getValue().getRawValue();		
			// 500 is passed as the default value.
			maxFilesPerFolder = NumberUtils.parseInt(value, 500);
		}
		
		Property propPrefix = output.getProperty("prefix");
		prefix = PropertyUtils.getPropertyRawValue(propPrefix, "");
		prefix = prefix.trim();
	}
	
	private void createMainCss()
	{
		String outputName = FileUtils.getFileNameNoExtension(outpath);
		cssName = outputName + "." + "css";
		File cssFile = null;
		if ((new File(outputDir, cssName)).exists())
		{
			// An existing CSS file is not overwritten. Instead the current time in milliseconds
			// goes into the name, as in "report<millis>.css".
			cssName = outputName + System.currentTimeMillis() + "." + "css";
		}
		cssFile = new File(outputDir, cssName);
		try 
		{		
			cssWriter = new OutputStreamWriter(new FileOutputStream(cssFile), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			// On failure cssWriter stays null.
			RPELog.getInstance().logMessage("3245", new String[] {outputDir + "\\" + cssName}, exc, Messages.getInstance());
		} 
	}
	
	/**
	 * Default cell classes and template classes are written to separate temp files through
	 * separate writers.
	 */
	private void createTempCssFiles()
	{
		String cssDefaultStyles = FileUtils.getTempFileName("tpe");
		cssFileDefaultStyles = new File(cssDefaultStyles);
		try 
		{		
			cssWriterDefaultStyles = new OutputStreamWriter(new FileOutputStream(cssFileDefaultStyles), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			RPELog.getInstance().logMessage("3434", new String[] {cssDefaultStyles}, exc, Messages.getInstance());
		} 
		
		String cssTemplateStyles = FileUtils.getTempFileName("tpe");
		cssFileTemplateStyles = new File(cssTemplateStyles);
		try 
		{		
			cssWriterTemplateStyles = new OutputStreamWriter(new FileOutputStream(cssFileTemplateStyles), Charset.forName("UTF-8"));
		} catch (FileNotFoundException exc)
		{
			RPELog.getInstance().logMessage("3435", new String[] {cssTemplateStyles}, exc, Messages.getInstance());
		}
	}
	
	private Frame createFrame()
	{
		String filePath = FileUtils.getTempFileName("tpe");
		
		OutputStream outputStream = null;
		XMLStreamWriter xmlWriter = null;
		
		try 
		{
			outputStream = new FileOutputStream(filePath);
		} catch (FileNotFoundException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_file", new String[] {filePath}), exc);
			
		}
		
		if (outputStream != null)
			try 
			{
				xmlWriter = xmlOutputFactory.createXMLStreamWriter(outputStream, "UTF-8");
			} catch (XMLStreamException exc)
			{
				throw new OutputException(Messages.getInstance().getMessage("output.html.error.create_stream"), exc);
			}
		
		try 
		{
			// Every frame's content is wrapped in a "root" element, so the stream has a single top
			// element however many elements are written into it.
			xmlWriter.writeStartElement("root");
		} catch (XMLStreamException exc)
		{
			throw new OutputException(Messages.getInstance().getMessage("output.html.error.write_start_element", new String[] {"root"}), exc);
		}
		
		Frame frame = new Frame(xmlWriter, outputStream, filePath);
		frame.outputStream = outputStream;
		
		return frame;
	}
	
	/**
	 * A null elTag matches any element. Because the map is a HashMap, when several stored formats
	 * compare equal, any one of their classes may be returned.
	 */
	private String getEquivalentClass(Feature featureFormat, String elTag) {
		for (Map.Entry<Feature, ElementStyle> entry : stylesUsed.entrySet())
			if ( (elTag==null || (elTag!=null && elTag.equals(entry.getValue().getElemName()))) && FeatureUtils.compare(featureFormat, entry.getKey()))
				return entry.getValue().getClasses();
		return null;
	}
	
	/**
	 * Returns the class attribute value for the element, or null when it has no formatting at all.
	 * It may also rename the tag to a heading.
	 */
	private String processStyleFormatting(Tag tag, Feature format, OutputElementType elementType)
	{
		// No formatting for this element
		if (format == null || (format.getFeatures().size() == 0 && format.getProperties().size() == 0))
			return null;
		
        boolean customFormat = false;
		boolean createStyle = true;
		
		// Check if style uses inheritance to propagate new information
		String inheritedStyleName = getInheritedStyleName(format);
		
		int styleNumber = 0;
		styleNumber = NumberUtils.parseInt(inheritedStyleName, 0);
		// A numeric inherited style becomes a heading shifted by the session offset, so style "2"
		// with an offset of 1 gives h3. Cells keep their tag.
		if (styleNumber > 0)
		{
			styleNumber = styleNumber + session.getHeadingLevelOffset();
			if (!elementType.equals(OutputElementType.cell))
				tag.name = "h" + String.valueOf(styleNumber);
		}
		
		String className = null;
		
		// If style used before, use it again
		ElementStyle elementStyle = stylesUsed.get(format);
		if (elementStyle != null)
			 className = elementStyle.getClasses();
		
		if (className == null)
			className = getEquivalentClass(format, tag.name);
			
		if (className != null)
		{
			return className;
		}

		// Allocate new class number
		String newClassName = getNextClassName(elementType);
		
		// If it is not real custom style, then replace inherited style by the real custom style
		customFormat = DriverHelpers.isCustomFormatting(format);
		
		String curstyle = null;
		if (inheritedStyleName.length() != 0)
		{
			if (customFormat)
			{
				// Spaces inside the inherited name are substituted because a space separates class
				// names in the attribute. A custom format applies both the new class and the
				// inherited one.
				curstyle = newClassName + " " + inheritedStyleName.replace(" ", whiteSpaceSubstitute);
			}
			else
			{
				curstyle = inheritedStyleName.replace(" ", whiteSpaceSubstitute);
				// A non-custom inherited style is used by its own name, and no CSS rule is written
				// for it.
				createStyle = false;
			}
			
			stylesUsed.put(format, new ElementStyle(tag.name, curstyle));
		}
		else
		{
			curstyle = newClassName;
			stylesUsed.put(format, new ElementStyle(tag.name, newClassName));
		}
		
		if (createStyle)
		{
			// Save class ID
			writeToCssFile("\r\n." + newClassName + "\r\n" + "{" + "\r\n", cssWriterTemplateStyles);	
			
			if (tag.name.equals("table"))
			{
				// A "cell spacing" property that is present but blank makes the table borders
				// collapse.
				Property cellSpacing = PropertyUtils.findPropertyDeep(format, "cell spacing");
				if (cellSpacing != null && cellSpacing.getValue().getRawValue().trim().equals(""))
					writeToCssFile("border-collapse:collapse;\r\n", cssWriterTemplateStyles);
			}
			
			createStyle(elementType.toString(), format); 
			// Any default cell content pending after createStyle is emitted as a companion class
			// for this table.
			if (cssDefCellStyleSubclass.content != null && cssDefCellStyleSubclass.content.length()!=0)
				handleDefaultCellStyle(newClassName);
		}
		
		return curstyle;	
	}
	
	private void handleDefaultCellStyle(String parentClassName) 
	{
		// For example, a table class "T5" gets the default cell class "T5DeffCell", stored in
		// tableDefaultFormatMap.
		String defaultClassName = parentClassName + "DeffCell";
		tableDefaultFormatMap.put(parentClassName, defaultClassName);
		
		String defaultCellStyleContent = "\r\n." + defaultClassName + "\r\n" + "{";
		defaultCellStyleContent = defaultCellStyleContent + cssDefCellStyleSubclass.content;
		defaultCellStyleContent = defaultCellStyleContent + "\r\n}";
		writeToCssFile(defaultCellStyleContent, cssWriterDefaultStyles);
		// The pending content is cleared so the next table does not pick it up.
		cssDefCellStyleSubclass.content = "";
	}
	
	// For paragraphs and list details, prefixes the class name with the classes of the
	// enclosing paragraph elements in the current zone of the template area.
	private String getClassesInCurrentBranch(OutputElementType elementType, String className, String tagName)
	{
		if (elementType.equals(OutputElementType.paragraph) 
				|| elementType.equals(OutputElementType.list_detail))
		{
			OutputSession.TemplateArea currentTemplateArea = getCurrentTemplateArea();
			if (currentTemplateArea == null)
				currentTemplateArea = session.getMainTemplateArea();
			if (currentTemplateArea != null)
			{
				// The top of the stack is the current element, so it is left out of the loop.
				Stack<OutputSession.ElementData> elementsStack = (Stack<OutputSession.ElementData>) currentTemplateArea.getElementsStackMap().get(currentTemplateArea.getCurrentZone());
				if (elementsStack != null && elementsStack.size() > 1)
				{
					String parentClasses = "";
					for (int i = 0; i < elementsStack.size()-1; i++)
					{
						OutputSession.ElementData elementData = (OutputSession.ElementData)elementsStack.get(i);
						if (elementData != null && elementData.getElementType().equals(OutputElementType.paragraph))
						{
							Feature formatParentElement = elementData.getFormat();
							if (formatParentElement != null)
							{
								// take all classes in conjunction for paragraphs for example in the form class1 + space + class2
								ElementStyle elementStyle = stylesUsed.get(formatParentElement);
								String classesNames = null;
								if (elementStyle != null)
								{
									classesNames = elementStyle.getClasses();
									if (classesNames !=  null) {
										parentClasses += classesNames + " ";
									}
								}
								
								// Falls back to an equivalent paragraph format when the exact
								// format has no stored style yet.
								if (classesNames == null) //maybe the generated style has still not been picked up at the time where required
								{
									classesNames = getEquivalentClass(formatParentElement, "p");
									if (classesNames != null) {
										parentClasses += classesNames+" ";
									}
								}
							}
						}
					}
					if (parentClasses.length() != 0)
					{
						// className must not be null once parent classes are found.
						int index = parentClasses.indexOf(className);
						if (index != -1)
						{
							// If className is already the last parent class, it is not added
							// again. For example, parents "a b " and className "b" give "a b",
							// while className "c" gives "a b c".
							if (index == parentClasses.length() - (className.length() + 1))
							{
								className = parentClasses.substring(0, parentClasses.length() - 1);
								return className;
							}
						}
						className = parentClasses + className;
					}
				}
			}
		}
		return className;
	}
}

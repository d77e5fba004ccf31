/*
 * Renders documents to PDF by building them through the Word driver it extends and then saving
 * them with Aspose PDF options. initializeSession can add font folders taken from a system
 * property. finalizeSession runs finalizeSessionOperation on a thread from SynchronisedExecutor
 * and logs any exception it captured. finalizeSessionOperation first does a discarded save while
 * updateFields is set, then the real save. Column widths are rescaled to the printable page width
 * after the superclass sets them, and include files with an alternate path are rendered as images.
 */
package com.ibm.rational.rpe.engine.output.driver.pdf;

import com.aspose.words.Cell;
import com.aspose.words.DocSaveOptions;
import com.aspose.words.Document;
import com.aspose.words.FolderFontSource;
import com.aspose.words.FontSettings;
import com.aspose.words.FontSourceBase;
import com.aspose.words.IWarningCallback;
import com.aspose.words.PdfSaveOptions;
import com.aspose.words.PreferredWidth;
import com.aspose.words.Row;
import com.aspose.words.Table;
import com.aspose.words.WarningInfo;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.IOperation;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.SynchronisedExecutor;
import com.ibm.rational.rpe.common.utils.SystemUtils;
import com.ibm.rational.rpe.engine.output.driver.word.WordCOMDriver;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PdfDriver extends WordCOMDriver 
{
	/**
	 * Wraps finalizeSessionOperation so it can run on another thread; any exception is stored
	 * instead of thrown, and finalizeSession reads it after join.
	 */
	private class SaveOperation implements IOperation {
		private Exception exception = null;
		public Exception getException() {
			return exception;
		}

		public void execute() {
			try {
				finalizeSessionOperation();
			} catch (Exception e) {
				exception = e;
			}
		}
	}

	/**
	 * Collects Aspose rendering warnings and drops two known descriptions. The descriptions are
	 * the map keys, so a repeated warning is kept once and the null values carry nothing.
	 */
	private class PDFWarningCallback implements IWarningCallback {
		
		 private HashMap<String, Integer> warnings= new HashMap<String, Integer>();

		public void warning(WarningInfo warn) throws Exception {
			     if (warn.getWarningType() == 65536
			    		  && warn.getDescription() != null
			    		  && warn.getDescription().startsWith("Table column widths may need to be calculated. Rendered column widths could differ.")) {
			       // this warning is irrelevant
			    }
				else if (warn.getDescription() != null && warn.getDescription().startsWith("Comments are not supported. They will not be rendered.")) {
					 // this warning is irrelevant
				}
				else
			        // record all the other warnings
			        warnings.put(warn.getDescription(), null);
		}
		
		public Set<String> getWarnings() {
			return warnings.keySet();
		}
	}
	
	/**
	 * Discards every byte; the first save in finalizeSessionOperation writes to it, so that pass
	 * produces no file.
	 */
	private class NullOutputStream extends OutputStream {
		public void write(int b) throws IOException {}
	}
	
	
	private static final String ENTRY_SEPARATOR = ";";

	private static final String COM_IBM_RATIONAL_RPE_PDF_TRUETYPEFONTDIRECTORY = "com.ibm.rational.rpe.pdf.truetypefontdirectory";

	public PdfDriver()
	{
		extension= "pdf";
		multiPartAllowed= false;
	}

	@Override
	public void setOutput(RPEOutput output) {
	    super.setOutput(output);
	    // Setting a new output re-enables field updating, which the first pass of
	    // finalizeSessionOperation uses and then clears.
	    updateFields = true;
	}

	@Override
	public void initializeSession(OutputSession setup)
	{
		super.initializeSession(setup);

        // The property holds semicolon-separated folders, so "C:\fonts; D:\more" yields two
        // entries, each trimmed before use.
        String prop = System.getProperty(COM_IBM_RATIONAL_RPE_PDF_TRUETYPEFONTDIRECTORY);

        if (prop != null)
        {
            if (prop.trim().length() > 0)
            {
                // tokenize the property (delimiter = ;)

                    String[] folders = prop.split(ENTRY_SEPARATOR);

                    if (folders.length > 0)
                    {
                        // Get the default font sources
                        FontSourceBase[] defSources = FontSettings.getFontsSources();

                        // room for the defaults and the configured folders
                        FontSourceBase[] newSources = new FontSourceBase[defSources.length + folders.length];

                        // array to hold asposes 'folderfontsource' entries
                        List<FontSourceBase> newFolders = new ArrayList<FontSourceBase>();

                        // Each folder becomes a FolderFontSource that does not scan subfolders.
                        // The defaults are copied in first and the folders after them, and the
                        // combined array replaces the process-wide font sources.
                        for (String folderPath : folders)
                            newFolders.add(new FolderFontSource(folderPath.trim(), false));

                        System.arraycopy(defSources, 0, newSources, 0, defSources.length);

                        System.arraycopy(newFolders.toArray(), 0, newSources, defSources.length, folders.length);

                        FontSettings.setFontsSources(newSources);
                    }

            }
            
        }
	}

	public void finalizeSessionOperation() throws Exception
	{
		Property prop= output.getProperty("macro");
		// A macro counts only on Windows and only when its property is non-blank, and it selects
		// the temporary-document path below.
		boolean runMacro= SystemUtils.isOSWin() && PropertyUtils.getPropertyRawValue(prop, "").trim().length() > 0;
	
	    PdfSaveOptions pdfSaveOptions = new PdfSaveOptions();
	    pdfSaveOptions.setSaveFormat(40);
	    PDFWarningCallback callback= new PDFWarningCallback();
	    pdfSaveOptions.setWarningCallback(callback);
                
        // A non-empty substitution font is set as the process-wide default font name through
        // FontSettings and stays set after this session.
        String substFont = PropertyUtils.getPropertyRawValue(output.getProperty("substitution font"), "");
            if (!substFont.equals(""))
            {
                FontSettings.setDefaultFontName(substFont);
            }   
	
	    
	    // First pass: the document is saved to a stream that discards everything while
	    // updateFields is still true, so only the pass's effect on the document remains.
	    // updateFields is then cleared before the real save.
	    super.finalizeSessionImpl(null, new NullOutputStream(), DocSaveOptions.createSaveOptions(10));
	    updateFields= false;
	    if (!runMacro) {
		    super.finalizeSessionImpl(outpath, null, pdfSaveOptions);
	    }
	    else {
		    // With a macro, the document is saved to a temporary .doc file, reloaded as an Aspose
		    // Document and saved as PDF to outpath. A missing or empty temporary file skips the
		    // PDF, a failure is logged as 3131, and the temporary file is deleted either way.
		    String tmpDocPath= FileUtils.getTempFileName("tmp", "doc");
		    
		    super.finalizeSessionImpl(tmpDocPath, null, null);
		    
		    try {
			    File f= new File(tmpDocPath);
			    if (f.exists() && f.length() > 0) {
	                Document docToSave= new Document(tmpDocPath);
	                docToSave.save(this.outpath, pdfSaveOptions);
			    }
		    } catch (Exception e) {
		    	RPELog.getInstance().logMessage("3131",null,e,Messages.getInstance());
		    }
		    finally {
		    	 (new File(tmpDocPath)).delete();
		    }
	    }
	    
	    
	    // Each distinct warning the callback kept is logged once as 3555.
	    for (String warning: callback.getWarnings())
	    	RPELog.getInstance().logMessage("3555",new String[]{warning},null,Messages.getInstance());
	 
	}

	public void finalizeSession()
	{
		 SaveOperation operation = new SaveOperation();

	        // Blocks until the save thread ends. On interruption the interrupt flag is restored,
	        // and any stored exception is still logged.
	        Thread t = SynchronisedExecutor.getInstance().execute(operation);

	        try {
				t.join();
			} catch (InterruptedException e1) {
				
				e1.printStackTrace();
				Thread.currentThread().interrupt();
			}
	        if (operation.getException() != null)
	        	RPELog.getInstance().logMessage("3131", null, operation.getException(), Messages.getInstance());
	}
	
	@Override
	protected void handleColumnWidths(Table table,
			int tableIndex, String tablePropertyValue,
			boolean resizeToFitContents) throws Exception {
		super.handleColumnWidths(table, tableIndex, tablePropertyValue, resizeToFitContents);

		
	    // Tables set to autofit to contents keep the widths the superclass gave them.
	    if (tablePropertyValue.equals("autofit to contents"))
	      return;

	    // Usable width is the page width less the side margins, for example 612 - (72 + 72) = 468
	    // points.
	    double pageWidth = docBuilder.getPageSetup().getPageWidth() - (docBuilder.getPageSetup().getLeftMargin() + docBuilder.getPageSetup().getRightMargin());
	    
	    double tableWidth = 0;
	    double tableWidthPadding = 0;
	    
	    Row row;
	    Cell cell;
	    Iterator<Row> iteratorRow =table.getRows().iterator();
	    
	    while(iteratorRow.hasNext())
	    {
	    	row = iteratorRow.next();
	    	
	    	boolean allFixed = true;
		    
			// Widths are summed from the first row with a non-zero total and reused for every
			// later row. tableWidthPadding also adds both paddings of each cell, and a zero-width
			// cell clears allFixed.
			if (tableWidth == 0) {
				Iterator<Cell> iteratorCell = row.getCells().iterator();
				while (iteratorCell.hasNext()) 
				{
					cell = iteratorCell.next();
					if (cell.getCellFormat().getWidth() == 0.0)
						allFixed = false;

					tableWidth = tableWidth + cell.getCellFormat().getWidth();
					tableWidthPadding = tableWidthPadding
							+ cell.getCellFormat().getWidth()
							+ cell.getCellFormat().getRightPadding()
							+ cell.getCellFormat().getLeftPadding();
				}
			}

			// scale the cells when the table does not fit the page, or when it fills the window with fixed widths
			if ((tableWidthPadding >= pageWidth) || (tablePropertyValue.equals("autofit to window") && allFixed == true)) 
			{
				Iterator<Cell> iteratorCell = row.getCells().iterator();
				while (iteratorCell.hasNext()) 
				{
					cell = iteratorCell.next();
					// Each width is scaled by pageWidth / tableWidth, so cells of 100 and 200 on a
					// 468-point page become 156 and 312. The preferred width is set to the same
					// value.
					double cellWidth = cell.getCellFormat().getWidth()* pageWidth / tableWidth;
					cell.getCellFormat().setWidth(cellWidth);
					cell.getCellFormat().setPreferredWidth(PreferredWidth.fromPoints(cellWidth));
				}
			} else {
				// The first row that needs no scaling ends the method, which leaves it and all
				// later rows unchanged.
				return;
			}
	    }

	}
	
	@Override 
	public void putIncludeFile(String rawValue, String linkPath, String alternate, FormatInfo format) {
		
		// A non-null alternate is placed as an image using the same begin, put, end sequence that
		// ImageNodeRenderer uses. IncludeFileNodeRenderer.render passes null, so its calls go to
		// the superclass.
		if (alternate != null) {
			beginImage(format);
			putImage(alternate, format);
			endImage(format);
		}
		else {
			super.putIncludeFile(rawValue, linkPath, alternate, format);
		}
	}

}

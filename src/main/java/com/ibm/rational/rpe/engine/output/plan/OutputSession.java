package com.ibm.rational.rpe.engine.output.plan;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * State of one output run that the drivers read; the output controller fills it as it walks the
 * templates (open elements, table positions, merges, renamed bookmarks and regions, captions).
 */
public class OutputSession
{
	/** An open element: its kind and format. */
	public static class ElementData
	{
		private final OutputElementType elementType;
		private final FormatInfo format;

		public ElementData(OutputElementType elementType, FormatInfo format)
		{
			this.elementType = elementType;
			this.format = format;
		}

		public OutputElementType getElementType()
		{
			return elementType;
		}

		public FormatInfo getFormat()
		{
			return format;
		}
	}

	/** The main body or a region: a stack of open elements per zone ("body", ...). */
	public static class TemplateArea
	{
		private final Map<String, Stack<ElementData>> elementsStackMap = new HashMap<String, Stack<ElementData>>();
		private String currentZone = "body";

		public TemplateArea()
		{
			elementsStackMap.put(currentZone, new Stack<ElementData>());
		}

		public Map<String, Stack<ElementData>> getElementsStackMap()
		{
			return elementsStackMap;
		}

		public String getCurrentZone()
		{
			return currentZone;
		}

		public void setCurrentZone(String zone)
		{
			currentZone = zone;
			elementsStackMap.putIfAbsent(zone, new Stack<ElementData>());
		}
	}

	/** The position in the open tables, outermost first; numbers count from 1. */
	public static class TableData
	{
		public static class Position
		{
			public int table;
			public int cell;
			public int row;
		}

		public List<Position> data = new ArrayList<Position>();

		private Position last()
		{
			return data.isEmpty() ? new Position() : data.get(data.size() - 1);
		}

		public int getTable()
		{
			return last().table;
		}

		public int getCell()
		{
			return last().cell;
		}

		public int getRow()
		{
			return last().row;
		}
	}

	/** A merged block whose top-left cell is (column, row) of a table. */
	public static class MergeCellData
	{
		private final int table, column, row, columnMerge, rowMerge;

		public MergeCellData(int table, int column, int row, int columnMerge, int rowMerge)
		{
			this.table = table;
			this.column = column;
			this.row = row;
			this.columnMerge = columnMerge;
			this.rowMerge = rowMerge;
		}

		public int getTable()
		{
			return table;
		}

		public int getColumn()
		{
			return column;
		}

		public int getRow()
		{
			return row;
		}

		public int getColumnMerge()
		{
			return columnMerge;
		}

		public int getRowMerge()
		{
			return rowMerge;
		}
	}

	/** The width of a column of a table. */
	public static class CellWidthData
	{
		private final int tableIndex, colIndex, width;

		public CellWidthData(int tableIndex, int colIndex, int width)
		{
			this.tableIndex = tableIndex;
			this.colIndex = colIndex;
			this.width = width;
		}

		public int getTableIndex()
		{
			return tableIndex;
		}

		public int getColIndex()
		{
			return colIndex;
		}

		public int getWidth()
		{
			return width;
		}
	}

	/** A bookmark renamed to be unique, as a hyperlink refers to it. */
	public static class HyperlinkData
	{
		public String newBkmName;
		public String originalBkmName;
		public Template template;
	}

	/** A bookmark renamed to be unique. */
	public static class BookmarkData
	{
		public String newBkmName;
		public String originalBkmName;
		public Template template;
	}

	/** A region renamed to be unique. */
	public static class RegionData
	{
		public Template template;
		public String originalName;
		public String newName;
	}

	private final TemplateArea mainTemplateArea = new TemplateArea();
	private final Map<String, TemplateArea> templateAreasMap = new HashMap<String, TemplateArea>();
	private final Stack<String> regionContext = new Stack<String>();
	private final List<MergeCellData> mergeCellDataList = new ArrayList<MergeCellData>();
	private final TableData tableData = new TableData();
	private final List<CellWidthData> cellWidthDataArray = new ArrayList<CellWidthData>();
	private final List<HyperlinkData> hyperlinkDataArray = new ArrayList<HyperlinkData>();
	private final List<BookmarkData> bookmarkDataArray = new ArrayList<BookmarkData>();
	private final List<RegionData> regionDataArray = new ArrayList<RegionData>();
	private boolean uniqueRegions = false;
	private int headingLevelOffset = 0;
	private int indent = 0;
	private int templateNr = 0;
	private final Map<String, MasterPage> masterPages = new HashMap<String, MasterPage>();
	private final List<String> masterPagesFlow = new ArrayList<String>();
	private String currentMasterPageName = null;
	private ULocale outputLocale = null;
	private String figureCaption = "";
	private String tableCaption = "";
	private URLDataProvider urlDataProvider = null;
	private StyleManager styleManager = new StyleManager();
	private ValueRendererManager valueRendererManager = null;
	private final List<RPEResult> outputResults = new ArrayList<RPEResult>();

	public TemplateArea getMainTemplateArea()
	{
		return mainTemplateArea;
	}

	/** Region name to its area. */
	public Map<String, TemplateArea> getTemplateAreasMap()
	{
		return templateAreasMap;
	}

	/** Names of the regions being written, innermost on top. */
	public Stack<String> getRegionContext()
	{
		return regionContext;
	}

	public List<MergeCellData> getMergeCellDataList()
	{
		return mergeCellDataList;
	}

	public TableData getTableData()
	{
		return tableData;
	}

	public List<CellWidthData> getCellWidthDataArray()
	{
		return cellWidthDataArray;
	}

	public List<HyperlinkData> getHyperlinkDataArray()
	{
		return hyperlinkDataArray;
	}

	public List<BookmarkData> getBookmarkDataArray()
	{
		return bookmarkDataArray;
	}

	public List<RegionData> getRegionDataArray()
	{
		return regionDataArray;
	}

	public boolean hasUniqueRegions()
	{
		return uniqueRegions;
	}

	public void setUniqueRegions(boolean uniqueRegions)
	{
		this.uniqueRegions = uniqueRegions;
	}

	public int getHeadingLevelOffset()
	{
		return headingLevelOffset;
	}

	public int getIndent()
	{
		return indent;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	/** 1-based number of the template being written. */
	public int getTemplateNr()
	{
		return templateNr;
	}

	public void setTemplateNr(int templateNr)
	{
		this.templateNr = templateNr;
	}

	/** Master page name to master page, over the templates written so far. */
	public Map<String, MasterPage> getMasterPages()
	{
		return masterPages;
	}

	/** Names of the master pages that follow each other in the output. */
	public List<String> getMasterPagesFlow()
	{
		return masterPagesFlow;
	}

	public String getCurrentMasterPageName()
	{
		return currentMasterPageName;
	}

	public void setCurrentMasterPageName(String currentMasterPageName)
	{
		this.currentMasterPageName = currentMasterPageName;
	}

	/** The specification's output locale, or null for the default. */
	public ULocale getOutputLocale()
	{
		return outputLocale;
	}

	public void setOutputLocale(ULocale outputLocale)
	{
		this.outputLocale = outputLocale;
	}

	/** The current figure caption, e.g. "Figure 3". */
	public String getFigureCaption()
	{
		return figureCaption;
	}

	public void setFigureCaption(String figureCaption)
	{
		this.figureCaption = figureCaption;
	}

	/** The current table caption, e.g. "Table 2". */
	public String getTableCaption()
	{
		return tableCaption;
	}

	public void setTableCaption(String tableCaption)
	{
		this.tableCaption = tableCaption;
	}

	public URLDataProvider getUrlDataProvider()
	{
		return urlDataProvider;
	}

	public void setUrlDataProvider(URLDataProvider urlDataProvider)
	{
		this.urlDataProvider = urlDataProvider;
	}

	public StyleManager getStyleManager()
	{
		return styleManager;
	}

	public ValueRendererManager getValueRendererManager()
	{
		return valueRendererManager;
	}

	public void setValueRendererManager(ValueRendererManager valueRendererManager)
	{
		this.valueRendererManager = valueRendererManager;
	}

	/** One result per output written: its "type" and "path". */
	public List<RPEResult> getOutputResults()
	{
		return outputResults;
	}
}

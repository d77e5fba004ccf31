package com.ibm.rational.rpe.engine.load.driver.xml;

import javax.xml.stream.XMLStreamException;

import com.ibm.rational.rpe.engine.load.LoadException;

/**
 * Reads one page after the other of a paged XML feed: XMLGenericLoadDriver points the data source
 * at each page in turn and reopens the driver on it.
 */
public class XMLPagedLoadDriver extends XMLBasicLoadDriver
{
	/**
	 * The number of the page read; 0 when the feed has one page.
	 */
	private int pageNumber = 0;

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	/**
	 * @return true when the page has been read to its end.
	 */
	public boolean endFile()
	{
		try
		{
			return reader != null && !reader.hasNext();
		}
		catch (XMLStreamException e)
		{
			throw new LoadException(e);
		}
	}

	/**
	 * Reopens the driver on the data source's URI, the next page: the element stack, the text and
	 * the entities of the last page go, the maps of the registered tokens stay.
	 */
	public void reinitDriver()
	{
		resetInternalDriver();
	}
}

package com.ibm.rational.rpe.engine.output.driver;

import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.engine.output.plan.OutputSession.ElementData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Closes the open elements before a split point and opens them again after it.
 */
public class DriverCommands
{
	/**
	 * Calls the end (begin false) or begin (begin true) method of each open element, innermost
	 * first unless bottomUp. fromBreak tells a page or section break from an inserted section;
	 * both are handled alike, a break element on the stack having no begin or end of its own.
	 */
	public void handleElementsStack(Stack<ElementData> stack, IOutputDriver driver, boolean begin, boolean bottomUp, boolean fromBreak)
	{
		if (stack == null)
		{
			return;
		}
		List<ElementData> elements = new ArrayList<ElementData>(stack);
		if (!bottomUp)
		{
			Collections.reverse(elements);
		}
		for (ElementData data : elements)
		{
			if (data != null)
			{
				call(driver, data.getElementType(), data.getFormat(), begin);
			}
		}
	}

	private void call(IOutputDriver driver, OutputElementType type, FormatInfo format, boolean begin)
	{
		switch (type)
		{
			case paragraph: if (begin) driver.beginParagraph(format); else driver.endParagraph(format); break;
			case list: if (begin) driver.beginList(format); else driver.endList(format); break;
			case list_detail: if (begin) driver.beginListDetail(format); else driver.endListDetail(format); break;
			case table: if (begin) driver.beginTable(format); else driver.endTable(format); break;
			case row: if (begin) driver.beginRow(format); else driver.endRow(format); break;
			case cell: if (begin) driver.beginCell(format); else driver.endCell(format); break;
			case text: if (begin) driver.beginText(format); else driver.endText(format); break;
			case hyperlink: if (begin) driver.beginHyperlink(format); else driver.endHyperlink(format); break;
			case container: if (begin) driver.beginContainer(format); else driver.endContainer(format); break;
			default: break;
		}
	}
}

/*
 * Test helper that gives an HtmlDriver output properties as name/value pairs and a fresh
 * OutputSession, then opens and closes elements one at a time. Each begin pushes element data onto
 * the stack of the current zone of the active template area. That area is the region on top of the
 * session's region context, or the main area when none is set. Table, row and cell begins update
 * the session's table positions, and closing a table drops its position. Calls must nest: every
 * begin needs a matching end, and rows or cells need an open table.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.engine.output.driver.DriverCommands;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Stack;

/** Drives an HtmlDriver as the output controller does: keeps the open elements and table positions. */
class HtmlRun
{
	final IOutputDriver driver = new HtmlDriver();
	final OutputSession session = new OutputSession();
	/**
	 * Numbers the tables opened in this run starting at 1; it is never decreased, so nested or
	 * later tables always get new numbers.
	 */
	private int tables = 0;

	/**
	 * Arguments alternate name and value, e.g. ("path", "x.html", "split", "true") gives two
	 * properties; the output is handed to the driver before the session is initialized.
	 */
	HtmlRun(String... outputProperties)
	{
		RPEOutput output = new RPEOutput();
		for (int i = 0; i < outputProperties.length; i += 2)
		{
			output.addProperty(PropertyUtils.makeProperty(outputProperties[i], "", outputProperties[i + 1]));
		}
		driver.setOutput(output);
		driver.initializeSession(session);
	}

	/**
	 * Builds a format from name/value pairs in the same way as the constructor; with no arguments
	 * it returns an empty format.
	 */
	static FormatInfo format(String... nameValues)
	{
		FormatInfo format = new FormatInfo(null, "format");
		for (int i = 0; i < nameValues.length; i += 2)
		{
			format.addProperty(PropertyUtils.makeProperty(nameValues[i], "", nameValues[i + 1]));
		}
		return format;
	}

	/**
	 * Uses the region on top of the region context when there is one, else the main area, and
	 * returns the stack of that area's current zone, so begin and end follow setTargetRegion.
	 */
	private Stack<OutputSession.ElementData> stack()
	{
		OutputSession.TemplateArea area = session.getRegionContext().isEmpty() ? session.getMainTemplateArea() : session.getTemplateAreasMap().get(session.getRegionContext().peek());
		return area.getElementsStackMap().get(area.getCurrentZone());
	}

	/** Opens an element; rows and cells move the table position. */
	HtmlRun begin(OutputElementType type, FormatInfo format)
	{
		OutputSession.TableData tableData = session.getTableData();
		if (type == OutputElementType.table)
		{
			OutputSession.TableData.Position position = new OutputSession.TableData.Position();
			// Pre-increment makes the first table number 1; the position is appended so the
			// innermost table is always last in the list.
			position.table = ++tables;
			tableData.data.add(position);
		}
		else if (type == OutputElementType.row)
		{
			// A row moves the innermost table to its next row and resets the cell count to 0, so
			// the first cell begun after it becomes cell 1.
			tableData.data.get(tableData.data.size() - 1).row++;
			tableData.data.get(tableData.data.size() - 1).cell = 0;
		}
		else if (type == OutputElementType.cell)
		{
			tableData.data.get(tableData.data.size() - 1).cell++;
		}
		stack().push(new OutputSession.ElementData(type, format));
		// Only the element just pushed goes to handleElementsStack, in a one-element stack, so the
		// driver sees this single begin and not the elements already open.
		Stack<OutputSession.ElementData> one = new Stack<OutputSession.ElementData>();
		one.push(stack().peek());
		new DriverCommands().handleElementsStack(one, driver, true, true, false);
		return this;
	}

	HtmlRun end()
	{
		// The element is popped before the driver closes it; the same one-element stack is used,
		// with the flags set as for an end.
		OutputSession.ElementData data = stack().pop();
		Stack<OutputSession.ElementData> one = new Stack<OutputSession.ElementData>();
		one.push(data);
		new DriverCommands().handleElementsStack(one, driver, false, false, false);
		if (data.getElementType() == OutputElementType.table)
		{
			// The table's position is removed only after the driver has handled the end, so it is
			// still in the session while the table closes.
			session.getTableData().data.remove(session.getTableData().data.size() - 1);
		}
		return this;
	}

	HtmlRun text(String text, FormatInfo format)
	{
		// A text run is a text element opened, filled through putText with the same format, and
		// closed, returning the run for chaining.
		begin(OutputElementType.text, format);
		driver.putText(text, format);
		return end();
	}

	static String read(Path file) throws Exception
	{
		// Files are decoded as UTF-8.
		return new String(Files.readAllBytes(file), "UTF-8");
	}
}

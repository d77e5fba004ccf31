/*
 * Public wrapper so tests in other packages can use the package-private HtmlRun: it builds a run
 * with only the "path" property, exposes its driver, and forwards begin and end, returning itself
 * for chaining.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;

/** HtmlRun for tests of other packages. */
public class HtmlRunAccess
{
	private final HtmlRun run;

	public HtmlRunAccess(String path)
	{
		run = new HtmlRun("path", path);
	}

	public IOutputDriver driver()
	{
		return run.driver;
	}

	public HtmlRunAccess begin(OutputElementType type, FormatInfo format)
	{
		run.begin(type, format);
		return this;
	}

	public HtmlRunAccess end()
	{
		run.end();
		return this;
	}
}

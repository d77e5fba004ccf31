/*
 * Checks region placement in the HTML driver. A region is registered before the document starts,
 * then begun and ended at one point in the main flow. Content written later while that region is
 * the target is expected to appear at that point, between "before" and "after", not where it was
 * written.
 */
package com.ibm.rational.rpe.engine.output.driver.html;

import static com.ibm.rational.rpe.engine.output.driver.OutputElementType.*;
import static com.ibm.rational.rpe.engine.output.driver.html.HtmlRun.format;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rational.rpe.common.template.model.Template;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlRegionTest
{
	@TempDir
	Path dir;

	@Test
	void regionContentLandsWhereTheRegionWasPlaced() throws Exception
	{
		HtmlRun run = new HtmlRun("path", dir.resolve("regions.html").toString());
		// The region is registered before startDocument, and the begin and end calls mark where
		// its content will go.
		run.driver.registerRegion("side");
		run.driver.startDocument(new Template());
		run.begin(paragraph, format()).text("before", format()).end();
		run.driver.beginRegion(format("region name", "side"));
		run.driver.endRegion(format("region name", "side"));
		run.begin(paragraph, format()).text("after", format()).end();
		// With "side" as the target, the next paragraph goes into the region;
		// setTargetRegion(null, false) sends output back to the main flow, so "end" follows
		// "after".
		run.driver.setTargetRegion("side", true);
		run.begin(paragraph, format()).text("in region", format()).end();
		run.driver.setTargetRegion(null, false);
		run.begin(paragraph, format()).text("end", format()).end();
		run.driver.endDocument();
		run.driver.finalizeSession();
		String html = HtmlRun.read(dir.resolve("regions.html"));
		assertTrue(html.contains("<span>before</span></p><p><span>in region</span></p><p><span>after</span></p><p><span>end</span></p>"), html);
	}
}

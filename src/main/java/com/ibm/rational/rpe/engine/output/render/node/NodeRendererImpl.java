package com.ibm.rational.rpe.engine.output.render.node;

import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

/**
 * Renders a template element (node) of a given tag: begin, render of each value, end.
 */
public abstract class NodeRendererImpl
{
	public abstract void begin(String tag, FormatInfo format, IOutputDriver driverProxy);

	public abstract void end(String tag, FormatInfo format, IOutputDriver driverProxy);

	/** Returns true when the value was written. */
	public abstract boolean render(RenderToken token, IOutputDriver driverProxy, ValueRendererManager valueRendererManager);
}

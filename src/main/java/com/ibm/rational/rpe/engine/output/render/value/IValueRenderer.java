package com.ibm.rational.rpe.engine.output.render.value;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;

/**
 * Renders one kind of value: to a driver, or to plain text for scripts.
 */
public interface IValueRenderer
{
	void render(RenderToken token, IOutputDriver driverProxy, ValueRendererManager valueRendererManager);

	String render(Value value, ValueRendererManager valueRendererManager);
}

package com.ibm.rational.rpe.engine;

import com.ibm.rational.rpe.common.utils.IConnectionConfigurator;

/**
 * Controls a document generation. The publishing calls are offered by the generators.
 */
public interface IControl
{
	void pause();

	void resume();

	void stop();

	void setConnectionConfigurator(IConnectionConfigurator connectionConfigurator);

	IConnectionConfigurator getConnectionConfigurator();
}

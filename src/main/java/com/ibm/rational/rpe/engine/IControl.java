package com.ibm.rational.rpe.engine;

import java.util.List;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.IConnectionConfigurator;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Controls a document generation. The publishing calls are offered by the generators, not by the
 * engine itself.
 */
public interface IControl
{
	void pause();

	void resume();

	void stop();

	void setConnectionConfigurator(IConnectionConfigurator connectionConfigurator);

	IConnectionConfigurator getConnectionConfigurator();

	default void addStatusListener(RPEListener listener)
	{
		throw new UnsupportedOperationException();
	}

	default void removeStatusListener(RPEListener listener)
	{
		throw new UnsupportedOperationException();
	}

	default Thread publish(RPEDocumentSpecification docSpec) throws RPEException
	{
		throw new UnsupportedOperationException();
	}

	default void publishSync(RPEDocumentSpecification docSpec) throws RPEException
	{
		throw new UnsupportedOperationException();
	}

	default List<RPEResult> getResult()
	{
		throw new UnsupportedOperationException();
	}
}

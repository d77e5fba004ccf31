/*
 * Exposes a local RPEEngine through the IControl interface. The constructor creates one engine,
 * and every other method forwards to it, so listeners, monitoring data, the connection
 * configurator and results all live on that single engine. Register listeners and set MCData or a
 * configurator before publishing, because publish hands the specification to the engine and
 * returns the thread running it. publishSync waits on that thread.
 */
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.IConnectionConfigurator;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.IControl;
import com.ibm.rational.rpe.engine.core.RPEEngine;

import java.io.File;
import java.net.URI;
import java.util.List;

/**
 * An implementation of IControl backed by a local engine.
 * 
 */
public class LocalDocumentGenerator implements IControl {

	/**
	 * Created once per generator and never replaced, so every call on this object reaches the same
	 * engine state.
	 */
	private RPEEngine engine = null;
	
	public LocalDocumentGenerator() {
		engine = new RPEEngine();
	}
	
	/**
	 * A non-null path becomes the product home before the config file URI is resolved, so the
	 * returned location depends on it; a null path keeps the current home. new File(URI) accepts
	 * only file URIs. An RPEException while resolving yields null instead of an exception.
	 */
	public String getConfigurationPath(URI path) {
		if( path != null) {
			AppUtils.setProductHome(new File(path).getAbsolutePath());
		}
		
		try {
			return AppUtils.getConfigFileURI().toString();
		} catch(RPEException re) {
			// TODO: Should we need to log this exception?
			return null;
		}
	}
	
	public void setMCData(MCData mcdata) {
		engine.setMCData(mcdata);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#addStatusListener(com.ibm.rational.rpe.api.docspec.RPEListener)
	 */
	public void addStatusListener(RPEListener listener) {
		engine.registerListener(listener);

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#removeStatusListener(com.ibm.rational.rpe.api.docspec.RPEListener)
	 */
	public void removeStatusListener(RPEListener listener) {
		engine.unregisterListener(listener);

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#publish(com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification)
	 */
	public Thread publish(RPEDocumentSpecification docSpec) throws RPEException {
		return engine.runDocumentSpecification(docSpec);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#publishSync(com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification)
	 */
	public void publishSync(RPEDocumentSpecification docSpec)
			throws RPEException {
		// Blocks until the engine's run thread ends. An interruption while waiting is rethrown as
		// an RPEException wrapping the InterruptedException; nothing here stops the run thread
		// itself.
		Thread t = publish(docSpec);
		try {
			t.join();
		} catch (InterruptedException e) {
			throw new RPEException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#getResult()
	 */
	public List<RPEResult> getResult() {
		// Forwards to the engine's output results; call this after publishSync returns, or after
		// the thread from publish has ended.
		return engine.getOutResults();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#pause()
	 */
	public void pause() {
		engine.pause();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#resume()
	 */
	public void resume() {
		engine.resume();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#stop()
	 */
	public void stop() {
		engine.stop();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#setConnectionConfigurator(com.ibm.rational.rpe.common.utils.IConnectionConfigurator)
	 */
	public void setConnectionConfigurator(IConnectionConfigurator connectionConfigurator) {
		engine.setConnectionConfigurator(connectionConfigurator);

	}

	/* (non-Javadoc)
	 * @see com.ibm.rational.rpe.engine.IControl#getConnectionConfigurator()
	 */
	public IConnectionConfigurator getConnectionConfigurator() {
		return engine.getConnectionConfigurator();
	}

}

package com.ibm.rational.rpe.engine.load;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.core.executor.ext.TraceUtil;

/**
 * What the load drivers of a template run share: the document specification being run, the
 * template, the provider of remote files, the progress listener (may be null), the trace (null
 * outside debug mode) and the placeholder document read in place of a data source that can't be
 * opened.
 */
public class LoadSession
{
	private RPEDocumentSpecification docspec = null;
	private Template template = null;
	private URLDataProvider urlDataProvider = null;
	private RPEListener listener = null;
	private TraceUtil trace = null;
	private String mockupXMLPath = null;

	public LoadSession(RPEDocumentSpecification docspec, Template template, URLDataProvider urlDataProvider,
			RPEListener listener, TraceUtil trace)
	{
		this.docspec = docspec;
		this.template = template;
		this.urlDataProvider = urlDataProvider;
		this.listener = listener;
		this.trace = trace;
	}

	public RPEDocumentSpecification getDocspec()
	{
		return docspec;
	}

	public Template getTemplate()
	{
		return template;
	}

	public URLDataProvider getUrlDataProvider()
	{
		return urlDataProvider;
	}

	public RPEListener getListener()
	{
		return listener;
	}

	public TraceUtil getTrace()
	{
		return trace;
	}

	public String getMockupXMLPath()
	{
		return mockupXMLPath;
	}

	public void setMockupXMLPath(String mockupXMLPath)
	{
		this.mockupXMLPath = mockupXMLPath;
	}
}

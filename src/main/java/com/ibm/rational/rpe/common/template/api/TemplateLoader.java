package com.ibm.rational.rpe.common.template.api;

import com.ibm.rational.rpe.common.template.model.Template;

/**
 * Reads a template archive: unpacks it into a work folder and builds its model.
 */
public interface TemplateLoader
{
	void init(String templatePath, String workDir) throws TemplateException;

	Template loadTemplate() throws TemplateException;

	/** The local path of an entry of the unpacked template. */
	String getEntryPath(String entry) throws TemplateException;
}

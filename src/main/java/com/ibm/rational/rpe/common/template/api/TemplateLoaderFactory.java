/*
 * Creates a fresh TemplateLoaderImpl on each call from the credential and the translation helper;
 * the loader's init must run before loadTemplate, which relies on the work folder it sets.
 */
package com.ibm.rational.rpe.common.template.api;

import com.ibm.rational.rpe.common.template.api.impl.TemplateLoaderImpl;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.TranslationUtils;

/**
 * Gives the loader of a template archive.
 */
public class TemplateLoaderFactory
{
	public static TemplateLoader getLoader(String templatePath, Credential credential, TranslationUtils translationUtils)
	{
		return new TemplateLoaderImpl(credential, translationUtils);
	}
}

package com.ibm.rational.rpe.engine.core;

import com.ibm.rational.rpe.common.config.RPEConfigConstants;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.api.TemplateLoader;
import com.ibm.rational.rpe.common.template.api.TemplateLoaderFactory;
import com.ibm.rational.rpe.common.template.api.impl.ReportParser;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FeatureUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.TranslationUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CoreUtils {

	/**
	 * Work directories created by loadTemplate, kept so cleanup can delete them. Entries are only
	 * added, never removed here, so repeated cleanup calls revisit the same paths.
	 */
	private List<String> dirlist = new ArrayList<String>();

	/**
	 * Counts the work directories of all loads, so two loads in the same millisecond get apart.
	 */
	private static final AtomicLong workDirCount = new AtomicLong();
	
	/**
	 * Loads a template.
	 * @param templatePath The template path URI in string format
	 * @param credential An object that identifies authentication to be enforced while reading data from external sources.
	 * @return The loaded template.
	 * @throws RPEException 
	 */	
	@Deprecated
	public Template loadTemplate(String templatePath, Credential credential)
	throws RPEException {
		return loadTemplate(templatePath, credential, new TranslationUtils());
	}
	
	
	public Template loadTemplate(String templatePath, Credential credential, TranslationUtils translationUtils)
	throws RPEException {
		
		Template template = null;
		
		try {
			// Each load gets its own work directory under the product temp area, named by the
			// current time in milliseconds and the load count.
			String sessionWorkDir = AppUtils.getProductTemparea() + File.separator + System.currentTimeMillis() + "_" + workDirCount.incrementAndGet();
			TemplateLoader loader = TemplateLoaderFactory.getLoader(templatePath, credential, translationUtils);
			
			loader.init(templatePath, sessionWorkDir);
			// Recorded after init and before the template is read. If loadTemplate then fails,
			// cleanup still removes the directory.
			dirlist.add(sessionWorkDir);
			template = loader.loadTemplate();
			
		} catch(TemplateException e) {
			// errorcode = "3005"
			// Get the detailed error message.
			RPELog.getInstance().logMessage("3005", null, e, Messages.getInstance());
			
			// Uses the cause's message when there is one, otherwise the exception's own message.
			// The TemplateException is only logged, not attached to the thrown RPEException.
			String rootCause = (e.getCause() != null) ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
			String msg = Messages.getInstance().getMessage("template.load.fail.details", new String[]{templatePath,rootCause});
			throw new RPEException(msg);
		} 		
		return template;
	}
	 

	/**
	 * Loads a feature file of the given schema type.
	 * @param uri the location of the file
	 * @param type the schema the file complies with
	 * @return the parsed feature
	 * @throws RPEException 
	 */
	private Feature loadFeatureFile(URI uri, RPEConfigConstants.schemaType type) throws RPEException {
		ReportParser confParser = new ReportParser();
		confParser.initDriver(uri, type);
		return confParser.parseFeatureFile();
	}
	
	/**
	 * Parses the file against the CONFIG schema. Only a malformed URI string is mapped to the
	 * invalid-configuration message. Errors from ReportParser pass through as thrown.
	 */
	public Feature loadConfiguration(String configFilePath) throws RPEException {
		Feature config = null;

		try {
			// Read the config from the configuration uri
			config = 	loadFeatureFile(new URI(configFilePath), RPEConfigConstants.schemaType.CONFIG);
		}catch (URISyntaxException e) { 
			//errorcode = 3004
			RPELog.getInstance().logMessage("3004", null, e, Messages.getInstance());
			throw new RPEException(Messages.getInstance().getMessage("engine.core.invalid_configuration_URI"), e);
		}
		return config;
	}
	
	/**
	 * Parses the file against the REPORT schema, makes sure a version property exists, and rejects
	 * document specifications newer than 1.1.
	 */
	public Feature loadRuntime(String configFilePath) throws RPEException {
		Feature runtime = null;
		
		try {
			// Read the document specification from the uri
			runtime = 	loadFeatureFile(new URI(configFilePath), RPEConfigConstants.schemaType.REPORT);
			
		}catch (URISyntaxException e) { 
			// ERRORMSG: engine.core.invalid_docspec_URI
			throw new RPEException(Messages.getInstance().getMessage("engine.core.invalid_docspec_URI"), e);
		}
		// first lets find the version, if there is no version number,
		//   lets put one in
		Property  propver = PropertyUtils.findPropertyDeep(runtime, "version");
		// A missing version becomes a visible, non-editable "1.0" property, placed after "build"
		// in the first Report->Runtime->Metadata feature. With no such feature the property is not
		// attached, but the check below still runs on "1.0".
		if( propver == null ) {
			// there is an untracked version for this template, to help with that
			//   lets put in the version number
			propver = PropertyUtils.makeProperty("version", "", "1.0");
			propver.setEditable(false);
			propver.setVisible(true);
			String searchPath =  "Report->Runtime->Metadata";
			List<Feature> result = FeatureUtils.findFeatures(runtime, searchPath);
			if(result.size() >0 ){
				Property propbuild = PropertyUtils.findPropertyDeep(runtime, "build");
				result.get(0).addPropertyAfter(propver, propbuild);
			}
		}// version == null -> need to add it
		if( propver.getValue() != null ) {
			String version = propver.getValue().getRawValue();
			// An empty version and exactly "1.1" skip the numeric check. Otherwise versions
			// compare as doubles: "1.2" (1.2 > 1.1) is rejected, while "1.10" equals 1.1 and "1.0"
			// is lower, so both pass.
			if( version.length() != 0 && version.equals("1.1") != true ) {
				double current_ver = NumberUtils.parseDouble("1.1",0.0);
				double loaded_ver = NumberUtils.parseDouble(version,0.0);
				// if the loaded document specification is newer than the version
				//  this code understands, bail out with an incorrect version error
				if( current_ver < loaded_ver ) {
					// ERRORMSG: docspec.load.incorrect_version
					String message = Messages.getInstance().getMessage("docspec.load.incorrect_version", new String[]{version});
					throw new RPEException(message);
				}
			}
		}
		
		return runtime;
	}


	/**
	 * Clean up all data stored after the report is generated.
	 */
	public void cleanup() {
		// Deletes every work directory recorded by loadTemplate, including ones from failed loads.
		for(String dir : dirlist) {
			FileUtils.deleteDirectory(new File(dir));
		}
	}	
}

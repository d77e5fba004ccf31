package com.ibm.rational.rpe.engine.core;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.impl.ArchiveAccessImpl;
import com.ibm.rational.rpe.common.template.api.impl.TemplateFileUtils;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.AppUtils;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.IConnectionConfigurator;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.SystemRunner;
import com.ibm.rational.rpe.common.utils.TranslationUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.IControl;
import com.ibm.rational.rpe.engine.core.executor.TemplateExecutor;
import com.ibm.rational.rpe.engine.core.executor.ext.TraceUtil;
import com.ibm.rational.rpe.engine.core.executor.ext.UniqueRowProcessor;
import com.ibm.rational.rpe.engine.core.executor.ext.VariableUpdater;
import com.ibm.rational.rpe.engine.core.mc.MCEventListener;
import com.ibm.rational.rpe.engine.core.mc.MCRequestDispatcher;
import com.ibm.rational.rpe.engine.load.ds.configurator.DSConfiguratorManager;
import com.ibm.rational.rpe.engine.load.ds.configurator.IDataSourceConfigurator;
import com.ibm.rational.rpe.engine.output.OutputController;
import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseControl;
import com.ibm.rcl.telelogic.LicenseControlFactory;
import com.ibm.rcl.telelogic.LicenseException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RPEEngine implements Runnable, IControl, RPEListener {

	/**
	 * Defines the scriptable expressions that can be evaluated by RPE. The
	 * content of a scriptable expression must start with the string defined
	 * below.
	 */
	private static final String INTERPRETER_JAVA_SCRIPT = "//!JavaScript";

	private static final String LICENSE_ENV_VAR = "TELELOGIC_LICENSE_FILE";
	private static final String LICENSE_PROPERTY = "TELELOGIC_LICENSE_FILE";

	/**
	 * Different possible states for the engine
	 */
	public enum EngineStatus {
		/**
		 * The engine is inactive
		 */
		idle,
		/**
		 * The engine is running
		 */
		running,
		/**
		 * The engine stopped normally. The Document Specification has been
		 * successfully processed.
		 */
		finished,
		/**
		 * The engine is in error status
		 */
		error,
		/**
		 * The engine received an interrupt request and exited orderly.
		 */
		interrupted
	}

	private volatile boolean stopped = false;

	private CoreUtils utils = new CoreUtils();

	private List<RPEListener> listeners = new ArrayList<RPEListener>();

	private RPEDocumentSpecification docSpec = null;

	private TemplateExecutor currentExecutor = null;

	private EngineStatus engineStatus = EngineStatus.idle;

	private List<RPEResult> outputResults = new ArrayList<RPEResult>();

	private boolean remote = false;

	private int previewQueryLimit = 0;

	private long question = 0;

	private long answer = 0;

	private Map<String, String> globalVariables = new HashMap<String, String>();
	
	private final boolean consumeLicense = false;

	private boolean debugMode = false;
	
	private IConnectionConfigurator connectionConfigurator = null;
	
	private MCData mcdata = null;

	public MCData getMCData() {
		return mcdata;
	}

	public void setMCData(MCData _mcdata) {
		mcdata = _mcdata;
	}

	public RPEEngine() {
		// setup license question
		question = System.currentTimeMillis();
	}

	@Deprecated
	public RPEEngine(boolean unlicensed) {
		// setup license question
		question = System.currentTimeMillis();
	}
	
	private int getPreviewQueryLimit() {
		return previewQueryLimit;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	private License checkLicense(int[] date, int[] feature) throws RPEException {
		int[] days = new int[1];
		License license = null;
		LicenseControl licenseControl = null;
		try {
			String licenseEnvVal = System.getenv(LICENSE_ENV_VAR);

			if (licenseEnvVal != null && licenseEnvVal.length() != 0)
				// read license file path from environment variable
				licenseControl = LicenseControlFactory.getLicenseControl(null,
						date);
			else {
				// read license file path from system property
				String licensePropertyVal = System.getProperty(LICENSE_PROPERTY);
				licenseControl = LicenseControlFactory.getLicenseControl(
						licensePropertyVal, date);
			}

		} catch (LicenseException e) {
			throw new RPEException(Messages.getInstance().getMessage(
					"engine.license.error.no_factory"), e);
		}

		licenseControl.setHeartbeatListener(null);

		// Get a unique identifier to identify the user
		String key = System.getProperty("user.name", "defaultUserName");
		
		if (remote) {
			key = "UnknownClient-" + Long.toHexString(System.currentTimeMillis());
		}

		license = LicenseControlFactory.newLicense(feature, key, 1, 1, 0, days);

		try {
			license.Out();
		} catch (LicenseException e) {
			throw new RPEException(e.getLicenseError(), e);
		} catch (Exception e) {
			throw new RPEException(Messages.getInstance().getMessage(
					"engine.license.error.checkout_failed"));
		}

		// notify the listeners of the success
		if (days.length > 0) {
			String message = Messages.getInstance().getMessage(
					"engine.license.message.checkout_success",
					new String[] { Integer.toString(days[0]) });
			progress(message);
		}

		return license;
	}

	private License checkLicense() throws RPEException {
		final int[] date = { 2011, 4, 26 };

		final int[] feature_RPE = { 0 };

		// actual call to the license service
		return checkLicense(date, feature_RPE);
	}

	private boolean answerMatchesQuestion() {
		return (answer > question && answer % 117 == question % 97);
	}

	public long getQuestion() {
		return question;
	}

	public void setAnswer(long answer) {
		this.answer = answer;
	}

	/**
	 * Return the current status of the RPE engine.
	 * 
	 * @return EngineStatus
	 */
	public EngineStatus getStatus() {
		return engineStatus;
	}

	/**
	 * Add a new progress listener to the RPEEngine
	 * 
	 * @param listener
	 *            A new RPEListener which is not currently registered
	 */
	public void registerListener(RPEListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Remove a progress listener from the RPEEngine
	 * 
	 * @param listener
	 *            A RPEListener to be removed
	 */
	public void unregisterListener(RPEListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notify all the listeners that progress has been made.
	 * 
	 * @param message
	 *            the progress message
	 */
	public void progress(String message) {
		for (RPEListener listener : listeners) {
			listener.progress(message);
		}
	}

	private void cleanup() {
		try {
			utils.cleanup();
		} catch (Exception e) {

			RPELog.getInstance().logMessage("3008", null, e,
					Messages.getInstance());
		}

	}

	/**
	 * Perform a preliminary validation over a Document Specification before
	 * starting the generation.
	 * 
	 * @param docSpec
	 *            the Document Specification object to be checked
	 * @return a Feature object that will contain a glimpse of the encountered
	 *         problems
	 */
	public Feature validateDocumentSpecification(RPEDocumentSpecification docSpec) {
		IDataSourceConfigurator configurator = null; 
		Feature result = new Feature(); 
	
		
		for (RPETemplate template : docSpec.getRuntime().getTemplates()) {
			
			for (RPEDataSource dataSource : template.getDataSources()) { 
				Property dsType = dataSource.getProperty("type"); 
				if (dsType != null) {
					Property ignoreProp = dataSource.getProperty("ignored");
					boolean dsIgnored = false;
					if (ignoreProp != null)
						if (Boolean.valueOf(ignoreProp.getValue().getRawValue()).booleanValue())
							dsIgnored = true;
					configurator = DSConfiguratorManager.getInstance(
							docSpec.getConfig()).getConfigurator(
							dsType.getValue().getRawValue());
					if (configurator != null && !dsIgnored) {
						Feature validRes = configurator.validate(dataSource, docSpec.getConfig());
						if (validRes.getProperties().size() > 0) { 
							validRes.addProperty(dataSource.getProperty("name")); 
							validRes.addProperty(dsType); 
							result.addFeature(validRes);
						}
					}
				}
			}
		}
		return result; 
	}

	
	/**
	 * Runs the Document Specification used as an argument in remote mode. It
	 * doesn't require a publication license.
	 * 
	 * @param docSpec
	 *            The Document Specification to be processed by the engine
	 * @return A handler to the Thread object used to run the engine
	 * @throws RPEException
	 *             if an error violation occurs during the run of the engine
	 */
	public Thread runDocumentSpecification(RPEDocumentSpecification docSpec)
			throws RPEException {
		remote = true;
		previewQueryLimit = 0;
		return runDocumentSpecificationImpl(docSpec);
	}

	/**
	 * Runs the Document Specification used as an argument. The run mode can be
	 * set to be remote mode or local mode. It doesn't require a publication
	 * license.
	 * 
	 * 
	 * @param docSpec
	 *            The Document Specification to be processed by the engine
	 * @param remote
	 *            true if the engine runs under the web preview generation,
	 *            false if it runs in GUI mode.
	 * @return A handler to the Thread object used to run the engine
	 * @throws RPEException
	 *             if an error violation occurs during the run of the engine
	 */
	public Thread runDocumentSpecification(RPEDocumentSpecification docSpec,
			boolean remote) throws RPEException {

		this.remote = remote;
		previewQueryLimit = 0;
		return runDocumentSpecificationImpl(docSpec);
	}

	/**
	 * Runs the Document Specification used as an argument. The run mode can be
	 * set to be remote mode or local mode. The previewQueryLimit parameter can
	 * be used to force a run in test mode which simulates the execution of
	 * queries by using a small subset of data only. It doesn't require a
	 * publication license.
	 * 
	 * @param docSpec
	 *            The Document Specification to be processed by the engine
	 * @param remote
	 *            true if the engine runs under the web preview generation,
	 *            false if it runs in GUI mode.
	 * @param previewQueryLimit
	 *            if 0 is used, the engine runs in normal mode, otherwise it
	 *            runs in test mode.
	 * @return A handler to the Thread object used to run the engine
	 * @throws RPEException
	 *             if an error violation occurs during the run of the engine
	 */
	public Thread runDocumentSpecification(RPEDocumentSpecification docSpec,
			boolean remote, int previewQueryLimit) throws RPEException {

		this.remote = remote;
		this.previewQueryLimit = previewQueryLimit;
		return runDocumentSpecificationImpl(docSpec);
	}

	/**
	 * Runs the Document Specification used as an argument.
	 * 
	 * @param docSpec
	 *            The Document Specification to be processed by the engine
	 * @return A handler to the Thread object used to run the engine
	 * @throws RPEException
	 *             if an error violation occurs during the run of the engine
	 */
	private Thread runDocumentSpecificationImpl(RPEDocumentSpecification docSpec)
			throws RPEException {
		if (!answerMatchesQuestion()) {
			remote = true;
		}

		globalVariables.clear();

		// Clear the stopped flag before the thread starts, so a stop right after this call holds
		stopped = false;

		engineStatus = EngineStatus.running;

		// notify the callers
		progress(Messages.getInstance().getMessage("engine.core.start"));

		// perform the engine diagnosis
		Feature validateReport = validateDocumentSpecification(docSpec);
		// report configuration problems
		if (validateReport.getFeatures().size()>0) {
			progress(Messages.getInstance().getMessage("engine.core.error.invalidDataSourceConfiguration"));
		}

		this.docSpec = docSpec;

		// get a thread and run the engine
		Thread thread = new Thread(this);
		try {
			thread.start();
		} catch (Exception e) {
			engineStatus = EngineStatus.error;
			progress(Messages.getInstance().getMessage("engine.core.error")
					+ e.getMessage());

			RPELog.getInstance().logMessage("3009", null, e,
					Messages.getInstance());
			if (currentExecutor != null) {
				currentExecutor.endSession();
			}

			throw new RPEException(Messages.getInstance().getMessage(
					"engine.core.abort"), e);
		}
		return thread;
	}

	/**
	 * Validate a Document Specification to verify that the data sources have
	 * not any configuration problem
	 * 
	 * @param docSpec
	 *            the Document Specification to be validated
	 * @return true if the data sources are fine, false otherwise
	 */
	public boolean isDocumentConfigured(RPEDocumentSpecification docSpec) {
		return (validateDocumentSpecification(docSpec).getFeatures().isEmpty());
	}

	/**
	 * Pause the engine execution
	 */
	public void pause() {
		if (currentExecutor != null) {
			currentExecutor.pause();
		}
	}

	/**
	 * Stop the engine
	 */
	public void stop() {
		stopped = true;

		if (currentExecutor != null) {
			currentExecutor.stop();
		}
	}

	/**
	 * Resume the engine execution
	 */
	public void resume() {
		if (currentExecutor != null) {
			currentExecutor.resume();
		}

	}

	private void handleControlEvents() throws EngineInterruptedException {
		if (stopped) {
			throw new EngineInterruptedException();
		}
	}

	private TranslationUtils computeTemplateLocale(
			RPETemplate template_spec, Credential credential) {
		TranslationUtils translationUtils = new TranslationUtils();
		
		Property translationProp = null;
		com.ibm.icu.util.ULocale outputLocale = null;
		boolean outputLocaleExists = false;

		File workFolder = new File(AppUtils.getProductTemparea()
				+ File.separatorChar + "properties"
				+ System.currentTimeMillis());
		String workFolderPath = workFolder.getAbsolutePath();

		String templatePath = template_spec.getProperty(
				"path").getValue().getRawValue();
		try {
			File f = TemplateFileUtils.getAsFile(templatePath, credential);
			templatePath = f.getAbsolutePath();
		} catch (RPEException e1) {
			e1.printStackTrace();
		}

		if (FileUtils.fileExists(templatePath) && workFolder.mkdirs()) {
			ArchiveAccessImpl archiveAccess = new ArchiveAccessImpl();
			try {
				archiveAccess.init(new java.io.File(templatePath),
						workFolderPath);
				archiveAccess.unzipAll();
			} catch (IOException e) {

				e.printStackTrace();
			}

			java.io.File propertiesPath = new java.io.File(workFolderPath);
			class PropertiesFilter implements FilenameFilter {
				public boolean accept(File dir, String name) {
					return (name.startsWith("template_") && name
							.endsWith(".properties"));
				}
			}
			;
			FilenameFilter select = new PropertiesFilter();
			java.io.File[] propertiesFiles = propertiesPath.listFiles(select);
			// the most specific locale first: template_zh_Hant before template_zh
			java.util.Arrays.sort(propertiesFiles, java.util.Collections.reverseOrder());

			com.ibm.icu.util.ULocale currentLocale = com.ibm.icu.util.ULocale
					.getDefault();
			for (java.io.File propertiesFile : propertiesFiles) {
				String propertiesName = propertiesFile.getName();
				com.ibm.icu.util.ULocale propertiesLocale = new com.ibm.icu.util.ULocale(
						propertiesName.substring("template".length() + 1,
								propertiesName.lastIndexOf('.')));

				// compare three level locale
				// if exists, get the entire locale;
				// otherwise, get fall back parent locale;
				if (propertiesLocale.equals(currentLocale)) {
					translationUtils.Template_Locale = currentLocale;
					break;
				} else if (propertiesLocale.equals(currentLocale.getFallback())) {
					translationUtils.Template_Locale = propertiesLocale;
					break;
				} else if (propertiesLocale.equals((currentLocale
						.getFallback().getFallback()))) {
					translationUtils.Template_Locale = propertiesLocale;
					break;
				}
			}

			// use the globalLocale to translate
			if (TranslationUtils.getGlobalLocale() != null) {
				translationUtils.Template_Locale = TranslationUtils.getGlobalLocale();
			}

			// use the output locale to translate if the template provides it
			translationProp = docSpec.getRuntime().getMetadata()
					.getProperty("output locale");

			if (translationProp != null
					&& translationProp.getValue().getRawValue().trim().length() != 0) {
				outputLocale = new com.ibm.icu.util.ULocale(translationProp
						.getValue().getRawValue().trim());
				String propertiesName;
				for (java.io.File propertiesFile : propertiesFiles) {
					propertiesName = propertiesFile.getName();

					com.ibm.icu.util.ULocale propertiesLocale = new com.ibm.icu.util.ULocale(
							propertiesName.substring("template".length() + 1,
									propertiesName.lastIndexOf('.')));

					if (propertiesLocale.equals(outputLocale)) {
						translationUtils.Template_Locale = outputLocale;
						outputLocaleExists = true;
						break;
					} else if (propertiesLocale.equals(outputLocale
							.getFallback())) {
						translationUtils.Template_Locale = propertiesLocale;
						outputLocaleExists = true;
						break;
					} else if (propertiesLocale.equals(outputLocale
							.getFallback().getFallback())) {
						translationUtils.Template_Locale = propertiesLocale;
						outputLocaleExists = true;
						break;
					}
				}
			}
			FileUtils.deleteDirectory(workFolder);
		}

		translationProp = template_spec
				.getProperty("translation");

		if (translationProp != null
				&& !translationProp.getValue().getRawValue().equals("")) {
			String translation = translationProp.getValue().getRawValue();
			translationUtils.Template_Locale = null;
			if (translation.equals("default") && outputLocaleExists) {
				translationUtils.Template_Locale = outputLocale;
			} else {
				com.ibm.icu.util.ULocale[] allSupportedLocales = com.ibm.icu.util.ULocale
						.getAvailableLocales();
				for (com.ibm.icu.util.ULocale locale : allSupportedLocales) {
					if (locale.getDisplayName().equals(translation)) {
						translationUtils.Template_Locale = locale;
					}
				}
			}
		}
		return translationUtils;
	}

	@Override
	public void run() {

		MCEventListener mcEventListener = null;

		if (mcdata != null) {
			mcEventListener = new MCEventListener(mcdata);
			registerListener(mcEventListener);
			// create a new job for this request
			try {
				String jobURL = MCRequestDispatcher.createJob(mcdata);
				mcdata.setJobURL(jobURL);
				progress(Messages.getInstance().getMessage(
						"mc.info.jobcreated", new String[] { jobURL }));
			} catch (Exception e) {
				RPELog.getInstance().logMessage("3511", null, e,
						Messages.getInstance());
			}
		}

		engineStatus = EngineStatus.running;
		long startTime = System.currentTimeMillis();

		License license = null;
		// notify the listeners that the licensed engine has been activated
		progress(Messages.getInstance().getMessage(
				"engine.license.message.licensed_generation"));

		TraceUtil trace = null;
		if (debugMode) {
			trace = new TraceUtil();
		}

		// First of all, execute the pre-command
		executePreCommand();

		URLDataProvider urlDataProvider = null;
		try {
			handleControlEvents();
			long count = 0;
			urlDataProvider = new URLDataProvider();
			urlDataProvider.setConnectionConfigurator(connectionConfigurator);
			OutputController outputController = new OutputController();
			outputController.initializeOutput(docSpec, urlDataProvider);
			outputController.setProgressListener(this);
			if (mcdata != null) {
				outputController.setMCData(mcdata);
			}
			int processed = 1;
			for (RPETemplate template_spec : docSpec.getRuntime()
					.getTemplates()) {
				handleControlEvents();

				String message = Messages.getInstance()
						.getMessage(
								"engine.core.processingTemplate",
								new String[] {
										Integer.toString(processed),
										Integer.toString(docSpec.getRuntime()
												.getTemplates().size()) });
				progress(message);

				// setup the environment
				TemplateExecutor executor = new TemplateExecutor();
				executor.setTrace(trace);
				executor.setMCData(mcdata);
				prepareExecutor(executor);
				currentExecutor = executor;
				executor.registerListener(this);
				executor.setOutputController(outputController);

				// where is the template?
				Property prop = template_spec.getProperty("path");
				if (prop == null || prop.getValue() == null)
					throw new RPEException(Messages.getInstance().getMessage(
							"engine.core.invalid_document_specification"));

				Property propUsername = template_spec.getProperty("username");
				Property propPassword = template_spec.getProperty("password");
				Property propCookies = template_spec.getProperty("cookies");

				Credential credential = new Credential();
				if (propUsername != null && propUsername.getValue() != null
						&& propUsername.getValue().getRawValue() != null)
					credential.setUsername(propUsername.getValue()
							.getRawValue());
				if (propPassword != null && propPassword.getValue() != null
						&& propPassword.getValue().getRawValue() != null)
					credential.setPassword(propPassword.getValue()
							.getRawValue());
				if (propCookies != null && propCookies.getValue() != null
						&& propCookies.getValue().getRawValue() != null)
					credential.setCookies(propCookies.getValue().getRawValue());

				TranslationUtils translationUtils = computeTemplateLocale(template_spec, credential);

				// load the template
				Template template = utils.loadTemplate(prop.getValue()
						.getRawValue(), credential, translationUtils);
				handleControlEvents();

				// setup the environment
				executor.initializeSession(docSpec, template_spec, template,
						this, getPreviewQueryLimit(), outputController
								.getOutputSession().getValueRendererManager(),
						urlDataProvider);

				// Keep the Management Console alive
				if (mcdata != null && mcdata.isEnabled()) {
					try {
						String status = MCRequestDispatcher.getJobStatus(mcdata);
						if (status != null
								&& status
										.equals("http://www.ibm.com/rational/rpe/mc:request_cancel"))
							throw new EngineInterruptedException();
						MCRequestDispatcher.sendLiveSignal(mcdata);
					} catch (RPEException e) {
						mcdata.incErrorCount();
						if (!mcdata.isEnabled()) {
							RPELog.getInstance().logMessage("3513", null, null,
									Messages.getInstance());
						}
					}
				}

				// execute the template
				handleControlEvents();
				executor.execute();

				count += executor.getCounter();

				processed++;
			}

			// update the global variables
			if (currentExecutor != null) {
				updateGlobalVariables(currentExecutor.getVariables(),
						currentExecutor.getAssignments());
				currentExecutor = null;
			}

			// cleanup the temporary files
			urlDataProvider.cleanup();

			handleControlEvents();
			if (outputController.isSuccess()) {
				outputController.finalizeOutput();
			}

			cleanup();

			handleControlEvents();

			// Make the results available for the callers
			outputResults = outputController.getOutputSession()
					.getOutputResults();

			if (outputController.isSuccess()) {
				engineStatus = EngineStatus.finished;
			} else {
				engineStatus = EngineStatus.error;
			}

			// execute the post-command only if the generation was successful
			if (outputController.isSuccess()) {
				executePostCommand();
			}

			outputController.clear();

		} catch (EngineInterruptedException e) {
			engineStatus = EngineStatus.interrupted;
			progress(Messages.getInstance().getMessage(
					"engine.core.error.interrupted"));
			return;
		} catch (Exception e) {
			engineStatus = EngineStatus.error;
			progress(Messages.getInstance().getMessage("engine.core.error")
					+ "\n\n" + e.getMessage() + "\n");

			RPELog.getInstance().logMessage("3011", null, e,
					Messages.getInstance());
			return;
		} catch (Error e) {
			engineStatus = EngineStatus.error;
			progress(Messages.getInstance().getMessage("engine.core.error")
					+ "\n\n" + e.getMessage() + "\n");

			RPELog.getInstance().logMessage("3012", null, e,
					Messages.getInstance());
			return;
		} finally {
			// returns the license in any case

			if (license != null) {
				try {
					license.In();
				} catch (LicenseException e) {
					progress(e.getMessage());
					progress(e.getLicenseError());
				}
				license = null;
			}

			if (engineStatus != EngineStatus.finished) {
				progress(Messages.getInstance().getMessage(
						"engine.core.abort"));

				// This will be the case where execution is still in progress
				if (currentExecutor != null) {
					currentExecutor.endSession();
				}

				// the temporary files of a run that did not finish
				if (urlDataProvider != null) {
					urlDataProvider.cleanup();
				}
				cleanup();
			}

			// An update for the MC status is needed
			if (mcdata != null && mcdata.isEnabled()) {
				try {
					String status = MCRequestDispatcher.getJobStatus(mcdata);
					if (status != null
							&& status
									.equals("http://www.ibm.com/rational/rpe/mc:request_cancel")) {
						MCRequestDispatcher.updateJobStatus(mcdata,
								"http://www.ibm.com/rational/rpe/mc:cancelled");
						progress(Messages.getInstance().getMessage(
								"mc.message.cancelledonrequest"));
					} else {
						if (engineStatus != EngineStatus.finished) {
							MCRequestDispatcher.updateJobStatus(mcdata,
									"http://www.ibm.com/rational/rpe/mc:failed");
						} else {
							MCRequestDispatcher.updateJobStatus(mcdata,
									"http://www.ibm.com/rational/rpe/mc:finished");
						}
					}
				} catch (Exception e) {
					mcdata.incErrorCount();
					if (!mcdata.isEnabled()) {
						RPELog.getInstance().logMessage("3512", null, e,
								Messages.getInstance());
					}
				}
			}
			long elapsed = (System.currentTimeMillis() - startTime) / 1000;
			String engineFinishedMessage = Messages.getInstance().getMessage(
					"engine.core.finished",
					new String[] { Long.toString(elapsed) });
			progress(engineFinishedMessage);

			if (mcEventListener != null) {
				unregisterListener(mcEventListener);
			}
		}
	}

	private void updateGlobalVariables(List<TemplateVariable> variables,
			Map<String, Value> assignments) {
		for (TemplateVariable variable : variables) {

			Value access = variable.getAccess();
			if (access != null && access.getRawValue().equalsIgnoreCase("external")) {

				String value = "";

				Value assignment = assignments.get(variable.getName());
				if (assignment != null) {
					value = assignment.getRawValue();
				} else {
					if (variable.getValue() != null) {
						value = variable.getValue().getRawValue();
					}
				}

				globalVariables.put(variable.getName(), value);
			}
		}
	}

	private void executeCommand(String command, Map<String, String> context)
			throws Exception {

		if (command.startsWith(INTERPRETER_JAVA_SCRIPT)) {
			// Use the RHINO scripting engine
			Context cx = Context.enter();
			try {
				Scriptable scope = cx.initStandardObjects();

				if (context != null) {
					for (String varname : context.keySet()) {
						String varvalue = context.get(varname);
						Object wrappedOut = Context
								.javaToJS(varvalue, scope);
						ScriptableObject
								.putProperty(scope, varname, wrappedOut);
					}
				}

				RPELog.getInstance().logMessage(
						"3508",
						new String[] { command },
						null,
						Messages.getInstance());

				command = PropertyUtils.extractSystemVariables(command);

				cx.evaluateString(scope, command, "command", 1, null);

			} finally {
				Context.exit();
			}

		} else {

			if (context != null) {
				for (String varname : context.keySet()) {
					String varvalue = context.get(varname);
					command = command.replace("${" + varname + "}", varvalue);
				}
			}

			command = PropertyUtils.extractSystemVariables(command);

			RPELog.getInstance().logMessage("3510", new String[] { command },
					null, Messages.getInstance());

			// These are simple scripts and each command line is run separately
			String[] cmdparts = command.split("\n");
			for (String cmd : cmdparts) {
				cmd = cmd.trim();
				if (cmd.length() > 0) {
					// Use the classic runtime-based launcher for each command
					com.ibm.rational.rpe.common.utils.SystemRunner.runCommand(cmd);
				}
			}
		}
	}

	private void executePreCommand() {
		// Get the pre-command and execute it
		Property prop = docSpec.getRuntime().getMetadata()
				.getProperty("pre-command");
		String command = PropertyUtils.getPropertyRawValue(prop, null);
		if (command == null || command.length() == 0)
			return; // no pre-command

		// Inspect the system properties to check if the scripting is enabled or
		// disabled
		String disableCommands = System
				.getProperty("com.ibm.rational.rpe.disablecommands");
		if (disableCommands != null && disableCommands.equalsIgnoreCase("true")) {
			progress(Messages.getInstance().getMessage(
					"engine.core.info.commandsdisabled"));
			return;
		}

		try {
			executeCommand(command, null); // null context
		} catch (Exception e) {

			RPELog.getInstance().logMessage("3509", new String[] { command },
					e, Messages.getInstance());
		}
	}

	private void executePostCommand() {
		// Get the post-command and execute it
		Property prop = docSpec.getRuntime().getMetadata()
				.getProperty("post-command");
		if (prop == null || prop.getValue() == null)
			return;
		String command = prop.getValue().getRawValue();
		if (command == null || command.length() == 0)
			return;

		// Inspect the system properties to check if the scripting is enabled or
		// disabled
		String disableCommands = System
				.getProperty("com.ibm.rational.rpe.disablecommands");
		if (disableCommands != null && disableCommands.equalsIgnoreCase("true")) {
			progress(Messages.getInstance().getMessage(
					"engine.core.info.commandsdisabled"));
			return;
		}

		// get the paths from the output result and publish them into the context

		Map<String, String> context = new HashMap<String, String>();
		for (RPEResult result : outputResults) {
			String type = null;
			String path = null;

			prop = result.getProperty("path");
			path = PropertyUtils.getPropertyRawValue(prop, null);

			prop = result.getProperty("type");
			type = PropertyUtils.getPropertyRawValue(prop, null);

			if (type != null && path != null) {
				context.put(type, path);
			}
		}

		// add the global variables
		for (String varname : globalVariables.keySet()) {
			String varvalue = globalVariables.get(varname);
			if (varvalue != null) {
				context.put(varname, varvalue);
			}

		}

		// Run the command
		try {
			executeCommand(command, context);
		} catch (Exception e) {

			RPELog.getInstance().logMessage("3507", new String[] { command }, e,
					Messages.getInstance());
		}
	}

	private void prepareExecutor(TemplateExecutor executor) {
		executor.registerElementConsumer(new VariableUpdater());
		executor.registerElementConsumer(new UniqueRowProcessor());
	}

	public List<RPEResult> getOutResults() {
		return outputResults;
	}

	public void setConnectionConfigurator(
			IConnectionConfigurator connectionConfigurator) {
		this.connectionConfigurator = connectionConfigurator;
	}

	public IConnectionConfigurator getConnectionConfigurator() {
		return connectionConfigurator;
	}
}

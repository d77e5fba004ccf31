/*
 * Loads XML report data from one file or URL, following "next page" links so that a paged feed
 * reads as one stream, and hands parsing and element iteration to an inner XMLPagedLoadDriver.
 * initDriver records the data source and builds the credential and connection arguments; register
 * collects execution tokens; prepareDriver passes those tokens to the inner driver, builds the
 * request URL, and caches the first page through the session's URL data provider. hasNext then
 * fetches each further page when the inner driver reaches the end of its file. The fields xmlPath,
 * nextPageURL and pageNumber are shared state: configureNextURL rewrites the last two each time a
 * page is read, and reset starts again from page one.
 */
package com.ibm.rational.rpe.engine.load.driver.xml;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.ConnectionArguments;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.DatasourceUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.common.utils.XMLUtils;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.load.LoadException;
import com.ibm.rational.rpe.engine.load.LoadSession;
import com.ibm.rational.rpe.engine.load.driver.ILoadDriver;
import com.ibm.rational.rpe.engine.load.model.ElementDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Keeps where each page comes from (original URI, current cached file, next link, page count) and
 * leaves element walking to the wrapped driver, which is replaced on every prepareDriver call.
 */
public class XMLGenericLoadDriver implements ILoadDriver {

	/**
	 * The names and paths below are matched by configureNextURL; the slash paths are compared with
	 * getFullPath of the open-element stack, so they match only at that depth below the element
	 * that selected the format.
	 */
	private static final String ATOM_FEED = "feed"; //$NON-NLS-1$
	private static final String ATOM_FEED_LINK = "feed/link"; //$NON-NLS-1$
	private static final String ATOM_FEED_NEXT = "next"; //$NON-NLS-1$
	private static final String ATOM_LINK_REL = "rel"; //$NON-NLS-1$
	private static final String ATOM_LINK_HREF = "href"; //$NON-NLS-1$

	private static final String DATA_SERVICES_REL = "rel"; //$NON-NLS-1$
	private static final String DATA_SERVICES_HREF = "href"; //$NON-NLS-1$
	private static final String DATA_SERVICES_NEXT = "next"; //$NON-NLS-1$

	private static final String OSLC_NEXT = "next"; //$NON-NLS-1$
	private static final String OSLC_RESPONSE_INFO = "ResponseInfo"; //$NON-NLS-1$
	private static final String OSLC_NEXT_PAGE = "ResponseInfo/nextPage"; //$NON-NLS-1$
	private static final String OSLC_NEXT_PAGE_RESOURCE = "resource"; //$NON-NLS-1$
	
	/**
	 * hasNext calls startDriver whenever this flag is false.
	 */
	private boolean isConfigured = false;
	protected DataSource dataSource = null;
	protected LoadSession loadSession = null;
	private XMLPagedLoadDriver xmlDriver = null;
	/**
	 * The data source URI as given to initDriver, before prepareDriver or hasNext overwrite the
	 * data source URI with a cached local path; reset restores it from here.
	 */
	private String baseDSURI = null;
	/**
	 * Created on first use in getContext, then reused for every context it returns.
	 */
	private Value baseDSURIVal = null;
	private String xmlPath = null;
	/**
	 * Counted up by configureNextURL once per next link it finds, set back to 0 when a page has
	 * none, and pinned to 1 by reset.
	 */
	private int pageNumber = 0;
	/**
	 * Link to the page after the current one, with spaces written as %20; null once the current
	 * page is the last.
	 */
	private String nextPageURL = null;
	
	private Credential credential = null;
	private ConnectionArguments connectionArguments = null;

	/**
	 * A HashSet, so iteration order is unspecified; getParent relies only on name length, not
	 * order, except when two names tie.
	 */
	protected Set<ExecutionToken> registeredTokens = new HashSet<ExecutionToken>();

	public void abort() {
		
		
	}

	public void cleanUp() {
		// xmlDriver is created only in prepareDriver, so this and the other delegating methods
		// need that call first.
		xmlDriver.cleanUp();
	}

	public Feature getContext(String etId) {
		// Any URI property found at any depth of the inner driver's context is made to show the
		// original data source URI instead of the cached page file the inner driver actually
		// reads.
		Feature context = xmlDriver.getContext(etId);
		Property prop = PropertyUtils.findPropertyDeep(context,
				"URI"); //$NON-NLS-1$
		if (prop != null) {
			if (baseDSURIVal == null)
				baseDSURIVal = new Value("", baseDSURI); //$NON-NLS-1$
			prop.setValue(baseDSURIVal);
		}
		return context;
	}

	public Entity getData(String etId, int level) {
		return xmlDriver.getData(etId, level);
	}

	public int getDriverEvaluationScore(Feature driverFeature) {
		// The same score is returned whatever feature is passed in.
		return 100;
	}

	public Feature getDriverFeatures(DataSource dataSource) {
		// No driver features are offered; callers get null.
		return null;
	}

	/**
	 * When the inner driver has no more elements, this moves to the next page and asks again. It
	 * fetches only while the inner driver reports the end of its file and a next link is known, so
	 * running out of elements mid-file returns false with no fetch.
	 */
	public boolean hasNext(String etId, int level, int parentLevel,
			EvaluationContext evalContext) {
		boolean result = false;
		if (!isConfigured)
			startDriver();
		result = xmlDriver.hasNext(etId, level, parentLevel, evalContext);
		if (!result) {
			boolean jumpPage = true;
			while (jumpPage) {
				jumpPage = false;
				if (xmlDriver.endFile()
						&& nextPageURL != null) {
					RPELog.getInstance().logMessage(
							"3118", //$NON-NLS-1$
							new String[] { Integer.toString(pageNumber) },
							null, Messages.getInstance());
					RPELog.getInstance().logMessage(
							"3119", //$NON-NLS-1$
							new String[] { nextPageURL },
							null, Messages.getInstance());
					// Caches nextPageURL and points both xmlPath and the data source at the new
					// local file; configureNextURL then reads that file for the link after it.
					configDatasoure();
					// configureNextURL sets pageNumber to 0 on a last page, so the count before
					// the fetch is saved. Example: pageNumber is 3 and the fetched page has no
					// next link, so pageNumber becomes 0 and the inner driver gets 3 + 1 = 4; if
					// it has a link, pageNumber becomes 4 and is passed as is.
					int curPageNum = pageNumber;
					configureNextURL(xmlPath);
					if (nextPageURL == null && pageNumber == 0 && curPageNum > 0) {
						curPageNum += 1;
						xmlDriver.setPageNumber(curPageNum);
					} else {
						xmlDriver.setPageNumber(pageNumber);
					}
					// initDriver reads the data source whose URI now names the new page's cached
					// file; reinitDriver then restarts the inner driver on it.
					xmlDriver.initDriver(dataSource);
					xmlDriver.reinitDriver();
					result = xmlDriver.hasNext(etId, level, parentLevel,
							evalContext);
					// A page that yields nothing still leads on while it has a next link, so empty
					// pages are skipped until one has data or the links end.
					if (!result)
						jumpPage = true;
				}
			}
		}
		return result;
	}

	/**
	 * Fetches nextPageURL with the credential and connection arguments from initDriver. Unlike
	 * prepareDriver and reset, failures here always become a LoadException; the ignore-errors
	 * setting read by handleError is not consulted.
	 */
	private void configDatasoure() {
		try {
			xmlPath = loadSession.getUrlDataProvider().cacheResource(
					nextPageURL, credential, connectionArguments);
		} catch (IOException e) {
			throw new LoadException(e.getLocalizedMessage(), e);
		} catch (RPEException e) {
			throw new LoadException(e.getLocalizedMessage(), e);
		}
		dataSource.setURI(xmlPath);
	}

	/**
	 * Must run before prepareDriver, which reads the data source and the connection settings built
	 * here. The username, password and cookies properties form the credential, and the accept
	 * header, authentication and extra headers properties form the connection arguments used for
	 * every later fetch.
	 */
	public void initDriver(DataSource dataSource) {
		this.dataSource = dataSource;
		baseDSURI = dataSource.getURI();
		
		String username = DatasourceUtils.getDataSourceProperty(
				dataSource, "username"); //$NON-NLS-1$
		String password = DatasourceUtils.getDataSourceProperty(
				dataSource, "password"); //$NON-NLS-1$
		String cookies = DatasourceUtils.getDataSourceProperty(
				dataSource, "cookies"); //$NON-NLS-1$
		credential = new Credential(username, password, cookies);
		
		connectionArguments = new ConnectionArguments();
		String acceptHeader = DatasourceUtils.getDataSourceProperty(dataSource,
				"accept header"); //$NON-NLS-1$
		connectionArguments.setAcceptHeader(acceptHeader);
		String authMethod = DatasourceUtils.getDataSourceProperty(dataSource,
				"authentication"); //$NON-NLS-1$
		connectionArguments.setAuthenticationMethod(authMethod);
		
		String extraHeaders = DatasourceUtils.getDataSourceProperty(dataSource,
				"extra headers"); //$NON-NLS-1$
		connectionArguments.addExtraHeaders(extraHeaders);
	}

	/**
	 * The query part appended to the encoded base URI. It is protected so a subclass can build it
	 * from the merged token tree and evaluation context; this default adds nothing, so the request
	 * URL is the base URI alone.
	 */
	protected String computeRequestArgs(ExecutionToken token,String currentContext, EvaluationContext evalCtx) throws RPEException {
	    return ""; //$NON-NLS-1$
	}

	/**
	 * Builds the inner driver, passes it every token registered so far, then resolves the data
	 * source to a local file: an existing path is used as it stands, anything else is treated as a
	 * URL and fetched into the provider's cache.
	 */
	public void prepareDriver(LoadSession loadSession) {
		this.loadSession = loadSession;
		xmlDriver = new XMLPagedLoadDriver();
		for (ExecutionToken et : registeredTokens) {
			xmlDriver.register(et);
		}
		ExecutionToken parent = getParent();
		String result = ""; //$NON-NLS-1$
		// The local-or-remote choice rests only on whether this URI names an existing file.
		File localFile = new File(dataSource.getURI());

		try {

			if (!localFile.exists()) {

				String base = URIUtils.encodeURI(dataSource.getURI());
				// reArrangeParent and mergeSameTokens rewrite child lists, so they work on a copy
				// of the root-most token's tree and leave the registered tokens' child lists as
				// they were.
				ExecutionToken newParent = cloneExecutionToken(parent);
				reArrangeParent(newParent);
				mergeSameTokens(newParent);

				String args = URIUtils.encodeURI(computeRequestArgs(
						newParent, "", null)); //$NON-NLS-1$
				result = base + args;
                loadSession.getListener().progress(
                        Messages.getInstance().getMessage("load.rest.info.url",
                                new String[] {result}));
			}

			// For a local file the absolute path is read directly and nothing is fetched.
			if (localFile.exists()) {
				xmlPath = localFile.getAbsolutePath();
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(xmlPath);
			} else {
				xmlPath = loadSession.getUrlDataProvider().cacheResource(
						result, credential, connectionArguments);
				// Source information is set only when empty, so a value set earlier, such as on an
				// earlier prepare or reset, is kept.
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(result);
			}
		} catch (IOException e) {
			// handleError either throws or leaves xmlPath on a mockup file, so the steps below
			// still have a file to read.
			handleError(e);
		} catch (RPEException e) {
			handleError(e);
		}
		// Reads the first page's next link and sets pageNumber to 1 if there is one, else 0,
		// before the inner driver is given that number.
		configureNextURL(xmlPath);
		nextPageURL = getNextPageURL();
		RPELog.getInstance().logMessage("3120", //$NON-NLS-1$
				new String[] { xmlPath }, null, Messages.getInstance());
		// From here the data source points at the local copy; baseDSURI still holds the original
		// location.
		dataSource.setURI(xmlPath);
		xmlDriver.setPageNumber(pageNumber);
		xmlDriver.initDriver(dataSource);
		xmlDriver.prepareDriver(loadSession);
	}

	/**
	 * Same steps as prepareDriver(LoadSession), except that the evaluation context reaches
	 * computeRequestArgs so the request arguments can depend on it.
	 */
	public void prepareDriver(LoadSession loadSession, EvaluationContext context) {
		this.loadSession = loadSession;
		xmlDriver = new XMLPagedLoadDriver();
		for (ExecutionToken et : registeredTokens) {
			xmlDriver.register(et);
		}
		ExecutionToken parent = getParent();
		String result = ""; //$NON-NLS-1$
		File localFile = new File(dataSource.getURI());

		try {

			if (!localFile.exists()) {

				String base = URIUtils.encodeURI(dataSource.getURI());
				ExecutionToken newParent = cloneExecutionToken(parent);
				reArrangeParent(newParent);
				mergeSameTokens(newParent);

				String args = URIUtils
						.encodeURI(computeRequestArgs(newParent,
								"", context)); //$NON-NLS-1$
				result = base + args;
                loadSession.getListener().progress(
                        Messages.getInstance().getMessage("load.rest.info.url",
                                new String[] {result}));
			}

			if (localFile.exists()) {
				xmlPath = localFile.getAbsolutePath();
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(xmlPath);
			} else {
				xmlPath = loadSession.getUrlDataProvider().cacheResource(
						result, credential, connectionArguments);
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(result);
			}
		} catch (IOException e) {
			handleError(e);
		} catch (RPEException e) {
			handleError(e);
		}
		configureNextURL(xmlPath);
		nextPageURL = getNextPageURL();
		RPELog.getInstance().logMessage("3120", //$NON-NLS-1$
				new String[] { xmlPath }, null, Messages.getInstance());
		dataSource.setURI(xmlPath);
		xmlDriver.setPageNumber(pageNumber);
		xmlDriver.initDriver(dataSource);
		xmlDriver.prepareDriver(loadSession);
	}

	/**
	 * Reports the access error to the listener, or to the log when there is none, then decides
	 * whether loading can go on. Unless the "ignore data source configuration errors" runtime
	 * property says otherwise, the error is swallowed and xmlPath points at a mockup XML file;
	 * otherwise the original exception is rethrown wrapped in a LoadException.
	 */
	private void handleError(Exception e) {
		if (loadSession.getListener() != null) {
			loadSession.getListener().progress(
					Messages.getInstance().getMessage(
							"load.error.ds_access_error", //$NON-NLS-1$
							new String[] { dataSource.getURI(),
									e.getLocalizedMessage() }));
			loadSession.getListener().progress(
					Messages.getInstance().getMessage(
							"engine.core.error.dataconfiguration", //$NON-NLS-1$
							new String[] { dataSource.getDataSourceID() }));
		} else {
			RPELog.getInstance().logMessage(
					"3320", //$NON-NLS-1$
					new String[] { dataSource.getDataSourceID() }, null,
					Messages.getInstance());
		}

		// Errors are ignored by default when the property or its value is absent.
		boolean ignoreErrors = true;
		Property ignoreProp = (loadSession.getDocspec().getRuntime()
				.getMetadata())
				.getProperty("ignore data source configuration errors"); //$NON-NLS-1$
		if ((ignoreProp != null) && (ignoreProp.getValue() != null))
			ignoreErrors = new Boolean(ignoreProp.getValue().getRawValue())
					.booleanValue();

		if (ignoreErrors) {
			String path = null;

			// One mockup file is shared through the session, so it is written at most once per
			// session and reused by later failures.
			if (loadSession.getMockupXMLPath() != null) {
				path = loadSession.getMockupXMLPath();
				xmlPath = path;
			} else {

				path = FileUtils.getTempFileName("mockup"); //$NON-NLS-1$
				try {
					FileWriter writer = new FileWriter(new File(path));
					// A single empty root element, so the data source still parses but yields no
					// data.
					writer.write("<nop/>"); //$NON-NLS-1$
					writer.close();
					xmlPath = path;
				} catch (FileNotFoundException e1) {
					throw new LoadException(e1.getLocalizedMessage(), e1);
				} catch (IOException e2) {
					throw new LoadException(e2.getLocalizedMessage(), e2);
				}
				loadSession.setMockupXMLPath(path);
			}

		} else
			throw new LoadException(e.getLocalizedMessage(), e);
	}

	/**
	 * Replaces each token's children with every descendant, at any depth, whose data link context
	 * is that token's own data link, then does the same for each new child. Example: A has child B
	 * and grandchild C, both with context A; A's children become B and C, and B, having no
	 * descendant with context B, is left with none.
	 */
	private void reArrangeParent(ExecutionToken parent) {
		List<ExecutionToken> tkList = new ArrayList<ExecutionToken>();
		getSameContextTokens(parent.getDataLink().getHandle(), parent, tkList);
		parent.getExecutionTokens().clear();
		parent.getExecutionTokens().addAll(tkList);

		Iterator<ExecutionToken> it = parent.getExecutionTokens().iterator();
		while (it.hasNext()) {
			ExecutionToken tk = it.next();
			reArrangeParent(tk);
		}
	}

	/**
	 * Removes every parenthesised part, parentheses included, so "a/b(1)/c(x)" becomes "a/b/c". A
	 * name without '(' is returned as it stands. Any ')' ends the skipped part, so "a(b(c)d)e"
	 * gives "ade".
	 */
	protected String processTokenPart(String token) {
		int indexStart = token.indexOf('(');
		if (indexStart < 0)
			return token;

		String result = ""; //$NON-NLS-1$
		boolean startTag = false;
		for (int i = 0; i <= token.length() - 1; i++) {
			if (token.charAt(i) == '(')
				startTag = true;
			if (token.charAt(i) == ')')
				startTag = false;
			if ((token.charAt(i) != '(') && (token.charAt(i) != ')')
					&& (startTag == false))
				result += token.charAt(i);

		}
		return result;
	}

	/**
	 * Merges direct children whose absolute names match once parenthesised parts are removed into
	 * the first such child met. Attributes and references are added when their name is not already
	 * there, the deeper recursive level is kept, and the children of the merged ones are appended.
	 * Duplicates are then removed and each remaining child is merged the same way, so children
	 * gathered from several duplicates are merged with each other too.
	 */
	private void mergeSameTokens(ExecutionToken parentToken) {

		Map<String, ExecutionToken> queryEtMap = new HashMap<String, ExecutionToken>();
		Map<String, List<ExecutionToken>> queryListMap = new HashMap<String, List<ExecutionToken>>();

		Iterator<ExecutionToken> it = parentToken.getExecutionTokens()
				.iterator();
		while (it.hasNext()) {
			ExecutionToken et = it.next();
			if (queryEtMap.get(processTokenPart(et.getDataLink()
					.getAbsoluteQName())) == null)
				queryEtMap.put(
						processTokenPart(et.getDataLink().getAbsoluteQName()),
						et);
			else {
				ExecutionToken etBase = queryEtMap.get(processTokenPart((et
						.getDataLink().getAbsoluteQName())));

				for (ElementDescription elemDesc : et.getAttributeElements()) {
					if (!isAnAttribute(elemDesc, etBase))
						etBase.getAttributeElements().add(elemDesc);
				}

				for (DataExpression dexpr : et.getReferences()) {
					if (!isAReference(dexpr, etBase))
						etBase.getReferences().add(dexpr);
				}

				// The recursive segments are taken from the other token only when the first one
				// had no recursion at all; otherwise its own segments stay with the higher level.
				if (etBase.getRecursiveLevel() < et.getRecursiveLevel()) {
					if (etBase.getRecursiveLevel() == 0)
						etBase.setRecursiveSegments(et.getRecursiveSegments());
					etBase.setRecursiveLevel(et.getRecursiveLevel());
				}

				etBase.getExecutionTokens().addAll(et.getExecutionTokens());

				// Duplicates are only recorded under their name here; they are removed after the
				// loop because the loop is iterating over this same child list.
				if (queryListMap.get(processTokenPart(etBase.getDataLink()
						.getAbsoluteQName())) == null) {
					List<ExecutionToken> sameTokenList = new ArrayList<ExecutionToken>();
					sameTokenList.add(et);
					queryListMap.put(
							processTokenPart(etBase.getDataLink()
									.getAbsoluteQName()), sameTokenList);
				} else {
					queryListMap.get(
							processTokenPart((etBase.getDataLink()
									.getAbsoluteQName()))).add(et);
				}
			}
		}

		Iterator<String> keysIt = queryEtMap.keySet().iterator();
		while (keysIt.hasNext()) {
			String sKey = keysIt.next();
			List<ExecutionToken> removableTokens = queryListMap.get(sKey);
			if (removableTokens != null) {
				for (ExecutionToken etRemove : removableTokens)
					parentToken.getExecutionTokens().remove(etRemove);
			}
		}

		it = parentToken.getExecutionTokens().iterator();

		while (it.hasNext()) {
			ExecutionToken etBase = it.next();
			mergeSameTokens(etBase);
		}

	}

	/**
	 * Matches by qualified name; a reference with a null name never counts as present, so it is
	 * always added.
	 */
	private boolean isAReference(DataExpression dexpr, ExecutionToken et) {
		Iterator<DataExpression> it = et.getReferences().iterator();
		while (it.hasNext()) {

			DataExpression dt = it.next();

			if (dexpr.getQName() != null
					&& (dexpr.getQName().equals(dt.getQName())))
				return true;
		}
		return false;
	}

	/**
	 * Matches by attribute name; an element with a null attribute name never counts as present, so
	 * it is always added.
	 */
	private boolean isAnAttribute(ElementDescription elDesc, ExecutionToken et) {
		Iterator<ElementDescription> it = et.getAttributeElements().iterator();
		while (it.hasNext()) {
			ElementDescription el = it.next();
			if (elDesc.getAttributeName() != null
					&& (elDesc.getAttributeName().equals(el
							.getAttributeName())))
				return true;
		}
		return false;
	}

	/**
	 * Depth-first search in child order; a token whose context is null is never added, but its
	 * subtree is still searched.
	 */
	private void getSameContextTokens(String context, ExecutionToken token,
			List<ExecutionToken> tkList) {

		for (ExecutionToken et : token.getExecutionTokens()) {
			if (et.getDataLink().getContext() != null
					&& context.equals(et.getDataLink().getContext()
							.getHandle())) {
				tkList.add(et);
			}
			getSameContextTokens(context, et, tkList);
		}
	}

	/**
	 * Tokens are handed to the inner driver only in prepareDriver, so ones registered after that
	 * call do not reach the current inner driver.
	 */
	public void register(ExecutionToken executionToken) {
		registeredTokens.add(executionToken);
	}

	/**
	 * Starts again from the first page: restores the original URI, rebuilds and fetches the
	 * request exactly as prepareDriver does, then resets the existing inner driver onto the new
	 * file instead of creating a new one.
	 */
	public void reset() {
		dataSource.setURI(baseDSURI);
		ExecutionToken parent = getParent();
		File localFile = new File(dataSource.getURI());
		String result = ""; //$NON-NLS-1$

		try {
			if (!localFile.exists()) {
				String base = URIUtils.encodeURI(dataSource.getURI());
				ExecutionToken newParent = cloneExecutionToken(parent);
				reArrangeParent(newParent);
				mergeSameTokens(newParent);

				String args = URIUtils.encodeURI(computeRequestArgs(
						newParent, "", null)); //$NON-NLS-1$
				result = base + args;
                loadSession.getListener().progress(
                        Messages.getInstance().getMessage("load.rest.info.url",
                                new String[] {result}));
			}

			if (localFile.exists()) {
				xmlPath = localFile.getAbsolutePath();
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(xmlPath);
			} else {
				xmlPath = loadSession.getUrlDataProvider().cacheResource(
						result, credential, connectionArguments);
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(result);
			}
		} catch (IOException e) {
			handleError(e);
		} catch (RPEException e) {
			handleError(e);
		}
		configureNextURL(xmlPath);
		nextPageURL = getNextPageURL();
        loadSession.getListener().progress(
                Messages.getInstance().getMessage("load.rest.info.cache",
                        new String[] {xmlPath}));
		dataSource.setURI(xmlPath);
		// configureNextURL counts up from whatever pageNumber held after the last run, so the
		// first page is pinned to 1 here before the inner driver sees it.
		pageNumber = 1;
		xmlDriver.setPageNumber(pageNumber);
		xmlDriver.reset();
		xmlDriver.initDriver(dataSource);
		xmlDriver.reinitDriver();
	}

	/**
	 * Same as reset(), with the evaluation context passed on to computeRequestArgs.
	 */
	public void reset(EvaluationContext context) {
		dataSource.setURI(baseDSURI);
		ExecutionToken parent = getParent();
		File localFile = new File(dataSource.getURI());
		String result = ""; //$NON-NLS-1$

		try {
			if (!localFile.exists()) {
				String base = URIUtils.encodeURI(dataSource.getURI());
				ExecutionToken newParent = cloneExecutionToken(parent);
				reArrangeParent(newParent);
				mergeSameTokens(newParent);

				String args = URIUtils.encodeURI(computeRequestArgs(
						newParent, "", context)); //$NON-NLS-1$
				result = base + args;
                loadSession.getListener().progress(
                        Messages.getInstance().getMessage("load.rest.info.url",
                                new String[] {result}));
			}

			if (localFile.exists()) {
				xmlPath = localFile.getAbsolutePath();
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(xmlPath);
			} else {
				xmlPath = loadSession.getUrlDataProvider().cacheResource(
						result, credential, connectionArguments);
				if (dataSource.getSourceInformation() == null)
					dataSource.setSourceInformation(result);
			}
		} catch (IOException e) {
			handleError(e);
		} catch (RPEException e) {
			handleError(e);
		}
		configureNextURL(xmlPath);
		nextPageURL = getNextPageURL();
        loadSession.getListener().progress(
                Messages.getInstance().getMessage("load.rest.info.cache",
                        new String[] {xmlPath}));
		dataSource.setURI(xmlPath);
		pageNumber = 1;
		xmlDriver.setPageNumber(pageNumber);
		xmlDriver.reset();
		xmlDriver.initDriver(dataSource);
		xmlDriver.reinitDriver();
	}

	private void startDriver() {
	}

	/**
	 * Picks the token whose absolute name is shortest, taken as the root of the tree; on equal
	 * lengths the one met first in the set's order stays. Returns null when no token is
	 * registered.
	 */
	private ExecutionToken getParent() {
		ExecutionToken result = null;
		for (ExecutionToken et : registeredTokens) {
			if ((result == null)
					|| (et.getDataLink().getAbsoluteQName().length() < result
							.getDataLink().getAbsoluteQName().length()))
				result = et;
		}
		return result;
	}

	/**
	 * Distinct qualified names of the references, leaving out "_value".
	 */
	protected Set<String> getReferencesSet(List<DataExpression> refList) {
		Set<String> references = new HashSet<String>();
		for (DataExpression expr : refList) {
			if (!expr.getQName().equals("_value")) //$NON-NLS-1$
				references.add(expr.getQName());
		}
		return references;
	}

	/**
	 * Distinct names of references that name an element and no attribute.
	 */
	protected Set<String> getSimpleElemReferenceSet(List<DataExpression> refList) {
		Set<String> references = new HashSet<String>();
		for (DataExpression expr : refList) {
			if (expr.getElement() != null
					&& expr.getAttribute() == null)
				references.add(expr.getQName());
		}
		return references;
	}

	public String getNextPageURL() {
		return nextPageURL;
	}

	public void setNextPageURL(String nextPageURL) {
		this.nextPageURL = nextPageURL;
	}

	/**
	 * Adds a header to the arguments used for every later fetch; connectionArguments exists only
	 * after initDriver.
	 */
	public void addConnectionArguments(String headerName, String headerValue) {
		connectionArguments.addHeader(headerName, headerValue);
	}

	/**
	 * Joins the stack from bottom to top with "/": a stack holding "feed" then "link" gives
	 * "feed/link".
	 */
	private String getFullPath(Stack<String> segments) {

		String path = ""; //$NON-NLS-1$
		for (String s : segments) {
			if (path.length() > 0)
				path += "/"; //$NON-NLS-1$
			path += s;
		}
		return path;
	}

	/**
	 * Streams one cached page and stops at the first next-page link found in one of three layouts,
	 * storing it in nextPageURL and adding one to pageNumber. The layout is chosen by element name
	 * as the page is read: a "feed" element switches to the Atom rules and a "ResponseInfo"
	 * element to the OSLC 2.0 rules, and until either is seen every element's attributes are
	 * checked by the OSLC 1.0 rules.
	 */
	private void configureNextURL(String xmlFile) {
		if (xmlFile == null)
			return;
		XMLInputFactory factory = null;
		XMLStreamReader reader = null;
		InputStream inputStream = null;
		String result = null;
		boolean isNext = false;

		factory = XMLInputFactory.newInstance();
		// external entities are never resolved
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// XMLUtils decides whether external DTDs are skipped by swapping in its null resolver.
		if (XMLUtils.ignoreExternalDTD())
			factory.setXMLResolver(XMLUtils.getNullXMLResolver());
		URL url = null;
		// A plain path such as "/tmp/page1.xml" has no protocol, so the URL constructor throws and
		// the path is turned into a file URL instead.
		try {
			url = new URL(xmlFile);
		} catch (MalformedURLException e) {
			try {
				url = new File(xmlFile).toURI().toURL();
			} catch (MalformedURLException e1) {
				throw new LoadException(e1.getLocalizedMessage(), e1);
			}
		}

		try {
			inputStream = url.openStream();
			reader = factory.createXMLStreamReader(inputStream);

			boolean atom = false;
			boolean oslcv2 = false;
			// Only elements opened after the layout was chosen are pushed, so the paths compared
			// below start at the "feed" or "ResponseInfo" element, wherever it sits in the page.
			Stack<String> segments = new Stack<String>();
			while (reader.hasNext()) {
				int xmlEvent = reader.next();
				if (xmlEvent == XMLStreamConstants.START_ELEMENT) {

					if (!atom && !(reader.getLocalName().equals(ATOM_FEED))) {
						if ((!oslcv2) && !(reader.getLocalName().equals(OSLC_RESPONSE_INFO))) {
							// OSLC 1.0
							String rel = ""; //$NON-NLS-1$
							String href = ""; //$NON-NLS-1$
							String oslcNext = ""; //$NON-NLS-1$

							for (int i = 0; i < reader.getAttributeCount(); i++) {
								String attributeName = reader.getAttributeName(i)
										.getLocalPart();
								String attributeValue = reader.getAttributeValue(i);
								if (attributeName.equals(DATA_SERVICES_HREF))
									href = attributeValue;
								if (attributeName.equals(DATA_SERVICES_REL))
									rel = attributeValue;
								if (attributeName.equals(OSLC_NEXT)) 
										oslcNext = attributeValue;
							}
							// Needs rel="next" and a non-blank href on the same element.
							if (rel.equals(DATA_SERVICES_NEXT)
									&& (href.trim().length() > 0)) {
								result = href;
								pageNumber++;
								isNext = true;
							}
							// Only an absolute URL is accepted here, since relative values make
							// the URL constructor throw. It is checked after rel/href, so it wins
							// on the same element, still counting one page.
							if (oslcNext.trim().length() > 0) {
								try {
									URL testURL = new URL(oslcNext);
									if (testURL != null){
										result = oslcNext;
										if (!isNext)
											pageNumber++;
										isNext = true;
									}	
								} catch (Exception e) {
									// just a test url
								}
							}
	                        // Leaves the read loop at the first element that gave a link.
	                        if (isNext)
	                            break;
						} else {
							// OSLC 2.0
							oslcv2 = true;
							segments.push(reader.getLocalName());
							// Only a nextPage element directly inside ResponseInfo is checked, and
							// its resource attribute is the link.
							if (getFullPath(segments).equals(OSLC_NEXT_PAGE)) {
								for (int i = 0; i < reader
										.getAttributeCount(); i++) {
									String attributeName = reader
											.getAttributeName(i)
											.getLocalPart();
									String attributeValue = reader
											.getAttributeValue(i);
									if (attributeName
											.equals(OSLC_NEXT_PAGE_RESOURCE)) {
										result = attributeValue;
										isNext = true;
										break;
									}
								}
							}
							if (isNext) {
								pageNumber++;
								break;
							} else
							 continue;
						}
					} else {
						atom = true;
						segments.push(reader.getLocalName());
						if (getFullPath(segments).equals(ATOM_FEED_LINK)) {
							String rel = ""; //$NON-NLS-1$
							String href = ""; //$NON-NLS-1$
							for (int i = 0; i < reader.getAttributeCount(); i++) {
								String attributeName = reader
										.getAttributeName(i).getLocalPart();
								String attributeValue = reader
										.getAttributeValue(i);
								if (attributeName.equals(ATOM_LINK_REL))
									rel = attributeValue;
								else if (attributeName.equals(ATOM_LINK_HREF))
									href = attributeValue;
							}
							// Unlike the OSLC 1.0 check, the href is not tested for being blank.
							if (rel.equals(ATOM_FEED_NEXT)) {
								result = href;
								pageNumber++;
								break;
							}
						}
					}
				}
                else if (xmlEvent == XMLStreamConstants.END_ELEMENT) {
                    // End tags are matched against pushes only while the stack holds something, so
                    // closing elements opened before the layout was chosen leaves an empty stack
                    // as it is.
                    if (segments.size() > 0)
                        segments.pop();
                }
            }
			inputStream.close();
			reader.close();

		} catch (XMLStreamException e) {
			String message = Messages.getInstance().getMessage(
					"engine.core.input.error.xml", //$NON-NLS-1$
					new String[] {
							xmlFile,
							((dataSource.getSourceInformation() != null) ? dataSource
									.getSourceInformation() : ""), //$NON-NLS-1$
							e.getLocalizedMessage() });
			throw new LoadException(message, e);
		} catch (IOException e) {
			String message = Messages.getInstance().getMessage(
					"engine.core.input.error.xml", //$NON-NLS-1$
					new String[] {
							xmlFile,
							((dataSource.getSourceInformation() != null) ? dataSource
									.getSourceInformation() : ""), //$NON-NLS-1$
							e.getLocalizedMessage() });
			throw new LoadException(message, e);
		} finally {
			// a page that fails to parse still releases its reader and stream
			try {
				if (reader != null)
					reader.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
		// With no link found the page is the last one and the count drops to 0. Otherwise only
		// spaces are encoded, so "a b" becomes "a%20b".
		nextPageURL = result;
		if (nextPageURL == null)
			pageNumber = 0;
		else
			nextPageURL = nextPageURL.replace(" ", "%20");
	}

	/**
	 * Builds a fresh token for every child at each depth, with the same values passed to its
	 * setters and the attribute and reference lists added to the new token's own lists, so later
	 * changes to the new tree's child lists do not reach the old tree.
	 */
	private void cloneToken(ExecutionToken newParent, ExecutionToken oldParent) {
		for (ExecutionToken childToken : oldParent.getExecutionTokens()) {
			ExecutionToken cloneChildToken = new ExecutionToken();
			cloneChildToken.setComplexValue(childToken.isComplexValue());
			cloneChildToken.setDataLink(childToken.getDataLink());
			cloneChildToken.setElementInSequance(childToken
					.isElementInSequance());
			cloneChildToken.setFilter(childToken.getFilter());
			cloneChildToken.setId(childToken.getId());
			cloneChildToken.setNrElements(childToken.getNrElements());
			cloneChildToken.setRecursiveLevel(childToken.getRecursiveLevel());
			cloneChildToken.setRecursiveSegments(childToken
					.getRecursiveSegments());
			cloneChildToken.setSort(childToken.getSort());
			cloneChildToken.getAttributeElements().addAll(
					childToken.getAttributeElements());
			cloneChildToken.getReferences().addAll(
					childToken.getReferences());
			newParent.addExecutionToken(cloneChildToken);
			cloneToken(cloneChildToken, childToken);
		}
	}

	/**
	 * Copies the root token the same way, then its whole subtree through cloneToken.
	 */
	private ExecutionToken cloneExecutionToken(ExecutionToken oldToken) {
		ExecutionToken cloneToken = new ExecutionToken();
		cloneToken.setComplexValue(oldToken.isComplexValue());
		cloneToken.setDataLink(oldToken.getDataLink());
		cloneToken.setElementInSequance(oldToken.isElementInSequance());
		cloneToken.setFilter(oldToken.getFilter());
		cloneToken.setId(oldToken.getId());
		cloneToken.setNrElements(oldToken.getNrElements());
		cloneToken.setRecursiveLevel(oldToken.getRecursiveLevel());
		cloneToken.setRecursiveSegments(oldToken.getRecursiveSegments());
		cloneToken.setSort(oldToken.getSort());
		cloneToken.getAttributeElements().addAll(
				oldToken.getAttributeElements());
		cloneToken.getReferences()
				.addAll(oldToken.getReferences());
		cloneToken(cloneToken, oldToken);

		return cloneToken;
	}
	
	public void clearCache(){
		// Delegates to the inner driver, so it also needs prepareDriver first.
		xmlDriver.clearCache();
	}


}

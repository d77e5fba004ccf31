/*
 * Streams an XML data source element by element with a StAX reader and turns the elements that
 * registered execution tokens match into Entity objects for the engine. Tokens are registered
 * first, then initDriver and prepareDriver are called, and the first hasNext opens the stream.
 * Each hasNext pulls events until an entity for the requested token under the requested parent
 * instance is ready, and caches entities for other tokens in a DriverCache so later calls are
 * answered without rereading. getData hands out that ready entity and clears it. A stack of
 * ContextTokens mirrors the open elements, per-context counters number each instance, and filter
 * and sort evaluators decide which entities are kept and in what order; reset reopens the stream
 * and clears the per-run state.
 */
package com.ibm.rational.rpe.engine.load.driver.xml;

import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.utils.ConnectionArguments;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.DatasourceUtils;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URIUtils;
import com.ibm.rational.rpe.common.utils.XMLUtils;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;
import com.ibm.rational.rpe.common.utils.bidi.RpeTextProcessor;
import com.ibm.rational.rpe.engine.core.executor.ext.TraceUtil;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.load.LoadException;
import com.ibm.rational.rpe.engine.load.LoadSession;
import com.ibm.rational.rpe.engine.load.driver.DriverCache;
import com.ibm.rational.rpe.engine.load.driver.FilterEvaluator;
import com.ibm.rational.rpe.engine.load.driver.ILoadDriver;
import com.ibm.rational.rpe.engine.load.driver.SortEvaluator;
import com.ibm.rational.rpe.engine.load.model.AliasValue;
import com.ibm.rational.rpe.engine.load.model.ContextToken;
import com.ibm.rational.rpe.engine.load.model.ElementDescription;
import com.ibm.rational.rpe.engine.load.model.StackProperty;
import com.ibm.rational.rpe.engine.load.model.StackToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XMLBasicLoadDriver extends XMLLoadDriverHelper implements ILoadDriver {

	/**
	 * Separates a namespace prefix from a local name in xsi:type values, as split by
	 * getSchemaAttrForCast.
	 */
	protected static final String XML_NAMESPACE_SEPARATOR = ":";
	/**
	 * Parser state outside any complex value: START_ELEMENT events are matched against registered
	 * tokens and text goes to per-context buffers.
	 */
	protected static final String SIMPLE_VALUE_STATE = "simpleComplexValue";
	/**
	 * Parser state while the content of a complex-valued element is being captured: nested
	 * elements become Value nodes instead of being treated as registered elements, and text is
	 * added to the captured Value tree.
	 */
	protected static final String COMPLEX_VALUE_STATE = "parseComplexValue";
	/**
	 * Name given to the root Value of a captured complex value and to the wrapper built for
	 * attribute-element properties.
	 */
	protected static final String COMPLEX_VALUE = "COMPLEX_VALUE";
	/**
	 * Filters are JavaScript expressions; before each evaluate call, setContext binds the
	 * candidate entity under the token's data link handle.
	 */
	protected FilterEvaluator evaluator = FilterEvaluator.createEngine("JavaScript");
	protected DataSource dataSource = null;
	/**
	 * Filled once when the driver starts; maps each registered token to its nearest registered
	 * ancestor token, with null for tokens that have none, whose entities are then queued at the
	 * document root.
	 */
	protected Map<ExecutionToken,ExecutionToken> firstRegisteredParent = new HashMap<ExecutionToken,ExecutionToken>();
	/**
	 * Mirrors the chain of open XML elements: addToContext pushes one entry per START_ELEMENT and
	 * removeFromContext pops one per END_ELEMENT, so its size is the current depth. Elements that
	 * match no token are pushed with empty id and level but keep their full query.
	 */
	protected Stack<ContextToken> currentContext = new Stack<ContextToken>();
	/**
	 * Tokens that hasNext is currently serving, newest first; an entry is added at the start of
	 * each hasNext and removed whenever a call ends without an entity, and
	 * getParentRequestedContext searches it for the enclosing request.
	 */
	protected LinkedList<ContextToken> requestedContext = new LinkedList<ContextToken>();		
	/**
	 * Instance counter per context, stored as a decimal string and advanced by increaseContextId
	 * each time a registered or related element starts; the cache uses these numbers to tie a
	 * child entity to the exact parent instance it appeared in.
	 */
	protected Map<ContextToken,String> currentTokenContextMap = new HashMap<ContextToken,String>();
	/**
	 * Text gathered for open text-bearing elements, keyed by the concatenation of id, level and
	 * query; several CHARACTERS events for one element are appended together.
	 */
	protected Map<String,String> currentContextValue = new HashMap<String,String>();		
	/**
	 * Query to token id; when several tokens share a query the last one registered wins here,
	 * which is why addToContext also consults queryEtListMap.
	 */
	protected Map<String,String> queryEtIdMap = new HashMap<String,String>();
	protected Map<String,String> etIdQueryMap = new HashMap<String,String>();
	protected Map<String,ExecutionToken> idEtMap = new HashMap<String,ExecutionToken>();
	/**
	 * Every registered token per query, in registration order; built at start and used to find the
	 * related tokens that must also receive an entity from the same XML element.
	 */
	protected Map<String,List<ExecutionToken>> queryEtListMap = new HashMap<String,List<ExecutionToken>>();	
	/**
	 * For each recursive token, its query extended by its recursive part once, twice, up to its
	 * recursive level, each mapped to the tokens that reach it.
	 */
	protected Map<String,List<ExecutionToken>> recursiveQueryEtListMap = new HashMap<String,List<ExecutionToken>>();	
	/**
	 * Per-context boolean set through setRelateRecursiveQuery; a missing entry reads as false.
	 */
	protected Map<ContextToken,Boolean> relatedRecursiveQueryFlag = new HashMap<ContextToken,Boolean>();
	/**
	 * One sort evaluator per token id, created at registration and passed to addEntitySorted for
	 * tokens with sort clauses.
	 */
	protected Map<String,SortEvaluator> etSortMap = new HashMap<String,SortEvaluator>();
	/**
	 * Per token id, whether its entity needs the element's text or nested content; such entities
	 * are completed at END_ELEMENT instead of at START_ELEMENT.
	 */
	protected Map<String,Boolean> hasTextMap = new HashMap<String,Boolean>();
	/**
	 * Entities still being built, keyed by the open context that owns them; each StackToken pairs
	 * the context of the target token with its entity, and the entry is dropped when the owning
	 * element ends.
	 */
	protected Map<ContextToken,List<StackToken>> ctEntitiesMap = new HashMap<ContextToken,List<StackToken>>();
	/**
	 * Properties waiting for the complex value now being captured; when that value closes, each
	 * receives it and is attached to its pending entity.
	 */
	protected List<StackProperty> ctPropertiesList = new ArrayList<StackProperty>();
	/**
	 * Root of the complex value currently being captured; complexValueStack holds the nested
	 * elements inside it that are still open.
	 */
	protected Value complexValue = null;
	protected Stack<Value> complexValueStack = new Stack<Value>();
	/**
	 * Last filter result per context; a context with no entry has not been judged, and passFilter
	 * counts it as passed.
	 */
	protected Map<ContextToken,Boolean> passFilterTokenMap = new HashMap<ContextToken,Boolean>();
	/**
	 * How many entities getData has handed out per token id in the current pass; when this reaches
	 * the token's getNrElements limit, hasNext answers false and sets it back to zero.
	 */
	protected Map<String,Integer> etConsumedNr = new HashMap<String,Integer>();
	protected DriverCache cache = null;
	protected XMLInputFactory factory = null;
	protected XMLStreamReader reader = null;	
	protected InputStream inputStream = null;
	/**
	 * Feature returned by getContext for every token; startDriver fills it with the URI, working
	 * directory and connection settings, and resetInternalDriver updates the URI and working
	 * directory in place.
	 */
	protected Feature context = new Feature();
	private Credential credential = null;
	protected String parserState = SIMPLE_VALUE_STATE;
	/**
	 * Depth of nested elements inside the current complex value; an END_ELEMENT seen while it is 0
	 * closes the complex value itself.
	 */
	protected int complexValueIndex=0;
	/**
	 * Per token, queries of elements that the schema places after the token inside a sequence;
	 * meeting one means no further instance of the token can follow in the same parent.
	 */
	protected Map<ExecutionToken,Set<String>> etSeqElemMap = new HashMap<ExecutionToken,Set<String>>();
	/**
	 * Set once startDriver or the empty fallback has run, so hasNext opens the stream only on its
	 * first call.
	 */
	protected boolean isConfigured = false;
	/**
	 * Chosen by isTextTrim in initDriver; this class's isTextTrim returns false, so text is kept
	 * unmodified unless that method is overridden.
	 */
	protected boolean trimText=false;
	protected LoadSession loadSession = null;
	private TraceUtil trace = null;
	private ConnectionArguments connectionArgs = null;
	
	
	/**
	 * Tracing is on exactly when the load session supplied a trace in prepareDriver.
	 */
	private boolean isDebug(){
		return trace != null;
	}
	
	/**
	 * Closes a stream whose reader could not be made, so that it is not left open.
	 */
	private void closeUnreadStream() {
		try {
			if(inputStream!=null && reader==null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Closes the stream and reader opened by startDriver or resetInternalDriver, wrapping either
	 * failure in a LoadException; nothing happens when no stream is open.
	 */
	public void cleanUp() {
		try {
			if(inputStream!=null) {
				inputStream.close();
				reader.close();
			}				
		} catch (XMLStreamException e) {
			throw new LoadException(e);
		} catch (IOException e) {
		    throw new LoadException(e);
		}
	}

	/**
	 * Keeps the data source whose URI is opened later and decides text trimming for it; no stream
	 * is opened here.
	 */
	public void initDriver(DataSource dataSource) {
		this.dataSource = dataSource;
		this.trimText = isTextTrim(dataSource);
	}

	/**
	 * Turns the data source path into a URL by trying three readings in turn: URIUtils, a plain
	 * java.net.URL, then a local file path. Each failure is swallowed and the next reading is
	 * tried; null is returned only when all three fail, and callers turn that into a "cannot
	 * resolve" error.
	 */
	private URL makeURL(String path){
		
		URL url = null;
		try {
			url = URIUtils.makeURI(path).toURL();
		} catch (Exception e) {
			//do nothing, try with a different way
		}
		
		if(url == null){
			// try this as plain URI
			try {
				url = new URL(path);
			} catch (Exception e) {
				//do nothing, last try
			}
		}

		if(url == null){
			//last attempt: treat the path as a local file
			try{
				url = new File(path).toURI().toURL();
			}catch (Exception e){
			}
		}
		
		return url;
	}
	
	private void startEmptyDriver() {
		//the purpose of this fake start driver is to initialize the
		//driver and provide enough information to provide to the
		//client that the driver had this URL for later reference
		
		cache = new DriverCache();
		factory = null;
		factory = XMLInputFactory.newInstance();
		// External entities are switched off on every factory made here, and when XMLUtils asks
		// for it a resolver that returns nothing keeps external DTDs from being read.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    if(XMLUtils.ignoreExternalDTD()) {
		    factory.setXMLResolver(XMLUtils.getNullXMLResolver());
	    }
		try {
			
			URL url = makeURL(dataSource.getURI());
			
			// A path that no reading could turn into a URL is reported as an RPEException, which
			// the catch below rewraps as a LoadException.
			if (url == null){
				throw new RPEException(Messages.getInstance().getMessage("load.datasource.path.cannotresolve", new String[] {dataSource.getURI()} ));
			}
			
			inputStream = null;
			// If opening the URL directly fails, the session's URL data provider opens it with the
			// credential and connection arguments; in this method those are whatever an earlier
			// startDriver stored, or null if it never ran.
			try {
				inputStream = url.openStream();
			} catch (IOException e) {
				inputStream = loadSession.getUrlDataProvider().openDataStream(url.toString(), credential, connectionArgs );
			}
			// Clearing reader before creating it lets closeUnreadStream tell that no reader was
			// made when createXMLStreamReader throws, so the open stream is closed in that catch.
			reader = null;
			reader = factory.createXMLStreamReader(inputStream);

			String uri = dataSource.getURI();

			// Only the URI is published to the context here; the mockup document has no working
			// directory or credentials to report.
			context.addProperty(PropertyUtils.makeProperty("URI","",uri));
			// These tables depend only on the registered tokens and are read by every event
			// handler in hasNext, so they are built here before any parsing; reset keeps them.
			cache.initCache(registeredExecutionTokens);
			setFirstRegisteredParent();
			setQueryEtList();
			setRecursiveQueryEtList();
			setSeqElemList();					
			setHasTextValues();
			
		} catch (FileNotFoundException e) {
			// A missing local file gets the localized invalid-path message naming the data source
			// id and URI; every other failure keeps its own message.
			throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
		} catch (XMLStreamException e) {
		    closeUnreadStream();
		    throw new LoadException(e.getMessage(), e);
		} catch (MalformedURLException e) {
		    throw new LoadException(e.getMessage(), e);
		} catch(IOException e){
		    throw new LoadException(e.getMessage(), e);
		} catch (RPEException e) {
		    throw new LoadException(e.getMessage(), e);
		} catch (Exception e) {
			throw new LoadException(e.getMessage(), e);
		}
	}
	
	/**
	 * Opens the real data source for hasNext: resolves the URI, reads username, password, cookies,
	 * accept header, authentication method and extra headers from the data source, opens the
	 * stream directly or through the session's URL data provider, then publishes connection
	 * details in the context feature and builds the per-token tables. Any failure becomes a
	 * LoadException, which hasNext turns into the empty-document fallback.
	 */
	protected void startDriver() {
		cache = new DriverCache();
		factory = null;
		factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    if(XMLUtils.ignoreExternalDTD()) {
		    factory.setXMLResolver(XMLUtils.getNullXMLResolver());
	    }
		try {
			URL url = makeURL(dataSource.getURI());
			
			if (url == null){
				throw new RPEException(Messages.getInstance().getMessage("load.datasource.path.cannotresolve", new String[] {dataSource.getURI()} ));
			}
			RPELog.getInstance().logMessage("3107", new String[] {RpeTextProcessor.process(url.toString())}, null,Messages.getInstance());
			//before the datasource is given to the driver to initialize it, we load
			//the authentication properties
			String username = DatasourceUtils.getDataSourceProperty(dataSource,"username");
			String password = DatasourceUtils.getDataSourceProperty(dataSource,"password");
			String cookies  = DatasourceUtils.getDataSourceProperty(dataSource,"cookies");

			// The credential and connection arguments are kept in fields so the fallback opener
			// here, in startEmptyDriver and in resetInternalDriver can reuse them.
			credential = new Credential(username, password, cookies);
			
			connectionArgs = new ConnectionArguments();
			
			String acceptHeader = DatasourceUtils.getDataSourceProperty(dataSource, "accept header");
			connectionArgs.setAcceptHeader(acceptHeader);
			
			String authMethod = DatasourceUtils.getDataSourceProperty(dataSource, "authentication");
			connectionArgs.setAuthenticationMethod(authMethod);
			
			String extraHeaders = DatasourceUtils.getDataSourceProperty(dataSource, "extra headers");
			connectionArgs.addExtraHeaders(extraHeaders);
			
			inputStream = null;
			try {
				inputStream = url.openStream();
			} catch (IOException e) {
				inputStream = loadSession.getUrlDataProvider().openDataStream(url.toString(), credential, connectionArgs );
			}
			reader = null;
			reader = factory.createXMLStreamReader(inputStream);

			String uri = dataSource.getURI();

			context.addProperty(PropertyUtils.makeProperty("URI", "", uri));
		     
	        // File is never null here; getParent returns null when the URI has no parent part, so
	        // workdir may be published as null.
	        File file = new File(uri);
	        String workdir = "";
			if (file != null) {
				workdir =  file.getParent();
			}

			context.addProperty(PropertyUtils.makeProperty("workdir", "", workdir));

		    // Credentials are also exposed through the context feature that getContext returns.
		    context.addProperty(PropertyUtils.makeProperty("username", "", username));
	        context.addProperty(PropertyUtils.makeProperty("password", "", password));
	        context.addProperty(PropertyUtils.makeProperty("cookies", "", cookies));
	        context.addProperty(PropertyUtils.makeProperty("accept header", "", acceptHeader));
			
			cache.initCache(registeredExecutionTokens);
			setFirstRegisteredParent();
			setQueryEtList();
			setRecursiveQueryEtList();
			setSeqElemList();					
			setHasTextValues();
			
		} catch (FileNotFoundException e) {
			throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
		} catch (XMLStreamException e) {
		    closeUnreadStream();
		    throw new LoadException(e.getMessage(), e);
		} catch (MalformedURLException e) {
		    throw new LoadException(e.getMessage(), e);
		} catch(IOException e){
		    throw new LoadException(e.getMessage(), e);
		} catch (RPEException e) {
		    throw new LoadException(e.getMessage(), e);
		} catch (Exception e) {
			throw new LoadException(e.getMessage(), e);
		}
	}

	
	/**
	 * Hook deciding whether text values are trimmed before they are stored; this class never
	 * trims.
	 */
	protected boolean isTextTrim(DataSource ds){
		return false;
	}

	/**
	 * Only the session and its trace are kept; prepareDriver must run before hasNext, which
	 * reaches the session's URL data provider, listener and docspec.
	 */
	public void prepareDriver(LoadSession loadSession) {
		this.loadSession = loadSession;
		this.trace = loadSession.getTrace();
	}

	/**
	 * The evaluation context is not stored; filters later receive the context passed to hasNext.
	 */
	public void prepareDriver(LoadSession loadSession,
			EvaluationContext context) {
		this.loadSession = loadSession;
		this.trace = loadSession.getTrace();
	}

	/**
	 * Records hasText for each registered token so the event handlers can look it up by id.
	 */
	protected void setHasTextValues() {
		for(ExecutionToken et: registeredExecutionTokens){
			hasTextMap.put(et.getId(), hasText(et.getId()));
		}
	}

	/**
	 * Scores this driver for a data source from the fileSize property made by getDriverFeatures:
	 * 10000 bytes or more give 100 and anything smaller gives 10, so 12000 scores 100 and 500
	 * scores 10. A missing or non-numeric fileSize raises an exception from the lookup or from
	 * Long.parseLong.
	 */
	public int getDriverEvaluationScore(Feature driverFeature) {

	     // File Size
	     Property p = PropertyUtils.findProperty(driverFeature, "fileSize");
	     long fileSize = Long.parseLong(p.getValue().getContent().toString());

	     if (fileSize >= 10000) {
	          return 100;
	     } else {
	          return  10;
	     }
	}

	/**
	 * Reads the size of the URI taken as a local path; File.length returns 0 for a path that does
	 * not exist, so a remote URI scores 10.
	 */
	public Feature getDriverFeatures(DataSource dataSource) {
	     // Getting file size using File API
	     long fileSize = 0;
	     
	     File f = new File(dataSource.getURI());
	     fileSize = f.length();

	     // Create and return the feature 
	     Feature feature = new Feature("1", "driver_evaluator");
	     feature.addProperty(PropertyUtils.makeProperty("fileSize", "", String.valueOf(fileSize)));
	     return feature;
	}

	/**
	 * Registers a token once; a call with a token already in the list returns without touching
	 * anything. Each map keyed by token id is seeded here, including a zero consumption count and
	 * a "0" instance counter for the token at level 0.
	 */
	public void register(ExecutionToken executionToken) {

		if (registeredExecutionTokens.contains(executionToken)){
			return;
		}
		registeredExecutionTokens.add(executionToken);
		queryEtIdMap.put(executionToken.getDataLink().getAbsoluteQNameNoCast(),executionToken.getId());
		etIdQueryMap.put(executionToken.getId(), executionToken.getDataLink().getAbsoluteQNameNoCast());
		currentTokenContextMap.put(new ContextToken(executionToken.getId(),"0",null), "0");
		etSortMap.put(executionToken.getId(), new SortEvaluator(executionToken));
		idEtMap.put(executionToken.getId(),executionToken);
		etConsumedNr.put(executionToken.getId(), new Integer(0));
		
	}
	
	
	/**
	 * Hands out the entity that the last successful hasNext prepared and clears it, so a second
	 * call returns null; the level argument is not used. The consumption count rises on every
	 * call, which lets hasNext stop at the token's element limit, and a null result drops the head
	 * of the requested context.
	 */
	public Entity getData(String etId,int level){
		if(isDebug()) trace.trace("Get data for: "+etId);
		increaseEtNr(etId);
		Entity tempResult = currentEntity;
		if(tempResult == null){
			//remove etId from requested context
			removeFromRequestedContext();
		}
		currentEntity = null;
		return tempResult;
	}

	/**
	 * Handles a data source that could not be opened. The error is reported to the listener or the
	 * log, then a docspec metadata flag decides: when errors are ignored, which is the case if the
	 * flag is missing, the data source is pointed at a mockup document holding one empty element
	 * so the load goes on with no data; otherwise the LoadException is rethrown.
	 */
	private void initEmptyXMLDriver(LoadException e) {
		if(loadSession.getListener()!=null){
			loadSession.getListener().progress(Messages.getInstance().getMessage("engine.core.error.dataconfiguration", new String[] { dataSource.getDataSourceID()}));
		}else{
			RPELog.getInstance().logMessage("3320", new String[] { dataSource.getDataSourceID() },null, Messages.getInstance());
		}
		boolean ignoreErrors = true;
		
		Property ignoreProp = loadSession.getDocspec().getRuntime().getMetadata().getProperty("ignore data source configuration errors");
				
		if(ignoreProp != null && ignoreProp.getValue() != null){
			// Boolean parsing gives true only for "true" in any letter case; any other text turns
			// ignoring off.
			ignoreErrors = new Boolean(ignoreProp.getValue().getRawValue()).booleanValue();	
		}
		
		String xmlPath = null;
		if(ignoreErrors){
			if(loadSession!=null && loadSession.getListener()!=null){
				loadSession.getListener().progress(e.getMessage());
			}
			// One mockup file per session is written and then reused by every XML data source that
			// fails in that session.
			if(loadSession.getMockupXMLPath()!=null){
				xmlPath = loadSession.getMockupXMLPath();
			}
			else{
				xmlPath = FileUtils.getTempFileName("mockup");
				try {
					FileWriter writer = new FileWriter(new File(xmlPath));
					
					writer.write("<nop/>");
					
					writer.close();
					
				} catch (FileNotFoundException e1) {
					throw new LoadException(e1);
				} catch (IOException e2) {
					throw new LoadException(e2);
				}
				loadSession.setMockupXMLPath(xmlPath);				
			}
			// The data source keeps the mockup URI from now on, so a later reset reopens the
			// mockup and not the original path.
			dataSource.setURI(xmlPath);
			initDriver(dataSource);
			prepareDriver(loadSession);
			isConfigured = true;
			// isConfigured is set before the empty start so hasNext does not try the real source
			// again.
			startEmptyDriver();
		}
		else{
			throw e;
		}		
		
	}

	/**
	 * Finds whether another entity exists for token etId under the parent instance currently
	 * requested, leaving it in currentEntity for getData. It asks the cache first, then pulls StAX
	 * events until the entity is seen; registered and related elements met on the way are
	 * filtered, numbered and cached for later calls. parentLevel is the level the registered
	 * parent must have for an unsorted entity to be returned straight from the stream. Every path
	 * that answers false resets the consumption count and removes the request added at the start.
	 */
	public boolean hasNext(String etId, int level, int parentLevel,EvaluationContext evalContext) {
		if(isDebug()) trace.trace("Has next element: "+etId);
		if(!isConfigured)
		{
			if(isDebug()) trace.trace("Configure XML Driver");
			try{
			    startDriver();
			}
			catch(LoadException e){
			    // A source that cannot be opened falls back to the empty mockup document, and this
			    // call reports no element.
			    initEmptyXMLDriver(e);
			    return false;
			}
			isConfigured = true;
		}
		
		ExecutionToken etRequested = idEtMap.get(etId);
		// Exit 1: once getData has delivered getNrElements entities for this token, and at least
		// one, the count goes back to zero and this run of the token ends. With a limit of 3, the
		// hasNext after the third getData returns false.
		if(etConsumedNr.get(etId) == idEtMap.get(etId).getNrElements() && etConsumedNr.get(etId)!=0){
			etConsumedNr.remove(etId);
			etConsumedNr.put(etId, new Integer(0));
			removeFromRequestedContext();
			if(isDebug()){
				trace.trace("Already have: "+idEtMap.get(etId).getNrElements()+" elements of id: "+etId);
				trace.trace("Exit 1");
			}
			return false;
		}

		// The request is identified by token id, the caller's level as a string and the token's
		// query without cast.
		ContextToken requestedContextElement = new ContextToken(etId,String.valueOf(level),etRequested.getDataLink().getAbsoluteQNameNoCast());
		ContextToken requestedContextParentElement = null;
		addToRequestedContext(requestedContextElement);
		// The parent request is the nearest earlier entry in the requested context carrying the id
		// of the token's parent, so children are matched to the parent instance being served.
		requestedContextParentElement = getParentRequestedContext(etRequested,level);
		
		Entity result = null;
		Entity cacheResult = null;
		String requestedContextParentElementNumber = "";

		// With no parent request the entity is looked up under the root token ("","",null) with an
		// empty instance number, which is also where top-level entities are cached.
		if(requestedContextParentElement == null){
			requestedContextParentElement = new ContextToken("","",null);
			requestedContextParentElementNumber = "";
			
		}else{
			requestedContextParentElementNumber = cache.getCurrentTokenIndex(requestedContextParentElement);
		}
		// Entities for this token parsed earlier while serving another request are served from the
		// cache first, keyed by parent context, parent instance number and requested context.
		cacheResult = cache.getEntity(requestedContextParentElement, requestedContextParentElementNumber, requestedContextElement);
		if(cacheResult!=null){
 			if(isDebug()) trace.trace("Get element: "+requestedContextElement.getId()+" from cache");
 			currentEntity = cacheResult;
			return true; 
		}else{
			// When the request has a parent, the stream must still be inside that parent instance;
			// otherwise any further match would belong to another parent.
			if(!requestedContextParentElement.equals(new ContextToken("","",null))){
				
				// An empty context stack means the parser has left the root element, so nothing
				// more can follow (Exit 2).
				if(getCurrentContext() == null){
					etConsumedNr.remove(etId);
					etConsumedNr.put(etId, new Integer(0));
					removeFromRequestedContext();
					if(isDebug()){
						trace.trace("No more elements : "+requestedContextElement.getId());
						trace.trace("Exit 2");
					}
					return false; 
				}
				// An open context found for the parent id that differs from the requested parent
				// shows the parser is already in another parent instance or level (Exit 3); when
				// none matches, the parent has already closed (Exit 4).
				ContextToken ct = getParentContext(requestedContextParentElement.getId(), requestedContextParentElement.getLevel(), false);
				if(ct != null ){
					if(!ct.equals(requestedContextParentElement)){
						etConsumedNr.remove(etId);
						etConsumedNr.put(etId, new Integer(0));
						removeFromRequestedContext();
						if(isDebug()){
							trace.trace("No more elements : "+requestedContextElement.getId());
							trace.trace("Exit 3");
						}
						return false;
					}
				}else{
					if(!requestedContextParentElement.equals(new ContextToken("","",null))){
						etConsumedNr.remove(etId);
						etConsumedNr.put(etId, new Integer(0));
						removeFromRequestedContext();
						if(isDebug()){
							trace.trace("No more elements : "+requestedContextElement.getId());
							trace.trace("Exit 4");
						}
						return false;
					}
				}
			}

			try {
				// Events are pulled until a return; reaching the end of the document falls through
				// to the root cache check after the loop.
				while(reader.hasNext()){
					int xmlEvent = reader.next();
					if(xmlEvent == XMLStreamConstants.START_ELEMENT){

						// Every start element is pushed first, so its level and query are known
						// before it is classified.
						addToContext(reader.getLocalName(),etId);
						ContextToken registeredContextElement = getCurrentContext();
						ContextToken registeredContextParentElement = null;
						// Registered elements met while a complex value is being captured are
						// treated as plain content of that value.
						if(isRegisteredContext(registeredContextElement) && !parserState.equals(COMPLEX_VALUE_STATE)){
							if(isDebug()) trace.trace("REGISTERED ELEMENT: "+registeredContextElement.getId()+"||"+registeredContextElement.getQuery());
							ExecutionToken registeredToken = idEtMap.get(registeredContextElement.getId());
							ExecutionToken registeredParentToken = null;
							String registeredParentId = null;
							// A complex-valued token starts capturing: index 0 and a fresh root
							// Value that later text and nested elements fill.
							if(registeredToken.isComplexValue()){
								if(isDebug()) trace.trace("Token: "+registeredToken.getId()+" is complex value");
								parserState = COMPLEX_VALUE_STATE;
								complexValueIndex = 0;
								complexValue = new Value(COMPLEX_VALUE,null);
							}
							boolean recursiveFlag = false;
							// A recursive token past level 0 has itself one level up as parent;
							// otherwise its first registered parent supplies the id, which is null
							// for a top-level token.
							if(isRecursive(registeredContextElement,registeredToken)){
								if(isDebug()) trace.trace("Token: "+registeredContextElement.getId()+" is recursive");
								//this element is recursive
								recursiveFlag = true;
								registeredParentToken = registeredToken;
								registeredParentId = registeredParentToken.getId();
							}else{
								registeredParentToken = firstRegisteredParent.get(registeredToken);
								if (registeredParentToken != null) {
									registeredParentId = registeredParentToken.getId();
								}
							}
							// The parent context is sought one level lower, so an element at level
							// "2" looks for its parent at "1"; the level only matters for the
							// recursive search.
							registeredContextParentElement = getParentContext(registeredParentId,String.valueOf(Integer.valueOf(registeredContextElement.getLevel()).intValue()-1),recursiveFlag);
							result = new Entity();
							// Only attributes the token references become properties, each with an
							// empty value name and the attribute text as content.
							for(int i=0;i<reader.getAttributeCount();i++){
								String attributeName = reader.getAttributeName(i).getLocalPart();
								String attributeNamespace = reader.getAttributeNamespace(i);
								String attributeValue = reader.getAttributeValue(i);
								if(isReferenceAttribute(registeredToken,attributeName)){
									Property prop = new Property();
									prop.setName(attributeName);
									Value value = new Value("",attributeValue);
									prop.setValue(value);
									result.addProperty(prop);
									if(isDebug()) trace.trace("Adding attribute: "+attributeName+" with value: "+attributeValue+" for token:"+registeredToken.getId());			
								}
								// An xsi:type attribute is recorded only when the token has a cast
								// and the type's local part equals it; "ns:Task" with cast "Task"
								// adds xsi:type="Task".
								if("type".equals(attributeName) && "http://www.w3.org/2001/XMLSchema-instance".equals(attributeNamespace) && registeredToken.getDataLink().getCast() != null) {
									String attrvalue = getSchemaAttrForCast(attributeValue);
									if (attrvalue.equals(registeredToken.getDataLink().getCast())){
										Property prop = new Property();
										prop.setName("xsi:type");
										Value value = new Value("",attrvalue);
										prop.setValue(value);
										result.addProperty(prop);
									}
								}
							}										
							
							// The nearest open registered context other than this element is where
							// attribute elements of this element are attached.
							ContextToken parentContextToken = getParentContext(registeredContextElement);
							if(parentContextToken != null){
								// If no parent context was found, one is made from that ancestor's
								// level and query but labelled with this token's parent id, which
								// may be null.
								if(registeredContextParentElement == null){
									registeredContextParentElement = new ContextToken(registeredParentId,parentContextToken.getLevel(),parentContextToken.getQuery());
								}									
								//set the attributes of the parent instance
								for(ExecutionToken tke: queryEtListMap.get(parentContextToken.getQuery())){
									// For each token sharing the ancestor's query that declares
									// this element as an attribute element with a fitting
									// description, either the named XML attribute becomes a
									// property on the pending entity now, or, for "_value", a
									// named property is queued to receive this element's content
									// when it ends.
									if(tke.getAttributeElements().size()>0 && containsAttribute(tke,registeredContextElement.getQuery())){
										ElementDescription desc = null;
										if((desc=isCorrentAttribute(tke))!=null){
											 if(isDebug()) trace.trace("Adding simple element: "+registeredContextElement.getQuery()+"to related token: "+tke.getId());
											 if (!desc.getElementValue().equals("_value")){
												 Property prop = new Property();
												 
												 String attrValue = getAttributeValue(desc.getElementValue());
												 if (attrValue==null) attrValue = "";
												 
												 prop.setName(desc.getAttributeName());
												 Value propertyValue = new Value("",attrValue);
												 prop.setValue(propertyValue);
												 Entity ent = getEntityFromMap(parentContextToken,new ContextToken(tke.getId(),parentContextToken.getLevel(),parentContextToken.getQuery()));
												 ent.addProperty(prop);
												 addEntityToMap(parentContextToken,new ContextToken(tke.getId(),parentContextToken.getLevel(),parentContextToken.getQuery()),ent);
											 }else{
												 Property prop = new Property();
												 prop.setName(desc.getAttributeName());
												 ctPropertiesList.add(new StackProperty(new ContextToken(tke.getId(),parentContextToken.getLevel(),parentContextToken.getQuery()),prop));
											 }
										}
									}
								}
							}								
							boolean putEntity = true;
							// Other tokens with the same query are related tokens; each gets its
							// own entity from the same element, with its own references, cast and
							// filter.
							for(ExecutionToken et : queryEtListMap.get(idEtMap.get(registeredContextElement.getId()).getDataLink().getAbsoluteQNameNoCast())){										
								if(!et.getId().equals(registeredContextElement.getId())){
									if(isDebug()) trace.trace("Found related token: "+et.getDataLink().getHandle());
									Entity relatedResult = new Entity();
									//get attribute elements
									for(int i=0;i<reader.getAttributeCount();i++){
										String attributeName = reader.getAttributeName(i).getLocalPart();
										String attributeNamespace = reader.getAttributeNamespace(i);
										String attributeValue = reader.getAttributeValue(i);
										//check to see if current attribute is reference
										if(isReferenceAttribute(et,attributeName)){
											Property prop = new Property();
											prop.setName(attributeName);
											Value value = new Value("",attributeValue);
											prop.setValue(value);
											if(isDebug()) trace.trace("Add attribute: "+attributeName+" with value: "+attributeValue+" for related token: "+et.getId());
											relatedResult.addProperty(prop);
										}	
										if("type".equals(attributeName) && "http://www.w3.org/2001/XMLSchema-instance".equals(attributeNamespace) && et.getDataLink().getCast() != null) {
										    String attrvalue = this.getSchemaAttrForCast(attributeValue);
											if (attrvalue.equals(et.getDataLink().getCast())){
												Property prop = new Property();
												prop.setName("xsi:type");
												Value value = new Value("",attrvalue);
												prop.setValue(value);
												relatedResult.addProperty(prop);
											}
										}
									}										
									ExecutionToken etParentRelated = firstRegisteredParent.get(et);
									ContextToken relatedContext = new ContextToken(et.getId(),registeredContextElement.getLevel(),et.getDataLink().getAbsoluteQNameNoCast());
									ContextToken relatedParentContext = null;
									// A related recursive token past level 0 is its own parent one
									// level up; at level 0, or when recursive, the open context of
									// its first registered parent is used; failing both, that
									// parent is assumed at level "0".
									if(et.isRecursive() && Integer.valueOf(registeredContextElement.getLevel()).intValue()>0){
										relatedParentContext = new ContextToken(et.getId(),String.valueOf(Integer.valueOf(registeredContextElement.getLevel()).intValue()-1),et.getDataLink().getAbsoluteQNameNoCast());
									}else if (etParentRelated != null) {
										if(et.isRecursive()){
											relatedParentContext = getParentContext(etParentRelated.getId(), null, false);
										}else if(Integer.valueOf(registeredContextElement.getLevel()).intValue()==0){
											relatedParentContext = getParentContext(etParentRelated.getId(), null, false);
										}
									}
									if(relatedParentContext == null && etParentRelated!=null){ 
										relatedParentContext = new ContextToken(etParentRelated.getId(), "0", etParentRelated.getDataLink().getAbsoluteQNameNoCast());
									}
									if(isDebug() && relatedParentContext != null) trace.trace("Related token:"+et.getDataLink().getHandle()+" has parent: "+idEtMap.get(relatedParentContext.getId()).getDataLink().getHandle()); 
									// The related context is marked as passing and its instance
									// counter advanced first, so its children are numbered under
									// this instance even if the entity is rejected below.
									setPassFilter(relatedContext,true);
									increaseContextId(relatedContext);
									putEntity = true;
									// A related entity is dropped when its parent context was
									// recorded as failing its filter.
									if(relatedParentContext!=null && !isFilterPassed(relatedParentContext) ){
										putEntity = false;
									}
									// A related token without a registered parent is top-level, so its
									// instances queue at the root, as the requested token's do.
									if(relatedParentContext == null){
										relatedParentContext = new ContextToken("","",null);
									}
									if(relatedParentContext != null && putEntity){
										// Related tokens without text are complete now and are
										// filtered and cached; tokens that need text are held
										// under this element's context until it ends.
										if(!hasTextMap.get(relatedContext.getId()).booleanValue()){
											evaluator.setContext(evalContext,et.getDataLink().getHandle(),relatedResult);
											if(et.getFilter().isAltairFiler()){
												IExpression filter = et.getFilter().getAltairFilter();	
												if(evaluator.evaluate(filter,evalContext)){
													if(isDebug()) trace.trace("CACHE 1: Add entity for: "+relatedContext.getId()+" with parent: "+relatedParentContext);
													// setCurrentIndex records the instance number just
													// assigned before the entity is added, so lookups by
													// that number find it.
													cache.setCurrentIndex(relatedContext, currentTokenContextMap.get(relatedContext));
													// Tokens with sort clauses go through
													// addEntitySorted with their evaluator; others are
													// appended in document order.
													if(et.getSort().getClauses().size()>0){
														cache.addEntitySorted(etSortMap.get(et.getId()), relatedParentContext, currentTokenContextMap.get(relatedParentContext), relatedContext, currentTokenContextMap.get(relatedContext), relatedResult);
													}else{
														cache.addEntity(relatedParentContext, currentTokenContextMap.get(relatedParentContext), relatedContext, currentTokenContextMap.get(relatedContext), relatedResult);
													}
												}else{
													setPassFilter(relatedContext,false);
												}
											}else{
												if(isDebug()) trace.trace("CACHE 2: Add entity for: "+relatedContext.getId()+" with parent: "+relatedParentContext.getId());
												cache.setCurrentIndex(relatedContext, currentTokenContextMap.get(relatedContext));
												if(et.getSort().getClauses().size()>0){
													cache.addEntitySorted(etSortMap.get(et.getId()), relatedParentContext, currentTokenContextMap.get(relatedParentContext), relatedContext, currentTokenContextMap.get(relatedContext), relatedResult);
												}else{
													cache.addEntity(relatedParentContext, currentTokenContextMap.get(relatedParentContext), relatedContext, currentTokenContextMap.get(relatedContext), relatedResult);
												}
											}
										}else{
											addRelatedEntity(registeredContextElement, relatedContext, relatedResult);
										}
									}else{
										setPassFilter(relatedContext,false);
									}
								}
							}								
							// The registered element's own entity is dropped when its parent
							// context failed its filter, so children of a rejected instance never
							// reach the cache.
							putEntity = true;
							if(registeredContextParentElement != null && !isFilterPassed(registeredContextParentElement)){
								putEntity = false;
							}
							if(putEntity){
								// The counter advances before caching, so the first instance of a
								// context is numbered "1" and the next "2".
								increaseContextId(registeredContextElement);
								setPassFilter(registeredContextElement,true);
								String registeredContextParentNumber = null;
								if(registeredContextParentElement == null){
									registeredContextParentElement = new ContextToken("","",null);
									registeredContextParentNumber = "";
								}else{
									registeredContextParentNumber = currentTokenContextMap.get(registeredContextParentElement);
								}
								evaluator.setContext(evalContext,registeredToken.getDataLink().getHandle(),result);
  							  // An element whose token needs text is parked in the pending map
  							  // under its own context and finished at END_ELEMENT.
  							  if(hasTextMap.get(registeredContextElement.getId()).booleanValue()){
								addEntityToMap(registeredContextElement, registeredContextElement, result);
								}else{
								if(registeredToken.getFilter().isAltairFiler()){
									IExpression filter = registeredToken.getFilter().getAltairFilter();	
									if(evaluator.evaluate(filter,evalContext)){
										cache.setCurrentIndex(registeredContextElement, currentTokenContextMap.get(registeredContextElement));
										// Sorted entities can only be handed out once their whole
										// parent has been read, so they always go to the cache.
										if(registeredToken.getSort().getClauses().size()>0){
											if(isDebug()) trace.trace("CACHE 3: Add entity for: "+registeredContextElement.getId()+" with parent: "+registeredContextParentElement.getId());
											cache.addEntitySorted(etSortMap.get(registeredContextElement.getId()),registeredContextParentElement,registeredContextParentNumber, registeredContextElement,currentTokenContextMap.get(registeredContextElement), result);
										}else{
											int parentIntlevel = 0;
											if(registeredContextParentElement!=null && !registeredContextParentElement.getLevel().equals("")){
												parentIntlevel = Integer.parseInt(registeredContextParentElement.getLevel());
											}
											// An unsorted entity is returned at once when it is
											// the requested context and its parent sits at the
											// caller's parentLevel, or when its token is
											// recursive; any other match is cached for the request
											// that will want it.
											if(registeredContextElement.equals(requestedContextElement) && (parentIntlevel == parentLevel)){
												if(isDebug()){
													trace.trace("Found element: "+registeredContextElement.getId());
													trace.trace("Exit 5");
												}
												currentEntity = result;
												return true;
											}
											if(registeredToken.isRecursive() && registeredContextElement.equals(requestedContextElement)){
												if(isDebug()){
													trace.trace("Found element: "+registeredContextElement.getId());
													trace.trace("Exit 5");
												}
												currentEntity = result;
												return true;
											}
											if(isDebug()) trace.trace("CACHE 4: Add entity for: "+registeredContextElement.getId()+" with parent: "+registeredContextParentElement.getId());
											cache.addEntity(registeredContextParentElement,registeredContextParentNumber, registeredContextElement,currentTokenContextMap.get(registeredContextElement), result);
										}
									}else{
										// A rejected entity's context is marked as failing, which
										// later rejects its children.
										setPassFilter(registeredContextElement,false);
									}
								}else{
									cache.setCurrentIndex(registeredContextElement, currentTokenContextMap.get(registeredContextElement));
									if(registeredToken.getSort().getClauses().size()>0){
										if(isDebug()) trace.trace("CACHE 5: Add entity for: "+registeredContextElement.getId()+" with parent: "+registeredContextParentElement.getId());
										cache.addEntitySorted(etSortMap.get(registeredContextElement.getId()),registeredContextParentElement,registeredContextParentNumber, registeredContextElement,currentTokenContextMap.get(registeredContextElement), result);
									}else{
										int parentIntlevel = 0;
										if(registeredContextParentElement!=null && !registeredContextParentElement.getLevel().equals("")){
											parentIntlevel = Integer.parseInt(registeredContextParentElement.getLevel());
										}
										if(registeredContextElement.equals(requestedContextElement) && (parentIntlevel == parentLevel)){
											if(isDebug()){
												trace.trace("Found element: "+registeredContextElement.getId());
												trace.trace("Exit 6");
											}
											currentEntity = result;
											return true;
										}
										if(registeredToken.isRecursive() && registeredContextElement.equals(requestedContextElement)){
											if(isDebug()){
												trace.trace("Found element: "+registeredContextElement.getId());
												trace.trace("Exit 6");
											}
											currentEntity = result;
											return true;
										}
										if(isDebug()) trace.trace("CACHE 6: Add entity for: "+registeredContextElement.getId()+" with parent: "+registeredContextParentElement.getId());
										cache.addEntity(registeredContextParentElement,registeredContextParentNumber, registeredContextElement,currentTokenContextMap.get(registeredContextElement), result);
									}
								}
							   }													
							}else{
								setPassFilter(registeredContextElement,false);
							}
							// Exit 7: meeting an element that the schema orders after the
							// requested token, while the requested token's registered parent is
							// its direct parent in the query, means no further requested element
							// can appear in this parent.
							if(etSeqElemMap.get(etRequested).contains(registeredToken.getDataLink().getAbsoluteQNameNoCast())){
								ExecutionToken etP = firstRegisteredParent.get(etRequested);
								if(etP!=null && etP.getDataLink().getAbsoluteQNameNoCast().equals(getParentQuery(etRequested.getDataLink().getAbsoluteQNameNoCast()))){
									etConsumedNr.remove(etId);
									etConsumedNr.put(etId, new Integer(0));
									removeFromRequestedContext();
									if(isDebug()){
										trace.trace("Not found element: "+etRequested.getId());
										trace.trace("Exit 7");
									}
									return false;
								}
							}
						}else{
						    // An element matched by no token may still be content of a complex
						    // value or an attribute element of the nearest registered ancestor.
						    ContextToken attrParentContext = getParentContext();										
							//check if attribute or value						
						    if(attrParentContext != null){
						    	// Inside a complex value the element becomes a Value named after
						    	// it, carrying its attributes, pushed so its text and children
						    	// nest under it; the index records this extra depth.
						    	if(parserState.equals(COMPLEX_VALUE_STATE)){
									Value v = new Value(reader.getLocalName(),null);
									for(int i=0;i<reader.getAttributeCount();i++){
										Property prop = new Property(reader.getAttributeLocalName(i),new Value("",reader.getAttributeValue(i)));
										v.addAttribute(prop);
									}
						    		if(isDebug()) trace.trace("Add element to complex value: "+reader.getLocalName());
									complexValueStack.push(v);
									complexValueIndex++;
						    	}
						    	for(ExecutionToken et: queryEtListMap.get(attrParentContext.getQuery())){
						    		// The element's full query, kept on its context although it is
						    		// unregistered, is compared with the ancestor tokens'
						    		// attribute-element queries.
						    		if(containsAttribute(et, registeredContextElement.getQuery())){
										ElementDescription desc = null;
										if((desc=isCorrentAttribute(et))!=null){
											// A description other than "_value" copies the named
											// XML attribute into a property wrapped in a
											// COMPLEX_VALUE with one text child and stores it on
											// the ancestor's pending entity.
											if(!desc.getElementValue().equals("_value")){
												Property prop = new Property();
												prop.setName(desc.getAttributeName());
											    Value v = new Value(COMPLEX_VALUE,null);
											    v.addValue(new Value("text",getAttributeValue(desc.getElementValue())));
											    prop.setValue(v);
											    Entity ent = getEntityFromMap(attrParentContext,new ContextToken(et.getId(),attrParentContext.getLevel(),attrParentContext.getQuery()));
												ent.addProperty(prop);
												addEntityToMap(attrParentContext,new ContextToken(et.getId(),attrParentContext.getLevel(),attrParentContext.getQuery()),ent);
											}else{
											    // A "_value" description captures this element's
											    // whole content as a complex value; the property is
											    // queued and receives the value when the element
											    // ends.
											    Property prop = new Property();
												prop.setName(desc.getAttributeName());
												parserState = COMPLEX_VALUE_STATE;
												complexValueIndex = 0;
												complexValue = new Value(COMPLEX_VALUE,null);
												ContextToken etContext = new ContextToken(et.getId(),attrParentContext.getLevel(),attrParentContext.getQuery());
												ctPropertiesList.add(new StackProperty(etContext,prop));
											}
										}
						    		}
						    	}
						    }
						}
					}
					// Text inside a complex value goes to the innermost open nested Value, or to
					// the root when none is open; other text is buffered for the current context.
					if(xmlEvent==XMLStreamConstants.CHARACTERS){
						if(trimText) {// appends the trimmed text value to the property value
							if(parserState.equals(COMPLEX_VALUE_STATE)){
								if(!complexValueStack.isEmpty()){
									Value stackValue = complexValueStack.pop();
									stackValue.addValue(new Value("text",reader.getText().trim()));
									complexValueStack.push(stackValue);
								}else{
									Value v = new Value("text",reader.getText().trim());
									complexValue.addValue(v);
								}
							}else{
								ContextToken currentContext = getCurrentContext();
								// Text directly under an unregistered element is not stored, and
								// the buffer also ignores text for tokens without hasText.
								if(!currentContext.getId().equals("")){
									addCurrentContextValue(currentContext, reader.getText().trim(),(hasTextMap.get(currentContext.getId())).booleanValue());
								}
							}
						} else { // appends the unmodified text value to the property
							if(parserState.equals(COMPLEX_VALUE_STATE)){
								if(isDebug()) trace.trace("Add text to complex value: "+reader.getText());
								if(!complexValueStack.isEmpty()){
									Value stackValue = complexValueStack.pop();
									stackValue.addValue(new Value("text",reader.getText()));
									complexValueStack.push(stackValue);
								}else{
									Value v = new Value("text",reader.getText());
									complexValue.addValue(v);
								}
							}else{ 
								ContextToken currentContext = getCurrentContext();
								if(!currentContext.getId().equals("")){
									if(isDebug()) trace.trace("Add text value:"+reader.getText()+" to token: "+currentContext.getId());
									addCurrentContextValue(currentContext, reader.getText(),(hasTextMap.get(currentContext.getId())).booleanValue());
								}
							}
						}
					}

					// At the end of an element, captured values and pending text entities are
					// completed before the element's context is popped.
					if(xmlEvent == XMLStreamConstants.END_ELEMENT){

						ContextToken endContextElement = getCurrentContext();
						ContextToken endContextParentElement = null;
						String endContextParentNumber = "";
						if(parserState.equals(COMPLEX_VALUE_STATE)){
							// Index 0 means the element owning the complex value is closing: every
							// queued property gets the captured value and is added to its pending
							// entity under the nearest other registered context.
							if(complexValueIndex == 0){
								parserState = SIMPLE_VALUE_STATE;
								if(isDebug()) trace.trace("End complex value element");
								if(ctPropertiesList.size()>0){
									for(StackProperty stkP:ctPropertiesList){
										Property p = stkP.getProperty();
										ContextToken ct = stkP.getContext();
										p.setValue(complexValue);
										// The stack has not been popped yet, so the current
										// context is still the closing element and is excluded
										// from the search.
										ContextToken ctP = getParentContext(getCurrentContext());
										if(ctP == null){
											ctP = new ContextToken("","",null);
										}else{
											endContextParentNumber = currentTokenContextMap.get(ctP);
										}
										setProperty(ctP, ct, p);
									}
									ctPropertiesList.clear();
								}
							}else{
									complexValueIndex--;									
							}
						}
						// For each related token of the closing element that needs text, its
						// pending entity receives "_value", either the captured complex value or
						// the buffered text, and is filtered and cached as start-element entities
						// are.
						if(!endContextElement.getId().equals("")){
							List<ExecutionToken> relatedEtList = queryEtListMap.get(idEtMap.get(endContextElement.getId()).getDataLink().getAbsoluteQNameNoCast());
 							if(relatedEtList!=null){
								for(ExecutionToken et:relatedEtList){
									ContextToken endRelatedContext = new ContextToken(et.getId(),endContextElement.getLevel(),et.getDataLink().getAbsoluteQNameNoCast());
									if(isDebug()) trace.trace("End related context: "+et.getDataLink().getHandle());
									if(!endRelatedContext.getId().equals(endContextElement.getId()) && (hasTextMap.get(endRelatedContext.getId())).booleanValue()){
										String endRegisteredParentId = null;
										boolean recursiveFlag = false;
										if(isRecursive(endRelatedContext,et)){
											//this element is recursive
											recursiveFlag = true;
											endRegisteredParentId = et.getId();
										}else{
											ExecutionToken registeredParentToken = firstRegisteredParent.get(et);
											if (registeredParentToken != null) {
												endRegisteredParentId = registeredParentToken.getId();
											}
										}
										endContextParentElement = getParentContext(endRegisteredParentId,String.valueOf(Integer.valueOf(endContextElement.getLevel()).intValue()-1),recursiveFlag);
										ExecutionToken etParentRelated = firstRegisteredParent.get(et);
										ContextToken relatedParentContext = null;
										if(et.isRecursive() && Integer.valueOf(endRelatedContext.getLevel()).intValue()>0){
											relatedParentContext = new ContextToken(et.getId(),String.valueOf(Integer.valueOf(endRelatedContext.getLevel()).intValue()-1),et.getDataLink().getAbsoluteQNameNoCast());
										}else if (etParentRelated != null) {
											if(et.isRecursive()){
												relatedParentContext = getParentContext(etParentRelated.getId(), null, false);
											}else if(Integer.valueOf(endRelatedContext.getLevel()).intValue()==0){
												relatedParentContext = getParentContext(etParentRelated.getId(), null, false);
											}
										}
										if(relatedParentContext == null && etParentRelated!=null){ 
											relatedParentContext = new ContextToken(etParentRelated.getId(), "0", etParentRelated.getDataLink().getAbsoluteQNameNoCast());
										}		
										endContextParentElement = relatedParentContext;
										endContextParentNumber = currentTokenContextMap.get(endContextParentElement);
										if(isFilterPassed(endRelatedContext)){
											Entity stackEntity = getEntityFromMap(endContextElement, endRelatedContext);
											if(et.isComplexValue()){
												stackEntity.addProperty(new Property("_value",complexValue));
											}else{
												stackEntity.addProperty(new Property("_value",new Value("",getCurrentContextValue(endContextElement))));
											}
											evaluator.setContext(evalContext,et.getDataLink().getHandle(),stackEntity);
											if(et.getFilter().isAltairFiler()){
												IExpression filter = et.getFilter().getAltairFilter();
												if(evaluator.evaluate(filter,evalContext)){
													if(isDebug()) trace.trace("CACHE 7: Add entity for related token: "+endRelatedContext.getId()+" with parent: "+endContextParentElement.getId());
													cache.setCurrentIndex(endRelatedContext, currentTokenContextMap.get(endRelatedContext));
													if(et.getSort().getClauses().size()>0){
														cache.addEntitySorted(etSortMap.get(et.getId()), endContextParentElement, endContextParentNumber, endRelatedContext, currentTokenContextMap.get(endRelatedContext), stackEntity);
													}else{
														cache.addEntity(endContextParentElement, endContextParentNumber, endRelatedContext, currentTokenContextMap.get(endRelatedContext), stackEntity);													
													}
												}else{
													setPassFilter(endRelatedContext,false);
												}												
											}else{
												cache.setCurrentIndex(endRelatedContext, currentTokenContextMap.get(endRelatedContext));
												if(et.getSort().getClauses().size()>0){
													if(isDebug()) trace.trace("CACHE 8: Add entity for related token: "+endRelatedContext.getId()+" with parent: "+endContextParentElement.getId());
													cache.addEntitySorted(etSortMap.get(et.getId()), endContextParentElement, endContextParentNumber, endRelatedContext, currentTokenContextMap.get(endRelatedContext), stackEntity);
												}else{
													// An unsorted related entity with the requested id
													// becomes the result instead of being cached; it is
													// returned after the element is popped.
													if(endRelatedContext.getId().equals(requestedContextElement.getId())){
														if(isDebug()) trace.trace("Found element:"+endRelatedContext.getId());
														currentEntity = stackEntity;
													}else{
														if(isDebug()) trace.trace("CACHE 9: Add entity for related token: "+endRelatedContext.getId()+" with parent: "+endContextParentElement.getId());
														cache.addEntity(endContextParentElement, endContextParentNumber, endRelatedContext, currentTokenContextMap.get(endRelatedContext), stackEntity);													
													}
												}
											}
										}
									}
								}
							}
						}
						// Popped before the parent lookup below, so the closing element cannot be
						// found as its own parent.
						removeFromContext();	
						if(isRegisteredContext(endContextElement)){
							if(isDebug()) trace.trace("End registered token: "+endContextElement.getId());
							ExecutionToken endRegisteredToken = idEtMap.get(endContextElement.getId());
							// The captured value is saved before the field is cleared for a
							// complex-valued token, so the closing entity still receives it.
							Value endElementValue = complexValue;
							if(endRegisteredToken.isComplexValue()){
								complexValue = null;
							}									
							String endRegisteredParentId = null;
							boolean recursiveFlag = false;
							if(isRecursive(endContextElement,endRegisteredToken)){
								//this element is recursive
								recursiveFlag = true;
								endRegisteredParentId = endRegisteredToken.getId();
							}else{
								ExecutionToken registeredParentToken = firstRegisteredParent.get(endRegisteredToken);
								if (registeredParentToken != null) {
									endRegisteredParentId = registeredParentToken.getId();
								}
							}
							endContextParentElement = getParentContext(endRegisteredParentId,String.valueOf(Integer.valueOf(endContextElement.getLevel()).intValue()-1),recursiveFlag);
							if(endContextParentElement == null){
								endContextParentElement = new ContextToken("","",null);
							}else{
								endContextParentNumber = currentTokenContextMap.get(endContextParentElement);
							}
						   // The requested token's own text element has ended: its pending entity
						   // receives "_value", the pending entry and buffered text are cleared
						   // for the next sibling, and the entity is filtered.
						   if(hasTextMap.get(requestedContextElement.getId()).booleanValue() && endContextElement.equals(requestedContextElement)){
								if(passFilter(endContextParentElement)){
									Entity stackEntity = getEntityFromMap(requestedContextElement,requestedContextElement);
									if(endRegisteredToken.isComplexValue()){
										stackEntity.addProperty(new Property("_value",endElementValue));
									}else{
										stackEntity.addProperty(new Property("_value",new Value("",getCurrentContextValue(requestedContextElement))));
									}
									ctEntitiesMap.remove(requestedContextElement);
									resetCurrentContextValue(requestedContextElement);																				
	
									evaluator.setContext(evalContext,endRegisteredToken.getDataLink().getHandle(),stackEntity);
									if(endRegisteredToken.getFilter().isAltairFiler()){
										IExpression filter = endRegisteredToken.getFilter().getAltairFilter();
										if(evaluator.evaluate(filter,evalContext)){
											String currentContextNumber = currentTokenContextMap.get(requestedContextElement);
											cache.setCurrentIndex(requestedContextElement,currentContextNumber);
											if(endRegisteredToken.getSort().getClauses().size()>0){
												if(isDebug()) trace.trace("CACHE 10: Add entity for related token: "+requestedContextElement.getId()+" with parent: "+endContextParentElement.getId());
												cache.addEntitySorted(etSortMap.get(etId), endContextParentElement, endContextParentNumber, requestedContextElement, currentContextNumber, stackEntity);
											}else{
												// An unsorted result is returned now when it is
												// top-level or its parent is at parentLevel;
												// otherwise it is cached for the matching request.
												if(endContextParentElement.getId().length()==0||endContextParentElement.getLevel().equals(String.valueOf(parentLevel))){
													if(isDebug()) trace.trace("Found element for token "+requestedContextElement.getId());
													currentEntity = stackEntity;
													if(isDebug()){
														trace.trace("Exit 8");
													}
													return true;
												}
												if(isDebug()) trace.trace("CACHE 11: Add entity for related token: "+requestedContextElement.getId()+" with parent: "+endContextParentElement.getId());
												cache.addEntity(endContextParentElement, endContextParentNumber, requestedContextElement, currentContextNumber, stackEntity);
																							
											}	
										}else{
											setPassFilter(requestedContextElement,false);
										}
									}else{
										String currentContextNumber = currentTokenContextMap.get(requestedContextElement);
										cache.setCurrentIndex(requestedContextElement,currentContextNumber);
										if(endRegisteredToken.getSort().getClauses().size()>0){
											if(isDebug()) trace.trace("CACHE 12: Add entity for related token: "+requestedContextElement.getId()+" with parent: "+endContextParentElement.getId());
											cache.addEntitySorted(etSortMap.get(etId), endContextParentElement, endContextParentNumber, requestedContextElement, currentContextNumber, stackEntity);
										}else{
											if(endContextParentElement.getId().length()==0 || endContextParentElement.getLevel().equals(String.valueOf(parentLevel))){
												if(isDebug()) trace.trace("Found element for token " + requestedContextElement.getId());
												currentEntity = stackEntity;
												if(isDebug()){
													trace.trace("Exit 9");
												}
												return true;															
											}
											if(isDebug()) trace.trace("CACHE 12: Add entity for related token: "+requestedContextElement.getId()+" with parent: "+endContextParentElement.getId());
											cache.addEntity(endContextParentElement, endContextParentNumber, requestedContextElement, currentContextNumber, stackEntity);													
										}
									}
								}else{
									setPassFilter(endContextElement,false);
								}
						   }else{
							   // The requested parent instance is closing, so all its children
							   // have been seen: a sorted token serves a cached entity if one is
							   // left, and an unsorted one has none left.
							   if(requestedContextParentElement.equals(endContextElement)){
									if(etRequested.getSort().getClauses().size()>0){
										cacheResult = null;
										cacheResult = cache.getEntity(requestedContextParentElement, cache.getCurrentTokenIndex(requestedContextParentElement), requestedContextElement);
										if(cacheResult!=null){
											if(isDebug()) trace.trace("Found element for token " + requestedContextElement.getId());
											currentEntity = cacheResult;
											if(isDebug()){
												trace.trace("Exit 10");
											}
											return true;
										}else{
											if(isDebug()){
												trace.trace("Not found element for token " + requestedContextElement.getId());
												trace.trace("Exit 11");
											}
											etConsumedNr.remove(etId);
											etConsumedNr.put(etId, new Integer(0));
											removeFromRequestedContext();
											return false;
										}	
									}else{
										etConsumedNr.remove(etId);
										etConsumedNr.put(etId, new Integer(0));
										removeFromRequestedContext();			
										if(isDebug()){
											trace.trace("Not found element for token " + requestedContextElement.getId());
											trace.trace("Exit 12");
										}
										return false;
									}
							   }
							   
								   // A text element of another token has ended; its entity is
								   // completed and cached for a later request, with parent numbers
								   // read from the instance counters.
								   if(hasTextMap.get(endContextElement.getId()).booleanValue()){
										if(passFilter(endContextParentElement)){
											Entity stackEntity = getEntityFromMap(endContextElement,endContextElement);
											if(endRegisteredToken.isComplexValue()){
												stackEntity.addProperty(new Property("_value",endElementValue));
											}else{
												stackEntity.addProperty(new Property("_value",new Value("",getCurrentContextValue(endContextElement))));
											}
											ctEntitiesMap.remove(endContextElement);
											resetCurrentContextValue(endContextElement);									
											evaluator.setContext(evalContext,endRegisteredToken.getDataLink().getHandle(),stackEntity);
											if(endRegisteredToken.getFilter().isAltairFiler()){
												IExpression filter = endRegisteredToken.getFilter().getAltairFilter();
												if(evaluator.evaluate(filter,evalContext)){
													if(isDebug()) trace.trace("CACHE 13: Add entity for related token: "+endContextElement.getId()+" with parent: "+endContextParentElement.getId());
													cache.setCurrentIndex(endContextElement, currentTokenContextMap.get(endContextElement));
													if(endRegisteredToken.getSort().getClauses().size()>0){
														cache.addEntitySorted(etSortMap.get(endRegisteredToken.getId()), endContextParentElement, currentTokenContextMap.get(endContextParentElement), endContextElement, currentTokenContextMap.get(endContextElement), stackEntity);
													}else{
																				
														cache.addEntity(endContextParentElement, currentTokenContextMap.get(endContextParentElement) , endContextElement, currentTokenContextMap.get(endContextElement), stackEntity);
																								
													}
												}else{
													setPassFilter(endContextElement,false);
												}
											}else{
												if(isDebug()) trace.trace("CACHE 14: Add entity for related token: "+endContextElement.getId()+" with parent: "+endContextParentElement.getId());
												cache.setCurrentIndex(endContextElement, currentTokenContextMap.get(endContextElement));
												if(endRegisteredToken.getSort().getClauses().size()>0){
													cache.addEntitySorted(etSortMap.get(endRegisteredToken.getId()), endContextParentElement, currentTokenContextMap.get(endContextParentElement), endContextElement, currentTokenContextMap.get(endContextElement), stackEntity);
												}else{
																			
													cache.addEntity(endContextParentElement, currentTokenContextMap.get(endContextParentElement), endContextElement, currentTokenContextMap.get(endContextElement), stackEntity);
																							
												}
											}
										}
							   }							
						   }
						   // A related entity for the requested id may have been chosen while
						   // ending this element.
						   if(currentEntity!=null){
								if(isDebug()){
									trace.trace("Found element: "+requestedContextElement.getId());
									trace.trace("Exit 13");
								}
								return true;
							}
						}else if (parserState.equals(COMPLEX_VALUE_STATE)){
							Value v = complexValueStack.pop();
							if(complexValueStack.size()>0){
								Value parentVal = complexValueStack.pop();
								parentVal.addValue(v);
								complexValueStack.push(parentVal);
							}else{
								complexValue.addValue(v);
							}
						}
						
						// Pending entities and text of the closed element are discarded, so a
						// later element with the same context starts empty.
						ctEntitiesMap.remove(endContextElement);
						resetCurrentContextValue(endContextElement);						
					}
				}
					
				
			}
			catch (XMLStreamException e) {
			    // Stream and RPE errors are reported with the data source URI, any source
			    // information and the cause's message.
			    String message = Messages.getInstance().getMessage("engine.core.input.error.xml", new String[]{dataSource.getURI(),
			                                                                          (dataSource.getSourceInformation()!=null?dataSource.getSourceInformation():""),
			                                                                          e.getLocalizedMessage()});
		        throw new LoadException(message, e);
			}
			catch (RPEException e) {
			    String message = Messages.getInstance().getMessage("engine.core.input.error.xml", new String[]{dataSource.getURI(),
                        (dataSource.getSourceInformation()!=null?dataSource.getSourceInformation():""),
                        e.getLocalizedMessage()});
			    throw new LoadException(message, e);
			}
			
			
				// At the end of the document, sorted top-level entities have all been cached under
				// the root, so one is served from there if any is left.
				if(etRequested.getSort().getClauses().size()>0){
					cacheResult = cache.getEntity(new ContextToken("","",null),"", requestedContextElement);
					if(cacheResult!=null){
						currentEntity = cacheResult;
						return true;
					} 
				}
			
			//remove etId from requested context
			
					etConsumedNr.remove(etId);
					// Nothing is left for this token: its count is reset and its request dropped.
					etConsumedNr.put(etId, new Integer(0));
			
			removeFromRequestedContext();
			return false;
		}
	}

	/**
	 * Strips a namespace prefix from an xsi:type value: "ns:Task" gives "Task", "Task" stays as
	 * is, and a value with two or more colons is returned unchanged.
	 */
	protected String getSchemaAttrForCast(final String attributeValue)
    {
        final String[] segments = attributeValue.split(XML_NAMESPACE_SEPARATOR);
        return segments.length==2 ? attributeValue.split(XML_NAMESPACE_SEPARATOR)[1] : attributeValue;
    }

	/**
	 * Returns the recorded filter result, or null when the context was never judged.
	 */
	private Boolean isFilterPassed(ContextToken endRelatedContext) {
	   return passFilterTokenMap.get(endRelatedContext);
	}

	/**
	 * Treats a context as passing unless FALSE was recorded, so a context with no entry passes.
	 */
	protected boolean passFilter(ContextToken endContextParentElement) {
		return !Boolean.FALSE.equals(isFilterPassed(endContextParentElement));
	}

	/**
	 * Stores an entity under owner context ct for target contextToken: every entry already holding
	 * that target gets the entity replaced, and a new entry is appended only when none matched.
	 */
	protected void addEntityToMap(ContextToken ct, ContextToken contextToken, Entity ent){
		boolean flag = false;
		List<StackToken> stList = ctEntitiesMap.get(ct);
		if(stList==null){
			stList = new ArrayList<StackToken>();
			ctEntitiesMap.put(ct,stList);
			stList.add(new StackToken(contextToken,ent));
		}else{
			for(StackToken st:stList){
				if(st.getContextToken().equals(contextToken)){
					flag = true;
					st.setEntity(ent);
				}
			}
			if(!flag){
				stList.add(new StackToken(contextToken,ent));
			}
		}
	}
	
	/**
	 * Looks for the pending entity of contextToken under ct re-labelled with the id of each token
	 * related to ct's token; the first match is returned, else null. A property found through one
	 * token thus reaches an entity stored under a sibling token with the same query and parent.
	 */
	protected Entity getEntityFromMap(ContextToken ct, ContextToken contextToken){
		// A copy is made so that setId on it leaves the caller's token unchanged.
		ContextToken ctCurr = new ContextToken(ct.getId(),ct.getLevel(),ct.getQuery());
		for(ExecutionToken et:getRelatedTokens(idEtMap.get(ct.getId()))){
			ctCurr.setId(et.getId());
			List<StackToken> stList = ctEntitiesMap.get(ctCurr);
			if(stList!=null){
				for(StackToken st:stList){
					if(st.getContextToken().equals(contextToken)){
						return st.getEntity();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike addEntityToMap, this appends without looking for an existing entry for the same
	 * related context.
	 */
	protected void addRelatedEntity(ContextToken registeredContext,ContextToken relatedContext,Entity relatedResult){
		List<StackToken> stList = ctEntitiesMap.get(registeredContext);
		if(stList==null){
			stList = new ArrayList<StackToken>();
			ctEntitiesMap.put(registeredContext,stList);
		}
		stList.add(new StackToken(relatedContext,relatedResult));
	}

	protected Entity getRelatedEntity(ContextToken registeredContext,ContextToken relatedContext){
		List<StackToken> stList = ctEntitiesMap.get(registeredContext);
		if(stList!=null){
			for(StackToken st:stList){
				if(st.getContextToken().equals(relatedContext)){
					return st.getEntity();
				}
			}
		}
		return null;
	}

	/**
	 * Adds the property to every pending entity under currentContext whose target is context;
	 * nothing happens when the owner has no entries.
	 */
	protected void setProperty(ContextToken currentContext,ContextToken context,Property prop){	
		List<StackToken> entitiesList = ctEntitiesMap.get(currentContext);
		if(entitiesList!=null){
			for(StackToken st:entitiesList){
				if(st.getContextToken().equals(context)){
					st.getEntity().addProperty(prop);
				}
			}
		}
	}
	
	/**
	 * Tells whether query names one of the token's attribute elements by taking the part after the
	 * token's own query and the slash. For token query "a/b" and query "a/b/c/d", "c/d" is
	 * compared with each element query; the token's own query, or one not starting with it, gives
	 * false.
	 */
	protected boolean containsAttribute(ExecutionToken et,String query){
		String attrQuery = null;
		if(query.startsWith(et.getDataLink().getAbsoluteQNameNoCast()) && !query.equals(et.getDataLink().getAbsoluteQNameNoCast())){
			attrQuery = query.substring(et.getDataLink().getAbsoluteQNameNoCast().length()+1);
		}else{
			return false;
		}
		for(ElementDescription elemDesc:et.getAttributeElements()){
			if(elemDesc.getElementQuery().equals(attrQuery)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Recursive handling applies only to recursive tokens past level 0; the first occurrence is
	 * treated as a normal element.
	 */
	protected boolean isRecursive(ContextToken contextElement,ExecutionToken et){
		return (et.isRecursive() && (Integer.valueOf(contextElement.getLevel()).intValue()>0)); 
	}

	/**
	 * Each registered token's nearest registered ancestor is resolved once; the value may be null.
	 */
	protected void setFirstRegisteredParent() {
		for(ExecutionToken et:registeredExecutionTokens){
			ExecutionToken parent = getFirstRegisteredParent(et);
			firstRegisteredParent.put(et,parent);
		}
	}

	/**
	 * Groups registered tokens by query without cast, keeping registration order inside each list.
	 */
	protected void setQueryEtList() {
		for(ExecutionToken et:registeredExecutionTokens){
			String query = et.getDataLink().getAbsoluteQNameNoCast();
			if(queryEtListMap.containsKey(query)){
				List<ExecutionToken> etList = queryEtListMap.get(query);
				etList.add(et);
				queryEtListMap.remove(query);
				queryEtListMap.put(query,etList);
			}else{
				List<ExecutionToken> etList = new ArrayList<ExecutionToken>();
				etList.add(et);
				queryEtListMap.put(query,etList);
			}
		}
	}
	
	/**
	 * For a recursive token with query "doc/section", recursive part "section" and recursive level
	 * 2, this adds keys "doc/section/section" and "doc/section/section/section".
	 */
	protected void setRecursiveQueryEtList() {
		for(ExecutionToken et:registeredExecutionTokens){
			if(et.isRecursive()){
				String recursivePart = getRecTokenPart(et);
				String query = et.getDataLink().getAbsoluteQNameNoCast();
				for(int i=0;i<et.getRecursiveLevel();i++){
					query += "/"+recursivePart;
					if(recursiveQueryEtListMap.containsKey(query)){
						List<ExecutionToken> etList = recursiveQueryEtListMap.get(query);
						etList.add(et);
						recursiveQueryEtListMap.remove(query);
						recursiveQueryEtListMap.put(query,etList);
					}else{
						List<ExecutionToken> etList = new ArrayList<ExecutionToken>();
						etList.add(et);
						recursiveQueryEtListMap.put(query,etList);
					}					
				}
			}
		}		
	}
	
	protected void removeFromContext() {
		currentContext.pop();
	}

	/**
	 * Pushes the context of a newly started element. A root element is looked up by name alone;
	 * otherwise its query is the top's query plus "/" plus the name. When the nearest registered
	 * ancestor is recursive and the path from it equals its recursive part, the same token is
	 * pushed one level deeper with the ancestor's query. Otherwise the token for the query is
	 * chosen, preferring, when several share it, one whose first registered parent is the top
	 * context and stopping at the requested token. Unmatched elements get empty id and level.
	 */
	protected void addToContext(String elementName,String requestedEtId) {
		if(!currentContext.isEmpty()){
			ContextToken currentContextElement = currentContext.peek();
			String etId = currentContextElement.getId();
			String level = currentContextElement.getLevel();
			String etQuery = currentContextElement.getQuery();
			String lastQueryToken = getLastTokenFromQuery(etQuery);
			ContextToken parentContext = currentContextElement;
			// An unregistered top defers to the nearest registered ancestor, so recursion is
			// detected across intermediate elements.
			if(etId.length()==0){
				parentContext = getParentContext(currentContextElement);
			}
			String recursiveToken = "";
			String parentID = "";
			if(parentContext != null){
				parentID = parentContext.getId();
				recursiveToken = getRecTokenPart(idEtMap.get(parentContext.getId()));
				// The path from the ancestor: top query "doc/section", element "section" and
				// ancestor query "doc/section" give "section", which matches a recursive part
				// "section" and pushes the next level.
				lastQueryToken = (etQuery+"/"+elementName).substring(idEtMap.get(parentContext.getId()).getDataLink().getAbsoluteQNameNoCast().length()+1);
			}
			// The recursive branch is taken only when there is a registered ancestor and the
			// relative path equals its recursive part.
			if(!(parentID.length()==0 ||!recursiveToken.equals(lastQueryToken))){
			    if(idEtMap.get(parentID).isRecursive()){
					level = String.valueOf(Integer.parseInt(parentContext.getLevel())+1);
					currentContext.push(new ContextToken(parentID,level,parentContext.getQuery()));
				}else{
				    String etNewId = queryEtIdMap.get(etQuery+"/"+elementName);												
					List<ExecutionToken> resList = queryEtListMap.get(etQuery+"/"+elementName);     
					ContextToken ct = null;
					if(resList != null){
						// The top of the stack, which may be an unregistered context, is the
						// candidate parent that the tokens' registered parents are matched
						// against.
						ct = currentContext.get(currentContext.size()-1);
						if(resList.size()>1){
							for(ExecutionToken et:queryEtListMap.get(etQuery+"/"+elementName)){
								ExecutionToken etparent =  firstRegisteredParent.get(et); 
								if(etparent!=null && etparent.getId().equals(ct.getId())){
									etNewId = et.getId();
									if(etNewId.equals(requestedEtId)){
										break;
									}
								}
							}
						}
					}
					if(etNewId == null){
						currentContext.push(new ContextToken("","",etQuery+"/"+elementName));
					}else{
						currentContext.push(new ContextToken(etNewId,"0",etQuery+"/"+elementName));
					}
				}
			}else{
			    String etNewId = queryEtIdMap.get(etQuery+"/"+elementName);												
				List<ExecutionToken> resList = queryEtListMap.get(etQuery+"/"+elementName);   
				ContextToken ct = null;
				if(resList != null){
					ct = currentContext.get(currentContext.size()-1);
					if(resList.size()>1){
						for(ExecutionToken et:queryEtListMap.get(etQuery+"/"+elementName)){
							ExecutionToken etparent =  firstRegisteredParent.get(et); 
							if(etparent!=null){
								if(etparent.getId().equals(ct.getId())){
									etNewId = et.getId();
									if(etNewId.equals(requestedEtId)){
										break;
									}
								}else if(et.getId().equals(requestedEtId)){
									etNewId = requestedEtId;
									break;
								}
							}
						}
					}
				}
				if(etNewId == null){
					currentContext.push(new ContextToken("","",etQuery+"/"+elementName));
				}else{
					currentContext.push(new ContextToken(etNewId,"0",etQuery+"/"+elementName));
				}						
			}
		}else{
			// With an empty stack this is the root element, whose query is just its name.
			String etNewId = queryEtIdMap.get(elementName);												
			if(etNewId == null){
				currentContext.push(new ContextToken("","",elementName));
			}else{
				currentContext.push(new ContextToken(etNewId,"0",elementName));
			}					
		}
	}

	/**
	 * Returns the last getRecursiveSegments path segments of the token query: "a/b/c" gives "b/c"
	 * with 2 and "c" with 1. A query without a slash is returned whole.
	 */
	private String getRecTokenPart(ExecutionToken executionToken) {
		String etQuery = executionToken.getDataLink().getAbsoluteQNameNoCast();
		if(etQuery.indexOf("/")==-1){
			return etQuery;
		}
		String result = "";
		for(int i=1;i<=executionToken.getRecursiveSegments();i++){
			int lastIndex = etQuery.lastIndexOf("/");
			if(lastIndex!=-1){
				if(result.length()==0){
					result = etQuery.substring(lastIndex+1);
				}else{								
					result = etQuery.substring(lastIndex+1)+"/"+result;
				}
				etQuery = etQuery.substring(0,lastIndex);
			}else{
				result = etQuery+"/"+result;
			}
		}
		return result;
	}

	/**
	 * Adds the request at the head unless it already equals the head, so repeated hasNext calls
	 * for the same token keep one entry.
	 */
	protected void addToRequestedContext(ContextToken reqContext){
		ContextToken ct = null;
		if(!requestedContext.isEmpty()){
			ct = requestedContext.peek();
			if(!ct.equals(reqContext)){				
				requestedContext.addFirst(reqContext);
			}
		}else{
			requestedContext.addFirst(reqContext);
		}
	}
	
	
	protected void removeFromRequestedContext(){
		if(!requestedContext.isEmpty()){
			requestedContext.removeFirst();
		}
		
	}

	/**
	 * Finds the parent request for a token. The parent id comes from the registered token whose
	 * handle equals the handle of the data link's context, the last such token winning; a
	 * recursive token past level 0 is its own parent. The head entry, the request just added, is
	 * skipped and the first later entry with that id is returned. Null is returned when none
	 * exists, or after printing the stack trace when a failure occurs.
	 */
	protected ContextToken getParentRequestedContext(ExecutionToken et, int elLevel) {
		try{
			String contextEt = "";
			String parentId = "";
			DataLink contextLink = et.getDataLink().getContext();
			if(contextLink!=null){
				contextEt = contextLink.getHandle();
			}
			for(ExecutionToken etTok:registeredExecutionTokens){
				if(etTok.getDataLink().getHandle().equals(contextEt)){
					parentId = etTok.getId();
				}
			}
			
			if(et.isRecursive() && elLevel>0){
				parentId = et.getId();
			}
			
			Iterator<ContextToken> iterator = requestedContext.iterator();
			boolean firstEl = true;
			while(iterator.hasNext()){
				ContextToken ct = iterator.next();
				if(ct.getId().equals(parentId) && firstEl==false){
					return ct;
				}
				firstEl = false;
			}
			return null;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The innermost open element, or null once the root has closed.
	 */
	protected ContextToken getCurrentContext(){
		if(!currentContext.isEmpty()){
			return currentContext.peek();
		}
		return null;
	}
	
	/**
	 * Nearest open registered context, the top itself included.
	 */
	protected ContextToken getParentContext(){
		for(int index=currentContext.size()-1;index>=0;index--){
			ContextToken res = currentContext.get(index);
			if(!res.getId().equals("")){
				return res;
			}
		}
		return null;
	}

	/**
	 * Nearest open registered context that is not equal to the given one.
	 */
	protected ContextToken getParentContext(ContextToken context){
		for(int index=currentContext.size()-1;index>=0;index--){
			ContextToken res = currentContext.get(index);
			if(!res.getId().equals("") && !res.equals(context)){
				return res;
			}
		}
		return null;
	}

	/**
	 * Finds the open context of a parent token by searching from the top. For a recursive parent
	 * both id and level must match; otherwise the id alone does. When none matches, an open
	 * context of another token sharing the parent's query stands in, returned as a new token with
	 * the parent's id and that context's level and query. A null id matches nothing and gives
	 * null.
	 */
	protected ContextToken getParentContext(String etParentId,String etParentLevel,boolean etParentRecursive){
		if(etParentRecursive){
			for(int index=currentContext.size()-1;index>=0;index--){
			    ContextToken ct = currentContext.get(index);
				if(ct.getId().equals(etParentId) && ct.getLevel().equals(etParentLevel)){
					return ct;
				}
			}								
		}else{
			for(int index=currentContext.size()-1;index>=0;index--){
			    ContextToken ct = currentContext.get(index);
				if(ct.getId().equals(etParentId)){
					return ct;
				}
			}			
		}
		
		if(etParentId!=null){
			for(ExecutionToken et:queryEtListMap.get(idEtMap.get(etParentId).getDataLink().getAbsoluteQNameNoCast())){
				if(!et.getId().equals(etParentId)){
					if(et.isRecursive()){
						for(int index=currentContext.size()-1;index>=0;index--){
						    ContextToken ct = currentContext.get(index);
							if(ct.getId().equals(et.getId()) && ct.getLevel().equals(etParentLevel)){
								return new ContextToken(etParentId,ct.getLevel(),ct.getQuery());
							}
						}
					}else{
						for(int index=currentContext.size()-1;index>=0;index--){
						    ContextToken ct = currentContext.get(index);
							if(ct.getId().equals(et.getId())){
								return new ContextToken(etParentId,ct.getLevel(),ct.getQuery());
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Records the latest filter result, replacing any earlier one.
	 */
	protected void setPassFilter(ContextToken context,boolean boolPass){
		passFilterTokenMap.remove(context);
		passFilterTokenMap.put(context,new Boolean(boolPass));
	}
	
	/**
	 * Advances the instance counter of a context: a missing entry becomes "1", and "1" becomes
	 * "2".
	 */
	protected void increaseContextId(ContextToken context){
		String contextNumber = currentTokenContextMap.get(context);
		if(contextNumber == null){
			contextNumber = "1";
		}else{
			contextNumber = String.valueOf(Integer.parseInt(contextNumber)+1);
		}
		currentTokenContextMap.put(context,contextNumber);
	}
	
	/**
	 * A token needs text when one of its references names the attribute of one of its attribute
	 * elements, or when it references "_value".
	 */
	protected boolean hasText(String etId) {
		for(DataExpression dataExpression:idEtMap.get(etId).getReferences()){
			for(ElementDescription elemD:idEtMap.get(etId).getAttributeElements()){
				if(elemD.getAttributeName().equals(dataExpression.getQName())){
					return true;
				}
			}
		}
		if(isReferenceAttribute(idEtMap.get(etId),"_value")){
			return true;
		}
		return false;
		
	}
		
	/**
	 * Registered contexts carry both an id and a level; elements matched by no token have both
	 * empty.
	 */
	protected boolean isRegisteredContext(ContextToken context){
		if((!(context.getId().equals("")||context.getLevel().equals("")))){
			return true;
		}
		return false;
	}
	
	/**
	 * Buffers text only for known tokens that need it; successive chunks are appended, so "ab"
	 * then "c" gives "abc". The key joins id, level and query: id "t1", level "0" and query "a/b"
	 * give "t10a/b".
	 */
	protected void addCurrentContextValue(ContextToken context,String textValue,boolean hasText){
		if(idEtMap.get(context.getId())!=null && hasText){
			String key = context.getId()+context.getLevel()+context.getQuery();
			String contextValue = currentContextValue.get(key);
			if(contextValue == null){
				currentContextValue.put(key,textValue);
			}else{
				contextValue += textValue;
				currentContextValue.put(key,contextValue);
			}
		}
	}
		
	
	protected void resetCurrentContextValue(ContextToken context){
		String key = context.getId()+context.getLevel()+context.getQuery();
		currentContextValue.remove(key);
	}
	
	/**
	 * Returns the buffered text, or "" when none was collected.
	 */
	protected String getCurrentContextValue(ContextToken context){
		String result = null;
		String key = context.getId()+context.getLevel()+context.getQuery();
		result = currentContextValue.get(key);
		if(result==null){
			result = "";
		}
		return result;
	}
	
	/**
	 * Picks the first attribute-element description fitting the element at the reader's position:
	 * its element query must equal the local name, and no attribute may contradict a clause. A
	 * clause type="x" rejects an element with type="y" but passes one without a type attribute.
	 * Null means none fits.
	 */
	protected ElementDescription isCorrentAttribute(ExecutionToken et){
		for(ElementDescription elemDesc:et.getAttributeElements()){
			if(!reader.getLocalName().equals(elemDesc.getElementQuery())) {
				continue;
			}
			boolean isElemDescOk = true;
			for(int i=0;i<reader.getAttributeCount();i++){
				String attrName = reader.getAttributeLocalName(i);
				String attrValue = reader.getAttributeValue(i);
				boolean isAttrOk = true;						
				for(AliasValue aVal:elemDesc.getClauses()){
					if(isAttrOk && aVal.getAliasName().equals(attrName) && !aVal.getAliasValue().equals(attrValue)){
						isAttrOk = false;
					}
				}
				if(!isAttrOk){
					isElemDescOk = false;
				}
			}
			if(isElemDescOk){
				return elemDesc;
			}
		}
		return null;
	}
	
	/**
	 * Reads an attribute of the element at the reader's position by local name, giving "" when it
	 * is absent.
	 */
	protected String getAttributeValue(String attributeName) {
		for(int i=0;i<reader.getAttributeCount();i++){
			if(reader.getAttributeLocalName(i).equals(attributeName)){
				return reader.getAttributeValue(i);
			}
		}
		return "";
	}

	/**
	 * Counts one entity handed out by getData; the id must be registered, since its count is
	 * unboxed.
	 */
	protected void increaseEtNr(String etId) {
		Integer nr = etConsumedNr.get(etId);
		nr++;
		etConsumedNr.put(etId,nr);
	}

	/**
	 * The same feature is returned whatever token is asked about.
	 */
	public Feature getContext(String etId) {
		return context;
	}

	/**
	 * Asks the XML schema of each token's source which elements follow it in a sequence and makes
	 * each a query beside the token: for token "a/b" and following element "c" the set holds
	 * "a/c".
	 */
	protected void setSeqElemList() {
		for(ExecutionToken et:registeredExecutionTokens){
			Set<String> resList = new HashSet<String>();
			Collection<String> list = null;
			XSDSchemaAccessImpl xsdAccessPoint = new XSDSchemaAccessImpl(et.getDataLink().getSource().getModelSchema().getSchema());
			list = xsdAccessPoint.getSeqAfterElemList(et.getDataLink().getAbsoluteQName());
			for(String ss:list){
				String seqElem = getParentQuery(et.getDataLink().getAbsoluteQNameNoCast())+"/"+ss;
				resList.add(seqElem);
			}
			etSeqElemMap.put(et,resList);
		}
	}	

	/**
	 * "a/b/c" gives "a/b"; a query without a slash gives "".
	 */
	protected String getParentQuery(String query) {
		int lastIndex = query.lastIndexOf("/");
		if(lastIndex!=-1){
			return query.substring(0,lastIndex);
		}
		return "";
	}

	public void abort() {
		//	 do nothing
	}

	/**
	 * Both reset overloads restart reading in the same way; the evaluation context is not used.
	 */
	public void reset(){
		resetInternalDriver();
	}

	public void reset(EvaluationContext context){
		resetInternalDriver();
	}
	
	/**
	 * Restarts reading from the beginning. Per-run state is cleared and counters are re-seeded as
	 * in register, while the tables built from registrations are kept. The stream is reopened with
	 * the stored credential, and the URI and working directory in the context feature are updated
	 * in place so repeated resets add no duplicates. isConfigured stays set, so hasNext does not
	 * run startDriver again.
	 */
	protected void resetInternalDriver() {
		cleanUp();
		etConsumedNr.clear();
		currentTokenContextMap.clear();
		currentContext.clear();
		requestedContext.clear();
		currentContextValue.clear();
		ctEntitiesMap.clear();
		ctPropertiesList.clear();
		complexValueStack.clear();
		passFilterTokenMap.clear();
		relatedRecursiveQueryFlag.clear();
		for(ExecutionToken et: registeredExecutionTokens){
			currentTokenContextMap.put(new ContextToken(et.getId(),"0",null), "0");
			etConsumedNr.put(et.getId(), new Integer(0));
		}
		cache = new DriverCache();
		factory = null;
		factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    if(XMLUtils.ignoreExternalDTD()) {
		    factory.setXMLResolver(XMLUtils.getNullXMLResolver());
	    }
		try {
			URL url = makeURL(dataSource.getURI());
			
			if (url == null){
				throw new RPEException(Messages.getInstance().getMessage("load.datasource.path.cannotresolve", new String[] {dataSource.getURI()} ));
			}
			
			inputStream = null;
			try {
				inputStream = url.openStream();
			} catch (IOException e) {
				inputStream = loadSession.getUrlDataProvider().openDataStream(url.toString(), credential, connectionArgs );
			}
			reader = null;
			reader = factory.createXMLStreamReader(inputStream);

			String uri = dataSource.getURI();
			
			Property prop = null;
			// add URI property		
			prop = PropertyUtils.findPropertyDeep(context,"URI");  
			
			if(prop != null){
			    Value value = new Value("", uri);
			    prop.setValue(value);
			}
			else{
			    context.addProperty(PropertyUtils.makeProperty("URI","",uri));
			}

	        // add WORKDIR property
	        File file = new File(uri);
	        String workdir = "";
			if (file != null) {
				workdir =  file.getParent();
			}
			
			prop = PropertyUtils.findPropertyDeep(context,"workdir");  
			
			if(prop != null){
			    Value value = new Value("", workdir);
			    prop.setValue(value);
			}else{
			    context.addProperty(PropertyUtils.makeProperty("workdir", "", workdir));	        
			}
			
			cache.initCache(registeredExecutionTokens);
		} catch (FileNotFoundException e) {
			throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
		} catch (XMLStreamException e) {
        	closeUnreadStream();
        	// In this method stream, URL and I/O failures all use the invalid-path message.
        	throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
        } catch (MalformedURLException e) {
        	throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
        } catch(IOException e){
        	throw new LoadException(Messages.getInstance().getMessage("load.datasource.path.invalid",new String[] {dataSource.getDataSourceID(),dataSource.getURI() }), e);
        } catch (RPEException e) {
        	throw new LoadException(e.getMessage(), e);
        }
		
	}

	/**
	 * Lists tokens sharing this token's query whose data link context is its first registered
	 * parent; the token itself is included when its context is that parent. A token without a
	 * registered parent is related only to itself.
	 */
	private List<ExecutionToken> getRelatedTokens(ExecutionToken et){
		List<ExecutionToken> result = new ArrayList<ExecutionToken>();
		ExecutionToken etParent = firstRegisteredParent.get(et);
		if(etParent == null){
			result.add(et);
			return result;
		}
		for(ExecutionToken etCurr: registeredExecutionTokens){
			if(etCurr.getDataLink().getAbsoluteQNameNoCast().equals(et.getDataLink().getAbsoluteQNameNoCast()) &&
					etCurr.getDataLink().getContext().getHandle().equals(etParent.getDataLink().getHandle())){
				result.add(etCurr);
			}
		}
		return result;
	}
	
	/**
	 * Drops cached entities; stream position, counters and context stack are left as they are.
	 */
	public void clearCache() {
		cache.clear();

	}

	/**
	 * Counts how often the recursive part repeats after the token query. For "doc/section" with
	 * part "section", the query "doc/section/section/section" leaves "section/section", counted
	 * twice; a query no longer than the token query gives 0.
	 */
	protected int getRecursiveLevel(ExecutionToken et,String query) {
		int level=0;
		String etQuery = et.getDataLink().getAbsoluteQNameNoCast();
		String recPart = getRecTokenPart(et);
		if(query.length()>etQuery.length()){
			String mquery = query.substring(etQuery.length()+1);
			int levelInt = 0;
			for(int index = mquery.indexOf(recPart);index!=-1;index=mquery.indexOf(recPart)){
				levelInt++;
				if(mquery.length()>recPart.length()){
					mquery = mquery.substring(recPart.length()+1);
				}else{
					break;
				}
			}
			level = levelInt;
		}
		return level;
	}

	/**
	 * Records the flag for the context, replacing any earlier one.
	 */
	protected void setRelateRecursiveQuery(ContextToken context,boolean bool){
		relatedRecursiveQueryFlag.remove(context);
		relatedRecursiveQueryFlag.put(context,new Boolean(bool));		
	}
	
	protected boolean isRelatedRecursiveQuery(ContextToken context){
		Boolean bool = relatedRecursiveQueryFlag.get(context);
		if(bool!=null){
			return bool.booleanValue();
		}
		return false;
	}
	
	/**
	 * Returns the element just below the innermost entry equal to context, or null when that entry
	 * is at the bottom or not open.
	 */
	protected ContextToken getDirectParent(ContextToken context){
		for(int index=currentContext.size()-1;index>=0;index--){
			ContextToken res = currentContext.get(index);
			if(res.equals(context) && (index-1)>=0){
				return currentContext.get(index-1);
			}
		}
		return null;
	}
	
	/**
	 * Works as containsAttribute does, but against the token query extended by its recursive part
	 * one to getRecursiveLevel times; non-recursive tokens give false.
	 */
	protected boolean containsAttributeRecursive(ExecutionToken et,String query){
		if(!et.isRecursive()){
			return false;
		}
		String recPart = getRecTokenPart(et);
		String etQuery = et.getDataLink().getAbsoluteQNameNoCast();
		for(int i=0;i<et.getRecursiveLevel();i++){
			etQuery += "/"+recPart;
			String attrQuery = null;
			if(query.startsWith(etQuery) && !query.equals(etQuery)){
				attrQuery = query.substring(etQuery.length()+1);
			}
			for(ElementDescription elemDesc:et.getAttributeElements()){
				if(elemDesc.getElementQuery().equals(attrQuery)){
					return true;
				}
			}											
		}
		return false;
	}	
}

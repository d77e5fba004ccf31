package com.ibm.rational.rpe.engine.core.executor;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.RPEDataSource;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEInputDriver;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.BaseExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.data.expression.ResultType;
import com.ibm.rational.rpe.common.data.expression.ScriptExpression;
import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.api.TemplateException;
import com.ibm.rational.rpe.common.template.model.ConfigurationMetadata;
import com.ibm.rational.rpe.common.template.model.DataLink;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.MasterPage;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.DatasourceUtils;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;
import com.ibm.rational.rpe.engine.core.EngineInterruptedException;
import com.ibm.rational.rpe.engine.core.executor.ext.TraceUtil;
import com.ibm.rational.rpe.engine.data.execution.ExecutionToken;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.evaluator.SessionEvaluator;
import com.ibm.rational.rpe.engine.load.LoadSession;
import com.ibm.rational.rpe.engine.load.driver.ILoadDriver;
import com.ibm.rational.rpe.engine.load.model.ElementDescription;
import com.ibm.rational.rpe.engine.output.OutputController;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.render.RenderToken;
import com.ibm.rational.rpe.engine.output.render.node.NodeRendererImpl;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes one template: walks its content and, for each element, evaluates its value and calls
 * the matching output driver methods, begin, put and end, through the output controller. The
 * element kind names the methods: "table of contents" calls beginTableOfContents and
 * endTableOfContents; a value is put with the kind's put method (putImage, putHyperlink...), or
 * as text. A first master page, and any other one an element names by its "masterpage" property,
 * writes its page setup, header and footer. pause, resume and stop may be called from another
 * thread.
 * <p>
 * An element with a data query is written once per instance of it. Each data source the queries
 * read gets the input driver its "driver" setting names, or with "eval" the one of its type that
 * scores best; the driver receives an execution token per query, nested as the queries are, with
 * the properties the template reads of its instances (child elements of the schema are read as
 * properties too), its filter, sort, limit and recursion, and the native filter and sort that a
 * REST data source passes on in its query.
 */
public class TemplateExecutor
{
	private TraceUtil trace = null;
	private MCData mcdata = null;
	private List<IElementConsumer> consumers = new ArrayList<IElementConsumer>();
	private List<RPEListener> listeners = new ArrayList<RPEListener>();
	private OutputController outputController = null;
	private Template template = null;
	private RPEMetadata metadata = null;
	private ValueRendererManager valueRendererManager = null;
	private SessionEvaluator evaluator = null;
	private EvaluationContext context = new EvaluationContext();
	private long counter = 0;
	private boolean paused = false;
	private boolean stopped = false;
	private RPEDocumentSpecification docSpec = null;
	private RPETemplate templateSpec = null;
	private URLDataProvider urlDataProvider = null;
	private Map<Element, ExecutionToken> tokens = new LinkedHashMap<Element, ExecutionToken>();
	private Map<DataSource, ILoadDriver> loadDrivers = new LinkedHashMap<DataSource, ILoadDriver>();
	private Map<DataSource, XSDSchemaAccessImpl> schemas = new HashMap<DataSource, XSDSchemaAccessImpl>();
	/** The context of the innermost instance written (its data source's URI...), and its recursion level. */
	private Feature sourceContext = null;
	private int level = 0;
	/** The tokens of the outer queries read at least once. */
	private Set<ExecutionToken> passed = new HashSet<ExecutionToken>();

	public void setTrace(TraceUtil trace)
	{
		this.trace = trace;
	}

	public void setMCData(MCData mcdata)
	{
		this.mcdata = mcdata;
	}

	public void registerElementConsumer(IElementConsumer consumer)
	{
		consumers.add(consumer);
	}

	public void registerListener(RPEListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void setOutputController(OutputController outputController)
	{
		this.outputController = outputController;
	}

	/**
	 * Prepares the evaluation: the specification's variable values (when given) over the template's, the
	 * output locale, date patterns and missing data text, the document properties.
	 */
	public void initializeSession(RPEDocumentSpecification docSpec, RPETemplate templateSpec, Template template, RPEListener listener,
		int previewQueryLimit, ValueRendererManager valueRendererManager, URLDataProvider urlDataProvider)
	{
		this.template = template;
		this.valueRendererManager = valueRendererManager;
		this.docSpec = docSpec;
		this.templateSpec = templateSpec;
		this.urlDataProvider = urlDataProvider;
		registerListener(listener);
		for (RPEVariable variable : templateSpec.getVariables())
		{
			for (TemplateVariable declared : template.getVariables())
			{
				if (declared.getName().equals(raw(variable.getProperty("name"))) && raw(variable.getProperty("value")).length() > 0)
				{
					declared.setValue(variable.getProperty("value").getValue());
				}
			}
		}
		metadata = docSpec.getRuntime().getMetadata();
		List<Property> properties = new ArrayList<Property>();
		for (String name : metadata.getProperties())
		{
			properties.add(metadata.getProperty(name));
		}
		String locale = raw(metadata.getProperty("output locale")).trim();
		evaluator = SessionEvaluator.createEngine("JavaScript");
		evaluator.configureLocaleSettings(locale.length() == 0 ? ULocale.getDefault() : new ULocale(locale),
			new String[] { raw(metadata.getProperty("date pattern")), raw(metadata.getProperty("time pattern")), raw(metadata.getProperty("dateTime pattern")) });
		if (raw(metadata.getProperty("missing data text")).length() > 0)
		{
			evaluator.setMissingDataText(raw(metadata.getProperty("missing data text")));
		}
		evaluator.setVariables(template.getVariables());
		evaluator.setDocumentProperties(properties);
		evaluator.setValueRendererManager(valueRendererManager);
		evaluator.setTrace(trace);
		context.setTemplateVariables(template.getVariables());
	}

	/**
	 * Writes the template.
	 * @throws EngineInterruptedException when stopped.
	 */
	public void execute() throws Exception
	{
		prepareData();
		outputController.startDocument(template);
		if (!template.getMasterPages().isEmpty())
		{
			writeSection(template.getMasterPages().values().iterator().next(), false);
		}
		for (Element element : template.getContent().getElements())
		{
			write(element);
		}
		outputController.endDocument();
		for (ILoadDriver driver : loadDrivers.values())
		{
			driver.cleanUp();
		}
		for (RPEListener listener : listeners)
		{
			listener.progress(Messages.getInstance().getMessage("engine.executor.written", new String[] { Long.toString(counter) }));
		}
	}

	/**
	 * Evaluates an expression in the current context. A date, number or currency result without
	 * its own locale takes the output locale, a date without its own pattern the date pattern.
	 * @return The value, never null.
	 */
	public Value evaluate(IExpression expression, FormatInfo format) throws RPEException
	{
		if (expression instanceof BaseExpression && expression.getResultType() != ResultType.auto && expression.getResultType() != ResultType.text)
		{
			BaseExpression typed = (BaseExpression) expression;
			if (typed.getProperty("locale") == null)
			{
				typed.setProperty("locale", raw(metadata.getProperty("output locale")).trim());
			}
			if (typed.getResultType() == ResultType.date && typed.getProperty("pattern") == null)
			{
				typed.setProperty("pattern", raw(metadata.getProperty("date pattern")));
			}
		}
		Value value = evaluator.evaluate(expression, context, true, format);
		return value == null ? new Value("", "") : value;
	}

	/** The number of elements written. */
	public long getCounter()
	{
		return counter;
	}

	public List<TemplateVariable> getVariables()
	{
		return template == null ? new ArrayList<TemplateVariable>() : template.getVariables();
	}

	/** Variable name to the value last assigned to it. */
	public Map<String, Value> getAssignments()
	{
		return context.getAssignments();
	}

	/** Ends an aborted run: lets the output drivers go. */
	public void endSession()
	{
		if (outputController != null)
		{
			outputController.clear();
		}
	}

	/** Makes execute wait before its next element until resume or stop. */
	public synchronized void pause()
	{
		paused = true;
	}

	public synchronized void resume()
	{
		paused = false;
		notifyAll();
	}

	/** Makes execute throw EngineInterruptedException before its next element. */
	public synchronized void stop()
	{
		stopped = true;
		notifyAll();
	}

	private synchronized void checkControl() throws EngineInterruptedException, InterruptedException
	{
		while (paused && !stopped)
		{
			wait();
		}
		if (stopped)
		{
			throw new EngineInterruptedException();
		}
	}

	private void write(Element element) throws Exception
	{
		if (element.getDataLink() != null)
		{
			writeInstances(element, 0);
		}
		else
		{
			writeElement(element);
		}
	}

	/**
	 * Writes the element once per instance of its data query at the recursion level, each
	 * followed by the instances one level deeper in it. An outer query read again (in each
	 * instance of a query of another data source) starts a new pass of its driver.
	 */
	private void writeInstances(Element element, int instanceLevel) throws Exception
	{
		ExecutionToken token = tokens.get(element);
		ILoadDriver driver = loadDrivers.get(element.getDataLink().getSource());
		if (element.getDataLink().getContext() == null && instanceLevel == 0 && !passed.add(token))
		{
			driver.reset(context);
		}
		Feature outerContext = sourceContext;
		int parentLevel = level;
		while (driver.hasNext(token.getId(), instanceLevel, parentLevel, context))
		{
			context.setEntity(element.getDataLink().getHandle(), driver.getData(token.getId(), instanceLevel));
			sourceContext = driver.getContext(token.getId());
			level = instanceLevel;
			writeElement(element);
			if (instanceLevel < token.getRecursiveLevel())
			{
				writeInstances(element, instanceLevel + 1);
			}
			level = parentLevel;
		}
		sourceContext = outerContext;
	}

	private void writeElement(Element element) throws Exception
	{
		checkControl();
		for (IElementConsumer consumer : consumers)
		{
			if (!consumer.consume(element, this))
			{
				return;
			}
		}
		counter++;
		String kind = element.getName();
		FormatInfo format = element.getFormatInfo();
		IOutputDriver driver = outputController.getDriver();
		if (trace != null)
		{
			trace.trace("Writing " + kind);
		}
		MasterPage page = template.getMasterPages().get(raw(PropertyUtils.findProperty(format, "masterpage")));
		if (page != null)
		{
			writeSection(page, true);
		}
		Value value = element.getExpression() == null ? null : evaluate(element.getExpression(), format);
		NodeRendererImpl renderer = outputController.getNodeRenderer(kind);
		if (value != null && kind.equals("image"))
		{
			try
			{
				value = new Value("", template.getLoader().getEntryPath(value.getRawValue()));
			}
			catch (TemplateException e)
			{
				// not a file of the template: a path or URL
			}
		}
		if (kind.equals("column"))
		{
			driver.beginColumn(NumberUtils.parseInt(value == null ? "" : value.getRawValue(), 0), format);
			driver.endColumn(format);
		}
		else if (kind.equals("item"))
		{
			driver.beginItem(format);
			writeChildren(element);
			driver.endItem();
		}
		else if (renderer != null && value != null)
		{
			renderer.begin(kind, format, driver);
			renderer.render(new RenderToken(value, format, metadata, sourceContext), driver, valueRendererManager);
			writeChildren(element);
			renderer.end(kind, format, driver);
		}
		else
		{
			String method = methodName(kind);
			call("begin", kind, driver, format);
			if (kind.equals("region"))
			{
				outputController.enterRegion(format);
			}
			if (value != null)
			{
				put(kind, method, value, format, driver);
			}
			writeChildren(element);
			if (kind.equals("region"))
			{
				outputController.leaveRegion();
			}
			call("end", kind, driver, format);
		}
	}

	private void writeChildren(Element element) throws Exception
	{
		for (Element child : element.getElements())
		{
			write(child);
		}
	}

	/** Starts a section (a new one, or the first) with the master page's layout, header and footer. */
	private void writeSection(MasterPage page, boolean newSection) throws Exception
	{
		if (newSection)
		{
			outputController.getDriver().insertSection();
		}
		outputController.getDriver().writeSectionFormat(page.getLayout(), page.getName());
		if (page.getHeader() != null)
		{
			write(page.getHeader());
		}
		if (page.getFooter() != null)
		{
			write(page.getFooter());
		}
	}

	/** Puts the value with the kind's put method, else as text; a value with children is rendered. */
	private void put(String kind, String method, Value value, FormatInfo format, IOutputDriver driver) throws Exception
	{
		if (!value.getValues().isEmpty())
		{
			valueRendererManager.getDefaultRenderer().render(new RenderToken(value, format, metadata, sourceContext), driver, valueRendererManager);
		}
		else if (kind.equals("include file"))
		{
			driver.putIncludeFile(value.getRawValue(), value.getRawValue(), null, format);
		}
		else
		{
			try
			{
				invoke(IOutputDriver.class.getMethod("put" + method, String.class, FormatInfo.class), driver, value.getRawValue(), format);
			}
			catch (NoSuchMethodException e)
			{
				driver.putText(value.getRawValue(), format);
			}
		}
	}

	/**
	 * Makes the execution tokens of the data queries, then registers them with the driver of their
	 * data source and prepares it, as the data source's settings in the specification say.
	 */
	private void prepareData() throws Exception
	{
		addTokens(template.getContent(), null);
		LoadSession session = new LoadSession(docSpec, template, urlDataProvider, message -> {
			for (RPEListener listener : listeners)
			{
				listener.progress(message);
			}
		}, trace);
		for (DataSource source : loadDrivers.keySet())
		{
			RPEDataSource spec = null;
			for (RPEDataSource candidate : templateSpec.getDataSources())
			{
				spec = source.getDataSourceID().equals(raw(candidate.getProperty("name"))) ? candidate : spec;
			}
			if (spec != null)
			{
				ConfigurationMetadata settings = new ConfigurationMetadata();
				for (String name : spec.getProperties())
				{
					settings.addProperty(spec.getProperty(name));
				}
				source.setConfigurationMetadata(settings);
			}
			source.setURI(DatasourceUtils.getDataSourceProperty(source, "URI"));
			ILoadDriver driver = selectDriver(source, spec == null ? "" : raw(spec.getProperty("driver")));
			for (ExecutionToken token : tokens.values())
			{
				if (token.getDataLink().getSource() == source)
				{
					driver.register(token);
				}
			}
			driver.initDriver(source);
			driver.prepareDriver(session, context);
			loadDrivers.put(source, driver);
		}
	}

	/**
	 * Makes a token for each data query below the element, in the order of the content; a query
	 * nested in one of the same data source becomes its child.
	 */
	private void addTokens(Element element, ExecutionToken parent)
	{
		for (Element child : element.getElements())
		{
			ExecutionToken token = parent;
			DataLink link = child.getDataLink();
			if (link != null)
			{
				token = new ExecutionToken();
				token.setId("et" + tokens.size());
				token.setDataLink(link);
				token.getFilter().setAltairFilter(child.getFilter());
				token.getFilter().setNativeFilter(PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(child.getFormatInfo(), "native filter"), null));
				token.getSort().setNativeSort(PropertyUtils.getPropertyRawValue(PropertyUtils.findProperty(child.getFormatInfo(), "native sort"), null));
				for (String clause : raw(PropertyUtils.findProperty(child.getFormatInfo(), "sort")).split(","))
				{
					if (clause.trim().length() > 0)
					{
						token.getSort().getClauses().add(new Pair<String, Boolean>(clause.trim().replaceFirst("^-", ""), !clause.trim().startsWith("-")));
					}
				}
				token.setNrElements(NumberUtils.parseInt(raw(PropertyUtils.findProperty(child.getFormatInfo(), "limit")), 0));
				token.setRecursiveLevel(NumberUtils.parseInt(raw(PropertyUtils.findProperty(child.getFormatInfo(), "recursive")), 0));
				token.setRecursiveSegments(1);
				addReferences(child, token);
				if (parent != null && link.getContext() == parent.getDataLink())
				{
					parent.addExecutionToken(token);
				}
				tokens.put(child, token);
				loadDrivers.put(link.getSource(), null);
			}
			addTokens(child, token);
		}
	}

	/**
	 * Gives the token the data values below the element that read its instances: a name the schema
	 * declares as a child element (whose declaration the value then knows) is read from that
	 * child's content.
	 */
	private void addReferences(Element element, ExecutionToken token)
	{
		List<IExpression> expressions = new ArrayList<IExpression>(element.getAssignments().values());
		expressions.add(element.getExpression());
		expressions.add(element.getFilter());
		for (IExpression expression : expressions)
		{
			List<DataExpression> references = expression instanceof ScriptExpression ? ((ScriptExpression) expression).getDataReferences()
				: expression instanceof DataExpression ? List.of((DataExpression) expression) : List.of();
			for (DataExpression reference : references)
			{
				if (!token.getDataLink().getHandle().equals(reference.getContext()))
				{
					continue;
				}
				XSDSchemaAccessImpl schema = schemas.computeIfAbsent(token.getDataLink().getSource(),
					source -> new XSDSchemaAccessImpl(source.getModelSchema().getSchema()));
				reference.setElement(schema.getElementDecl(token.getDataLink().getAbsoluteQName() + "/" + reference.getQName()));
				reference.setAttribute(schema.getAttributeDecl(token.getDataLink().getAbsoluteQName() + "/" + reference.getQName()));
				boolean known = false;
				for (DataExpression read : token.getReferences())
				{
					known |= read.getQName().equals(reference.getQName());
				}
				if (!known)
				{
					token.getReferences().add(reference);
					if (reference.getElement() != null)
					{
						token.getAttributeElements().add(new ElementDescription(reference.getQName(), reference.getQName(), "_value"));
					}
				}
			}
		}
		for (Element child : element.getElements())
		{
			addReferences(child, token);
		}
	}

	/**
	 * @param name The driver's name, or "eval" (or none) for the best scoring of the type.
	 */
	private ILoadDriver selectDriver(DataSource source, String name) throws Exception
	{
		ILoadDriver selected = null;
		int best = 0;
		for (RPEInputDriver declared : docSpec.getConfig().getInputConfig().getInputDrivers())
		{
			if (source.getModelSchema().getType().equals(raw(declared.getProperty("type")))
					&& (name.length() == 0 || name.equals("eval") || name.equals(raw(declared.getProperty("name")))))
			{
				ILoadDriver driver = (ILoadDriver) Class.forName(raw(declared.getProperty("class"))).getDeclaredConstructor().newInstance();
				int score = driver.getDriverEvaluationScore(driver.getDriverFeatures(source));
				if (selected == null || score > best)
				{
					selected = driver;
					best = score;
				}
			}
		}
		if (selected == null)
		{
			throw new RPEException(Messages.getInstance().getMessage("engine.executor.no_driver", new String[] { source.getDataSourceID(), name }));
		}
		return selected;
	}

	/** Calls the driver's begin or end method of the element kind. */
	private void call(String prefix, String kind, IOutputDriver driver, FormatInfo format) throws Exception
	{
		try
		{
			invoke(IOutputDriver.class.getMethod(prefix + methodName(kind), FormatInfo.class), driver, format);
		}
		catch (NoSuchMethodException e)
		{
			throw new RPEException(Messages.getInstance().getMessage("engine.executor.unknown_element", new String[] { kind }));
		}
	}

	private static void invoke(Method method, IOutputDriver driver, Object... args) throws Exception
	{
		try
		{
			method.invoke(driver, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/** "table of contents" gives "TableOfContents". */
	private static String methodName(String kind)
	{
		StringBuilder name = new StringBuilder();
		for (String word : kind.split(" "))
		{
			name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return name.toString();
	}

	private static String raw(Property property)
	{
		return PropertyUtils.getPropertyRawValue(property, "");
	}
}

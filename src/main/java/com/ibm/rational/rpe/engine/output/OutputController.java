/*
 * Passes every output call on to one driver per output of a document specification and keeps the
 * shared output session in step with those calls. initializeOutput must run first: it builds the
 * renderers and drivers from the configuration and opens each driver's session. Calls on
 * getDriver() run dispatch, which updates the session before the drivers run (table positions,
 * captions, renamed bookmarks, pushed elements) and after them (popped elements, closed tables,
 * zones). startDocument renames each template's bookmarks and regions that an earlier template
 * used, and dispatch rewrites the arguments that name them.
 */
package com.ibm.rational.rpe.engine.output;

import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.api.docgen.mc.MCData;
import com.ibm.rational.rpe.api.docspec.RPEDocumentElement;
import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.api.docspec.RPEOutput;
import com.ibm.rational.rpe.api.docspec.RPEOutputConfig;
import com.ibm.rational.rpe.api.docspec.RPEOutputDriver;
import com.ibm.rational.rpe.api.docspec.RPEOutputNodeRenderer;
import com.ibm.rational.rpe.api.docspec.RPEOutputValueRenderer;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.Element;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.Style;
import com.ibm.rational.rpe.common.template.model.Template;
import com.ibm.rational.rpe.common.utils.NumberUtils;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.URLDataProvider;
import com.ibm.rational.rpe.engine.output.driver.IOutputDriver;
import com.ibm.rational.rpe.engine.output.driver.OutputElementType;
import com.ibm.rational.rpe.engine.output.driver.StyleManager;
import com.ibm.rational.rpe.engine.output.plan.OutputSession;
import com.ibm.rational.rpe.engine.output.render.node.NodeRendererImpl;
import com.ibm.rational.rpe.engine.output.render.value.DefaultValueRenderer;
import com.ibm.rational.rpe.engine.output.render.value.IValueRenderer;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Writes a document specification's outputs: creates the driver of each output from the
 * configuration, and hands every call made on getDriver() to each of them, keeping the output
 * session (open elements, table positions, merges, column widths, captions, renamed bookmarks and
 * regions, master pages, output locale) up to date as the drivers read it. A driver that fails is reported, dropped, and makes
 * the run unsuccessful.
 */
public class OutputController
{
	/** The kinds whose open elements the session keeps, as a split point closes and reopens them. */
	private static final Set<OutputElementType> STACKED = EnumSet.of(OutputElementType.paragraph, OutputElementType.list,
		OutputElementType.list_detail, OutputElementType.table, OutputElementType.row, OutputElementType.cell,
		OutputElementType.text, OutputElementType.hyperlink, OutputElementType.container);

	/**
	 * Shared by every driver, which gets it through setSession before its session opens.
	 */
	private OutputSession session = new OutputSession();
	/**
	 * Drivers in creation order, which is the order each call reaches them; fail removes a driver
	 * from here.
	 */
	private Map<IOutputDriver, RPEOutput> drivers = new LinkedHashMap<IOutputDriver, RPEOutput>();
	private Map<String, NodeRendererImpl> nodeRenderers = new HashMap<String, NodeRendererImpl>();
	/**
	 * Every call on this proxy runs dispatch, including the calls this class makes itself, so they
	 * all reach every driver with the session updated.
	 */
	private IOutputDriver driver = (IOutputDriver) Proxy.newProxyInstance(IOutputDriver.class.getClassLoader(),
		new Class<?>[] { IOutputDriver.class }, (proxy, method, args) -> dispatch(method, args));
	private RPEListener listener = null;
	private MCData mcdata = null;
	/**
	 * Turns false on the first driver failure and is never set back.
	 */
	private boolean success = true;
	/**
	 * Counted over the whole run, so tables, figure captions and table captions are each numbered
	 * from 1.
	 */
	private int tables = 0;
	private int figureCaptions = 0;
	private int tableCaptions = 0;
	private Template template = null;
	/** Bookmark and region names of the templates written so far. */
	private Set<String> usedBookmarks = new HashSet<String>();
	private Set<String> usedRegions = new HashSet<String>();
	/** The current template's names that an earlier template used, to their unique names. */
	private Map<String, String> bookmarkNames = new HashMap<String, String>();
	private Map<String, String> regionNames = new HashMap<String, String>();

	/**
	 * Registers the configured renderers, creates the drivers of the specification's outputs and
	 * opens their sessions.
	 */
	public void initializeOutput(RPEDocumentSpecification docSpec, URLDataProvider urlDataProvider) throws RPEException
	{
		RPEOutputConfig config = docSpec.getConfig().getOutputConfig();
		ValueRendererManager renderers = new ValueRendererManager();
		renderers.setUrlDataProvider(urlDataProvider);
		renderers.setDefaultRenderer(new DefaultValueRenderer());
		for (RPEOutputValueRenderer renderer : config.getValueRenderers())
		{
			// Renderers are built by their no-argument constructors; a failure stops
			// initialization with an RPEException.
			renderers.addValueRender(raw(renderer, "tag"), (IValueRenderer) create(raw(renderer, "class")));
		}
		for (RPEOutputNodeRenderer renderer : config.getNodeRenderers())
		{
			nodeRenderers.put(raw(renderer, "tag"), (NodeRendererImpl) create(raw(renderer, "class")));
		}
		session.setUrlDataProvider(urlDataProvider);
		session.setValueRendererManager(renderers);
		String locale = PropertyUtils.getPropertyRawValue(docSpec.getRuntime().getMetadata().getProperty("output locale"), "").trim();
		// A locale that trims to empty leaves the output locale null.
		session.setOutputLocale(locale.length() == 0 ? null : new ULocale(locale));
		for (RPEOutput output : docSpec.getRuntime().getOutputs())
		{
			// getAbsoluteFile gives a bare file name the working directory as parent, so
			// getParentFile is not null here.
			new File(raw(output, "path")).getAbsoluteFile().getParentFile().mkdirs();
			IOutputDriver outputDriver = (IOutputDriver) create(driverClass(config, raw(output, "driver")));
			outputDriver.setSession(session);
			outputDriver.setOutput(output);
			drivers.put(outputDriver, output);
		}
		// Sessions open only once every driver exists, so a failed creation throws before any
		// session was opened.
		for (IOutputDriver outputDriver : drivers.keySet())
		{
			outputDriver.initializeSession(session);
		}
	}

	/** The driver that hands each call to the drivers of all outputs. */
	public IOutputDriver getDriver()
	{
		return driver;
	}

	/** The configured renderer of a template element kind ("image", ...), or null. */
	public NodeRendererImpl getNodeRenderer(String kind)
	{
		return nodeRenderers.get(kind);
	}

	/**
	 * Starts a template: its styles, its bookmark and region names made unique against the
	 * templates before it, its regions registered.
	 */
	public void startDocument(Template template)
	{
		this.template = template;
		// The number rises before names are made unique, so a clash in the second template gets
		// the suffix _2.
		session.setTemplateNr(session.getTemplateNr() + 1);
		// A later template's master page replaces an earlier one of the same name.
		session.getMasterPages().putAll(template.getMasterPages());
		for (Style style : template.getStyles())
		{
			session.getStyleManager().addStyle(style.getId(), new StyleManager.StyleObject(style.getFormatInfo(),
				PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(style.getFormatInfo(), "style type"), "paragraph")));
		}
		Set<String> bookmarks = new HashSet<String>();
		Set<String> regions = new HashSet<String>();
		// Names are gathered from the whole template before any output, so each rename is known
		// wherever the name is used.
		collectNames(template.getContent(), bookmarks, regions);
		bookmarkNames = unique(bookmarks, usedBookmarks);
		regionNames = unique(regions, usedRegions);
		for (Map.Entry<String, String> name : bookmarkNames.entrySet())
		{
			OutputSession.BookmarkData data = new OutputSession.BookmarkData();
			data.originalBkmName = name.getKey();
			data.newBkmName = name.getValue();
			data.template = template;
			session.getBookmarkDataArray().add(data);
		}
		for (Map.Entry<String, String> name : regionNames.entrySet())
		{
			OutputSession.RegionData data = new OutputSession.RegionData();
			data.originalName = name.getKey();
			data.newName = name.getValue();
			data.template = template;
			session.getRegionDataArray().add(data);
			// Set only when some region of this template was renamed; nothing in this class sets
			// it back.
			session.setUniqueRegions(true);
		}
		for (String region : regions)
		{
			// Sent through the proxy, so each driver registers the same name enterRegion will
			// later target.
			driver.registerRegion(regionNames.getOrDefault(region, region));
		}
		driver.startDocument(template);
	}

	public void endDocument()
	{
		driver.endDocument();
	}

	/** Sends what follows to the region the format names, until leaveRegion. */
	public void enterRegion(FormatInfo format)
	{
		String name = PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(format, "region name"), "");
		name = regionNames.getOrDefault(name, name);
		session.getRegionContext().push(name);
		// putIfAbsent keeps the area, and its element stacks, of a region entered before.
		session.getTemplateAreasMap().putIfAbsent(name, new OutputSession.TemplateArea());
		driver.setTargetRegion(name, true);
	}

	public void leaveRegion()
	{
		// Must pair with enterRegion: popping with no region open throws EmptyStackException.
		session.getRegionContext().pop();
		// The target falls back to the enclosing region, or to the empty name once no region is
		// open.
		driver.setTargetRegion(session.getRegionContext().isEmpty() ? "" : session.getRegionContext().peek(), false);
	}

	/** Closes the drivers' sessions and lists, per output written, its type and path. */
	public void finalizeOutput()
	{
		// Dispatched like any call, so a driver that fails here is dropped before the results are
		// listed.
		driver.finalizeSession();
		for (RPEOutput output : drivers.values())
		{
			RPEResult result = new RPEResult();
			result.addProperty(PropertyUtils.makeProperty("type", "", raw(output, "type")));
			result.addProperty(PropertyUtils.makeProperty("path", "", PropertyUtils.extractSystemVariables(raw(output, "path"))));
			session.getOutputResults().add(result);
		}
	}

	public boolean isSuccess()
	{
		return success;
	}

	/** Lets the drivers go. */
	public void clear()
	{
		drivers.clear();
	}

	public void setProgressListener(RPEListener listener)
	{
		this.listener = listener;
	}

	public void setMCData(MCData mcdata)
	{
		this.mcdata = mcdata;
	}

	public OutputSession getOutputSession()
	{
		return session;
	}

	private Object dispatch(Method method, Object[] args) throws Exception
	{
		if (method.getDeclaringClass() == Object.class)
		{
			// equals, hashCode and toString called on the proxy are answered by this controller.
			return method.invoke(this, args);
		}
		String name = method.getName();
		// A call with no arguments has null args; otherwise the format is the last argument when
		// it is a FormatInfo.
		FormatInfo format = (args != null && args[args.length - 1] instanceof FormatInfo) ? (FormatInfo) args[args.length - 1] : null;
		OutputElementType type = stackedType(name);
		// before runs ahead of the drivers because it may rewrite args, which every driver then
		// receives; a begun element is pushed first so the drivers see it as open.
		before(name, args, format);
		if (type != null && name.startsWith("begin"))
		{
			stack().push(new OutputSession.ElementData(type, format));
		}
		// A copy is iterated because fail removes entries while the loop runs.
		for (Map.Entry<IOutputDriver, RPEOutput> outputDriver : new ArrayList<Map.Entry<IOutputDriver, RPEOutput>>(drivers.entrySet()))
		{
			try
			{
				method.invoke(outputDriver.getKey(), args);
			}
			catch (InvocationTargetException e)
			{
				// Only what a driver itself threw is caught; that driver is dropped and the rest
				// still get the call.
				fail(outputDriver.getKey(), outputDriver.getValue(), e.getCause());
			}
		}
		if (type != null && name.startsWith("end"))
		{
			// An ended element is popped only after every driver handled it.
			stack().pop();
		}
		after(name);
		// A proxy cannot return null for a primitive result, so int methods answer 0; the drivers'
		// own results are discarded.
		return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
	}

	private void before(String name, Object[] args, FormatInfo format)
	{
		OutputSession.TableData tableData = session.getTableData();
		if (name.equals("beginTable"))
		{
			// Positions form a stack of open tables: a nested table appends one, and last() is the
			// innermost.
			OutputSession.TableData.Position position = new OutputSession.TableData.Position();
			position.table = ++tables;
			tableData.data.add(position);
		}
		else if (name.equals("beginRow"))
		{
			last().row++;
			last().cell = 0;
		}
		else if (name.equals("beginColumn"))
		{
			// Columns count in the cell field: two beginColumn calls record the widths in args[0]
			// for columns 1 and 2, and the next beginRow resets the count for its cells.
			last().cell++;
			session.getCellWidthDataArray().add(new OutputSession.CellWidthData(last().table, last().cell, (Integer) args[0]));
		}
		else if (name.equals("beginCell"))
		{
			last().cell++;
			// Spans come from the cell's format with 1 as the fallback; only a cell spanning more
			// than one column or row is recorded.
			int columns = NumberUtils.parseInt(raw(format, "col span"), 1);
			int rows = NumberUtils.parseInt(raw(format, "row span"), 1);
			if (columns > 1 || rows > 1)
			{
				// Example: col span 3 and row span 0 record a merge of 3 columns by 1 row at the
				// current table, cell and row, since max keeps spans at 1 or more.
				session.getMergeCellDataList().add(new OutputSession.MergeCellData(last().table, last().cell, last().row,
					Math.max(columns, 1), Math.max(rows, 1)));
			}
		}
		else if (name.equals("beginFigureCaption"))
		{
			session.setFigureCaption(Messages.getInstance().getMessage("engine.output.figure", new String[] { Integer.toString(++figureCaptions) }));
		}
		else if (name.equals("beginTableCaption"))
		{
			session.setTableCaption(Messages.getInstance().getMessage("engine.output.table", new String[] { Integer.toString(++tableCaptions) }));
		}
		else if (name.equals("beginIndent"))
		{
			session.setIndent(session.getIndent() + 1);
		}
		else if (name.equals("beginPageHeader") || name.equals("beginPageFooter"))
		{
			// Switching the zone makes stack() use the header or footer stack until after() sets
			// it back to body.
			area().setCurrentZone(name.equals("beginPageHeader") ? "header" : "footer");
		}
		else if (name.equals("writeSectionFormat"))
		{
			session.setCurrentMasterPageName((String) args[1]);
		}
		else if (name.equals("putBookmark"))
		{
			// Rewriting args in place hands the unique name to every driver; a name not renamed
			// stays as it is.
			args[0] = bookmarkNames.getOrDefault(args[0], (String) args[0]);
		}
		else if (name.equals("putHyperlink") && "true".equals(raw(format, "internal")) && bookmarkNames.containsKey(args[0]))
		{
			OutputSession.HyperlinkData data = new OutputSession.HyperlinkData();
			data.originalBkmName = (String) args[0];
			data.newBkmName = bookmarkNames.get(args[0]);
			data.template = template;
			session.getHyperlinkDataArray().add(data);
			args[0] = data.newBkmName;
		}
		// a text, link or included file marked "toc" is an entry of the table of contents
		if ((name.equals("putText") || name.equals("putHyperlink") || name.equals("putIncludeFile")) && "true".equals(raw(format, "toc")))
		{
			// Sent through the proxy, so every driver gets handleTOCProperty before the entry
			// itself.
			driver.handleTOCProperty();
		}
	}

	private void after(String name)
	{
		if (name.equals("endTable"))
		{
			// Dropping the innermost table brings back the enclosing table's row and cell counters
			// for its remaining cells.
			session.getTableData().data.remove(session.getTableData().data.size() - 1);
		}
		else if (name.equals("endIndent"))
		{
			session.setIndent(session.getIndent() - 1);
		}
		else if (name.equals("endPageHeader") || name.equals("endPageFooter"))
		{
			area().setCurrentZone("body");
		}
	}

	private void fail(IOutputDriver outputDriver, RPEOutput output, Throwable cause)
	{
		success = false;
		// Once removed, the driver misses later calls and finalizeOutput lists no result for its
		// output.
		drivers.remove(outputDriver);
		if (listener != null)
		{
			listener.progress(Messages.getInstance().getMessage("engine.output.error.driver",
				new String[] { raw(output, "type"), String.valueOf(cause) }));
		}
	}

	/** The session's element kind of a begin or end method, if its open elements are kept. */
	private static OutputElementType stackedType(String method)
	{
		// Example: beginListDetail becomes ListDetail, List_Detail, then list_detail, which is
		// kept; beginPageHeader gives page_header, which is not, so null.
		String kind = method.replaceFirst("^(begin|end)", "").replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase();
		for (OutputElementType type : STACKED)
		{
			if (type.name().equals(kind))
			{
				return type;
			}
		}
		return null;
	}

	private OutputSession.TableData.Position last()
	{
		List<OutputSession.TableData.Position> data = session.getTableData().data;
		// A table must be open: with none, get(-1) throws IndexOutOfBoundsException.
		return data.get(data.size() - 1);
	}

	private OutputSession.TemplateArea area()
	{
		Stack<String> regions = session.getRegionContext();
		// Inside a region this is the area enterRegion made for it; otherwise the main area.
		return regions.isEmpty() ? session.getMainTemplateArea() : session.getTemplateAreasMap().get(regions.peek());
	}

	private Stack<OutputSession.ElementData> stack()
	{
		OutputSession.TemplateArea area = area();
		return area.getElementsStackMap().get(area.getCurrentZone());
	}

	private static void collectNames(Element element, Set<String> bookmarks, Set<String> regions)
	{
		for (Element child : element.getElements())
		{
			// Only a constant bookmark name is known before output, so computed names are never
			// renamed.
			if ("bookmark".equals(child.getName()) && child.getExpression() instanceof ConstantExpression)
			{
				bookmarks.add(((ConstantExpression) child.getExpression()).getValue());
			}
			else if ("region".equals(child.getName()))
			{
				regions.add(raw(child.getFormatInfo(), "region name"));
			}
			// Every child is searched, so names nested anywhere in the template are found.
			collectNames(child, bookmarks, regions);
		}
	}

	/** Adds the names to the used ones; those used before get the template number appended. */
	private Map<String, String> unique(Set<String> names, Set<String> used)
	{
		Map<String, String> renamed = new HashMap<String, String>();
		for (String name : names)
		{
			// add is false for a name already used: if template 1 and template 2 both hold
			// "intro", template 2 maps it to intro_2, while new names stay unmapped and callers
			// fall back to them with getOrDefault.
			if (!used.add(name))
			{
				renamed.put(name, name + "_" + session.getTemplateNr());
			}
		}
		return renamed;
	}

	private static String driverClass(RPEOutputConfig config, String name) throws RPEException
	{
		for (RPEOutputDriver outputDriver : config.getOutputDrivers())
		{
			if (name.equals(raw(outputDriver, "name")))
			{
				return raw(outputDriver, "class");
			}
		}
		// No configured driver has the output's driver name.
		throw new RPEException(Messages.getInstance().getMessage("engine.output.error.nodriver", new String[] { name }));
	}

	private static Object create(String className) throws RPEException
	{
		try
		{
			return Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (InvocationTargetException e)
		{
			throw new RPEException(Messages.getInstance().getMessage("engine.output.error.create", new String[] { className, e.getCause().getMessage() }), e.getCause());
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			throw new RPEException(Messages.getInstance().getMessage("engine.output.error.create", new String[] { className, String.valueOf(e) }), e);
		}
	}

	private static String raw(RPEDocumentElement element, String name)
	{
		return PropertyUtils.getPropertyRawValue(element.getProperty(name), "");
	}

	private static String raw(Feature format, String name)
	{
		return PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(format, name), "");
	}
}

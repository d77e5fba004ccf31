package com.ibm.rational.rpe.engine.evaluator;

import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.ValueBuilder;
import com.ibm.rational.rpe.common.data.expression.ConstantExpression;
import com.ibm.rational.rpe.common.data.expression.DataExpression;
import com.ibm.rational.rpe.common.data.expression.DocumentPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.data.expression.ResultType;
import com.ibm.rational.rpe.common.data.expression.ScriptExpression;
import com.ibm.rational.rpe.common.data.expression.ScriptExpressionPart;
import com.ibm.rational.rpe.common.data.expression.StyledTextExpression;
import com.ibm.rational.rpe.common.data.expression.SystemPropertyExpression;
import com.ibm.rational.rpe.common.data.expression.VariableExpression;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.common.utils.DataExpressionUtils;
import com.ibm.rational.rpe.common.utils.DataExpressionUtils.DataType;
import com.ibm.rational.rpe.common.utils.ICU4JUtils;
import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.common.utils.XSDSchemaAccessImpl;
import com.ibm.rational.rpe.engine.core.executor.ext.TraceUtil;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.output.render.value.IValueRenderer;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;
import com.ibm.rational.rpe.engine.output.render.value.xhtml.XHTMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This is the basic evaluator implementation used by the business engine. It is reponsible for doing the actual
 * calculation of data value expressions.
 * 
 * The evaluator is configured with date, time and date/time output patterns, a locale for number conversion,
 * a template, the selected data and variables and provides a evaluate() method that does the actual evaluation
 * of data value expressions.
 */
public class SessionEvaluator implements IEvaluator {
	/**
	 * The tools object for locale specif (number conversion) and expression conversion issues.
	 */
	private class LocaleTools {
		/**
		 * The default date pattern: "yyyy-MM-dd".
		 */
		private final static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd"; //$NON-NLS-1$
		
		/**
		 * The default time pattern: "hh:mm:ss".
		 */
		private final static String DEFAULT_TIME_PATTERN = "hh:mm:ss"; //$NON-NLS-1$

		/**
		 * The default datetime pattern: "yyyy-MM-dd hh:mm:ss".
		 */
		private final static String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd hh:mm:ss"; //$NON-NLS-1$

		/**
		 * The locale to use.
		 */
		public ULocale locale = ULocale.getDefault();
		
		/**
		 * Format used for formatting integers in the configured locale.
		 */
		public NumberFormat nr_integer = null;
		
		/**
		 * Format used for formatting decimal numbers in the configured locale.
		 */
		public NumberFormat nr_double = null;
		
		/**
		 * Pairs of input (parse) and output formats used for date time conversion.
		 */
		public List<Pair<SimpleDateFormat, SimpleDateFormat>> df_dateTime = new ArrayList<Pair<SimpleDateFormat, SimpleDateFormat>>();

		/**
		 * The constructor.
		 * 
		 * @param locale The locale to set.
		 * @param outDatePatterns The output patterns to set.
		 */
		public LocaleTools(ULocale locale, String [] outDatePatterns) {
			this.locale = locale;
			
			// convert output pattern strings to patterns. If there are any exceptions while converting them
			// write a log message and use the default pattern
			SimpleDateFormat dateout = null, timeout = null, datetimeout = null;
			
			// The patterns array must hold exactly three entries: date, time and date/time. Any
			// other length, a null or empty entry, or a pattern that fails to build falls back to
			// the matching default. A failure also logs the bad and the default pattern.
			if (null != outDatePatterns && 3 == outDatePatterns.length && 
					(null != outDatePatterns[0] && 0 != outDatePatterns[0].length())) {
				try {
					dateout = new SimpleDateFormat(outDatePatterns[0], this.locale);
				} catch (Exception e) {
					dateout = null;
					
					RPELog.getInstance().logMessage("3023", new String [] { outDatePatterns[0], DEFAULT_DATE_PATTERN }, e, Messages.getInstance()); //$NON-NLS-1$
				}
			}
			
			if (null == dateout) {
				dateout = new SimpleDateFormat(DEFAULT_DATE_PATTERN, this.locale);
			}

			if (null != outDatePatterns && 3 == outDatePatterns.length && 
					(null != outDatePatterns[1] && 0 != outDatePatterns[1].length())) {
				try {	
					timeout = new SimpleDateFormat(outDatePatterns[1], this.locale);
				} catch (Exception e) {
					timeout = null;
					
					RPELog.getInstance().logMessage("3024", new String [] { outDatePatterns[1], DEFAULT_TIME_PATTERN }, e, Messages.getInstance()); //$NON-NLS-1$
				}
			}
			
			if (null == timeout) {
				timeout = new SimpleDateFormat(DEFAULT_TIME_PATTERN, this.locale);
			}
			
			if (null != outDatePatterns && 3 == outDatePatterns.length && 
					(null != outDatePatterns[2] && 0 != outDatePatterns[2].length())) {
				try {
					datetimeout = new SimpleDateFormat(outDatePatterns[2], this.locale);
				} catch (Exception e) {
					datetimeout = null;
					
					RPELog.getInstance().logMessage("3025", new String [] { outDatePatterns[2], DEFAULT_DATETIME_PATTERN }, e, Messages.getInstance()); //$NON-NLS-1$
				}
			}
			
			if (null == datetimeout) {
				datetimeout = new SimpleDateFormat(DEFAULT_DATETIME_PATTERN, this.locale);
			}
			
			
			// setup number formats
			this.nr_integer = NumberFormat.getIntegerInstance(locale);
			// Grouping is off, so 1234567 is written as "1234567" and not with locale separators.
			nr_integer.setGroupingUsed(false);
			
			this.nr_double = NumberFormat.getInstance(locale);
			// At most ten fraction digits are kept, and the locale sets the decimal sign, so 3.5
			// is written "3,5" in a German locale.
			nr_double.setMaximumFractionDigits(10);
			nr_double.setGroupingUsed(false);
			
			df_dateTime.clear();
			SimpleDateFormat sdfGMT1 = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'", new Locale("en-US")); //$NON-NLS-1$ //$NON-NLS-2$
			sdfGMT1.setTimeZone(TimeZone.getTimeZone("GMT_ID")); //$NON-NLS-1$
			
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(sdfGMT1, datetimeout));
			
			SimpleDateFormat sdfGMT2 = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'", new Locale("en-US")); //$NON-NLS-1$ //$NON-NLS-2$
			sdfGMT2.setTimeZone(TimeZone.getTimeZone("GMT_ID")); //$NON-NLS-1$
			
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(sdfGMT2, datetimeout));

			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssz", new Locale("en-US")), datetimeout)); //$NON-NLS-1$ //$NON-NLS-2$
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSSz", new Locale("en-US")), datetimeout)); //$NON-NLS-1$ //$NON-NLS-2$
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", new Locale("en-US")), datetimeout)); //$NON-NLS-1$ //$NON-NLS-2$
			// Order matters. DateFormat.parse(String) may stop before the end of the text, so
			// "yyyy-MM-dd" would also accept "2020-01-02T10:00:00" and drop the time. The longer
			// date/time patterns are therefore tried first, and the date-only and time-only ones
			// last.
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("yyyy-MM-dd", new Locale("en-US")), dateout)); //$NON-NLS-1$ //$NON-NLS-2$
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("yyyy.MM.dd", new Locale("en-US")), dateout)); //$NON-NLS-1$ //$NON-NLS-2$
			df_dateTime.add(new Pair<SimpleDateFormat, SimpleDateFormat>(new SimpleDateFormat("hh:mm:ss", new Locale("en-US")), timeout)); //$NON-NLS-1$ //$NON-NLS-2$
			
		}
	}

	/**
	 * The variables defined in the template.
	 */
	private List<TemplateVariable> variables = new ArrayList<TemplateVariable>();
	
	/**
	 * The document properties defined in the document.
	 */
	private List<Property> documentProperties = null;
	
	/**
	 * The value renderer manager used to render values in script expressions, or null.
	 */
	private ValueRendererManager valueRendererMgr = null;
	
	/**
	 * The expression tools for locale dependant conversion and parsing.
	 */
	private LocaleTools localeTools = new LocaleTools(ULocale.getDefault(), null);

	/**
	 * The replacement text for inputs that cannot be found.
	 */
	private String missingDataText = null;

	/**
	 * The tracing utility for debug mode.
	 */
	private TraceUtil trace = null;
	
	/**
	 * The static helper method to create an evaluation engine.
	 * 
	 * @return The new evaluation engine.
	 */
	public static SessionEvaluator createEngine(String script) {
		return new SessionEvaluator();
	}
	
	/**
	 * Configure the parse/output pattern for date/time parsing and the locale for number parsing.
	 * 
	 * @param locale An ULocale set by the user.
	 * @param patterns A simple array of output patterns for date, time and date/time values.
	 */
	public void configureLocaleSettings(ULocale locale, String [] patterns) {
		// This replaces all locale tools at once; a pattern not given here falls back to its
		// default and does not keep an earlier setting.
		localeTools = new LocaleTools(locale, patterns);
	}
	
	/**
	 * Set the replacement text if an input contains no data value.
	 * 
	 * @param missingDataText The text to insert. 
	 */
	public void setMissingDataText(String missingDataText) {
		this.missingDataText = missingDataText;
	}
	
	/**
	 * Set the variables of the template.
	 * @param variables The list of template variables.
	 */
	public void setVariables(List<TemplateVariable> variables) {
		this.variables = variables;
	}
	
	/**
	 * Set the properties of the output document.
	 * @param documentProperties The document properties.
	 */
	public void setDocumentProperties(List<Property> documentProperties) {
		this.documentProperties = documentProperties;
	}	

	/**
	 * Evaluate a data value expressions and return a solution value for the expression in the given context.
	 * @param expression The expression to evaluate.
	 * @param context The execution context to evaluate the expression in.
	 * @return The solution value for the expression or null.
	 * @throws RPEException If there is a problem with the expression or the context.
	 */
	public Value evaluate(IExpression expression, EvaluationContext context) throws RPEException {
		return evaluate(expression, context, true, null);
	}
		
	/**
	 * Evaluate a data value expressions and return a solution value for the expression in the given context.
	 * In case of a duplicate variable definition the assignment is used.
	 * @param expression The expression to evaluate.
	 * @param context The execution context to evaluate the expression in.
	 * @param useAssignments Passed on to the variable resolution.
	 * @return The solution value for the expression or null.
	 * @throws RPEException If there is a problem with the expression or the context.
	 */
	public Value evaluate(IExpression expression, EvaluationContext context, boolean useAssignments) throws RPEException {
		return evaluate(expression, context, useAssignments, null);
	}
	
	/**
	 * Helper used to check if an element holds XHTML.
	 */
	private XSDSchemaAccessImpl schemaHelper = new XSDSchemaAccessImpl();
	
	/**
	 * Evaluate a data value expressions and return a solution value for the expression in the given context.
	 * In case of a duplicate variable definition the assignment is used.
	 * @param expression The expression to evaluate.
	 * @param reportContext The execution context to evaluate the expression in.
	 * @param useAssignments Passed on to the variable resolution.
	 * @param fi Related FormatInfo dictating formatting output type.
	 * @return The solution value for the expression or null.
	 * @throws RPEException If there is a problem with the expression or the context.
	 */
	public Value evaluate(IExpression expression, EvaluationContext reportContext, boolean useAssignments, FormatInfo fi) throws RPEException {
		Value result = null;
		
		if (expression instanceof VariableExpression) { // variable expression
			VariableExpression varExp = (VariableExpression)expression;
			
			result = solveVariable(varExp.getName(), reportContext, useAssignments);
		} else if (expression instanceof StyledTextExpression) { // styled text
			StyledTextExpression styledExpr = (StyledTextExpression)expression;
		
			result = solveStyledText(styledExpr);
		} else if (expression instanceof ConstantExpression) { // constant expression (e.g. in a script snippet)  
			ConstantExpression constExp = (ConstantExpression)expression;
			
			// A constant expression is wrapped in an untagged value, and its text is taken as is.
			result = new Value("", constExp.getValue()); //$NON-NLS-1$
		} else if (expression instanceof DocumentPropertyExpression) { // document property
			DocumentPropertyExpression docprop = (DocumentPropertyExpression)expression;
			
			result = solveDocumentProperty(docprop.getName());
		} else if (expression instanceof SystemPropertyExpression) { // system property
			SystemPropertyExpression sysprop =  (SystemPropertyExpression)expression;
			
			result = solveSystemProperty(sysprop.getName());
		} else if (expression instanceof DataExpression) { // an expression that solves a data property
			DataExpression dataexp = (DataExpression)expression;
			
			result = solveDataExpression(dataexp.getQName(), dataexp.getContext(), reportContext, dataexp, fi);
			if (result != null && schemaHelper.isXHTML(dataexp.getElement())) {
				// clear white spaces in XHTML
				trimXHTML(result, null, null, 0);
				
				// remove brs
				discardBRs(result);
				
				// replace soft crs
				replaceSoftCRs(result, false);
			}
		} else if (expression instanceof ScriptExpression) { 
			// now the script snippet processing:
			// - solve all parts referenced by the script and pass them to the script code.
			// - parts without a value are passed with the tag <propertyname> as string
			ScriptExpression scriptExp = (ScriptExpression)expression;
			
			// now get the actual data expressions
			List<DataExpression> datarefs = scriptExp.getDataReferences();
			
			// Every script evaluation enters its own Rhino context and builds a fresh scope, so
			// values bound for one expression never leak into the next. The exit in the finally
			// block must stay paired with this enter, including when evaluation throws.
			Context cx = Context.enter();
			Scriptable scope = null;
			Object eval = null;
			
			try {
				// initialize a new scope for the evaluation
				scope = cx.initStandardObjects();
				
				// put the referenced values into the scripting engine first
				for (ScriptExpressionPart part : scriptExp.getParts()) {
					// solve the data element and get its value as Object
					Value value = null;
					
					if (part.isDocumentProperty()) {
						value = solveDocumentProperty(part.getName());
					} else if (part.isSystemProperty()) {
						value = solveSystemProperty(part.getName());
					} else if (part.isVariable()) {
						value = solveVariable(part.getName(), reportContext, useAssignments);
					} else if (part.isData()) {
						DataExpression dataexp = null;
						
						for (DataExpression exp : datarefs) {
							// The part takes the first data reference that matches both its
							// context and its qualified name. If none matches, dataexp stays null,
							// and the type and XHTML cleanup are resolved without an element.
							if (part.getContext().equals(exp.getContext()) && 
								part.getName().equals(exp.getQName())) {
								dataexp = exp;
								break;
							}
						}
						
						value = solveDataExpression(part.getName(), part.getContext(), reportContext, dataexp, fi);
						if (value != null && dataexp != null && schemaHelper.isXHTML(dataexp.getElement())) {
							// clear white spaces in XHTML
							trimXHTML(value, null, null, 0);
							
							// remove brs
							discardBRs(value);
							
							// replace soft crs
							replaceSoftCRs(value, false);
						}
					}
						
					if (value != null) {
						// if the value is not null then add it to the scripting engine. Replace spaces in 
						// the name, or use the alias if one is set
						String variableName = getVariableName(part.getName());
						
						// A non-blank alias replaces the underscored name completely.
						if (null != part.getAlias() && 0 != part.getAlias().trim().length()) {
							variableName = part.getAlias();
						}
						
						String rawVal = renderValueForScript(value);						
						Object wrappedOut = Context.javaToJS(rawVal, scope);
						ScriptableObject.putProperty(scope, variableName, wrappedOut);
					} else {
						// if the value is null then insert the standard unbound variable string
						String val = "<" + part.getName() + ">"; //$NON-NLS-1$ //$NON-NLS-2$
						Object wrappedOut = Context.javaToJS(val, scope);
						ScriptableObject.putProperty(scope, part.getName(), wrappedOut);
					}
				}
				
				// perform evaluation
				Object evalres = cx.evaluateString(scope, scriptExp.getCode(), "src1", 1, null); //$NON-NLS-1$
				// A null or undefined script result leaves the content null. A Rhino error instead
				// yields an empty string and a log entry. Only RhinoException is caught here.
				if (evalres != null && !evalres.equals(Context.getUndefinedValue())) {
					// Convert the result to a string.
					eval = Context.toString(evalres);
				}
			} catch (RhinoException e) {
				eval = "";
				
				RPELog.getInstance().logMessage("3022", null, e,  //$NON-NLS-1$
						Messages.getInstance());
			} finally {
				Context.exit();
			}
			
			result = new Value();
			result.setContent(eval);
		}			

		// handle result type
		return handleResultType(result, expression);
	}
		
	/**
	 * Create a raw string representation of the given expression value. Those values are used
	 * later on within the scripting engine to access those values.
	 * 
	 * @param value the value to transform to a string representation.
	 * @return A simple string representation of the value, or the raw value of the value element
	 * 			if there is no renderer manager
	 */
	private String renderValueForScript(Value value) {
		// Without a renderer manager, scripts see the raw value. With one, a value whose tag has
		// no renderer uses the default renderer.
		if (valueRendererMgr == null) {
			return value.getRawValue();
		}
		
		// get value renderer for value type, use default renderer as fallback
		IValueRenderer renderer = valueRendererMgr.getValueRenderer(value.getTag());
		if (renderer == null) {
			renderer = valueRendererMgr.getDefaultRenderer();
		}
		
		return renderer.render(value, valueRendererMgr);
	}
	
	/**
	 * Convert a result value according to the result type of the expression in the expected type.
	 * 
	 * @param value The result of the evaluation.
	 * @param expression The expression being evaluated.
	 * @return The result according to the result type.
	 */
	private Value handleResultType(Value value, IExpression expression) {
		ResultType type = expression.getResultType();
		// Result types auto and text, and null or empty values, pass through unchanged. Any result
		// type not handled below makes this method return null.
		if (type == ResultType.auto || type == ResultType.text) {
			return value;
		}
		
		if (value == null || value.getRawValue().length() == 0) {
			return value;
		}
		
		Value result = null;
		
		if (type == ResultType.date) {
			String pattern = expression.getProperty("pattern"); //$NON-NLS-1$
			String locale = expression.getProperty("locale"); //$NON-NLS-1$
			
			// A date result without a pattern on the expression keeps the original value. Currency
			// and number instead fall back to the value's own pattern and locale attributes.
			if (pattern == null || pattern.length() == 0) {
				return value;
			}
			
			result = ValueBuilder.buildDateValue(value.getRawValue(), pattern, locale);
		} else if (type == ResultType.currency) {
			String pattern = expression.getProperty("pattern"); //$NON-NLS-1$
			String locale = expression.getProperty("locale"); //$NON-NLS-1$
			
			if (pattern == null || pattern.length() == 0) {
				Property prop = PropertyUtils.findProperty(value.getAttributes(), "pattern"); //$NON-NLS-1$
				
				if (prop != null) {
					pattern = prop.getValue().getRawValue();
				}
			}
			
			if (locale == null || locale.length() == 0) {
				Property prop = PropertyUtils.findProperty(value.getAttributes(), "locale"); //$NON-NLS-1$
				
				if (prop != null) {
					locale = prop.getValue().getRawValue();
				}
			}
			
			result = ValueBuilder.buildCurrencyValue(value.getRawValue(), pattern, locale);
		} else if (type == ResultType.number) {
			String pattern = expression.getProperty("pattern"); //$NON-NLS-1$
			String locale = expression.getProperty("locale"); //$NON-NLS-1$
			
			if (pattern == null || pattern.length() == 0) {
				Property prop = PropertyUtils.findProperty(value.getAttributes(), "pattern"); //$NON-NLS-1$
				
				if (prop != null) {
					pattern = prop.getValue().getRawValue();
				}
			}
			
			if (locale == null || locale.length() == 0) {
				Property prop = PropertyUtils.findProperty(value.getAttributes(), "locale"); //$NON-NLS-1$
				
				if (prop != null) {
					locale = prop.getValue().getRawValue();
				}
			}
			
			result = ValueBuilder.buildNumberValue(value.getRawValue(), pattern, locale);
		}					
		
		return result;
	}

	/**
	 * Get the name of the variable for use in scripts. White spaces are replaced by underscores.
	 * 
	 * @param variable The variable.
	 * @return The name to use.
	 */
	private String getVariableName(String variable) {
		// This replaces only spaces; other characters that are not valid in a script identifier
		// are kept.
		return variable.replace(' ', '_');
	}
		
	/**
	 * Process the value and adjust it to the correct output formatting.
	 * @param value Value to process.
	 * @param type Data type of element underlying Value.
	 * @param fi Format info for overriding default output formatting.
	 * @return The processed Value as a new Value instance, or the given value if it is not converted.
	 */
	private Value processValueType(Value value, DataType type, FormatInfo fi) {
		// An element's value is a complex value whose text is in its one child value.
		Value text = value != null && value.getRawValue().length() == 0 && value.getValues().size() == 1 ? value.getValues().get(0) : value;
		if (text == null || text.getRawValue().length() == 0) {
			return value;
		}
		
		String rawValue = text.getRawValue();
		String newvalue = ""; //$NON-NLS-1$
		
		if (DataType.dt_integer == type) {
			try {
				// Raw integers must be plain Java long text. Text that is not, or that overflows
				// long, is logged and returned unchanged.
				long longval = Long.parseLong(rawValue);
				newvalue = localeTools.nr_integer.format(longval);
				return new Value("", newvalue); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				RPELog.getInstance().logMessage("3026", null, e,  //$NON-NLS-1$
						Messages.getInstance());
				return value;
			}
		} else if (DataType.dt_decimal == type) {
			try {
				double doubleval = Double.parseDouble(rawValue);
				newvalue = localeTools.nr_double.format(doubleval);
				return new Value("", newvalue); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				RPELog.getInstance().logMessage("3027", null, e,  //$NON-NLS-1$
						Messages.getInstance());
				return value;
			}
		} else if (DataType.dt_date == type || DataType.dt_time == type || DataType.dt_dateTime == type) {
			// Use a specific output date format if the format info defines one.
			SimpleDateFormat specificDF = null;
			if (null != fi) {
				Property prop = PropertyUtils.findPropertyDeep(fi, "date pattern"); //$NON-NLS-1$
				if (null != prop && null != prop.getValue()) {
					String patternstr = prop.getValue().getRawValue();
					if (null != patternstr && patternstr.trim().length() > 0) {
						// No locale is passed here, so the override pattern is applied in the
						// default locale, not the configured one.
						specificDF = new SimpleDateFormat(patternstr);
					}
				}
			}
			
			// iterate all possible date/time pattern to parse the value
			for (Pair<SimpleDateFormat, SimpleDateFormat> dfpair: localeTools.df_dateTime) {
				try {
					Date date = dfpair.getFirst().parse(rawValue);
					if (null != specificDF) {
						newvalue = specificDF.format(date);
					} else {
						// The first pattern in df_dateTime that parses the value wins. Its paired
						// output format decides whether a date, a time or a date/time is written,
						// unless the format info supplies its own date pattern.
						newvalue = dfpair.getSecond().format(date);
					}
					
					return new Value("", newvalue); //$NON-NLS-1$
				} catch (ParseException e) {
					// try the next pattern
				} catch (IllegalArgumentException e) {
					RPELog.getInstance().logMessage("3501",  //$NON-NLS-1$
							new String [] { null != e ? e.getLocalizedMessage() : ""}, null, //$NON-NLS-1$
							Messages.getInstance());
					return value;
				}
			}
			
			// no match found nothing to insert in this case
			RPELog.getInstance().logMessage("3028",  //$NON-NLS-1$
					new String [] { rawValue }, null, Messages.getInstance());
			
			return value;
		}
		
		return value;
	}
	
	/**
	 * Find a data property of an context entity instance in an evaluation context.
	 * @param name The full name (URI) of the property.
	 * @param context The name of the context entity.
	 * @param reportContext The evaluation context.
	 * @param dataexp DataExpression dictating what type of data will be returned.
	 * @param fi Format data describing the formatting type of the property value.
	 * @return An evaluated value.
	 */
	private Value solveDataExpression(String name, String context, EvaluationContext reportContext, DataExpression dataexp, FormatInfo fi) {
		// get the entity for the name
		Entity entity = reportContext.getEntity(context);
		// An unknown context entity yields null, not the missing-data text.
		if (entity == null) {
			return null;
		}
		DataType type = DataExpressionUtils.getExpressionType(dataexp);
		
		// get the actual value of the entity
		for (Property prop : entity.getProperties()) {
			// The first property whose name matches exactly decides the value; name comparison is
			// case-sensitive here.
			if (name.equals(prop.getName())) {
				Value origvalue = prop.getValue();
				
				return processValueType(origvalue, type, fi);
			}
		}

		if (isDebugMode()) {
			trace.trace("Could not find property <" + name + "> in context <" + context + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		// return the message if no value was found
		if (missingDataText == null) {
			return new Value("",  //$NON-NLS-1$
				Messages.getInstance().getMessage("engine.evaluator.not_found")); //$NON-NLS-1$
		} else {
			return new Value("", missingDataText); //$NON-NLS-1$
		}
	}

	/**
	 * Resolve the value of a variable. In case the variable is not defined in the variable context
	 * or in the template an empty value is returned.
	 * @param name The name of the variable.
	 * @param context The variable context to look into.
	 * @param useAssignments Not used; assignments are always checked first.
	 * @return The value of the variable or an empty value.
	 */
	public Value solveVariable(String name, EvaluationContext context, boolean useAssignments) {
		// check for assignments first
		Value val = context.getAssignment(name);
		if (val != null) {
			return val;
		}

		// and check for ordinary variables		
		for (TemplateVariable variable : variables) {
			// Template variable names match case-insensitively, unlike assignments and context
			// variables, which are looked up by the exact name.
			if (ICU4JUtils.equalsIgnoreCase(name, variable.getName())) {
				return variable.getValue();
			} 
		}
		
		// now check the internal variables
		String internal = context.getVariable(name);
		if (internal != null) {
			return new Value("", internal); //$NON-NLS-1$
		}
		
		// we also provide the tpe_ and rpe_ variables
		if (name.startsWith("tpe_") || name.startsWith("rpe_")) { //$NON-NLS-1$ //$NON-NLS-2$
			String innerName = name.substring(4);
			if (innerName.length() != 0) {
				internal = context.getVariable(innerName);
				if (internal != null) {
					return new Value("", internal); //$NON-NLS-1$
				}
			}
		}
				
		// we return the empty string in case of unresolved variableexpressions.
		return new Value("", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Search for the document property value.
	 * @param name The name of the document property.
	 * @return The raw value of the document property or null if there is no such property.
	 */
	private Value solveDocumentProperty(String name) {
		// now check the document properties
		for (Property property : documentProperties) {
			// Document property names are compared case-sensitively, and the returned value
			// carries only the raw text, not the property's tag or attributes.
			if (property.getName().equals(name)) {
				return new Value("", property.getValue().getRawValue()); //$NON-NLS-1$
			}
		}
		
		return null;
	}
	
	/**
	 * Look up the value of an environment variable.
	 * @param name The name of the environment variable.
	 * @return A value holding the environment variable's value.
	 */
	private Value solveSystemProperty(String name) {
		// Despite the name, this reads an environment variable. An unset variable gives a value
		// with null content.
		return new Value("", System.getenv(name)); //$NON-NLS-1$
	}
	
	/**
	 * This method is responsible for processing styled text expressions.
	 * 
	 * @param expr The expression to solve.
	 * @return The value the expression evaluates to.
	 */
	private Value solveStyledText(StyledTextExpression expr) {
		// Each range token becomes one child of this "styled" value. Styles nest in the fixed
		// order color span, strong, em, strike, u, whatever their order in the token.
		Value result = new Value("styled", null); //$NON-NLS-1$
		
		// tokenize the styled text expression
		Vector<String> tokens = tokenizeStyledText(expr.getValue());
		
		for (String token : tokens) {
			// Styles are detected by presence anywhere in the token, so the position of a tag
			// inside the range does not matter.
			boolean bold = token.contains("<strong>"); //$NON-NLS-1$
			boolean italic = token.contains("<i>"); //$NON-NLS-1$
			boolean strike = token.contains("<strike>"); //$NON-NLS-1$
			boolean underline = token.contains("<u>"); //$NON-NLS-1$

			String fontColor = ""; //$NON-NLS-1$
			
			// Only the first color tag is read. 8 is the length of `<color="` and 2 skips `">`, so
			// `<color="red">x` gives the color "red" and the text "x".
			int colorIndex = token.indexOf("<color=\""); //$NON-NLS-1$
			if (colorIndex > -1) {
				int colorEnd = token.indexOf("\">", colorIndex); //$NON-NLS-1$
				
				fontColor = token.substring(colorIndex + 8, colorEnd);
				
				token = token.substring(0, colorIndex) + token.substring(colorEnd + 2, token.length());
			}
			token = token.replace("</color>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			token = token.replace("<strong>", "");token = token.replace("<i>", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			token = token.replace("<u>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			token = token.replace("<strike>", "");token = token.replace("</strong>", "");token = token.replace("</i>", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			token = token.replace("</u>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			token = token.replace("</strike>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			Value curvalue = null;
			
			if (fontColor != null && fontColor.length() != 0) {
				Value val = new Value("span", null); //$NON-NLS-1$
				Property prop = new Property("style", new Value("", "color:" + fontColor)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				val.addAttribute(prop);
				if (curvalue == null) {
					curvalue = val;
					result.addValue(curvalue);
				}
			}

			if (bold) {
				Value val = new Value("strong", null); //$NON-NLS-1$
				if (curvalue == null) {
					curvalue = val;
					result.addValue(curvalue);
				} else {
					curvalue.addValue(val);
					curvalue = val;
				}
			}
			
			if (italic) {
				Value val = new Value("em", null); //$NON-NLS-1$
				if (curvalue == null) {
					curvalue = val;
					result.addValue(curvalue);
				} else {
					curvalue.addValue(val);
					curvalue = val;
				}
			}

			if (strike) {
				Value val = new Value("strike", null); //$NON-NLS-1$
				if (curvalue == null) {
					curvalue = val;
					result.addValue(curvalue);
				} else {
					curvalue.addValue(val);
					curvalue = val;
				}
			}
			
			if (underline) {
				Value val = new Value("u", null); //$NON-NLS-1$
				if (curvalue == null) {
					curvalue = val;
					result.addValue(curvalue);
				} else {
					curvalue.addValue(val);
					curvalue = val;
				}
			}
			
			// A token with no style still gets a span, so text is always attached to some element.
			if (curvalue == null) {
				curvalue = new Value("span", null); //$NON-NLS-1$
				
				result.addValue(curvalue);
			}			
			
			// split the text at <br> into text and br elements
			while (token.indexOf("<br>") != -1) { //$NON-NLS-1$
				int indexBR = token.indexOf("<br>"); //$NON-NLS-1$
				
				// A br at the very start adds no empty text element. For example, "a<br>b" gives
				// text "a", br, text "b", and "<br>b" gives br, text "b".
				if (indexBR > 0) {
					Value valText = new Value("text", token.substring(0, indexBR)); //$NON-NLS-1$
					curvalue.addValue(valText);
				}
				
				Value valBR = new Value("br", null); //$NON-NLS-1$
				curvalue.addValue(valBR);
				
				// 4 is the length of "<br>".
				token = token.substring(indexBR + 4, token.length());
			}
			
			if (token.length() > 0) {			
				Value val = new Value("text", token); //$NON-NLS-1$
				curvalue.addValue(val);
			}
		}
		
		return result;
	}

	/**
	 * Tokenize the above text to find the tokens between <range></range> tags.
	 * 
	 * @param inputString The part of the text with styled text info.
	 * @return A vector with the changed text.
	 */
	public Vector<String> tokenizeStyledText(String inputString) {
		Vector<String> tokens = new Vector<String>();
		
		// Only text between <range> and </range> is kept; anything outside a range is dropped.
		while (inputString.contains("<range>")) { //$NON-NLS-1$
			int rangeStart = inputString.indexOf("<range>"); //$NON-NLS-1$
			
			if (rangeStart > -1) {
				int rangeEnd = inputString.indexOf("</range>", rangeStart); //$NON-NLS-1$
				
				if (rangeEnd > rangeStart) {
					// 7 and 8 are the lengths of "<range>" and "</range>".
					String token = inputString.substring(rangeStart + 7, rangeEnd);
					// Unescaping happens before solveStyledText looks for styling tags, so tags
					// written in escaped form inside a range are recognized as styles.
					token = StringEscapeUtils.unescapeXml(token);
					
					tokens.add(token);
					inputString = inputString.substring(rangeEnd + 8, inputString.length());
				} else {
					// a range left open has no text to keep
					break;
				}												
			}
		}
		
		return tokens;
	}

	/**
	 * Set the renderer manager that should be used for rendering values inside of Script expressions, or null,
	 * if no value renderer should be used.
	 * 
	 * @param valueMgr the value renderer manager, or null
	 */
	public void setValueRendererManager(ValueRendererManager valueMgr) {
		valueRendererMgr = valueMgr;
	}
	
	/**
	 * Sets the trace utility to use for debugging.
	 * @param trace The trace Object or null if debug mode is off.
	 */
	public void setTrace(TraceUtil trace) {
		this.trace = trace;
	}
	
	/**
	 * Is the optional debug mode active?
	 * @return true if debug objects are available for logging debug information.
	 */
	private boolean isDebugMode() {		
		return trace != null;
	}
	
	/**
	 * Block elements.
	 */
    private static Map<String, String> blockElements = new HashMap<String, String>();
    static {
    	// Only the presence of a key matters; the "y" value is never read.
    	blockElements.put("p", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("table", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("tbody", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("thead", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("td", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("tr", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("blockquote", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("div", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("br", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("hr", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h1", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h2", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h3", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h4", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h5", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("h6", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("ul", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("ol", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("li", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("dl", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("dt", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("dd", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("pre", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    	blockElements.put("caption", "y"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    private final static String XHTML_BR = "br"; //$NON-NLS-1$
    private final static String XHTML_LI = "li"; //$NON-NLS-1$
    
    /**
     * Trim XHTML by removing white space.
     * @param value The input document.
     * @param parentTag The parent of the value.
     * @param preTag The previous tag type. Will be null if not exist.
     * @param index Current index of value.
     */
    private void trimXHTML(Value value, String parentTag, String preTag, int index) {    		
    	boolean isBlock = blockElements.containsKey(value.getTag());
    	
    	// Content is left untouched only when its direct parent is pre; deeper descendants of pre
    	// are still collapsed.
    	if (value.getContent() != null && 
    			(parentTag == null || !parentTag.equals("pre"))) { //$NON-NLS-1$
    		// Leading white space is stripped only for the first child of a block element, or for
    		// content that follows a br inside a block or span. Everywhere else runs of white
    		// space collapse to one space. For example, "  a \n b" as the first child of p becomes
    		// "a b".
    		if ((blockElements.containsKey(parentTag) && index == 0) || 
    				((blockElements.containsKey(parentTag) || 
    				(parentTag != null && parentTag.equalsIgnoreCase("span"))) && (preTag != null && preTag.equals(XHTML_BR)))) { //$NON-NLS-1$
    			// first child of a block element or following a <br>: drop leading white space
    			String content = value.getContent().toString();
    			content = content.replaceAll("^\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
    			content = content.replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
    			value.setContent(content);
    		} else {
    			// replace all \n and spaces with a single space
    			String content = value.getContent().toString();
    			content = content.replaceAll("\\s+", " "); //$NON-NLS-1$ //$NON-NLS-2$
    			value.setContent(content);
    		}
    	}
    	
    	int childindex = 0;
    	// trim all children
    	for (Value childval : value.getValues()) {
    		String preChildTag = null;
    		if (childindex > 0) {
    			preChildTag = value.getValues().get(childindex-1).getTag();
    		}
    		
    		trimXHTML(childval, value.getTag(), preChildTag, childindex);
    		childindex++;
    	}
    	// remove (trailing) empty text elements
    	Vector<Value> toremove = new Vector<Value>();
    	
    	// Empty text elements are collected here and removed after the loop, so the list is not
    	// modified while it is being iterated.
    	boolean previousIsBlock = isBlock;
    	Iterator<Value> it = value.getValues().iterator();
    	while (it.hasNext()) {
    		Value curval = it.next();
    		
    		// HashMap.containsKey(null) is false, so an element without a tag counts as non-block
    		// here.
    		if (blockElements.containsKey(curval.getTag())) {
    			previousIsBlock = true;
    		} else {
    			// text!
    			if (previousIsBlock) {
    				// remove if next is block
    				if (it.hasNext()) {
    					Value nextval = it.next();
    					
    					if (blockElements.containsKey(nextval.getTag())) {
    						// remove if empty, raw valued elements can exist (with empty content)
    						if (curval.getValues().size() == 0 && curval.getRawValue().trim().length() == 0) {
    							toremove.add(curval);    	
    						}
    						previousIsBlock = true;    						
    					} else {
    						previousIsBlock = false;
    					}
    				} else {
    					// remove if empty
						if (curval.getValues().size() == 0 && curval.getRawValue().trim().length() == 0) {
	    					toremove.add(curval);
						}
    				}
    			}
    		}    		
    	}
    	
    	value.getValues().removeAll(toremove);
    }
	
    /**
     * Discard empty paragraphs next to block level elements and trailing <br> elements in block elements.
     * @param value Current value to process.
     */
	private void discardBRs(Value value) {	
		// Children are cleaned first. A paragraph whose only content was an empty paragraph is
		// then itself empty and can be removed at this level.
		for (Value childval : value.getValues()) {
			discardBRs(childval);
		}

		List<Value> toRemove = null;
		
		// remove empty paragraphs and divs preceded or followed by a block level element
		boolean previousIsBlock = true;
		boolean nextIsBlock = false;
		for (int i=0;i<value.getValues().size();i++) {
			Value curval = value.getValues().get(i);
			String tag = (curval.getTag() != null) ? curval.getTag() : ""; //$NON-NLS-1$
			Value nextval = null;
			if (i+1 < value.getValues().size()) {
				nextval = value.getValues().get(i+1);
			}
			String nexttag = (nextval != null && nextval.getTag() != null) ? nextval.getTag() : ""; //$NON-NLS-1$
			nextIsBlock = nextval == null || XHTMLUtils.isBlockElement(nexttag);
			
			// is there an empty paragraph followed or preceded by a block level?
			boolean removeCurrent = false;
			if ((previousIsBlock || nextIsBlock) && (tag.equals("p") || tag.equals("div")) && //$NON-NLS-1$ //$NON-NLS-2$
					curval.getValues().size() == 0 && curval.getRawValue().trim().length() == 0) {
				removeCurrent = true;
			} 
			// A removed element leaves previousIsBlock unchanged, so a run of empty paragraphs
			// after a block is removed entirely. For example, table, p, p, text loses both p
			// elements.
			if (removeCurrent) {
				if (toRemove == null) {
					toRemove = new ArrayList<Value>();
				}
				toRemove.add(curval);
			} else {
				previousIsBlock = XHTMLUtils.isBlockElement(tag);
			}
		}
		
		// Removal is deferred until after the scan so the indexes used for the next-element lookup
		// stay valid.
		if (toRemove != null) {
			value.getValues().removeAll(toRemove);
		}
				
    	// now check block elements for final <br>
		Iterator<Value> it = value.getValues().iterator();
		while (it.hasNext()) {
			Value curval = it.next();
			// Only one trailing br is removed per block element. Beyond the block's own last
			// child, the code looks only one level deeper, into a non-block last child.
			if (blockElements.containsKey(curval.getTag()) && curval.getValues().size() > 0) {
				// check last child for <br>
				Value last = curval.getValues().get(curval.getValues().size()-1);
				if (last.getTag() != null && last.getTag().equals(XHTML_BR)) { 
					curval.getValues().remove(last);
				} else if (!blockElements.containsKey(last.getTag()) && last.getValues().size() > 0) {
					// also check last children if last is a text element.
					Value lastLast = last.getValues().get(last.getValues().size() - 1);
					
					if (lastLast.getTag() != null && lastLast.getTag().equals(XHTML_BR)) {
						last.getValues().remove(lastLast);
					}
				}
			}			
		}
	}    
	
	/**
	 * Mark <br> elements in html content as soft carriage returns.
	 * @param value Current value.
	 * @param replace Whether a list item has been entered on the way down.
	 */
	private void replaceSoftCRs(Value value, boolean replace) {
		if (value.getTag() != null && value.getTag().equals(XHTML_BR)) {
			value.addAttribute(new Property("soft CR", new Value("", "true"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (Iterator<Value> it = value.getValues().iterator(); it.hasNext();) {
			Value child = it.next();
			boolean islist = ((child.getTag() != null) && (child.getTag().equals(XHTML_LI)));
			// Once a list item has been entered, the flag stays true for its whole subtree. Every
			// br is marked, whatever the flag.
			replaceSoftCRs(child, replace ? replace : islist);
		}
	}

}

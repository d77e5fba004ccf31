package com.ibm.rational.rpe.engine.load.driver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.data.expression.IExpression;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.data.model.Entity;
import com.ibm.rational.rpe.engine.evaluator.EvaluationContext;
import com.ibm.rational.rpe.engine.evaluator.SessionEvaluator;
import com.ibm.rational.rpe.engine.output.render.value.DefaultValueRenderer;
import com.ibm.rational.rpe.engine.output.render.value.ValueRendererManager;

/**
 * Evaluates the filters of data queries on the instances a load driver reads.
 */
public class FilterEvaluator
{
	private SessionEvaluator evaluator = null;

	private FilterEvaluator(SessionEvaluator evaluator)
	{
		this.evaluator = evaluator;
	}

	public static FilterEvaluator createEngine(String script)
	{
		SessionEvaluator evaluator = SessionEvaluator.createEngine(script);
		ValueRendererManager renderers = new ValueRendererManager();
		renderers.setDefaultRenderer(new DefaultValueRenderer());
		evaluator.setValueRendererManager(renderers);
		return new FilterEvaluator(evaluator);
	}

	/**
	 * Makes the entity the instance of the query with this handle, as the filter reads it.
	 */
	public void setContext(EvaluationContext context, String handle, Entity entity)
	{
		context.setEntity(handle, entity);
	}

	/**
	 * @return true if the filter yields "true" (the template variables are those of the context).
	 */
	public boolean evaluate(IExpression filter, EvaluationContext context) throws RPEException
	{
		evaluator.setVariables(context.getTemplateVariables());
		Value result = evaluator.evaluate(filter, context);
		return result != null && "true".equals(result.getRawValue()); //$NON-NLS-1$
	}

	/**
	 * @return the native filter with each ${name} replaced by the value of that variable
	 */
	public String evaluateVariableFilter(String nativeFilter, EvaluationContext context)
	{
		evaluator.setVariables(context.getTemplateVariables());
		Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(nativeFilter); //$NON-NLS-1$
		StringBuffer result = new StringBuffer();
		while (m.find())
		{
			m.appendReplacement(result, Matcher.quoteReplacement(
					evaluator.solveVariable(m.group(1), context, true).getRawValue()));
		}
		m.appendTail(result);
		return result.toString();
	}
}

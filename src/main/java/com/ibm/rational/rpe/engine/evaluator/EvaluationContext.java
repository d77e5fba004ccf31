package com.ibm.rational.rpe.engine.evaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.template.model.TemplateVariable;
import com.ibm.rational.rpe.engine.data.model.Entity;

/**
 * What an expression is evaluated against: the current entity of each query handle, the values
 * assigned to variables during the run, the run's internal variables and the template variables.
 */
public class EvaluationContext
{
	private Map<String, Entity> entities = new HashMap<String, Entity>();
	private Map<String, Value> assignments = new HashMap<String, Value>();
	private Map<String, String> variables = new HashMap<String, String>();
	private List<TemplateVariable> templateVariables = new ArrayList<TemplateVariable>();

	public Entity getEntity(String handle)
	{
		return entities.get(handle);
	}

	public void setEntity(String handle, Entity entity)
	{
		entities.put(handle, entity);
	}

	public Value getAssignment(String name)
	{
		return assignments.get(name);
	}

	public Map<String, Value> getAssignments()
	{
		return assignments;
	}

	public String getVariable(String name)
	{
		return variables.get(name);
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	public List<TemplateVariable> getTemplateVariables()
	{
		return templateVariables;
	}

	public void setTemplateVariables(List<TemplateVariable> templateVariables)
	{
		this.templateVariables = templateVariables;
	}
}

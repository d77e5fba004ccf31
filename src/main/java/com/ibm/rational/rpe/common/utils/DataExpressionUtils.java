package com.ibm.rational.rpe.common.utils;

import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;

import com.ibm.rational.rpe.common.data.expression.DataExpression;

/**
 * Finds the kind of data a data expression refers to from its schema declaration.
 */
public class DataExpressionUtils
{
	public enum DataType
	{
		dt_string, dt_integer, dt_decimal, dt_date, dt_time, dt_dateTime
	}

	/**
	 * Walks the simple type of the expression's attribute or element (or the simple content of
	 * its complex type) up to the XML Schema built-in type it derives from.
	 * @param expression The expression, or null.
	 * @return The data type; dt_string if there is no declaration or the type is none of the others.
	 */
	public static DataType getExpressionType(DataExpression expression)
	{
		XSDTypeDefinition type = null;
		if (expression != null && expression.getAttribute() != null)
		{
			type = expression.getAttribute().getResolvedAttributeDeclaration().getTypeDefinition();
		}
		else if (expression != null && expression.getElement() != null)
		{
			type = expression.getElement().getResolvedElementDeclaration().getTypeDefinition();
			if (type instanceof XSDComplexTypeDefinition)
			{
				type = ((XSDComplexTypeDefinition) type).getSimpleType();
			}
		}
		while (type != null)
		{
			if (XSDConstants.isSchemaForSchemaNamespace(type.getTargetNamespace()))
			{
				String name = type.getName();
				if ("integer".equals(name)) //$NON-NLS-1$
				{
					return DataType.dt_integer;
				}
				if ("decimal".equals(name) || "double".equals(name) || "float".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					return DataType.dt_decimal;
				}
				if ("date".equals(name)) //$NON-NLS-1$
				{
					return DataType.dt_date;
				}
				if ("time".equals(name)) //$NON-NLS-1$
				{
					return DataType.dt_time;
				}
				if ("dateTime".equals(name)) //$NON-NLS-1$
				{
					return DataType.dt_dateTime;
				}
			}
			XSDTypeDefinition base = type.getBaseType();
			type = (base == type) ? null : base;
		}
		return DataType.dt_string;
	}
}

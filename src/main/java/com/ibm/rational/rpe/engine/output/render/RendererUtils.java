package com.ibm.rational.rpe.engine.output.render;

import com.ibm.rational.rpe.api.docspec.RPEMetadata;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.log.RPELog;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.template.model.FormatInfo;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.PropertyUtils;
import com.ibm.rational.rpe.common.utils.URLDataProvider;

import java.net.URI;

/**
 * Property look-up and resource download shared by the renderers.
 */
public class RendererUtils
{
	/** The format's property when it has a value, else for scope "global" the metadata's one. */
	public static Property getProperty(FormatInfo format, RPEMetadata metadata, String name, String scope)
	{
		Property property = PropertyUtils.findPropertyDeep(format, name);
		if (PropertyUtils.getPropertyRawValue(property, "").length() > 0)
		{
			return property;
		}
		if ("global".equals(scope) && metadata != null && metadata.getProperty(name) != null)
		{
			return metadata.getProperty(name);
		}
		return property;
	}

	/**
	 * Caches the resource the token's value names, with the credential of its source context;
	 * a relative name is retried against the source URI. Returns the local path, or the value
	 * itself when it could not be had.
	 */
	public static String downloadArtifact(RenderToken token, URLDataProvider provider)
	{
		String location = token.getValue().getRawValue();
		Feature context = token.getSourceContext();
		Credential credential = new Credential(contextValue(context, "username"), contextValue(context, "password"), contextValue(context, "cookies"));
		try
		{
			return provider.cacheResource(location, credential);
		}
		catch (Exception e)
		{
			String base = contextValue(context, "URI");
			if (base.length() > 0)
			{
				try
				{
					return provider.cacheResource(new URI(base).resolve(location).normalize().toString(), credential);
				}
				catch (Exception retry)
				{
					// logged below with the first failure
				}
			}
			RPELog.getInstance().logMessage("3074", new String[] {location}, e, Messages.getInstance());
			return location;
		}
	}

	/** Sets target's property (added when missing) to the value of source's property. */
	public static void copyProperty(FormatInfo target, Feature source, String name)
	{
		String value = PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(source, name), "");
		Property property = PropertyUtils.findPropertyDeep(target, name);
		if (property == null)
		{
			target.addProperty(PropertyUtils.makeProperty(name, "", value));
		}
		else
		{
			property.setValue(new Value("", value));
		}
	}

	private static String contextValue(Feature context, String name)
	{
		return context == null ? "" : PropertyUtils.getPropertyRawValue(PropertyUtils.findPropertyDeep(context, name), "");
	}
}

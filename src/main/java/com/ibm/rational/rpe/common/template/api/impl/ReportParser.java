/*
 * Reads a feature file with StAX in one pass and builds the Feature tree as it goes. A stack
 * tracks the open features, while the current property and value stay in locals until their end
 * tags. Text is collected only while a value is open. initDriver must run first to set the URI and
 * the expected schema type. parseFeatureFile then requires a root and, when a type was given,
 * checks that the root's tag matches it.
 */
package com.ibm.rational.rpe.common.template.api.impl;

import java.io.InputStream;
import java.net.URI;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.rational.rpe.common.config.RPEConfigConstants;
import com.ibm.rational.rpe.common.data.Feature;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Reads a feature file (the configuration, a document specification) into a Feature tree.
 * The form, which DocumentSpecificationWriter writes:
 * <pre>
 * &lt;feature tag="Config"&gt;
 *   &lt;feature tag="Registered Output Drivers"&gt;
 *     &lt;property name="path" tag="" type="password" required="true" editable="false" visible="false"&gt;
 *       &lt;value tag="date"&gt;raw text&lt;/value&gt;
 *     &lt;/property&gt;
 *   &lt;/feature&gt;
 * &lt;/feature&gt;
 * </pre>
 * The flags default to required false, editable and visible true; a property with no value
 * element has a null value. The root's tag is "Config" or "Report" by the schema type.
 */
public class ReportParser
{
	public static final String FEATURE = "feature";
	public static final String PROPERTY = "property";
	public static final String VALUE = "value";

	private URI uri = null;
	private RPEConfigConstants.schemaType type = null;

	/**
	 * @param type the schema the file complies with, or null to accept any root tag
	 */
	public void initDriver(URI uri, RPEConfigConstants.schemaType type) throws RPEException
	{
		// A null URI is rejected here, so parseFeatureFile can use it without a check.
		if (uri == null)
		{
			throw new RPEException(Messages.getInstance().getMessage("template.parse.error.no_file"));
		}
		this.uri = uri;
		this.type = type;
	}

	public Feature parseFeatureFile() throws RPEException
	{
		Feature root = null;
		// The top of the stack is the innermost open feature; the first feature pushed becomes the
		// root, and later ones are attached to the top.
		Stack<Feature> features = new Stack<Feature>();
		Property property = null;
		Value value = null;
		StringBuilder text = new StringBuilder();
		try (InputStream in = uri.toURL().openStream())
		{
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
			while (reader.hasNext())
			{
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT)
				{
					String name = reader.getLocalName();
					if (name.equals(FEATURE))
					{
						Feature feature = new Feature(null, reader.getAttributeValue(null, "tag"));
						if (features.isEmpty())
						{
							root = feature;
						}
						else
						{
							features.peek().addFeature(feature);
						}
						features.push(feature);
					}
					else if (name.equals(PROPERTY) && !features.isEmpty())
					{
						// The flag attributes are compared exactly and case-sensitively: "TRUE"
						// leaves required false, and "FALSE" leaves editable and visible true.
						property = new Property(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "tag"), null);
						property.setType(reader.getAttributeValue(null, "type"));
						property.setRequired("true".equals(reader.getAttributeValue(null, "required")));
						property.setEditable(!"false".equals(reader.getAttributeValue(null, "editable")));
						property.setVisible(!"false".equals(reader.getAttributeValue(null, "visible")));
						// The property is attached at once, so it stays in the tree even when no
						// value element follows.
						features.peek().addProperty(property);
					}
					else if (name.equals(VALUE) && property != null)
					{
						value = new Value(reader.getAttributeValue(null, "tag"), null);
						// The buffer is cleared so text from an earlier value never leaks in; the
						// content is set only at the end tag.
						text.setLength(0);
					}
					else
					{
						// Any other start tag ends parsing with an exception, including a property
						// with no open feature, a value with no open property and any element
						// nested in a value.
						throw new RPEException(Messages.getInstance().getMessage("template.parse.error.unexpected_element", new String[] { name, uri.toString() }));
					}
				}
				else if (value != null && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA))
				{
					// A value's text may arrive as several CHARACTERS and CDATA events, which are
					// joined here in order.
					text.append(reader.getText());
				}
				else if (event == XMLStreamConstants.END_ELEMENT)
				{
					String name = reader.getLocalName();
					if (name.equals(FEATURE))
					{
						// Popping leaves root untouched, so it still holds the outermost feature
						// once the stack is empty.
						features.pop();
					}
					else if (name.equals(PROPERTY))
					{
						// Cleared so that a value element after this property's end tag is
						// rejected as unexpected.
						property = null;
					}
					else if (name.equals(VALUE))
					{
						// The value gets its content only after all of its text events and is then
						// handed to the open property.
						value.setContent(text.toString());
						property.setValue(value);
						value = null;
					}
				}
			}
			reader.close();
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(Messages.getInstance().getMessage("template.parse.error.read", new String[] { uri.toString(), e.getMessage() }), e);
		}
		catch (java.io.IOException e)
		{
			// Both kinds of read failure are wrapped with the URI and the underlying message.
			throw new RPEException(Messages.getInstance().getMessage("template.parse.error.read", new String[] { uri.toString(), e.getMessage() }), e);
		}
		// Any type other than CONFIG, including null, gives "Report"; the comparison below runs
		// only when a type was given.
		String expected = type == RPEConfigConstants.schemaType.CONFIG ? "Config" : "Report";
		// A file with no feature element leaves root null and is rejected whatever the type.
		if (root == null || (type != null && !expected.equals(root.getTag())))
		{
			// With no type given, the message names the expected root as "feature".
			throw new RPEException(Messages.getInstance().getMessage("template.parse.error.root", new String[] { uri.toString(), type == null ? "feature" : expected }));
		}
		return root;
	}
}

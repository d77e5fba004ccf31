/*
 * Serializes a document specification into an XML feature file by acting as a visitor:
 * RPEDocumentSpecification.accept drives the begin and end callbacks, and each callback opens or
 * closes a feature element on a StAX writer. A depth counter, raised by begin and lowered by end,
 * sets the tabs written before every element. Grouping elements such as Output, Log, Templates,
 * Data sources and Template variables have no node of their own. The sections array opens one
 * lazily when its first child arrives and closes it when a child of another kind or the parent's
 * end comes. The end of the document closes the file, so an instance serves a single traversal.
 */
package com.ibm.rational.rpe.api.docspec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ibm.rational.rpe.api.docspec.visitor.DocumentSpecificationVisitor;
import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.Value;
import com.ibm.rational.rpe.common.resources.Messages;
import com.ibm.rational.rpe.common.utils.FileUtils;
import com.ibm.rational.rpe.common.utils.RPEException;

/**
 * Writes a document specification (.dsx) in the feature form that ReportParser reads:
 * Report->Runtime->{Metadata, Output->Target, Log->Destination,
 * Templates->Template->{Data sources->Source, Template variables->Variable}}. The file is
 * flushed and closed when the traversal of the specification ends.
 */
public class DocumentSpecificationWriter implements DocumentSpecificationVisitor
{
	/**
	 * Kept beside the writer so the file can be closed at the end, because closing an
	 * XMLStreamWriter does not close the stream it wraps.
	 */
	private OutputStream stream = null;
	private XMLStreamWriter writer = null;
	/**
	 * Number of feature elements open; it is also the number of tabs written before the next line.
	 */
	private int depth = 0;

	/**
	 * The section open at the runtime level (Output, Log, Templates) and at the template level
	 * (Data sources, Template variables), or null.
	 */
	private String[] sections = new String[2];

	/**
	 * Expects a file URI such as File.toURI gives, not a plain path. Any failure, whether parsing
	 * the URI, creating the folders or opening the file, is rethrown as an RPEException that names
	 * the URI.
	 */
	public DocumentSpecificationWriter(String fileUri) throws RPEException
	{
		try
		{
			File file = new File(new URI(fileUri));
			// Parent folders are made first so that FileOutputStream can open a file in a folder
			// that does not exist yet.
			FileUtils.createFileParent(file.getAbsolutePath());
			stream = new FileOutputStream(file);
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
		}
		catch (Exception e)
		{
			throw new RPEException(Messages.getInstance().getMessage("docspec.write.error", new String[] { fileUri }), e);
		}
	}

	private void begin(String tag) throws XMLStreamException
	{
		indent();
		writer.writeStartElement("feature");
		writer.writeAttribute("tag", tag);
		depth++;
	}

	/**
	 * Depth is lowered before indenting so the closing tag lines up with its start tag.
	 */
	private void end() throws XMLStreamException
	{
		depth--;
		indent();
		writer.writeEndElement();
	}

	private void indent() throws XMLStreamException
	{
		writer.writeCharacters("\n");
		for (int i = 0; i < depth; i++)
		{
			writer.writeCharacters("\t");
		}
	}

	/**
	 * Opens the section of the given tag at the level, closing the one open there before;
	 * a null tag only closes.
	 */
	private void section(int level, String tag) throws XMLStreamException
	{
		// When the tag is already open, nothing changes. For example, two outputs in a row: the
		// first opens Output, the second finds Output open and adds its Target inside it, and a
		// following log closes Output and opens Log.
		if (tag != null && tag.equals(sections[level]))
		{
			return;
		}
		// The previous section at this level must close first, or a Log section would nest inside
		// Output.
		if (sections[level] != null)
		{
			end();
		}
		sections[level] = tag;
		if (tag != null)
		{
			begin(tag);
		}
	}

	/**
	 * Leaves the element open after its properties so that child sections written later land
	 * inside it; the matching end visit closes it through endElement.
	 */
	private void writeElement(String tag, RPEDocumentElement element) throws RPEException
	{
		try
		{
			begin(tag);
			for (String name : element.getProperties())
			{
				writeProperty(element.getProperty(name));
			}
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
	}

	private void writeProperty(Property property) throws XMLStreamException
	{
		indent();
		writer.writeStartElement("property");
		writer.writeAttribute("name", property.getName());
		if (property.getTag() != null)
		{
			writer.writeAttribute("tag", property.getTag());
		}
		if (property.getType() != null)
		{
			writer.writeAttribute("type", property.getType());
		}
		// Flags are written only when they differ from Property's defaults (required false,
		// editable and visible true), so a property with default flags gets none of these
		// attributes.
		if (property.isRequired())
		{
			writer.writeAttribute("required", "true");
		}
		if (!property.isEditable())
		{
			writer.writeAttribute("editable", "false");
		}
		if (!property.isVisible())
		{
			writer.writeAttribute("visible", "false");
		}
		Value value = property.getValue();
		// A null value writes a bare property element with no value child.
		if (value != null)
		{
			writer.writeStartElement("value");
			if (value.getTag() != null)
			{
				writer.writeAttribute("tag", value.getTag());
			}
			writer.writeCharacters(value.getRawValue());
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	private void endElement() throws RPEException
	{
		try
		{
			end();
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
	}

	private void openSection(int level, String tag) throws RPEException
	{
		try
		{
			section(level, tag);
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
	}

	public void beginVisitDocumentSpecification(RPEDocumentSpecification docSpec) throws RPEException
	{
		try
		{
			// The XML declaration comes before the root Report element.
			writer.writeStartDocument("UTF-8", "1.0");
			begin("Report");
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
	}

	public void endVisitDocumentSpecification(RPEDocumentSpecification docSpec) throws RPEException
	{
		try
		{
			// Closes Report, then the document. The flush pushes buffered output into the stream
			// before both are closed.
			end();
			writer.writeCharacters("\n");
			writer.writeEndDocument();
			writer.flush();
			writer.close();
			stream.close();
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
		catch (IOException e)
		{
			throw new RPEException(e);
		}
	}

	public void beginVisitRuntime(RPERuntime runtime) throws RPEException
	{
		try
		{
			begin("Runtime");
		}
		catch (XMLStreamException e)
		{
			throw new RPEException(e);
		}
	}

	public void endVisitRuntime(RPERuntime runtime) throws RPEException
	{
		// Closes whichever runtime-level section is still open (Output, Log or Templates) before
		// Runtime itself ends.
		openSection(0, null);
		endElement();
	}

	public void beginVisitMetadata(RPEMetadata metadata) throws RPEException
	{
		// Metadata sits directly under Runtime, so any open section is closed first. RPERuntime
		// visits metadata first, so normally none is open.
		openSection(0, null);
		writeElement("Metadata", metadata);
	}

	public void endVisitMetadata(RPEMetadata metadata) throws RPEException
	{
		endElement();
	}

	public void beginVisitOutput(RPEOutput output) throws RPEException
	{
		openSection(0, "Output");
		writeElement("Target", output);
	}

	public void endVisitOutput(RPEOutput output) throws RPEException
	{
		endElement();
	}

	public void beginVisitLogging(RPELogging logging) throws RPEException
	{
		openSection(0, "Log");
		writeElement("Destination", logging);
	}

	public void endVisitLogging(RPELogging logging) throws RPEException
	{
		endElement();
	}

	public void beginVisitTemplate(RPETemplate template) throws RPEException
	{
		openSection(0, "Templates");
		writeElement("Template", template);
	}

	public void endVisitTemplate(RPETemplate template) throws RPEException
	{
		// Closes Data sources or Template variables left open by this template's children, and
		// resets that level to null so the next template starts its own sections.
		openSection(1, null);
		endElement();
	}

	public void beginVisitDataSource(RPEDataSource ds) throws RPEException
	{
		// RPETemplate visits all data sources before any variable, so Data sources is closed when
		// the first variable opens Template variables.
		openSection(1, "Data sources");
		writeElement("Source", ds);
	}

	public void endVisitDataSource(RPEDataSource ds) throws RPEException
	{
		endElement();
	}

	public void beginVisitVariable(RPEVariable variable) throws RPEException
	{
		openSection(1, "Template variables");
		writeElement("Variable", variable);
	}

	public void endVisitVariable(RPEVariable variable) throws RPEException
	{
		endElement();
	}
}

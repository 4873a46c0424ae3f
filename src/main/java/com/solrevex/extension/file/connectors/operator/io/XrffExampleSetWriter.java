/*
 * Builds the whole XRFF document in memory as a DOM tree, with dataset holding header/attributes
 * and body/instances, then serializes it indented and UTF-8 encoded into the file. The header
 * walks attribute roles so it can mark the label, and the body writes one value element per
 * attribute for each example. Any failure while building or writing becomes user error 303 naming
 * the file.
 */
package com.solrevex.extension.file.connectors.operator.io;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

/**
 * Writes an example set to an XRFF file: a dataset with a header of attributes (numeric, date or nominal with
 * labels; the label attribute marked as class) and a body of instances, "?" for a missing value.
 */
public class XrffExampleSetWriter extends AbstractWriter<ExampleSet> {

	public static final String PARAMETER_EXAMPLE_SET_FILE = "example_set_file";

	public XrffExampleSetWriter(OperatorDescription description) {
		super(description, ExampleSet.class);
	}

	@Override
	public ExampleSet write(ExampleSet exampleSet) throws OperatorException {
		File file = getParameterAsFile(PARAMETER_EXAMPLE_SET_FILE, true);
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element dataset = document.createElement("dataset");
			dataset.setAttribute("name", getName());
			document.appendChild(dataset);
			// The nested append calls create dataset/header/attributes and keep only the innermost
			// element, which receives the attribute declarations.
			Element attributes = append(document, append(document, dataset, "header"), "attributes");
			for (Iterator<AttributeRole> i = exampleSet.getAttributes().allAttributeRoles(); i.hasNext();) {
				AttributeRole role = i.next();
				Attribute attribute = role.getAttribute();
				Element element = append(document, attributes, "attribute");
				element.setAttribute("name", attribute.getName());
				// Only the role whose special name is label gets class=yes. Written this way, the
				// comparison also holds when the special name is null.
				if ("label".equals(role.getSpecialName())) {
					element.setAttribute("class", "yes");
				}
				// Numerical wins over date-time, and anything else is nominal, with one label
				// element per value of its mapping, in mapping order.
				if (attribute.isNumerical()) {
					element.setAttribute("type", "numeric");
				} else if (attribute.isDateTime()) {
					element.setAttribute("type", "date");
				} else {
					element.setAttribute("type", "nominal");
					Element labels = append(document, element, "labels");
					for (String value : attribute.getMapping().getValues()) {
						append(document, labels, "label").setTextContent(value);
					}
				}
			}
			Element instances = append(document, append(document, dataset, "body"), "instances");
			for (Example example : exampleSet) {
				Element instance = append(document, instances, "instance");
				for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
					// Each value is the attribute's string form from getValueAsString, walked in
					// allAttributes order.
					append(document, instance, "value").setTextContent(example.getValueAsString(i.next()));
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new UserError(this, e, 303, file, e.getMessage());
		}
		return exampleSet;
	}

	/**
	 * Creates the child in the given document, appends it as the parent's last child and returns
	 * the child so that calls can be nested.
	 */
	private static Element append(Document document, Element parent, String name) {
		Element element = document.createElement(name);
		parent.appendChild(element);
		return element;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_EXAMPLE_SET_FILE, "The XRFF file to write the example set to.", "xrff", false));
		return types;
	}
}

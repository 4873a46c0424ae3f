// Stand-in for the SolreVex Studio core: XML documents parsed from text, built from tags with text contents, and written
// to a stream.
package com.solrevex.io.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.solrevex.tools.XMLException;

public class XMLTools {

	private XMLTools() {}

	public static Document parse(String string) throws SAXException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(string)));
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	public static Document parse(InputStream in) throws IOException, SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/** A new empty document, or null where no document builder can be made. */
	public static Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			return null;
		}
	}

	/** Adds a child element of the tag name and returns it. */
	public static Element addTag(Element parent, String tagName) {
		Element element = parent.getOwnerDocument().createElement(tagName);
		parent.appendChild(element);
		return element;
	}

	/** Sets the text of the first child element of the tag name, adding that element where there is none. */
	public static void setTagContents(Element parent, String tagName, String value) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(child.getNodeName())) {
				child.setTextContent(value);
				return;
			}
		}
		addTag(parent, tagName).setTextContent(value);
	}

	public static Document parse(java.io.File file) throws SAXException, IOException {
		try (InputStream in = new java.io.FileInputStream(file)) {
			return parse(in);
		}
	}

	/** The text of the first child element of the tag name, or null where there is none. */
	public static String getTagContents(Element parent, String tagName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** Writes the document to the file in the charset. */
	public static void stream(Document document, java.io.File file, Charset charset) throws XMLException {
		try (OutputStream out = new java.io.FileOutputStream(file)) {
			stream(document, out, charset);
		} catch (IOException e) {
			throw new XMLException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	/** Writes the document to the stream in the charset; the stream stays open. */
	public static void stream(Document document, OutputStream out, Charset charset) throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new XMLException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	/** The tag's text; a missing tag is an XMLException where required, else null. */
	public static String getTagContents(Element parent, String tagName, boolean required) throws com.solrevex.tools.XMLException {
		String contents = getTagContents(parent, tagName);
		if (contents == null && required) {
			throw new com.solrevex.tools.XMLException("Missing tag <" + tagName + "> in <" + parent.getTagName() + ">.");
		}
		return contents;
	}

	/** The tag's text, or the default where the tag is missing. */
	public static String getTagContents(Element parent, String tagName, String defaultValue) {
		String contents = getTagContents(parent, tagName);
		return contents == null ? defaultValue : contents;
	}

	/** The element's child elements. */
	public static java.util.List<Element> getChildElements(Element parent) {
		java.util.List<Element> children = new java.util.ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add((Element) child);
			}
		}
		return children;
	}
}

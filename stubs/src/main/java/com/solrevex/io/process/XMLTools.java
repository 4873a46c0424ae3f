// Stand-in for the SolreVex Studio core: parses XML text into a DOM document.
package com.solrevex.io.process;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XMLTools {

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
}

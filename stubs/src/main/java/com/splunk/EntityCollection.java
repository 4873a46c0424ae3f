// Stand-in for com.splunk, which no registry serves: the stanzas of one configuration file, each read from the server when asked for.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EntityCollection {

	private final Service service;

	private final String path;

	EntityCollection(Service service, String path) {
		this.service = service;
		this.path = path;
	}

	/** The keys of the stanza, read from the dictionary in the content of its Atom entry. */
	public Entity get(String name) {
		try (InputStream in = service.send("GET", path + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8), null)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			NodeList contents = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "content");
			if (contents.getLength() == 0) {
				return null;
			}
			Entity entity = new Entity();
			for (Node dict = contents.item(0).getFirstChild(); dict != null; dict = dict.getNextSibling()) {
				if ("dict".equals(dict.getLocalName())) {
					for (Node key = dict.getFirstChild(); key != null; key = key.getNextSibling()) {
						if ("key".equals(key.getLocalName())) {
							entity.put(((Element) key).getAttribute("name"), key.getTextContent().trim());
						}
					}
				}
			}
			return entity;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new SplunkException(0, "Unreadable response for " + name + ": " + e.getMessage());
		}
	}
}

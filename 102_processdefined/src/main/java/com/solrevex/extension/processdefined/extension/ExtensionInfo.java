/*
 * Keeps the ten settings of the last custom extension and saves them to, or loads them from, one
 * XML file in this extension's plugin folder. The full constructor fills all fields for store(),
 * while the empty constructor leaves them unset until reload() reads the file. Both methods use
 * getFile() for the path, and the tag names in createXml() must match those read in reload(), or a
 * value saved under one name comes back as an empty string.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.io.process.XMLImporter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.XMLException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Stores the previously used extension settings.
 */
class ExtensionInfo {

	private static final Logger LOGGER = Logger.getLogger(ExtensionInfo.class.getName());

	private String name;
	private String vendor;
	private String homepage;
	private String folder;
	private String ioobjectsFolder;
	private String color;
	private String versionNumber;
	private String optionalJars;
	/**
	 * Written to the file as the text "true" or "false", since every other setting is stored as a
	 * string tag.
	 */
	private boolean calculateDependencies;
	private String icon;


	/**
	 * Creates an ExtensionInfo object.
	 */
	ExtensionInfo(String name, String vendor, String homepage, String folder, String ioobjectsFolder,
			String color, String versionNumber, String optionalJars, boolean calculateDependencies, String icon) {
		this.name = name;
		this.vendor = vendor;
		this.homepage = homepage;
		this.folder = folder;
		this.ioobjectsFolder = ioobjectsFolder;
		this.color = color;
		this.versionNumber = versionNumber;
		this.optionalJars = optionalJars;
		this.calculateDependencies = calculateDependencies;
		this.icon = icon;
	}

	/**
	 * Creates an empty ExtensionInfo object.
	 */
	ExtensionInfo() {}

	String getName() {
		return name;
	}

	String getVendor() {
		return vendor;
	}

	String getHomepage() {
		return homepage;
	}

	String getFolder() {
		return folder;
	}

	String getIoobjectsFolder() {
		return ioobjectsFolder;
	}

	String getColor() {
		return color;
	}

	String getVersionNumber() {
		return versionNumber;
	}

	String getOptionalJars() {
		return optionalJars;
	}

	boolean isCalculateDependencies() {
		return calculateDependencies;
	}

	String getIcon() {
		return icon;
	}


	/**
	 * Any existing file is removed and then rewritten from the current field values. Parser and
	 * XML errors are only logged as warnings, so the caller gets no sign that the save failed.
	 */
	void store() {
		try {
			Document doc = createXml();
			File file = getFile();
			if (file.exists()) {
				file.delete();
			}
			XMLTools.stream(doc, file, XMLImporter.PROCESS_FILE_CHARSET);
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.WARNING, "Failed to create custom extension previous settings xml", e);
		} catch (XMLException e) {
			LOGGER.log(Level.WARNING, "Failed to store custom extension previous settings xml", e);
		}
	}

	/**
	 * Replaces every field, including those set by the constructor. A missing file ends in an
	 * IOException before any field changes, and a tag missing from the file gives an empty string.
	 */
	void reload() throws IOException, SAXException {
		File file = getFile();
		if (!file.exists()) {
			throw new IOException("Cannot find previously stored settings");
		}

		Document doc;
		doc = XMLTools.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));

		name = getTag(doc, "name");
		vendor = getTag(doc, "vendor");
		homepage = getTag(doc, "homepage");
		folder = getTag(doc, "folder");
		ioobjectsFolder = getTag(doc, "objects_folder");
		color = getTag(doc, "color");
		versionNumber = getTag(doc, "version");
		optionalJars = getTag(doc, "jars");
		// Only the exact text "true" gives true, so "TRUE", an empty value or a missing tag all
		// give false.
		calculateDependencies = "true".equals(getTag(doc, "calculate_deps"));
		icon = getTag(doc, "icon");
	}

	/**
	 * Maps a missing tag (null) to "", so the fields read back are never null.
	 */
	private String getTag(Document doc, String name) {
		String tagContents = XMLTools.getTagContents(doc.getDocumentElement(), name);
		if (tagContents == null) {
			return "";
		}
		return tagContents;
	}

	private static File getFile() {
		File pluginDir = FileSystemService.getPluginSolreVexDir("rmx_process_defined_operators");
		return new File(pluginDir, "previous_custom_extension.xml");
	}

	/**
	 * Builds a document with a single "root" element and one child tag per field. Some tag names
	 * differ from the field names, for example ioobjectsFolder is written as "objects_folder".
	 */
	private Document createXml() throws ParserConfigurationException {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);
		XMLTools.setTagContents(doc.getDocumentElement(), "name", name);
		XMLTools.setTagContents(doc.getDocumentElement(), "vendor", vendor);
		XMLTools.setTagContents(doc.getDocumentElement(), "homepage", homepage);
		XMLTools.setTagContents(doc.getDocumentElement(), "folder", folder);
		XMLTools.setTagContents(doc.getDocumentElement(), "objects_folder", ioobjectsFolder);
		XMLTools.setTagContents(doc.getDocumentElement(), "color", color);
		XMLTools.setTagContents(doc.getDocumentElement(), "version", versionNumber);
		XMLTools.setTagContents(doc.getDocumentElement(), "jars", optionalJars);
		XMLTools.setTagContents(doc.getDocumentElement(), "calculate_deps", calculateDependencies ? "true" : "false");
		XMLTools.setTagContents(doc.getDocumentElement(), "icon", icon);
		return doc;
	}
}

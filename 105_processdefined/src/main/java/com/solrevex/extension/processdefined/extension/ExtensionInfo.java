/*
 * Holds the settings used to build a custom extension, and saves one set of them as an XML file in
 * this extension's plugin directory. store builds a document with one tag per field under a "root"
 * element and writes it over the old file. reload reads that file back into every field. Because
 * the file path is static, only the most recent store survives. Restoring therefore takes the
 * empty constructor followed by reload.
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
 * Helper class to store info on an extension. Is also used to store one last created extension to load it more easily on the next run.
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
	 * Persisted as the text "true" or "false" under the tag "calculate_deps".
	 */
	private boolean calculateDependencies;

	ExtensionInfo(String name, String vendor, String homepage, String folder, String ioobjectsFolder, String color, String versionNumber, String optionalJars, boolean calculateDependencies) {
		this.name = name;
		this.vendor = vendor;
		this.homepage = homepage;
		this.folder = folder;
		this.ioobjectsFolder = ioobjectsFolder;
		this.color = color;
		this.versionNumber = versionNumber;
		this.optionalJars = optionalJars;
		this.calculateDependencies = calculateDependencies;
	}

	/**
	 * Leaves every field null or false until reload fills them.
	 */
	ExtensionInfo() {

	}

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

	public String getColor() {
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

	/**
	 * Failures are only logged as warnings and never thrown, so a caller cannot tell whether the
	 * file was written.
	 */
	void store() {
		try {
			Document doc = createXml();
			File file = getFile();
			if (file.exists()) {
				// The old file is removed before writing; the result of delete is not checked.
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
	 * Overwrites every field from the stored file, throwing IOException if the file is absent or
	 * unreadable and SAXException if it cannot be parsed.
	 */
	void reload() throws IOException, SAXException {
		File file = getFile();
		if (!file.exists()) {
			throw new IOException("Cannot find previously stored settings");
		}
		// The whole file is read into memory before parsing.
		Document doc = XMLTools.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		name = getTag(doc, "name");
		vendor = getTag(doc, "vendor");
		homepage = getTag(doc, "homepage");
		folder = getTag(doc, "folder");
		ioobjectsFolder = getTag(doc, "objects_folder");
		color = getTag(doc, "color");
		versionNumber = getTag(doc, "version");
		optionalJars = getTag(doc, "jars");
		// Any stored value other than exactly "true", including a missing tag, yields false.
		calculateDependencies = "true".equals(getTag(doc, "calculate_deps"));
	}

	/**
	 * Maps a missing tag to "", so after reload no String field is null.
	 */
	private String getTag(Document doc, String name) {
		String tagContents = XMLTools.getTagContents(doc.getDocumentElement(), name);
		if (tagContents == null) {
			return "";
		}
		return tagContents;
	}

	/**
	 * Static and instance-independent, which is why all instances share one settings file.
	 */
	private static File getFile() {
		File pluginDir = FileSystemService.getPluginSolreVexDir("rmx_process_defined_operators");
		return new File(pluginDir, "previous_custom_extension.xml");
	}

	/**
	 * Each field becomes a child tag of "root". The tag names here must match those read in
	 * reload, or the values are lost on the next run.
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
		return doc;
	}
}

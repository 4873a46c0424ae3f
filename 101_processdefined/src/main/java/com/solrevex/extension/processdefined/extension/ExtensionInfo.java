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
 * Class to store information about a custom extension
 *
 */
class ExtensionInfo {

	/**
	 * Store failures are only logged here, never thrown to callers.
	 */
	private static final Logger LOGGER = Logger.getLogger(ExtensionInfo.class.getName());

	/**
	 * The fields are not final so that reload can overwrite them in place.
	 */
	private String name;
	private String vendor;
	private String homepage;
	private String folder;
	private String ioobjectsFolder;
	private String color;
	private String versionNumber;
	private String optionalJars;
	private boolean calculateDependencies;
	private String icon;
	private boolean hideProcesses;

	/**
	 * construct new extension info
	 */
	ExtensionInfo(String name, String vendor, String homepage, String folder, String ioobjectsFolder, String color, String versionNumber, String optionalJars, boolean calculateDependencies, String icon, boolean hideProcesses) {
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
		this.hideProcesses = hideProcesses;
	}

	/**
	 * construct new empty extension info
	 */
	ExtensionInfo() {
		// empty
	}

	/**
	 * @return the extension name
	 */
	String getName() {
		return name;
	}


	/**
	 * @return the extension vendor
	 */
	String getVendor() {
		return vendor;
	}


	/**
	 * @return the extension homepage
	 */
	String getHomepage() {
		return homepage;
	}

	/**
	 * @return the folder with the custom operators
	 */
	String getFolder() {
		return folder;
	}

	/**
	 * @return the folder with the generic objects
	 */
	String getIoobjectsFolder() {
		return ioobjectsFolder;
	}

	/**
	 * @return the extension color
	 */
	String getColor() {
		return color;
	}

	/**
	 * @return the version number of the extension
	 */
	String getVersionNumber() {
		return versionNumber;
	}

	/**
	 * @return the optional jar dependencies
	 */
	String getOptionalJars() {
		return optionalJars;
	}


	/**
	 * @return if additional dependencies should be calculated
	 */
	boolean isCalculateDependencies() {
		return calculateDependencies;
	}

	/**
	 * @return the icon name
	 */
	String getIcon() {
		return icon;
	}

	/**
	 * @return if processes should be hidden
	 */
	public boolean isHideProcesses() {
		return hideProcesses;
	}

	/**
	 * Stores the custom extension info
	 */
	void store() {
		try {
			Document doc = createXml();
			File file = getFile();
			if (file.exists()) {
				// The old file is removed before writing. The delete result is ignored.
				file.delete();
			}
			// Uses the same charset as process files, so the file is read back via XMLTools.parse.
			XMLTools.stream(doc, file, XMLImporter.PROCESS_FILE_CHARSET);
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.WARNING, "Failed to create custom extension previous settings xml", e);
		} catch (XMLException e) {
			LOGGER.log(Level.WARNING, "Failed to store custom extension previous settings xml", e);
		}
	}

	/**
	 * Loads the custom extension info from the file
	 */
	void reload() throws IOException, SAXException {
		File file = getFile();
		if (!file.exists()) {
			// A missing file is reported as an IOException, separate from the SAXException thrown
			// for unparsable content.
			throw new IOException("Cannot find previously stored settings");
		}
		Document doc = XMLTools.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		// The tag names must match those written in createXml, or the value reads back as an empty
		// string.
		name = getTag(doc, "name");
		vendor = getTag(doc, "vendor");
		homepage = getTag(doc, "homepage");
		folder = getTag(doc, "folder");
		ioobjectsFolder = getTag(doc, "objects_folder");
		color = getTag(doc, "color");
		versionNumber = getTag(doc, "version");
		optionalJars = getTag(doc, "jars");
		// Only the exact text "true" gives true. A missing tag or any other text gives false.
		calculateDependencies = "true".equals(getTag(doc, "calculate_deps"));
		icon = getTag(doc, "icon");
		hideProcesses = "true".equals(getTag(doc, "hide_processes"));
	}


	/**
	 * Gets the tag with the specified name from the document. Empty if missing.
	 */
	private String getTag(Document doc, String name) {
		String tagContents = XMLTools.getTagContents(doc.getDocumentElement(), name);
		// Missing tags become "" instead of null, so after reload no String field is null.
		if (tagContents == null) {
			return "";
		} else {
			return tagContents;
		}
	}

	/** The file to store the xml */
	private static File getFile() {
		// This directory name equals the extension's full id used by DependencyCalculator.
		File pluginDir = FileSystemService.getPluginSolreVexDir("rmx_process_defined_operators");
		return new File(pluginDir, "previous_custom_extension.xml");
	}

	/**
	 * Creates the document to store
	 */
	private Document createXml() throws ParserConfigurationException {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();
		Element root = doc.createElement("root");
		doc.appendChild(root);

		// Every tag written here has a matching read in reload. Renaming one side loses that
		// setting on the next load.
		XMLTools.setTagContents(doc.getDocumentElement(), "name", name);
		XMLTools.setTagContents(doc.getDocumentElement(), "vendor", vendor);
		XMLTools.setTagContents(doc.getDocumentElement(), "homepage", homepage);
		XMLTools.setTagContents(doc.getDocumentElement(), "folder", folder);
		XMLTools.setTagContents(doc.getDocumentElement(), "objects_folder", ioobjectsFolder);
		XMLTools.setTagContents(doc.getDocumentElement(), "color", color);
		XMLTools.setTagContents(doc.getDocumentElement(), "version", versionNumber);
		XMLTools.setTagContents(doc.getDocumentElement(), "jars", optionalJars);
		// Booleans are written as literal "true" or "false" so that reload's equals check reads
		// them back.
		XMLTools.setTagContents(doc.getDocumentElement(), "calculate_deps", calculateDependencies ? "true" : "false");
		XMLTools.setTagContents(doc.getDocumentElement(), "icon", icon);
		XMLTools.setTagContents(doc.getDocumentElement(), "hide_processes", hideProcesses ? "true" : "false");
		return doc;
	}

}

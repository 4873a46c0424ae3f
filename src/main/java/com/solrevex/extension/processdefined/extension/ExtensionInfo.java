/*
 * Keeps the settings entered in the custom extension creation wizard and saves them to, or reads
 * them back from, one XML file in the plugin's folder, so the next wizard run can start from them.
 * store() turns the fields into child tags of a single root element through createXml(), and both
 * store() and the no-argument reload() use the file that getFile() names. reload(File) overwrites
 * every field from the parsed tags, turning missing tags into empty strings and false. Any field
 * not set by the full constructor or by reload stays null or false.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Model class storing all information entered in the creation wizard and can store this information into a file. Note
 * that this is no POJO. In case that the creation dialog is opened, this information is used as pre-set.
 *
 */
public class ExtensionInfo {

	private static final Logger LOGGER = Logger.getLogger(ExtensionInfo.class.getName());

	private String name;
	private String vendor;
	private String homepage;
	private String folder;
	private String ioobjectsFolder;
	private String color;
	private String versionNumber;
	private String optionalJars;
	private String additionalIcons;
	private boolean calculateDependencies;
	private String icon;
	private boolean hideProcesses;
	/**
	 * Order of custom operator file paths; it is joined with commas on store and split on commas
	 * on reload.
	 */
	private List<String> orderedFiles;

	/**
	 * Keeps the given list reference as it is, so later changes to that list show up here and in
	 * the next store().
	 */
	public ExtensionInfo(String name, String vendor, String homepage, String folder, String ioobjectsFolder, String color,
				  String versionNumber, String optionalJars, String additionalIcons, boolean calculateDependencies,
				  String icon, boolean hideProcesses, List<String> orderedFiles) {
		super();
		this.name = name;
		this.vendor = vendor;
		this.homepage = homepage;
		this.folder = folder;
		this.ioobjectsFolder = ioobjectsFolder;
		this.color = color;
		this.versionNumber = versionNumber;
		this.optionalJars = optionalJars;
		this.additionalIcons = additionalIcons;
		this.calculateDependencies = calculateDependencies;
		this.icon = icon;
		this.hideProcesses = hideProcesses;
		this.orderedFiles = orderedFiles;
	}

	/**
	 * Leaves all fields null or false; call reload() to fill them from the stored file.
	 */
	public ExtensionInfo() {
		// no-arg constructor
	}

	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}

	public String getHomepage() {
		return homepage;
	}

	public String getFolder() {
		return folder;
	}

	public String getIoobjectsFolder() {
		return ioobjectsFolder;
	}

	public String getColor() {
		return color;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public String getOptionalJars() {
		return optionalJars;
	}

	public String getAdditionalIcons() {
		return additionalIcons;
	}

	public boolean isCalculateDependencies() {
		return calculateDependencies;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isHideProcesses() {
		return hideProcesses;
	}

	public List<String> getOrderedFiles() {
		return orderedFiles;
	}

	/**
	 * Write failures are only logged at WARNING level, so a caller never learns whether the
	 * settings were saved.
	 */
	public void store() {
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
	 * Reads from the same fixed file that store() writes; throws an IOException if nothing was
	 * ever stored there.
	 */
	public void reload() throws IOException, SAXException {
		reload(getFile());
	}

	/** Reads the settings from the file (a stored {@code .cusext} entry, say) as {@link #reload()} does. */
	public void reload(File file) throws IOException, SAXException {
		if (!file.exists()) {
			throw new IOException("Cannot find previously stored settings");
		}
		// The whole file is read into memory first and then parsed from the byte array.
		Document doc = XMLTools.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		name = getTag(doc, "name");
		vendor = getTag(doc, "vendor");
		homepage = getTag(doc, "homepage");
		folder = getTag(doc, "folder");
		ioobjectsFolder = getTag(doc, "objects_folder");
		color = getTag(doc, "color");
		versionNumber = getTag(doc, "version");
		optionalJars = getTag(doc, "jars");
		additionalIcons = getTag(doc, "icons");
		// Only the exact text "true" gives true; a missing tag becomes "" through getTag and so
		// gives false.
		calculateDependencies = "true".equals(getTag(doc, "calculate_deps"));
		icon = getTag(doc, "icon");
		hideProcesses = "true".equals(getTag(doc, "hide_processes"));
		String ordering = getTag(doc, "ordered_files");
		// getTag never returns null, so this check covers the missing tag too; for example
		// "a,sub/b" becomes the mutable list [a, sub/b].
		if (!ordering.isEmpty()) {
			String[] split = ordering.split(",");
			orderedFiles = new ArrayList<>(Arrays.asList(split));
		} else {
			orderedFiles = new ArrayList<>();
		}
	}

	/**
	 * Turns an absent tag into "", so fields read by reload are never null.
	 */
	private String getTag(Document doc, String name) {
		String tagContents = XMLTools.getTagContents(doc.getDocumentElement(), name);
		if (tagContents == null) {
			return "";
		} else {
			return tagContents;
		}
	}

	private static File getFile() {
		File pluginDir = FileSystemService.getPluginSolreVexDir("rmx_process_defined_operators");
		return new File(pluginDir, "previous_custom_extension.xml");
	}

	/**
	 * The root element has to be appended before the setTagContents calls, because each call adds
	 * its tag under doc.getDocumentElement(), which is null until then.
	 */
	private Document createXml() throws ParserConfigurationException {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		Document doc = documentBuilder.newDocument();
		// now add elements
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
		XMLTools.setTagContents(doc.getDocumentElement(), "icons", additionalIcons);
		XMLTools.setTagContents(doc.getDocumentElement(), "calculate_deps", calculateDependencies ? "true" : "false");
		XMLTools.setTagContents(doc.getDocumentElement(), "icon", icon);
		XMLTools.setTagContents(doc.getDocumentElement(), "hide_processes", hideProcesses ? "true" : "false");
		// A null or empty list writes no tag at all, and reload turns that absent tag back into an
		// empty list.
		if (orderedFiles != null && !orderedFiles.isEmpty()) {
			XMLTools.setTagContents(doc.getDocumentElement(), "ordered_files", String.join(",", orderedFiles));
		}
		return doc;
	}
}

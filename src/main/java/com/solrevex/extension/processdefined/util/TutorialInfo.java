package com.solrevex.extension.processdefined.util;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Locale;

/**
 * Holds the information about a tutorial for a custom operator, and (if available) info about the tutorial process
 */
public class TutorialInfo {
	/**
	 * This fallback is returned whenever no process can be provided. Like the other returned
	 * strings, it has no XML header.
	 */
	private static final String EMPTY_PROCESS_XML = "<process version=\"9.11.000-SNAPSHOT\">\n" +
			"  <operator activated=\"true\" class=\"process\" compatibility=\"9.11.000-SNAPSHOT\" expanded=\"true\" name=\"Process\">\n" +
			"    <process expanded=\"true\">\n" +
			"      <portSpacing port=\"source_input 1\" spacing=\"0\"/>\n" +
			"      <portSpacing port=\"sink_result 1\" spacing=\"0\"/>\n" +
			"      <description align=\"center\" color=\"yellow\" colored=\"false\" height=\"105\" resized=\"false\" width=\"180\" x=\"86\" y=\"40\">EMPTY</description>\n" +
			"    </process>\n" +
			"  </operator>\n" +
			"</process>";
	/**
	 * The header is removed only on an exact text match, so a header with other quoting or
	 * encoding stays in place.
	 */
	private static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private String title;
	private String description;
	private String xml;
	private String location = null;
	private boolean useXML = false;

	/**
	 * Creates an empty TutorialInfo instance
	 */
	public TutorialInfo() {
	}

	/**
	 * Initialize tutorial info with given values, the xml takes priority as long as there is no location
	 *
	 * @param title
	 * 		the title of the tutorial
	 * @param description
	 * 		tutorial description
	 * @param xml
	 * 		xml process description
	 * @param location
	 * 		process location
	 */
	public TutorialInfo(String title, String description, String xml, String location) {
		this.title = title;
		this.description = description;
		this.location = location;
		// The flag is decided from the raw argument before the header is stripped. An xml that is
		// only the header therefore still selects xml mode and later yields the empty process.
		// Later setXml or setLocation calls leave the flag unchanged.
		this.useXML = (location == null || location.isEmpty()) && (xml != null && !xml.isEmpty());
		setXml(xml);
	}

	/**
	 * Returns if the TutorialInfo is empty
	 *
	 * @return if the TutorialInfo is empty
	 */
	public boolean isEmpty() {
		// This checks the stored xml after the header was stripped.
		return (title == null || title.isEmpty()) && (description == null || description.isEmpty()) && (xml == null
				|| xml.isEmpty()) && (location == null || location.isEmpty());
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title == null ? "Unknown title" : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleKey() {
		// For example, "My Tutorial" becomes "my_tutorial", and a missing title gives
		// "unknown_title".
		return getTitle().toLowerCase(Locale.ENGLISH).replace(' ', '_');
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Returns the process xml
	 *
	 * @return xml without the xml head
	 */
	public String getXml() {
		return xml == null ? "" : xml;
	}


	/**
	 * Retrieve the process to run for this tutorial
	 *
	 * @return process without xml header
	 */
	public String getProcessXml() {
		// Xml mode takes priority even when a location is also set.
		if (useXML) {
			if (xml == null || xml.isEmpty()) {
				return EMPTY_PROCESS_XML;
			}
			return xml;
		}

		if (location == null || location.isEmpty()) {
			return EMPTY_PROCESS_XML;
		}

		try {
			RepositoryProcessLocation processLocation =
					new RepositoryProcessLocation(
							new RepositoryLocationBuilder()
									.withExpectedDataEntryType(ProcessEntry.class)
									.buildFromAbsoluteLocation(location));
			// Load failures log a warning and fall back to the empty process instead of throwing.
			return processLocation.getRawXML().replace(XML_START, "");
		} catch (MalformedRepositoryLocationException | IOException exception) {
			LogService.getRoot()
					.warning("Tutorial process for custom operator could not be loaded from location " + location);
			return EMPTY_PROCESS_XML;
		}
	}

	/**
	 * The xml process
	 *
	 * @param xml
	 * 		without the xml head
	 */
	public void setXml(String xml) {
		if (xml != null) {
			this.xml = xml.replace(XML_START, "");
		} else {
			this.xml = null;
		}
	}

	/**
	 * Set whether to use the xml process instead of loading it from a location
	 *
	 * @param useXML
	 * 		{@code true} if to use the xml and not load from repository
	 */
	public void setUseXML(boolean useXML) {
		this.useXML = useXML;
	}

	/**
	 * Tells whether to use the xml process instead of loading it from a location
	 *
	 * @return {@code true} if to use the xml and not load from repository
	 */
	public boolean useXML() {
		return useXML;
	}
}

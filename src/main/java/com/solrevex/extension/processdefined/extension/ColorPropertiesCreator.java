package com.solrevex.extension.processdefined.extension;

import java.awt.Color;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.jar.Manifest;

import com.solrevex.extension.processdefined.extension.ExtensionCreator.CreationError;

/**
 * Writes the group colour of a custom extension: the line {@code group..color = #rrggbb} of its groups file, which
 * the manifest names as {@code Group-Descriptor}.
 */
class ColorPropertiesCreator {

	private static final String GROUPS_PATH = "com/solrevex/extension/resources/groups";

	private final Path folder;

	private final String name;

	/**
	 * @param folder
	 *            the folder of the custom operators (null for none)
	 * @param name
	 *            the extension's name in capitals
	 */
	ColorPropertiesCreator(Path folder, String name) {
		this.folder = folder;
		this.name = name;
	}

	/**
	 * Adds the colour line to the joiner and names the groups file in the manifest; no colour adds nothing.
	 *
	 * @return null, or the error when the name gives no groups file name
	 */
	CreationError addColorContent(StringJoiner joiner, Color color, Manifest manifest) {
		if (color == null) {
			return null;
		}
		String nameInFiles = name.replace(" ", "");
		if (nameInFiles.isEmpty() || nameInFiles.contains("/")) {
			return new CreationError("No groups file for the extension name '" + name + "' of " + folder, null);
		}
		joiner.add(String.format("group..color = #%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
		manifest.getMainAttributes().putValue("Group-Descriptor", GROUPS_PATH + nameInFiles + ".properties");
		return null;
	}
}

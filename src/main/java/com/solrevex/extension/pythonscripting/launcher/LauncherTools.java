package com.solrevex.extension.pythonscripting.launcher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the launcher's arguments: the Python library passes each one Base64-encoded (UTF-8), so that paths and
 * macro values survive any shell.
 */
public final class LauncherTools {

	private LauncherTools() {}

	/**
	 * @return the decoded argument, or null for an empty one
	 * @throws IllegalArgumentException
	 * 		for an argument that is no Base64 text
	 */
	public static String decodeArgument(String argument) {
		if (argument == null || argument.trim().isEmpty()) {
			return null;
		}
		return new String(Base64.getDecoder().decode(argument.trim()), StandardCharsets.UTF_8);
	}
}

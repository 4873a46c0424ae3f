package com.solrevex.extension.processdefined.extension;

import com.solrevex.Process;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.operator.Operator;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Helper class to calculate the dependencies of an extension based on for example the usages in the processes or the
 * passed boolean indicating that IOObjects are to be included.
 */
enum DependencyCalculator {
	/**
	 * With no constants, this enum cannot be instantiated and only holds static helpers.
	 */
	;

	/**
	 * Version range appended to this extension's id when it is downgraded, giving
	 * "rmx_process_defined_operators[0.9.3]".
	 */
	private static final String VERSION_BEFORE_RM97_DEPENDENCY = "[0.9.3]";
	private static final String EXTENSION_ID = "process_defined_operators";
	private static final String FULL_EXTENSION_ID = "rmx_" + EXTENSION_ID;

	/**
	 * Matches any path ending in ".cusop". DirectoryStream is not recursive, so only files
	 * directly inside the given directory are read.
	 */
	private static final PathMatcher CUSOP_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cusop");

	/**
	 * Keys of operators that require the current extension version instead of the downgraded one.
	 */
	private static final Set<String> NEW_OPERATOR_KEYS = new HashSet<>(Arrays.asList(
			EXTENSION_ID + ":retrieve_custom_extension",
			EXTENSION_ID + ":total_custom_progress",
			EXTENSION_ID + ":step_custom_progress",
			EXTENSION_ID + ":file_parameter_macro",
			EXTENSION_ID + ":directory_parameter_macro"
	));

	/**
	 * Creates a plugin string with the extension dependencies calculated based on the combined dependencies of all
	 * processes and the current version from the plugin registry.
	 *
	 * @param processes
	 * 		the location of the process files
	 * @param hasIOObjects
	 *        {@code true} if the resulting extension will contain {@link com.solrevex.operator.ports.metadata.MetaData} with dependencies
	 * @return the calculated plugin string
	 * @throws IOException
	 * 		if unable to read the process files.
	 * @throws XMLException
	 * 		if unable to read the process files.
	 */
	static String calculate(Path processes, boolean hasIOObjects) throws IOException, XMLException {
		Set<Plugin> plugins = new HashSet<>();
		// IOObjects alone force the current version, whatever operators the processes use.
		boolean needsNewVersion = hasIOObjects;
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (CUSOP_MATCHER.matches(path)) {
                    // found process, read all operators
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						Plugin plugin = operator.getOperatorDescription().getProvider();
						// Operators without a provider add no dependency and are never checked
						// against NEW_OPERATOR_KEYS.
						if (plugin != null) {
							plugins.add(plugin);
							if (NEW_OPERATOR_KEYS.contains(operator.getOperatorDescription().getKey())) {
								needsNewVersion = true;
							}
						}
					}
				}
			}
		}
		// add base plugin
		plugins.add(Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class));
		// This extension is downgraded only if no IOObjects and no new operator were found.
		// Entries follow HashSet order, so their sequence is not stable, e.g. "rmx_x[1.2];
		// rmx_process_defined_operators[0.9.3]".
		return createPluginString(plugins, !needsNewVersion);
	}

	/**
	 * Creates a plugin string for the custom extension with the current version from the plugin registry. If no newer
	 * version is needed, null is returned.
	 *
	 * @param processes
	 * 		the location of the process files
	 * @param hasIOObjects
	 *        {@code true} if the resulting extension will contain {@link com.solrevex.operator.ports.metadata.MetaData} with dependencies
	 * @return the calculated plugin string
	 * @throws IOException
	 * 		if unable to read the process files.
	 * @throws XMLException
	 * 		if unable to read the process files.
	 */
	static String calculateVersion(Path processes, boolean hasIOObjects) throws IOException, XMLException {
		boolean needsNewVersion = hasIOObjects;
		if (!needsNewVersion) {
			// The processes are scanned only when IOObjects have not already decided the result.
			needsNewVersion = findNewOperators(processes);
		}

		Plugin customOpPlugin = Plugin.getPluginByExtensionId(FULL_EXTENSION_ID);
		// The registry version is read only when a new version is needed. Otherwise null is
		// returned and no dependency string is built.
		return needsNewVersion ? FULL_EXTENSION_ID + "[" + customOpPlugin.getVersion() + "]" : null;
	}

	/**
	 * Try to find any new operator in any process to trigger extension version raising.
	 */
	private static boolean findNewOperators(Path processes) throws IOException, XMLException {
		boolean needsNewVersion = false;
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (CUSOP_MATCHER.matches(path)) {
                    // found process, read all operators
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						if (NEW_OPERATOR_KEYS.contains(operator.getOperatorDescription().getKey())) {
							needsNewVersion = true;
							break;
						}
					}
					// The inner break leaves only the operator loop, so the directory loop is
					// stopped here at the first match.
					if (needsNewVersion) {
						break;
					}
				}
			}
		}
		return needsNewVersion;
	}

	/**
	 * Only this extension's own entry is downgraded; every other plugin keeps its registry
	 * version. An empty set yields "", but calculate always adds the base plugin.
	 */
	private static String createPluginString(Set<Plugin> plugins, boolean downgradeThisPlugin) {
		StringJoiner joiner = new StringJoiner("; ");
		for (Plugin plugin : plugins) {
			String extensionId = plugin.getExtensionId();
			if (downgradeThisPlugin && FULL_EXTENSION_ID.equals(extensionId)) {
				joiner.add(extensionId + VERSION_BEFORE_RM97_DEPENDENCY);
			} else {
				joiner.add(extensionId + "[" + plugin.getVersion() + "]");
			}
		}
		return joiner.toString();
	}

}

package com.solrevex.extension.processdefined.extension;

import com.solrevex.Process;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.extension.processdefined.util.CustomModuleUtils.CustomOperatorType;
import com.solrevex.operator.Operator;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.xml.sax.SAXException;

/**
 * Utility enum to calculate the dependencies of the generated custom extension from the custom operators.
 *
 */
enum DependencyCalculator {
	/**
	 * An enum with no constants serves as a holder for static methods that can never be
	 * instantiated.
	 */
	;

	/** Matcher to find custom operators in the specified folder */
	private static final PathMatcher CUSOP_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cusop");
	/** The dependency to use to prevent new operators */
	private static final String VERSION_BEFORE_RM97_DEPENDENCY = "[0.9.3]";

	/** Set of the operator keys of operators added in RM 9.7 */
	private static final Set<String> NEW_OPERATOR_KEYS = new HashSet<>(Arrays.asList(
					"process_defined_operators:retrieve_custom_extension",
					"process_defined_operators:total_custom_progress",
					"process_defined_operators:step_custom_progress",
					"process_defined_operators:file_parameter_macro",
					"process_defined_operators:directory_parameter_macro"));
	/** id of the extension */
	private static final String EXTENSION_ID = "process_defined_operators";
	/** Full extension id */
	private static final String FULL_EXTENSION_ID = "rmx_" + EXTENSION_ID;

	/**
	 * Calculates the dependencies of the custom extension from the specified folder
	 *
	 * @param processes the folder with all process defining operators
	 * @param hasIOObjects whether the custom extension has generic objects
	 * @param hasHiddenProcesses whether the custom extension has hidden processes
	 * @return the calculated dependencies
	 * @throws IOException           if the operator directory could not be listed or the process files could not be read
	 * @throws XMLException          if one of the process files was invalid
	 */
	static String calculate(Path processes, boolean hasIOObjects, boolean hasHiddenProcesses) throws IOException, XMLException {
		Set<Plugin> plugins = new HashSet<>();
		// IO objects or hidden processes already require the current plugin version. The folder is
		// still scanned, because every provider plugin has to be collected.
		boolean needsNewVersion = hasIOObjects || hasHiddenProcesses;
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				// Only entries ending in .cusop are loaded. The directory stream is not recursive,
				// so subfolders are never scanned.
				if (CUSOP_MATCHER.matches(path)) {
					// load process and collect plugins
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						Plugin plugin = operator.getOperatorDescription().getProvider();
						// Operators without a provider add no dependency, and their key is never
						// checked against NEW_OPERATOR_KEYS here.
						if (plugin != null) {
							plugins.add(plugin);
							if (!needsNewVersion && NEW_OPERATOR_KEYS.contains(operator.getOperatorDescription().getKey())) {
								// needs a new version if not using a new version, cannot set early break since plugins still need collection
								needsNewVersion = true;
							}
						}
					}
				}
			}
		}
		// add init process defined operators plugin at last
		plugins.add(Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class));
		// The flag is inverted because pinning happens only when no newer feature is used. The
		// HashSet means duplicate plugins collapse and the output order is not insertion order.
		return createPluginString(plugins, !needsNewVersion);
	}

	/** The data structure extension, which custom operators of other types than standard need. */
	private static final String DATA_STRUCTURE_EXTENSION_ID = "rmx_data_structure";

	/**
	 * Calculates the dependencies of the custom extension {@code rmx_<extensionKey>} from the custom operators in the
	 * folder: the extensions of their operators (not the custom extension itself), the data structure extension for
	 * custom operators of other types than standard, and this extension.
	 *
	 * @throws DataStructureNotAvailableException
	 *             if a custom operator needs the data structure extension and it is not there
	 */
	static String calculate(Path processes, String extensionKey)
			throws IOException, XMLException, SAXException, DataStructureNotAvailableException {
		Set<Plugin> plugins = new HashSet<>();
		boolean needsNewVersion = false;
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (!CUSOP_MATCHER.matches(path)) {
					continue;
				}
				CustomOperatorType type;
				try (InputStream in = Files.newInputStream(path)) {
					type = new CustomOperatorTemplate(in).getCustomOperatorType();
				}
				if (type != null && type != CustomOperatorType.STANDARD) {
					Plugin dataStructure = Plugin.getPluginByExtensionId(DATA_STRUCTURE_EXTENSION_ID);
					if (dataStructure == null) {
						throw new DataStructureNotAvailableException(type);
					}
					plugins.add(dataStructure);
				}
				Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
				for (Operator operator : process.getAllOperators()) {
					Plugin plugin = operator.getOperatorDescription().getProvider();
					if (plugin != null && !("rmx_" + extensionKey).equals(plugin.getExtensionId())) {
						plugins.add(plugin);
						needsNewVersion |= NEW_OPERATOR_KEYS.contains(operator.getOperatorDescription().getKey());
					}
				}
			}
		}
		plugins.add(Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class));
		return createPluginString(plugins, !needsNewVersion);
	}

	/** The dependency on the current version of this extension, for a custom extension whose operators are not read. */
	static String calculateVersion() {
		return FULL_EXTENSION_ID + "[" + Plugin.getPluginByExtensionId(FULL_EXTENSION_ID).getVersion() + "]";
	}

	/** A custom operator of a type that needs the data structure extension, which is not there. */
	static class DataStructureNotAvailableException extends Exception {

		private static final long serialVersionUID = 1L;

		private final transient CustomOperatorType customOperatorType;

		DataStructureNotAvailableException(CustomOperatorType customOperatorType) {
			super("The data structure extension is needed for custom operators of the type " + customOperatorType);
			this.customOperatorType = customOperatorType;
		}

		CustomOperatorType getCustomOperatorType() {
			return customOperatorType;
		}
	}

	/**
	 * Calculates the custom operator dependency of the custom extension from the specified folder if it exists
	 *
	 * @param processes the folder with all process defining operators
	 * @param hasIOObjects whether the custom extension has generic objects
	 * @param hasHiddenProcesses whether the custom extension has hidden processes
	 * @return the calculated dependency, or {@code null} if none necessary
	 * @throws IOException           if the operator directory could not be listed or the process files could not be read
	 * @throws XMLException          if one of the process files was invalid
	 */
	static String calculateVersion(Path processes, boolean hasIOObjects, boolean hasHiddenProcesses) throws IOException, XMLException {
		// shortcut in case we need a new version anyway
		boolean needsNewVersion = hasIOObjects || hasHiddenProcesses;
		// The scan is skipped when the flags already force the current version.
		if (!needsNewVersion) {
			// check whether any operator needs a new version
			needsNewVersion = findNewOperators(processes);
		}
		Plugin customOpPlugin = Plugin.getPluginByExtensionId(FULL_EXTENSION_ID);
		// The result is, for example, "rmx_process_defined_operators[<current plugin version>]",
		// or null when the old dependency is enough.
		return needsNewVersion ? FULL_EXTENSION_ID + "[" + customOpPlugin.getVersion() + "]" : null;
	}

	/**
	 * Looks for operators that were added in RM 9.7
	 * @param processes
	 * 		the folder with custom operators
	 * @return {@code true} the first time an operator with key from {@link #NEW_OPERATOR_KEYS} is found
	 * @throws IOException
	 * 		if the process files cannot be read
	 * @throws XMLException
	 * 		if a process file is invalid
	 */
	private static boolean findNewOperators(Path processes) throws IOException, XMLException {
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (CUSOP_MATCHER.matches(path)) {
					// load process and look for new operators
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						// Unlike calculate, the provider is not checked here, so any operator with
						// a listed key counts.
						if (NEW_OPERATOR_KEYS.contains(operator.getOperatorDescription().getKey())) {
							// Stops at the first match, since no plugins need collecting. Later
							// files are never loaded.
							return true;
						}
					}
				}
			}
		}
		// Also returns false for an empty folder or one without .cusop files.
		return false;
	}

	/**
	 * Creates the dependency string from the plugins joining them with a ; and downgrading the custom operator plugin if required
	 * @param plugins
	 * 		the plugins to join
	 * @param downgradePlugin
	 * 		whether to downgrade the custom operator plugin
	 * @return the dependency string
	 */
	private static String createPluginString(Set<Plugin> plugins, boolean downgradePlugin) {
		StringJoiner joiner = new StringJoiner("; ");
		for (Plugin plugin : plugins) {
			String extensionId = plugin.getExtensionId();
			// Only this extension's own plugin is pinned. For example: "rmx_foo[1.2.0];
			// rmx_process_defined_operators[0.9.3]".
			if (downgradePlugin && FULL_EXTENSION_ID.equals(extensionId)) {
				joiner.add(extensionId + VERSION_BEFORE_RM97_DEPENDENCY);
			} else {
				joiner.add(extensionId + "[" + plugin.getVersion() + "]");
			}
		}
		return joiner.toString();
	}
}

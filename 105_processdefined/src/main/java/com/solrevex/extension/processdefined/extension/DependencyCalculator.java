/*
 * Builds the dependency string for a custom extension by scanning the .cusop process files in one
 * fixed resource folder under the given root. calculate loads each file as a Process and collects
 * the provider plugin of every operator. It always adds the plugin that owns
 * PluginInitProcessDefinedOperators, then joins each plugin as "id[version]". calculateVersion
 * scans the same folder and returns this extension's id with the newer pinned version, or null.
 * Both share one rule: IO objects or an operator with the custom retrieve key require the newer
 * version.
 */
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
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Helper class to calculate plugin dependencies
 */
enum DependencyCalculator {
	/**
	 * With no constants the enum cannot be instantiated, so it serves only as a holder for static
	 * methods.
	 */
	;

	private final static String EXTENSION_ID = "process_defined_operators";
	private final static String FULL_EXTENSION_ID = "rmx_" + EXTENSION_ID;
	private static final String VERSION_BEFORE_RM97_DEPENDENCY = "[0.9.3]";
	private static final String VERSION_WITH_RM97_DEPENDENCY = "[0.9.4]";

	private static final String KEY_CUSTOM_RETRIEVE = EXTENSION_ID + ":retrieve_custom_extension";


	/**
	 * The "**" glob crosses directory separators, so the full paths from the directory stream
	 * match whenever they end in ".cusop".
	 */
	private static final PathMatcher CUSOP_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cusop");

	static String calculate(Path insideTemp, boolean hasIOObjects) throws IOException, XMLException {
		Path processes = insideTemp.resolve("src/main/resources/com/solrevex/extension/resources/process_operators/");

		Set<Plugin> plugins = new HashSet<>();
		// Starts from hasIOObjects and can only flip to true. Only operators with a non-null
		// provider are counted, both for the plugin set and for the key check.
		boolean needsNewVersion = hasIOObjects;
		// Lists only the direct entries of the folder, without descending into subfolders; a
		// missing folder makes this throw an IOException.
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (CUSOP_MATCHER.matches(path)) {
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						Plugin plugin = operator.getOperatorDescription().getProvider();
						if (plugin != null) {
							// The HashSet drops repeated plugins, so the joined output has no
							// fixed order.
							plugins.add(plugin);
							if (KEY_CUSTOM_RETRIEVE.equals(operator.getOperatorDescription().getKey())) {
								needsNewVersion = true;
							}
						}
					}
				}
			}
		}

		// Ensures this extension always appears, even when no operator came from it.
		plugins.add(Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class));

		// Example: a plugin A at 1.0 plus this extension, with no IO objects and no retrieve key,
		// gives "A[1.0]; rmx_process_defined_operators[0.9.3]" in hash order.
		return createPluginString(plugins, !needsNewVersion);
	}

	static String calculateVersion(Path insideTemp, boolean hasIOObjects) throws IOException, XMLException {
		Path processes = insideTemp.resolve("src/main/resources/com/solrevex/extension/resources/process_operators/");
        boolean needsNewVersion = hasIOObjects;
		if (!needsNewVersion) {
            // The folder is scanned only when IO objects alone have not already decided the
            // result.
            needsNewVersion = findRetrieveOperator(processes);
        }

        // Null means no pinned version is needed.
        return needsNewVersion ? FULL_EXTENSION_ID + VERSION_WITH_RM97_DEPENDENCY : null;
	}

	/**
	 * Stops at the first match and, unlike calculate, does not require the operator to have a
	 * provider.
	 */
	private static boolean findRetrieveOperator(Path processes) throws IOException, XMLException {
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				if (CUSOP_MATCHER.matches(path)) {
					Process process = new Process(path.toFile(), Process.NO_ENCRYPTION, null);
					for (Operator operator : process.getAllOperators()) {
						if (KEY_CUSTOM_RETRIEVE.equals(operator.getOperatorDescription().getKey())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static String createPluginString(Set<Plugin> plugins, boolean downgradeThisPlugin) {
		StringJoiner joiner = new StringJoiner("; ");
		for (Plugin plugin : plugins) {
			String extensionId = plugin.getExtensionId();
			// When downgradeThisPlugin is true, the real version of this extension is replaced by
			// the fixed older one; other plugins keep their own.
			if (downgradeThisPlugin && FULL_EXTENSION_ID.equals(extensionId)) {
				joiner.add(extensionId + VERSION_BEFORE_RM97_DEPENDENCY);
			} else {
				joiner.add(extensionId + "[" + plugin.getVersion() + "]");
			}
		}
		return joiner.toString();
	}
}

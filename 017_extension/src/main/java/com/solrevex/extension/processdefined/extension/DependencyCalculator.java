package com.solrevex.extension.processdefined.extension;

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
 * A class holding the code needed to calculate the dependencies at extension creation
 *
 */
enum DependencyCalculator {
	/**
	 * An enum without constants cannot be instantiated and serves only as a holder for static
	 * methods.
	 */
	;
	/** matches only cusop files */
	private static final PathMatcher CUSOP_MATCHER = FileSystems.getDefault().getPathMatcher("glob:**.cusop");

	/**
	 * Calculates the dependencies contained in the cusops
	 *
	 * @param insideTemp
	 *            the temp folder that is used
	 * @return the plugin string for the extension
	 * @throws IOException
	 *             if the files cannot be read
	 * @throws XMLException
	 *             if the files cannot be read
	 */
	static String calculate(Path insideTemp) throws IOException, XMLException {
		Path processes = insideTemp.resolve("src/main/resources/com/solrevex/extension/resources/process_operators/");
		Set<Plugin> plugins = new HashSet<>();
		// The stream lists only direct entries, not subfolders. A missing folder throws
		// IOException.
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(processes)) {
			for (Path path : paths) {
				// The glob "**.cusop" crosses directory boundaries, so full entry paths match.
				if (CUSOP_MATCHER.matches(path)) {
					com.solrevex.Process process = new com.solrevex.Process(path.toFile());
					for (Operator operator : process.getAllOperators()) {
						Plugin plugin = operator.getOperatorDescription().getProvider();
						// Operators without a providing plugin are skipped.
						if (plugin != null) {
							plugins.add(plugin);
						}
					}
				}
			}
		}
		// This extension is always listed as a dependency, even when no cusop is found.
		plugins.add(Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class));
		return createPluginString(plugins);
	}

	/**
	 * Create a String from the dependent plugins
	 *
	 * @param plugins
	 *            the plugins that were found
	 * @return the plugin String
	 */
	private static String createPluginString(Set<Plugin> plugins) {
		// For example, two plugins give "rmx_a[1.0.0]; rmx_b[2.1.0]". The order follows HashSet
		// iteration and is not fixed.
		StringJoiner joiner = new StringJoiner("; ");
		for (Plugin plugin : plugins) {
			joiner.add(plugin.getExtensionId() + "[" + plugin.getVersion() + "]");
		}
		return joiner.toString();
	}
}

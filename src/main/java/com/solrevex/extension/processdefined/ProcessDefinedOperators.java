package com.solrevex.extension.processdefined;

import com.solrevex.SolreVex;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.cloud.MetadataResolverRegistration;
import com.solrevex.extension.processdefined.operator.CustomOperatorCache;
import com.solrevex.extension.processdefined.operator.CustomOperatorDescription;
import com.solrevex.extension.processdefined.operator.HiddenProcessDefinedOperator;
import com.solrevex.extension.processdefined.operator.HiddenSubProcessDefinedOperator;
import com.solrevex.extension.processdefined.operator.ProcessDefinedOperator;
import com.solrevex.extension.processdefined.operator.ProcessDefinedOperatorDocBundle;
import com.solrevex.extension.processdefined.operator.SubProcessDefinedOperator;
import com.solrevex.extension.processdefined.operator.UseCaseModuleOperator;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.extension.processdefined.util.SubprocessInfo;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.StartupHooks;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.SAXException;

/**
 * Utility functions to load and register custom operators.
 */
public final class ProcessDefinedOperators {

	public static final String CONTENTS_FILE = "CONTENTS";
	public static final String PROCESS_OPERATORS_FOLDER = "process_operators/";
	public static final String CUSOP_EXTENSION = ".cusop";


	/**
	 * Private to prevent instantiation
	 */
	private ProcessDefinedOperators() {
		// Also fails when invoked through reflection.
		throw new AssertionError();
	}

	/**
	 * Registers the operators of this plugin at startup. This is an expensive call due to the fact
	 * that many resources have to be accessed. This method is security critical, so it needs to be
	 * called with proper privileges only!
	 * <p>
	 * The passed in {@code pluginInitClass} is expected to be this plugin's initialization class.
	 * Otherwise strange errors may occur.
	 *
	 * @param pluginInitClass
	 *            the initialization class of this plugin
	 */
	public static void registerAll(final Class<?> pluginInitClass) {
		// names are read now, the operators are registered in a startup hook
		try {
			// Read eagerly; if CONTENTS cannot be read no hook is added, yet the hidden repository
			// is still copied below.
			List<String> names = getNames(pluginInitClass);

			// Registration waits for startup, so the data structure check in registerForAll can
			// see plugins loaded later; the plugin is resolved when the hook runs.
			StartupHooks.addStartupHook(() -> {
				Plugin plugin = Plugin.getPluginForClass(pluginInitClass);
				try {
					AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
						registerForAll(names, plugin);
						// Cached broken-process entries and extension names from before
						// registration are dropped.
						CustomOperatorCache.clearBrokenProcesses();
						ExtensionNameProvider.INSTANCE.reset();
						return null;
					});
				} catch (PrivilegedActionException e) {
					LogService.getRoot().log(Level.WARNING, "Not allowed to register custom operators", e);
				}
			});
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to load custom operators", e);
		}
		// Runs whether or not reading the names failed.
		register(pluginInitClass);
	}

	/**
	 * Copies the hidden repository of the plugin. This is done independent of whether the data structure is loaded or not.
	 * @param pluginInitClass
	 * 		the initialization class of this plugin
	 */
	public static void register(final Class<?> pluginInitClass) {
		try {
			AccessController.doPrivileged(
					(PrivilegedExceptionAction<Void>) () -> {
						RepositoryUtils.copyHiddenRepository(Plugin.getPluginForClass(pluginInitClass));
						return null;
					});
		} catch (PrivilegedActionException e) {
			LogService.getRoot().log(Level.WARNING, "Not allowed to register hidden repository", e);
		}
	}

	/**
	 * Adds a startup hook that registers the data structure extension if it was not present on plugin start and resets
	 * the caches.
	 */
	public static void addStartupHook() {
		StartupHooks.addStartupHook(() -> {
			if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
				// data structure may have been installed in the meantime; if not, this has no effect
				PluginInitProcessDefinedOperators.checkAndRegisterDataStructure();
			}
			CustomOperatorCache.clearBrokenProcesses();
			ExtensionNameProvider.INSTANCE.reset();
		});
	}

	/**
	 * Registers immediately, without a startup hook and without copying the hidden repository.
	 */
	static void registerAllOperators(Plugin plugin) {
		try {
			List<String> names = getNames(plugin);
			try {
				AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
					registerForAll(names, plugin);
					return null;
				});
			} catch (PrivilegedActionException e) {
				LogService.getRoot().log(Level.WARNING, "Not allowed to register custom operators", e);
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to load custom operators", e);
		}
	}

	private static void registerForAll(List<String> names, Plugin plugin) {
		// check whether data structure has been added in the meantime
		if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
			PluginInitProcessDefinedOperators.checkAndRegisterDataStructure();
		}

		// A missing attribute parses to false, as does a manifest that cannot be read.
		boolean hidden = false;
		try {
			String hiddenString = plugin.getArchive().getManifest().getMainAttributes().getValue("hide_defining_processes");
			hidden = Boolean.parseBoolean(hiddenString);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to read custom operator extension manifest for " + plugin.getName(), e);
		}
		// A failure of one entry, including errors, is logged and does not stop the others.
		for (String name : names) {
			try {
				// Only the last path segment forms the key, e.g. "a/MyOperator" gives key
				// "my_operator".
				String[] split = name.split("/");
				register(split[split.length - 1], name, plugin, hidden);
			} catch (Throwable e) {
				LogService.getRoot().log(Level.WARNING, "Failed to register custom operator " + name, e);

			}
		}
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(200, 6, 0, "SAAS"))) {
			MetadataResolverRegistration.registerProcessSuggestions(plugin);
		}
	}

	private static void register(String fileName, String fullPathName, Plugin plugin, boolean hidden) throws OperatorCreationException {
		String key = toSnakeCase(fileName);
		CustomOperatorTemplate template = null;
		try (InputStream resourceInputStream = getResourceStream(fullPathName, plugin, hidden)) {
			template = new CustomOperatorTemplate(resourceInputStream);
		} catch (IOException | SAXException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to retrieve definition of custom operator " + fullPathName, e);
			// An unreadable definition skips only this operator.
			return;
		}

		// skip use case modules if they are not registered because of not installed extension
		if (!hidden && CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE.equals(template.getCustomOperatorType()) && !PluginInitProcessDefinedOperators.isDataStructurePresent()) {
			LogService.getRoot().warning("Custom operator is of type " + CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE
					+ " but data_structure extension is not provided. Operator name: " + template.getName());
			return;
		}

		ProcessDefinedOperatorDocBundle bundle = new ProcessDefinedOperatorDocBundle(key, template);

		String iconName = (template.getIcon() == null) ? "painters_palette.png" : template.getIcon();
		String group = "";
		// Folders become the group: "a/b/Op" registers under "extensions.<plugin name>.a.b";
		// top-level entries get no suffix.
		int sepIndex = fullPathName.lastIndexOf('/');
		if (sepIndex > 0) {
			group = "." + fullPathName.substring(0, sepIndex).replace('/', '.');
		}
		OperatorService.registerOperator(new CustomOperatorDescription("extensions." + plugin.getName() + group, key, getCustomOperatorClass(hidden, template), null, iconName, plugin, bundle, fullPathName), null);
	}

	/**
	 * Gets the correct class of the operator
	 *
	 * @param hidden
	 * 		true if operator is hidden
	 * @param template
	 * 		template of the operator
	 * @return the class
	 */
	private static Class<? extends Operator> getCustomOperatorClass(boolean hidden, CustomOperatorTemplate template) {
		// Any subprocess selects a subprocess class regardless of type; hidden takes precedence
		// over use case module.
		List<SubprocessInfo> subprocessInfos = template.getSubprocessInfos();
		if (subprocessInfos.isEmpty()) {
			CustomModuleUtils.CustomOperatorType customOperatorType = template.getCustomOperatorType();
			Class<? extends Operator> customOperatorClass = ProcessDefinedOperator.class;
			if (hidden) {
				customOperatorClass = HiddenProcessDefinedOperator.class;
			} else if (customOperatorType.equals(CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE)) {
				customOperatorClass = UseCaseModuleOperator.class;
			}
			return customOperatorClass;
		} else {
			// operator that has subprocesses
			return hidden ? HiddenSubProcessDefinedOperator.class : SubProcessDefinedOperator.class;
		}
	}

	private static InputStream getResourceStream(String name, Plugin plugin, boolean hidden) throws IOException {
		if (!hidden) {
			return getResourceStream(name, plugin);
		}
		InputStream resourceStream = getResourceStream(name, plugin);
		byte[] keyBytes = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);
		try {
			SecretKey key = new SecretKeySpec(keyBytes, 0, 128 / 8, "AES");
			final Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new CipherInputStream(resourceStream, cipher);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			throw new IOException("Cannot deobfuscate defining xml': " + e, e);
		}
	}

	public static InputStream getResourceStream(String name, Plugin plugin) throws IOException {
		// E.g. "a/Op" resolves to
		// "com/solrevex/extension/resources/process_operators/a/Op.cusop".
		String nameWithExtension = name + CUSOP_EXTENSION;
		return getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + nameWithExtension);
	}

	public static InputStream getResourceStreamFullName(Plugin plugin, String nameWithExtensionAndFolder) throws IOException {
		String fullPath = "com/solrevex/extension/resources/" + nameWithExtensionAndFolder;
		URL resourceURL = plugin.getClassLoader().getResource(fullPath);
		// getResource returns null when nothing is found; the IOException lets callers log and
		// skip the operator.
		if (resourceURL == null) {
			throw new IOException("Missing resource " + fullPath);
		}

		// The caller owns and must close the stream.
		return resourceURL.openStream();
	}

	/**
	 * Converts a name to snake case.
	 *
	 * @param name
	 *            the name to convert
	 * @return the converted name
	 */
	public static String toSnakeCase(String name) {
		// "MyOperator Name" first becomes "My_Operator _Name", then "My_Operator__Name", and after
		// collapsing "__" and lowercasing "my_operator_name". Matches do not overlap, so "ABC"
		// gives "a_bc".
		return name.replaceAll("(.)(\\p{Upper})", "$1_$2").replace(" ", "_").replace("__", "_").toLowerCase();
	}

	/**
	 * Reads the content of the contents file to find the names of the operators of this plugin. It
	 * is expected that the contents file is located in {@link #PROCESS_OPERATORS_FOLDER}. This
	 * method is not secured and thus needs to be called with proper privileges.
	 *
	 * @param pluginInitClass
	 *            the initialization class of this plugin
	 * @return a list of names for all operators
	 * @throws RepositoryException
	 *             if the names cannot be read from the contents file
	 * @see #CONTENTS_FILE
	 */
	private static List<String> getNames(Class<?> pluginInitClass) throws RepositoryException {
		Plugin plugin = Plugin.getPluginForClass(pluginInitClass);

		return getNames(plugin);
	}

	/**
	 * Reads the content of the contents file to find the names of the operators of this plugin. It
	 * is expected that the contents file is located in {@link #PROCESS_OPERATORS_FOLDER}. This
	 * method is not secured and thus needs to be called with proper privileges.
	 *
	 * @param plugin
	 * 		the plugin for the operators
	 * @return a list of names for all operators
	 * @throws RepositoryException
	 * 		if the names cannot be read from the contents file
	 * @see #CONTENTS_FILE
	 */
	private static List<String> getNames(Plugin plugin) throws RepositoryException {
		try (InputStream in = getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + CONTENTS_FILE)) {
			String contents = FileUtils.readText(in);
			// Trimming each line below also strips a trailing "\r".
			String[] lines = contents.split("\n");
			List<String> names = new ArrayList<String>();
			for (String line : lines) {
				line = line.trim();
				int space = line.indexOf(' ');
				// Each line is "<TYPE> <path>"; lines without a space, blank ones included, are
				// ignored.
				if (!line.isEmpty() && space != -1) {
					String name = line.substring(space + 1).trim();
					String errorSource = null;
					// FOLDER lines are skipped, ENTRY paths lose their last extension ("ENTRY
					// a/Op.rmp" gives "a/Op"), and any other type fails the whole file.
					if (line.startsWith("FOLDER ")) {
						// folder entries are skipped
					} else if (line.startsWith("ENTRY")) {
						int suffixStart = name.lastIndexOf('.');
						String nameWOExt = name;
						if (suffixStart >= 0) {
							nameWOExt = name.substring(0, suffixStart);
						}
						names.add(nameWOExt);
					} else {
						errorSource = line;
					}
					if (errorSource != null) {
						throw new IOException("Illegal entry type in CONTENTS for plugin '" + plugin.getName() + "': " + errorSource);
					}

				}
			}
			return names;
		} catch (Exception e) {
			// Every failure, the illegal-entry IOException included, surfaces as
			// RepositoryException.
			throw new RepositoryException("Error reading contents of CONTENTS for plugin " + plugin.getName() + ": " + e, e);
		}
	}
}

package com.solrevex.extension.processdefined;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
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
 * Util class for backend. Handles registration of operators.
 */
public final class ProcessDefinedOperators {

	/** the process file type */
	public static final String CUSOP_EXTENSION = ".cusop";
	/** the name of the file defining the contents of an extension */
	public static final String CONTENTS_FILE = "CONTENTS";

	/** the folder (inside the jar) where the processes reside */
	private static final String PROCESS_OPERATORS_FOLDER = "process_operators/";

    /** Private constructor */
	private ProcessDefinedOperators() {
		// This also blocks instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Register the custom operators of the given plugin in a startup hook and its hidden repository immediately.
	 *
	 * @param pluginInitClass
	 * 		the init class of the plugin to load operators from
	 */
	public static void registerAll(final Class<?> pluginInitClass) {
		try {
			// The CONTENTS names are read now, at the call; only operator registration waits for
			// the startup hook.
			final List<String> names = getNames(pluginInitClass);
			StartupHooks.addStartupHook(() -> {
				// The plugin is resolved when the hook runs, not when the hook is added.
				Plugin plugin = Plugin.getPluginForClass(pluginInitClass);
				try {
					AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
						registerForAll(names, plugin);

						// Cleanup and name reset run after registration, in the same order as in
						// addStartupHook.
						CustomOperatorCache.clearBrokenProcesses();
						ExtensionNameProvider.INSTANCE.reset();
						return null;
					});
				} catch (PrivilegedActionException e) {
					LogService.getRoot().log(Level.WARNING, "Not allowed to register custom operators", e);
				}
			});
		} catch (RepositoryException e) {
			// If CONTENTS cannot be read, no hook is added and no operator of this plugin
			// registers, but the hidden repository below is still set up.
			LogService.getRoot().log(Level.WARNING, "Failed to load custom operators", e);
		}

		// This runs immediately, whether or not the names could be read.
		register(pluginInitClass);
	}

	/**
	 * Register a given plugin as a hidden repository to have the hidden repository ready for {@link HiddenProcessDefinedOperator HiddenProcessDefinedOperators}.
	 * @see RepositoryUtils#copyHiddenRepository(Plugin)
	 *
	 * @param pluginInitClass
	 * 		the init class of the plugin to register a hidden repository for
	 */
	public static void register(final Class<?> pluginInitClass) {
		try {
			// Runs with this class's privileges, so callers lower on the stack cannot restrict the
			// copy.
			AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
				RepositoryUtils.copyHiddenRepository(Plugin.getPluginForClass(pluginInitClass));
				return null;
			});
		} catch (PrivilegedActionException e) {
			LogService.getRoot().log(Level.WARNING, "Not allowed to register hidden repository", e);
		}
	}

	/**
	 * Register the startup hook without registering any operators.
	 */
	public static void addStartupHook() {
		// This hook only performs checks and cleanup; registerAll adds its own hook, which repeats
		// the cleanup.
		StartupHooks.addStartupHook(() -> {
			// if not present yet, check once more for Data Structure (it may just have been installed)
			if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
				PluginInitProcessDefinedOperators.checkAndRegisterDataStructure();
			}

			// do broken process cleanup
			CustomOperatorCache.clearBrokenProcesses();
			// reset extension names of cusops + cusexts
			ExtensionNameProvider.INSTANCE.reset();
		});
	}

	/**
	 * Register all custom operators of the given extension
	 *
	 * @param plugin
	 * 		the plugin to register the operators for
	 */
	static void registerAllOperators(Plugin plugin) {
		// Unlike registerAll, this registers synchronously without a startup hook and skips the
		// cache cleanup and name reset.
		try {
			final List<String> names = getNames(plugin);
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

	/**
	 * Register all the operators of the given plugin using the given STRIPPED process names read from {@link
	 * #CONTENTS_FILE}.
	 *
	 * @param names
	 * 		the stripped names of the processes
	 * @param plugin
	 * 		the plugin to load the processes from
	 */
	private static void registerForAll(List<String> names, Plugin plugin) {
		// check for Data Structure
		if (!PluginInitProcessDefinedOperators.isDataStructurePresent()) {
			// This is checked before the loop because visible use case modules are skipped when
			// Data Structure is absent.
			PluginInitProcessDefinedOperators.checkAndRegisterDataStructure();
		}

		// check whether the defining processes are hidden
		boolean hidden = false;
		try {
			// A missing attribute gives null, and Boolean.parseBoolean(null) is false, so
			// operators are visible by default. The flag applies to every operator of the plugin.
			String hiddenString = plugin.getArchive().getManifest().getMainAttributes().getValue("hide_defining_processes");
			hidden = Boolean.parseBoolean(hiddenString);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to read custom operator extension manifest for " + plugin.getName(), e);
		}

		// A failing operator is logged and skipped while the rest still register. For example,
		// "folder/MyOp" registers under key "my_op" and is loaded from "folder/MyOp.cusop".
		for (String name : names) {
			try {
				// the key uses the file name only, the full path is used to load the process
				String[] split = name.split("/");
				// create an operator from the process in the plugin
				register(split[split.length - 1], name, plugin, hidden);
			} catch (OperatorCreationException e) {
				LogService.getRoot().log(Level.WARNING, "Failed to register custom operator " + name, e);
			}
		}
	}

	/**
	 * Retrieve the given process from the plugin, create the {@link CustomOperatorDescription}, register it as {@link
	 * OperatorService#registerOperator(OperatorDescription, URL) new  operator}.
	 *
	 * @param fileName
	 * 		the file name to register, without path and without its .cusop extension
	 * @param fullPathName
	 * 		the path and name, without the '.cusop' extension
	 * @param plugin
	 * 		the plugin to load the process from
	 * @param hidden
	 * 		defines whether this operator is an {@link HiddenProcessDefinedOperator}
	 * @throws OperatorCreationException
	 * 		if the operator could not be created
	 */
	private static void register(String fileName, String fullPathName, Plugin plugin, boolean hidden) throws OperatorCreationException {
		// Keys use only the file name, so equal file names in different folders produce the same
		// key.
		String key = toSnakeCase(fileName);
		CustomOperatorTemplate template = null;
		// The stream is closed once parsing finishes, so the template must have read everything by
		// then.
		try (InputStream resourceInputStream = getResourceStream(fullPathName, plugin, hidden)) {
			template = new CustomOperatorTemplate(resourceInputStream);
		} catch (IOException | SAXException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to retrieve definition of custom operator " + fullPathName, e);
			return;
		}

		// we need a data structure plugin if this is a use case module
		if (!hidden && CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE.equals(template.getCustomOperatorType()) && !PluginInitProcessDefinedOperators.isDataStructurePresent()) {
			// Only visible use case modules require Data Structure; hidden ones register
			// regardless as HiddenProcessDefinedOperator.
			LogService.getRoot().warning("Custom operator is of type " + CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE +
					" but data_structure extension is not provided. Operator name: " + template.getName());
			return;
		}

		// dynamically generate documentation
		ProcessDefinedOperatorDocBundle bundle = new ProcessDefinedOperatorDocBundle(key, template);

		// The default icon is the same one shown for cusop entries in the repository.
		String iconName = template.getIcon() == null ? "painters_palette.png" : template.getIcon();

		String group = "";
		// For example, "a/b/my_op" gives group ".a.b" and category "extensions.<plugin name>.a.b".
		// A path without a folder gives an empty group.
		int sepIndex = fullPathName.lastIndexOf('/');
		if (sepIndex > 0) {
			group = "." + fullPathName.substring(0, sepIndex).replace('/', '.');
		}

		// dynamically generate operator description
		OperatorService.registerOperator(
				new CustomOperatorDescription("extensions" + "." + plugin.getName() + group,
						key,
						getCustomOperatorClass(hidden, template),
						null,
						iconName,
						plugin,
						bundle,
						fullPathName),
				null);
	}

	/**
	 * Check whether subprocesses exist in the custom operator and whether the operator is hidden.
	 *
	 * @param hidden
	 * 		whether the template defines a hidden operator according to plugin manifest
	 * @param template
	 * 		the template of the custom operator
	 * @return the operator class to use
	 */
	private static Class<? extends Operator> getCustomOperatorClass(boolean hidden, CustomOperatorTemplate template) {
		// With subprocesses, the class is HiddenSubProcessDefinedOperator or
		// SubProcessDefinedOperator. Without them, hidden wins over the use case module type;
		// otherwise the class is UseCaseModuleOperator or ProcessDefinedOperator.
		List<SubprocessInfo> subprocessInfos = template.getSubprocessInfos();
		if (subprocessInfos.isEmpty()) {
			CustomModuleUtils.CustomOperatorType customOperatorType = template.getCustomOperatorType();
			// no subprocesses, process defined operator is the way to go
			Class<? extends Operator> customOperatorClass = ProcessDefinedOperator.class;
			if (hidden) {
				customOperatorClass = HiddenProcessDefinedOperator.class;
			} else {
				if (customOperatorType.equals(CustomModuleUtils.CustomOperatorType.USE_CASE_MODULE)) {
					customOperatorClass = UseCaseModuleOperator.class;
				}
			}
			return customOperatorClass;
		} else {
			// subprocesses present, use the subprocess variants
			return hidden ? HiddenSubProcessDefinedOperator.class : SubProcessDefinedOperator.class;
		}
	}

    /**
     * Get the resource stream inside the jar (including the folder) depending on hidden state of process; also
     * deobfuscates in case of hidden operators.
     * @param name the stripped name (without the file extension) + folders
     * @param plugin the plugin to load the resource from
     * @param hidden whether a hidden operator is requested
     * @return the appropriate input stream
     * @throws IOException if reading the stream fails
     */
    private static InputStream getResourceStream(String name, Plugin plugin, boolean hidden) throws IOException {
        // Visible operators are read as plain XML; hidden ones are read through AES decryption.
        if (!hidden) {
            return getResourceStream(name, plugin);
        } else {
            InputStream resourceStream = getResourceStream(name, plugin);

            // construct key for deobfuscation
            byte[] keyBytes = HiddenProcessDefinedOperator.class.getSimpleName().getBytes(StandardCharsets.UTF_8);

            try {
                // The key is the first 16 UTF-8 bytes of the class's simple name (AES-128).
                // Renaming HiddenProcessDefinedOperator changes the key and makes existing hidden
                // resources unreadable. A name shorter than 16 bytes would throw
                // IllegalArgumentException here.
                SecretKey secretKey = new SecretKeySpec(keyBytes, 0, 16, "AES");
                // The bare "AES" transformation uses the provider's default mode and padding, so
                // resources must be encrypted the same way.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);

                // Decryption happens while the caller reads, and closing this stream also closes
                // the resource stream.
                return new CipherInputStream(resourceStream, cipher);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                throw new IOException("Cannot deobfuscate defining xml': " + e, e);
            }
        }
    }

    /**
     * Get the CUSOP resource stream inside the jar (including the folder).
     * <p>
     * The resource has the structure <i>(Folder hierarchy..)/(file name/name).(file type extension)</i><br>
	 * Example: folder depth 1, file 'my_operator.cusop'.<br>
	 * Note: resource name must <b>not</b> have slash before it.
     *
     * @param name
     * 		the stripped name (without the file extension)
	 * @param plugin
	 * 		the plugin to load the resource from
     * @return the resource input stream
     * @throws IOException
     * 		if reading the resource fails
     */
	public static InputStream getResourceStream (String name, Plugin plugin) throws IOException {
		// For example, "folder/my_op" resolves to "process_operators/folder/my_op.cusop".
		String nameWithExtension = name + CUSOP_EXTENSION;
		return getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + nameWithExtension);
	}

	/**
	 * Get the resource input stream from the given name with extension and full folder information. Does <i>not</i>
	 * append the {@link ProcessDefinedOperators#PROCESS_OPERATORS_FOLDER process operators folder} or
	 * {@link ProcessDefinedOperators#CUSOP_EXTENSION} to the given String.
	 *
	 * @param plugin
	 * 		the plugin to load the resource from
	 * @param nameWithExtensionAndFolder
	 * 		the full name + folders + extension
	 * @return the resource input stream
	 * @throws IOException
	 * 		if reading the resource fails
	 * @see #getResourceStream(String, Plugin) for full version
	 */
	public static InputStream getResourceStreamFullName(Plugin plugin, String nameWithExtensionAndFolder) throws IOException {
		// The path has no leading slash, as ClassLoader.getResource expects. Example:
		// "com/solrevex/extension/resources/process_operators/CONTENTS".
		String fullPath = "com/solrevex/extension/resources/" + nameWithExtensionAndFolder;

		// The lookup goes through the given plugin's class loader, not this class's.
		URL resourceURL = plugin.getClassLoader().getResource(fullPath);
		// A missing resource is reported as an IOException instead of returning null.
		if (resourceURL == null) {
			throw new IOException("Missing resource " + fullPath);
		}

		return resourceURL.openStream();
	}

	/**
	 * Convert a name to snake-case.
	 *
	 * @param name
	 * 		the name to process, must not be {@code null}
	 * @return the name in snake-case
	 */
	public static String toSnakeCase(String name) {
		// "MyOperator" gives "my_operator". "My Operator" first becomes "My__Operator", and the
		// single "__" pass then gives "my_operator". Consecutive capitals split only pairwise, so
		// "ABC" gives "a_bc".
		return name.replaceAll("(.)(\\p{Upper})", "$1_$2").replace(" ", "_").replace("__", "_").toLowerCase();
	}

	/**
	 * Get the names of all CUSOPs in the given plugin
	 *
	 * @param pluginInitClass
	 * 		the init class of the plugin
	 * @return the stripped process names
	 * @throws RepositoryException
	 * 		if read access to the classpath resources fails
	 */
	private static List<String> getNames(Class<?> pluginInitClass) throws RepositoryException {
		Plugin plugin = Plugin.getPluginForClass(pluginInitClass);
		return getNames(plugin);
	}

	/**
	 * Get the names of all CUSOPs in the given plugin
	 *
	 * @param plugin
	 * 		the plugin to look for CUSOPs in
	 * @return the stripped process names
	 * @throws RepositoryException
	 * 		if read access to the classpath resources fails
	 */
	private static List<String> getNames(Plugin plugin) throws RepositoryException {
		// CONTENTS holds one "<TYPE> <path>" entry per line.
		try (InputStream in = getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + CONTENTS_FILE)) {
			// On CRLF files each line keeps a trailing "\r", which trim() below removes.
			String[] lines = FileUtils.readText(in).split("\n");

			// parse line by line
			List<String> names = new ArrayList<>();
			for (String line: lines) {
				line = line.trim();
				int space = line.indexOf(' ');
				// Blank lines and lines without a space, such as a bare type word, are skipped.
				if (line.isEmpty() || space == -1) {
					continue;
				}
				// For example, "ENTRY folder/my_op.cusop" yields path "folder/my_op.cusop" and
				// name "folder/my_op".
				String entryPath = line.substring(space + 1).trim();

				String errorSource = null;
				if ((line.startsWith("FOLDER "))) {
					// folders are ignored
				} else if ((line.startsWith("ENTRY"))) {
					// remove extension
					int suffixStart = entryPath.lastIndexOf('.');
					// A path without a dot is kept whole.
					if (suffixStart < 0) {
						suffixStart = entryPath.length();
					}
					names.add(entryPath.substring(0, suffixStart));  // keeps whole Path
				} else {
					errorSource = line;
				}
				// Any other entry type aborts the whole list; the catch below turns it into a
				// RepositoryException, so none of the plugin's operators register.
				if (errorSource != null) {
					throw new IOException("Illegal entry type in CONTENTS for plugin '" + plugin.getName() + "': " + errorSource);
				}
			}
			return names;
		} catch (Exception e) {
			// Every failure, including a missing CONTENTS resource, is reported as a
			// RepositoryException.
			throw new RepositoryException("Error reading contents of " + CONTENTS_FILE + " for plugin " + plugin.getName() + ": " + e, e);
		}
	}

}

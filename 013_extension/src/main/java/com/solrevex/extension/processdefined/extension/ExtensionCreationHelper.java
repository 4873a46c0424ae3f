package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.CustomOperatorCache;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.plugin.ManagedExtension;
import com.solrevex.tools.plugin.Plugin;

import ide2rm.rmx.remote.ReplacePlugins;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.apache.commons.text.WordUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper class for the {@link ExtensionCreator}.
 *
 */
public class ExtensionCreationHelper {

	/**
	 * Accepts only ASCII letters and digits, at least one character. It is matched against a cusop
	 * file name with ".cusop" removed.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9]+");

	private final String nameText;

	private final String versionText;

	/**
	 * Constructor for the extension creation helper
	 *
	 * @param nameText
	 * 		name
	 * @param versionText
	 * 		version
	 */
	public ExtensionCreationHelper(final String nameText, final String versionText) {
		this.nameText = nameText;
		this.versionText = versionText;
	}

	/**
	 * Handle the creation result and advice the user if applicable.
	 * The handling is done via {@link SwingUtilities#invokeLater(Runnable)}.
	 *
	 * @param error
	 * 		the error, if one occurred
	 */
	public void handleCreationResult(final ExtensionCreator.CreationError error) {
		// Runs on the event dispatch thread because every branch shows a dialog.
		SwingUtilities.invokeLater(() -> {
			if (error == null) {
				// Signatures are cleared before either a reload or a restart, so neither sees
				// stale signatures.
				clearSignatureCache();

				// An in-place reload is only offered when IDE2RM is present. Otherwise the dialog
				// asks for a restart and YES exits the application.
				boolean instantReload = PluginInitProcessDefinedOperators.isIDE2RMPresent();

				String dialogKey = "create_custom_operator_extension.success";
				if (instantReload) {
					dialogKey += "_reload";
				}
				int confirmation = SwingTools.showConfirmDialog(dialogKey, ConfirmDialog.YES_NO_OPTION);
				if (confirmation == ConfirmDialog.YES_OPTION) {
					if (!instantReload) {
						SolreVexGUI.getMainFrame().exit(true);
					} else {
						// The operator cache is emptied before the background reload starts.
						CustomOperatorCache.clear();
						tryReload();
					}
				}

			} else {
				SwingTools.showSimpleErrorMessage("create_custom_operator_extension.failed", error.getException(),
						error.getMessage());
			}
		});
	}

	/**
	 * Clear the signature cache if {@link PluginInitProcessDefinedOperators#PROCESS_WITHOUT_GUI_SWITCH} was set.
	 * This removes all operator signatures for the internal name derived from {@link #nameText}.
	 */
	private void clearSignatureCache() {
		// The registry is reached by reflection, so a missing class or member only logs a warning.
		if (PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH != null) {
			try {
				Class<?> registryClass = Class.forName("com.solrevex.tools.OperatorSignatureRegistry");
				Method removeProviderMethod = registryClass.getMethod("removeProvider", String.class, boolean.class);

				Object registryInstance = registryClass.getDeclaredField("INSTANCE").get(null);

				// Must match the name derivation in reloadExtension, otherwise signatures of a
				// different provider are removed.
				String internalName = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));

				removeProviderMethod.invoke(registryInstance, internalName, true);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
				LogService.getRoot().log(Level.WARNING, "Could not clear operator signatures.", e);
			}
		}
	}

	/**
	 * Checks whether the given string represents a folder
	 *
	 * @param folderName
	 * 		the folder name to check
	 * @return {@code true} if it is a folder
	 */
	public static boolean isFolder(final String folderName) {
		try {
			// A string the file system cannot parse counts as "not a folder" instead of throwing.
			Path path = Paths.get(folderName);
			return Files.isDirectory(path);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Translates a comma separated list of integer rgb colors to a a color
	 * representation
	 *
	 * @param value
	 * 		the rgb values, comma separated, string
	 *
	 * @return the RGB representation of the string
	 */
	public static Color transformString2Color(final String value) {
		// Exactly three comma-separated integers are needed, e.g. "255,0,0" gives red. "1,2" or "
		// 0,0,0" (the space fails parsing) give white.
		String[] colors = value.split(",");
		if (colors.length != 3) {
			return Color.WHITE;
		} else {
			try {
				return new Color(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
			} catch (final IllegalArgumentException e) {
				return Color.WHITE;
			}
		}
	}

	/**
	 * Collect all cusop files from the given folder and return them in a list of
	 * [displayName, internalName] arrays. The display name is taken from the title tag
	 * of the cusop file while the internal name is defined by the path relative to the folder. If a
	 * {@code legacyOrderedFiles} list is given, its order will be respected and new files will be added after
	 * that. In case an error occurs, the list will instead contain a single entry with a null internal name
	 * and an error message as display name.
	 *
	 * @param folder
	 * 		the folder to collect the cusop files from
	 * @param legacyOrderedFiles
	 * 		the previously used file order, if null there will be no order checking
	 * @return list of [displayName, internalName] arrays of the cusop files or a single array with an error message
	 * and a null internal name
	 */
	public static List<Object[]> getCusopsFrom(final Path folder, final List<String> legacyOrderedFiles) {
		if (folder == null || !Files.isDirectory(folder)) {
			return Collections.singletonList(new Object[]{"Custom operator folder does not exist", null});
		}

		List<Object[]> list = new ArrayList<>();

		try {
			for (Path entry : getAllContent(folder)) {
				// The internal name is the path relative to the folder without ".cusop", e.g.
				// "sub/MyOp" for folder/sub/MyOp.cusop.
				String fileName = folder.relativize(entry).toString().replace(".cusop", "");
				Document doc = XMLTools.parse(entry.toFile());
				String name = XMLTools.getTagContents(doc.getDocumentElement(), "title");

				// Top-level files have no separator and keep the bare title. Files in subfolders
				// get their folder path as a prefix, e.g. title "My Op" becomes "sub/My Op".
				int sep = fileName.lastIndexOf(File.separatorChar);
				if (sep > 0) {
					name = fileName.substring(0, sep + 1).replace(File.separatorChar, '/') + name;
				}
				// Internal names always use '/', so they compare equal to stored legacy orders on
				// any OS.
				list.add(new Object[]{name, fileName.replace(File.separatorChar, '/')});
			}
		} catch (IOException | SAXException e) {
			// cusop files could not be read
			LogService.getRoot().log(Level.SEVERE, "Could not load custom operator file", e);
			// One unreadable or unparsable file replaces the whole result with a single error
			// entry.
			return Collections.singletonList(new Object[]{"Custom operator parsing error, see log", null});
		}
		if (legacyOrderedFiles != null) {
			toLegacyOrder(legacyOrderedFiles, list);
		}

		return list;
	}

	/**
	 * Collects a sorted list of paths for all files in a folder tree that end with the given {@code extension}.
	 *
	 * @param folder
	 * 		start folder
	 * @param extension
	 * 		desired file ending
	 * @return the paths of all files
	 * @throws IOException
	 * 		if paths or file information cannot be read
	 */
	public static List<Path> getAllContent(final Path folder, final String extension) throws IOException {
		// Files.walk holds open directory handles and must be closed. Sorting gives a stable order
		// between runs.
		try (Stream<Path> walk = Files.walk(folder)) {
			return walk.filter(p -> p.getFileName().toString().endsWith(extension))
					.sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * Collects a sorted list of paths for all cusop files in a folder tree.
	 *
	 * @param folder
	 * 		start folder
	 * @return the paths of all cusop files
	 * @throws IOException
	 * 		if paths or file information cannot be read
	 */
	static List<Path> getAllContent(Path folder) throws IOException {
		return getAllContent(folder, ".cusop");
	}

	/**
	 * Checks if the folder is okay and its cusop files have allowed and unique file names.
	 *
	 * @param folder
	 * 		that should be searched
	 * @return true if folder is fine
	 */
	public static boolean checkCustomOpPath(final Path folder) {
		if (folder == null || !Files.exists(folder) || !Files.isDirectory(folder)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
			return false;
		}

		Set<String> fileNamesAsKeys = new HashSet<>();
		try {
			for (Path entry : getAllContent(folder)) {
				// Only the bare file name is checked, so equal names in different subfolders count
				// as duplicates.
				String fileName = entry.getFileName().toString().replace(".cusop", "");
				if (!VALID_NAME.matcher(fileName).matches()) {
					SwingTools.showVerySimpleErrorMessage("custom_operators.illegal_file_name", fileName);
					return false;
				}
				if (fileNamesAsKeys.contains(fileName)) {
					SwingTools.showVerySimpleErrorMessage("custom_operators.duplicate_file_name", fileName);
					return false;
				}
				fileNamesAsKeys.add(fileName);
			}
		} catch (IOException e) {
			SwingTools.showSimpleErrorMessage("custom_operators.failed_to_read", e);
			return false;
		}
		return true;
	}

	/**
	 * Sorts newFiles to use legacy ordering.
	 *
	 * @param legacyOrderedFiles
	 * 		the files order from a previous run of this extension type
	 * @param list
	 * 		the new files, which get sorted
	 */
	static void toLegacyOrder(final List<String> legacyOrderedFiles, final List<Object[]> list) {
		// Copied so the caller's list is not changed. Legacy names keep their positions, unknown
		// files are appended in their current order. Every entry therefore has an index and
		// indexOf never returns -1.
		final List<String> newOrder = new ArrayList<>(legacyOrderedFiles);
		for (Object[] objects : list) {
			String fileName = (String) objects[1];
			if (!newOrder.contains(fileName)) {
				newOrder.add(fileName);
			}
		}
		list.sort((o1, o2) -> {
			String firstFileName = (String) o1[1];
			String secondFileName = (String) o2[1];
			return newOrder.indexOf(firstFileName) - newOrder.indexOf(secondFileName);
		});
	}

	/**
	 * Returns the solrevex/extensions folder in the user folder, which resides next to the user
	 * extensions folder.
	 *
	 * @return the solrevex/extensions path
	 */
	static Path getExtensionsDir() {
		// The result is the sibling "extensions" folder of the user extensions folder.
		return ManagedExtension.getUserExtensionsDir().toPath().getParent().resolve("extensions");
	}

	/**
	 * Reloads the created extension in the background and exits the application if the reload failed and
	 * the user chose to restart.
	 */
	private void tryReload() {
		// The reload runs off the event dispatch thread. A false result means the user accepted a
		// restart.
		ProgressThread progressThread = new ProgressThread("custom_extension.reload") {

			@Override
			public void run() {
				if (!reloadExtension()) {
					SolreVexGUI.getMainFrame().exit(true);
				}
			}
		};
		progressThread.setIndeterminate(true);
		progressThread.setStartDialogShowTimer(true);
		progressThread.start();
	}

	/**
	 * Replaces the loaded extension with the newly created jar.
	 *
	 * @return {@code false} if the reload failed and the user confirmed a restart
	 */
	private boolean reloadExtension() {
		try {
			String name = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));
			Map<String, String> replacement = new HashMap<>();
			// "none" is the key when no extension with id "rmx_" + name is loaded yet.
			String id = "none";
			if (Plugin.getPluginByExtensionId("rmx_" + name) != null) {
				id = "rmx_" + name;
			}
			// Backslashes become '/' so the jar path has one format on every OS.
			String prefix = getExtensionsDir().toFile().getAbsolutePath().replace('\\', '/');
			replacement.put(id, prefix + '/' + name + '-' + getVersionString() + "-all.jar");
			boolean success = new ReplacePlugins(SolreVexGUI.getMainFrame()).reload(replacement);
			// A false result or an emptied map both count as failure. The method then returns
			// false only if the user agrees to restart.
			if (!success || replacement.isEmpty()) {
				return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION) != ConfirmDialog.YES_OPTION;
			}
			//register operators for new version
			Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + name);
			// Operators are registered only if none have this plugin as provider, which avoids
			// registering them twice.
			if (!hasRegisteredOperators(plugin)) {
				try {
					plugin.registerOperators();
				} catch (Exception e) {
					LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.plugin.Plugin.register_operators_runtime_failed", new Object[]{plugin.getName(), e.getMessage()});
				}
			}
			NotificationPopup.showFadingPopup(SwingTools.createNotificationPanel("gui.bubble.ok.icon", "gui.dialog.success.custom_extension.reload_extension.message"), SolreVexGUI.getMainFrame(), NotificationPopup.PopupLocation.LOWER_RIGHT, 3000, 30, 40);
			return true;
		} catch (Exception e) {
			// Any failure during the reload leads to the same restart question.
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION) != ConfirmDialog.YES_OPTION;
		}
	}

	private String getVersionString() {
		VersionNumber versionNumber = new VersionNumber(versionText);
		return versionNumber.getShortLongVersion();
	}

	private boolean hasRegisteredOperators(Plugin plugin) {
		// Iterates over a copy of the operator keys rather than the live key collection.
		for (String opKey : new HashSet<>(OperatorService.getOperatorKeys())) {
			OperatorDescription desc = OperatorService.getOperatorDescription(opKey);
			// Providers are compared by identity, so only this exact plugin instance matches.
			if (desc.getProvider() == plugin) {
				return true;
			}
		}
		return false;
	}
}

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
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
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

import org.apache.commons.lang.WordUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds a couple of sanity checks as well as result handling
 *
 */
class ExtensionCreationHelper {

	/**
	 * Whole file name, with ".cusop" removed, must be one or more ASCII letters or digits; an
	 * empty name fails too.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9]+");

	private final String nameText;
	private final String versionText;



	ExtensionCreationHelper(String nameText, String versionText) {
		this.nameText = nameText;
		this.versionText = versionText;
	}

	/**
	 * Handles the creation result, asking for a restart if successful
	 *
	 * @param error
	 * 		the creation error, {@code null} if the creation was successful
	 */
	void handleCreationResult(ExtensionCreator.CreationError error) {
		// Dialogs are built on the Swing event thread, so this may be called from a background
		// creation thread.
		SwingUtilities.invokeLater(() -> {
			if (error == null) {
				// Runs only on success and before any dialog, so stale signatures are gone whether
				// the user reloads, restarts or declines.
				clearSignatureCache();
				// if successful
				boolean instantReload = PluginInitProcessDefinedOperators.isIDE2RMPresent();
				String dialogKey = "create_custom_operator_extension.success";
				if (instantReload) {
					// With IDE2RM present the key becomes
					// "create_custom_operator_extension.success_reload" and YES means reload
					// instead of restart.
					dialogKey += "_reload";
				}
				// ask for restart or that new extension is loaded
				int confirmation = SwingTools.showConfirmDialog(dialogKey, ConfirmDialog.YES_NO_OPTION);
				if (confirmation == ConfirmDialog.YES_OPTION) {
					if (!instantReload) {
						// restart
						SolreVexGUI.getMainFrame().exit(true);
					} else {
						// clear cache and reload extension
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
	 * Clears the operator signatures of cusops of this new extension.
	 */
	private void clearSignatureCache() {
		// Reflection failures are only logged; they never stop the result handling.
		if (PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH != null) {
			try {
				final Class<?> oSRClass = Class.forName("com.solrevex.tools.OperatorSignatureRegistry");
				final Method removeProvider = oSRClass.getMethod("removeProvider", String.class, boolean.class);
				Object oSR = oSRClass.getDeclaredField("INSTANCE").get(null);
				
				// Must be derived exactly like the name in reloadExtension so both refer to the
				// same provider.
				String provider = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));
				removeProvider.invoke(oSR, provider, true);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException
					| InvocationTargetException e) {
				LogService.getRoot().log(Level.WARNING, "Could not clear operator signatures.", e);
			}
		}
	}

	/**
	 * A string that is not a valid path yields false instead of an exception.
	 */
	static boolean isFolder(String folderName) {
		try {
			Path path = Paths.get(folderName);
			return Files.isDirectory(path);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Expects "r,g,b", e.g. "255,128,0" becomes Color(255,128,0); wrong part count or non-numeric
	 * parts, including padded ones like " 128", give white.
	 */
	static Color transformString2Color(String value) {
		String[] colors = value.split(",");
		if (colors.length != 3) {
			return Color.WHITE;
		}
		try {
			return new Color(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
		} catch (IllegalArgumentException e) {
			return Color.WHITE;
		}
	}

	/**
	 * Gets the Custom Operators from the given folder, searching recursively. Also takes legacy order of files into
	 * account.
	 *
	 * @param folder
	 * 		the folder to read from
	 * @param legacyOrderedFiles
	 * 		the legacy order of files for the legacy repository xml
	 * @return the list of Object[] containing the name of the cusop and in the second place the file path of the cusop
	 * 		relative to the cusop folder with {@code /} as separator and without the cusop suffix, e.g.
	 * 		{title1, path1},{title2, path2}
	 */
	static List<Object[]> getCusopsFrom(Path folder, List<String> legacyOrderedFiles) {
		// A missing folder gives a single placeholder row with a null path instead of an
		// exception.
		if (folder != null && Files.isDirectory(folder)) {
			List<Object[]> list = new ArrayList<>();
			try {
				// get all cusop files, recursively
				for (Path entry : getAllContent(folder)) {
					// E.g. "sub/Op.cusop" below the folder gives "sub/Op" (with the platform
					// separator until converted below).
					String fileName = folder.relativize(entry).toString().replace(".cusop", "");
					Document doc = XMLTools.parse(entry.toFile());
					String name = XMLTools.getTagContents(doc.getDocumentElement(), "title");
					int sep = fileName.lastIndexOf(File.separatorChar);
					// Files directly in the folder have no separator and keep the bare title;
					// nested ones get their folder prefix, e.g. "sub/" + "My Op".
					if (sep > 0) {
						name = fileName.substring(0, sep + 1).replace(File.separatorChar, '/') + name;
					}
					list.add(new Object[]{name, fileName.replace(File.separatorChar, '/')});
				}
			} catch (IOException | SAXException e) {
				LogService.getRoot().log(Level.SEVERE, "Could not load custom operator file", e);
				// One unreadable file drops every row collected so far and returns a single row
				// with a null path.
				return Collections.singletonList(new Object[]{"Custom operator parsing error, see log", null});
			}
			if (legacyOrderedFiles != null) {
				toLegacyOrder(legacyOrderedFiles, list);
			}
			return list;
		} else {
			return Collections.singletonList(new Object[]{"Custom operator folder does not exist", null});
		}
	}

	/**
	 * @param folder
	 * 		the folder to get files from
	 * @return the {@link List} of {@link Path}s for all cusop files found
	 * @throws IOException
	 * 		if an I/O error is thrown when accessing the starting file.
	 */
	static List<Path> getAllContent(Path folder) throws IOException {
		return getAllContent(folder, ".cusop");
	}

	/**
	 * @param folder
	 * 		the folder to get files from
	 * @param extension
	 * 		the extension to use as a filter (file has to end with this string)
	 * @return the {@link List} of {@link Path}s for all files found in the given folder that matches the given
	 * 		extension
	 * @throws IOException
	 * 		if an I/O error is thrown when accessing the starting file.
	 */
	static List<Path> getAllContent(Path folder, String extension) throws IOException {
		// The stream is closed to release directory handles; sorting by path fixes the order of
		// files not in a legacy order.
		try (Stream<Path> fileStream = Files.walk(folder)) {
			return fileStream.filter(p -> p.getFileName().toString().endsWith(extension)).sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * Does sanity checks of the given path for creating a custom operator extension
	 * * does the folder exist
	 * * do the file names (without the cusop suffix) contain only correct characters, i.e. [0-9a-zA-Z]+
	 * * are there duplicate file names, e.g. in different sub folders
	 * 
	 * @param customOperators
	 * 		the path to the custom operator folder
	 * @return {@code true} if the check did not fail
	 */
	static boolean checkCustomOpPath(Path customOperators) {
		// Stops at the first problem and shows its message; only file names are compared, so equal
		// names in different sub folders count as duplicates.
		if (customOperators != null && Files.isDirectory(customOperators)) {
			Set<String> fileNamesAsKeys = new HashSet<>();
			try {
				for (Path entry : getAllContent(customOperators)) {
					// remove suffix
					String fileName = entry.getFileName().toString().replace(".cusop", "");
					// assert that name only contains alphanumerics
					if (!VALID_NAME.matcher(fileName).matches()) {
						SwingTools.showVerySimpleErrorMessage("custom_operators.illegal_file_name", fileName);
						return false;
					}
					// check for duplicateFiles
					if (fileNamesAsKeys.contains(fileName)) {
						SwingTools.showVerySimpleErrorMessage("custom_operators.duplicate_file_name", fileName);
						return false;
					} else {
						fileNamesAsKeys.add(fileName);
					}
				}
			} catch (IOException e) {
				SwingTools.showSimpleErrorMessage("custom_operators.failed_to_read", e);
				return false;
			}
		} else {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
			return false;
		}
		return true;
	}

	/**
	 * Sorts cusops to the legacy order; files not in the legacy order are put at the end.
	 * @param legacyOrderedFiles
	 * 		list of file paths
	 * @param list
	 * 		list of files plus paths as returned by {@link #getCusopsFrom(Path,List)}
	 */
	static void toLegacyOrder(List<String> legacyOrderedFiles, List<Object[]> list) {
		// Legacy entries keep their positions first, other files follow in their current order;
		// every path is in newOrder, so indexOf never returns -1. E.g. legacy [b, a] with files
		// [a, b, c] gives b, a, c.
		List<String> newOrder = new ArrayList<>(legacyOrderedFiles);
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
	 * reloadExtension returns false only when the user accepted a restart, so exit runs only then.
	 */
	private void tryReload() {
		ProgressThread progressThread = new ProgressThread("custom_extension.reload") {
			@Override
			public void run() {
				if (!reloadExtension()) {
					// restart
					SolreVexGUI.getMainFrame().exit(true);
				}
			}
		};
		progressThread.setIndeterminate(true);
		progressThread.setStartDialogShowTimer(true);
		progressThread.start();
	}

	private boolean reloadExtension() {
		try {
			String name = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));
			Map<String, String> replacement = new HashMap<>();
			// "none" is used when no loaded plugin has the id "rmx_" + name.
			String id = "none";
			if (Plugin.getPluginByExtensionId("rmx_" + name) != null) {
				id = "rmx_" + name;
			}
			// Backslashes become forward slashes so the jar path looks the same on every platform:
			// prefix/name-version-all.jar.
			String prefix = FileSystemService.getUserConfigFile("extensions").getAbsolutePath().replace('\\', '/');
			replacement.put(id, prefix + '/' + name + '-' + getVersionString() + "-all.jar");
			boolean success = new ReplacePlugins(SolreVexGUI.getMainFrame()).reload(replacement);
			// An empty map after the reload call is treated like a failed reload.
			if (!success || replacement.isEmpty()) {
				// Returns true when the user declines the restart, so the caller does not exit.
				return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION)
						!= ConfirmDialog.YES_OPTION;
			} else {
				NotificationPopup.showFadingPopup(
						SwingTools.createNotificationPanel("gui.bubble.ok.icon",
								"gui.dialog.success.custom_extension.reload_extension.message"),
						SolreVexGUI.getMainFrame(), NotificationPopup.PopupLocation.LOWER_RIGHT, 3000, 30, 40);
			}
		} catch (Exception e) {
			// Any exception while reloading leads to the same restart prompt.
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION)
					!= ConfirmDialog.YES_OPTION;
		}
		return true;
	}

	private String getVersionString() {
		return new VersionNumber(versionText).getShortLongVersion();
	}

}

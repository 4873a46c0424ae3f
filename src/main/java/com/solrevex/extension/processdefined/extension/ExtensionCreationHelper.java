/*
 * Supports building and loading a custom-operator extension. Static helpers scan a folder tree for
 * .cusop files, check their names, list each operator's title with its relative path, and restore
 * a saved order. An instance holds the entered name and version and reacts to the build result on
 * the Swing event thread. On success it removes cached operator signatures and asks the user
 * whether to continue. It then either calls exit(true) on the main frame or clears the operator
 * cache and reloads the built jar in a background progress thread, offering a restart if reloading
 * fails.
 */
package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.PluginInitCustomOperatorCreator;
import com.solrevex.extension.PluginInitProcessDefinedOperators;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.operator.CustomOperatorCache;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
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
import com.solrevex.tools.PlatformUtilities;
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

import javax.swing.SwingUtilities;

import org.apache.commons.text.WordUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper class for tasks required for the creation of the process extension.
 */
public class ExtensionCreationHelper {

	/**
	 * matches() tests the whole name, so a file name without .cusop must be one or more ASCII
	 * letters or digits; "my_op" and an empty name both fail.
	 */
	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9]+");

	/**
	 * The raw extension name. It is trimmed, capitalized and snake-cased before use, so the
	 * signature provider and the reloaded jar name come from the same string.
	 */
	private final String nameText;
	private final String versionText;

	public ExtensionCreationHelper(String nameText, String versionText) {
		this.nameText = nameText;
		this.versionText = versionText;
	}

	/**
	 * Everything runs through invokeLater because it shows dialogs. A null error means success.
	 */
	public void handleCreationResult(ExtensionCreator.CreationError error) {
		SwingUtilities.invokeLater(() -> {
			if (error == null) {
				clearSignatureCache();
				boolean instantReload = PluginInitCustomOperatorCreator.isIDE2RMPresent();
				String path =  ".SolreVex/extensions";
				// The folder named in the dialog depends on the release: "10.4.0" gets the newer
				// path, while "10.3.9" keeps the older one.
				if (new VersionNumber(PlatformUtilities.getReleaseVersion()).isAtLeast(10, 4, 0)) {
					path = ".AltairSolreVex/AI Studio/shared/extensions";
				}
				String dialogKey = "create_custom_operator_extension.success";
				// The "_reload" dialog variant is chosen only when instant reload is possible.
				if (instantReload) {
					dialogKey = dialogKey + "_reload";
				}
				int confirmation = SwingTools.showConfirmDialog(dialogKey, ConfirmDialog.YES_NO_OPTION, path);
				if (confirmation == ConfirmDialog.YES_OPTION) {
					// Without instant reload the new jar is picked up only after a restart. With
					// it, the operator cache is cleared before reloading so that old cached
					// entries are not reused.
					if(!instantReload) {
						SolreVexGUI.getMainFrame().exit(true);
					} else {
						CustomOperatorCache.clear();
						tryReload();
					}
				}
			} else {
				SwingTools.showSimpleErrorMessage("create_custom_operator_extension.failed", error.getException(), error.getMessage());
			}
		});
	}

	/**
	 * Only runs when the switch constant is non-null. Because the registry is reached by
	 * reflection, a missing class, field or method only logs a warning and does not stop the
	 * success flow.
	 */
	private void clearSignatureCache() {
		if (PluginInitProcessDefinedOperators.PROCESS_WITHOUT_GUI_SWITCH != null) {
			try {
				Class<?> registryClass = Class.forName("com.solrevex.tools.OperatorSignatureRegistry");
				Method removeProviderMethod = registryClass.getMethod("removeProvider", String.class, boolean.class);
				Object registryInstance = registryClass.getDeclaredField("INSTANCE").get(null);
				String provider = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));
				removeProviderMethod.invoke(registryInstance, provider, true);
			} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
				LogService.getRoot().log(Level.WARNING, "Could not clear operator signatures.", e);
			}
		}
	}

	/**
	 * A string the platform cannot parse as a path gives false instead of throwing. A path that
	 * does not exist also gives false.
	 */
	public static boolean isFolder(String folderName) {
		try {
			Path path = Paths.get(folderName);
			return Files.isDirectory(path);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Expects "r,g,b" with three decimal integers, e.g. "255,128,0". Any other part count, or
	 * parts with spaces or letters, or values outside 0-255, give white.
	 */
	public static Color transformString2Color(String value) {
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
	 * Each row is {display name, relative path without .cusop using '/'}. A missing folder or a
	 * parse failure gives a single row with a message and a null path.
	 */
	public static List<Object[]> getCusopsFrom(Path folder, List<String> legacyOrderedFiles) {
		if (folder == null || !Files.isDirectory(folder)) {
			return Collections.singletonList(new Object[]{"Custom operator folder does not exist", null});
		}
		List<Object[]> list = new ArrayList<>();
		try {
			for (Path entry : getAllContent(folder)) {
				String fileName = folder.relativize(entry).toString().replace(".cusop", "");
				Document doc = XMLTools.parse(entry.toFile());
				String name = XMLTools.getTagContents(doc.getDocumentElement(), "title");
				// For example, "sub/Op.cusop" with title "Clean" gives fileName "sub/Op" and sep
				// 3, so the row is {"sub/Clean", "sub/Op"}. A top-level file has no separator and
				// keeps its bare title.
				int sep = fileName.lastIndexOf(File.separatorChar);
				if (sep > 0) {
					name = fileName.substring(0, sep + 1).replace(File.separatorChar, '/') + name;
				}
				list.add(new Object[]{name, fileName.replace(File.separatorChar, '/')});
			}
		} catch (IOException | SAXException e) {
			LogService.getRoot().log(Level.SEVERE, "Could not load custom operator file", e);
			return Collections.singletonList(new Object[]{"Custom operator parsing error, see log", null});
		}
		if (legacyOrderedFiles != null) {
			toLegacyOrder(legacyOrderedFiles, list);
		}
		return list;
	}

	public static List<Path> getAllContent(Path folder, String extension) throws IOException {
		return RepositoryUtils.getAllContent(folder, extension);
	}

	static List<Path> getAllContent(Path folder) throws IOException {
		return RepositoryUtils.getAllContent(folder, ".cusop");
	}

	/**
	 * Only the base file name is compared, so the same name in two subfolders counts as a
	 * duplicate. The first bad file shows an error and returns false.
	 */
	public static boolean checkCustomOpPath(Path folder) {
		if (folder != null && !Files.isDirectory(folder)) {
			SwingTools.showVerySimpleErrorMessage("custom_operators.invalid_cusop_folder");
			return false;
		}
		Set<String> fileNamesAsKeys = new HashSet<>();
		try {
			for (Path entry : getAllContent(folder)) {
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
	 * Sorts the list in place. Saved names keep their saved order, and files not yet saved are
	 * appended in their current order. For example, saved ["b","a"] with rows a, c, b builds
	 * newOrder [b,a,c] and sorts the rows to b, a, c.
	 */
	static void toLegacyOrder(List<String> legacyOrderedFiles, List<Object[]> list) {
		List<String> newOrder = new ArrayList<>(legacyOrderedFiles);
		// add new files
		list.forEach(objects -> {
			String fileName = (String) objects[1];
			if (!newOrder.contains(fileName)) {
				newOrder.add(fileName);
			}
		});
		list.sort((o1, o2) -> {
			String firstFileName = (String) o1[1];
			String secondFileName = (String) o2[1];
			return newOrder.indexOf(firstFileName) - newOrder.indexOf(secondFileName);
		});
	}

	/**
	 * Resolves a folder named "extensions" under the parent of the user extensions directory.
	 */
	static Path getExtensionsDir() {
		return ManagedExtension.getUserExtensionsDir().toPath().getParent().resolve("extensions");
	}

	/**
	 * The reload runs away from the event thread with an indeterminate progress display. A false
	 * result exits the application.
	 */
	private void tryReload() {
		ProgressThread progressThread = new ProgressThread("custom_extension.reload") {
			@Override
			public void run() {
				if (!ExtensionCreationHelper.this.reloadExtension()) {
					SolreVexGUI.getMainFrame().exit(true);
				}
			}
		};
		progressThread.setIndeterminate(true);
		progressThread.setStartDialogShowTimer(true);
		progressThread.start();
	}

	/**
	 * Returns false only when the user agrees to a restart. The replacement maps "rmx_<name>" to
	 * the jar path if that plugin is already loaded, and "none" otherwise. The path is
	 * "<extensions dir>/<name>-<version>-all.jar" with forward slashes.
	 */
	private boolean reloadExtension() {
		try {
			String name = ProcessDefinedOperators.toSnakeCase(WordUtils.capitalizeFully(nameText.trim()));
			Map<String, String> replacement = new HashMap<>();
			String id = "none";
			if (Plugin.getPluginByExtensionId("rmx_" + name) != null) {
				id = "rmx_" + name;
			}
			String prefix = getExtensionsDir().toFile().getAbsolutePath().replace('\\', '/');
			replacement.put(id, prefix + '/' + name + '-' + getVersionString() + "-all.jar");
			boolean success = new ReplacePlugins(SolreVexGUI.getMainFrame()).reload(replacement);
			if (!success || replacement.isEmpty()) {
				// A YES answer returns false, and the caller then exits to restart.
				return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION) != ConfirmDialog.YES_OPTION;
			} else {
				Plugin plugin = Plugin.getPluginByExtensionId("rmx_" + name);
				// If no operator yet names this plugin as its provider, operators are registered
				// here. A failure only logs a warning.
				if (!hasRegisteredOperators(plugin)) {
					try {
						plugin.registerOperators();
					} catch (Exception e) {
						LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.plugin.Plugin.register_operators_runtime_failed",
								new Object[]{plugin.getName(), e.getMessage()});
					}
				}
				// A successful reload shows a fading popup for 3000 ms in the lower right of the
				// main frame.
				NotificationPopup.showFadingPopup(SwingTools.createNotificationPanel("gui.bubble.ok.icon", "gui.dialog.success.custom_extension.reload_extension.message"),
						SolreVexGUI.getMainFrame(), NotificationPopup.PopupLocation.LOWER_RIGHT, 3000, 30, 40);
				return true;
			}
		} catch (Exception e) {
			return SwingTools.showConfirmDialog("manage_extensions.restart", ConfirmDialog.YES_NO_OPTION) != ConfirmDialog.YES_OPTION;
		}
	}

	private String getVersionString() {
		return new VersionNumber(versionText).getShortLongVersion();
	}

	private boolean hasRegisteredOperators(Plugin plugin) {
		// Compares providers by identity and stops at the first operator description whose
		// provider is this exact plugin object.
		for (String opKey : new HashSet<>(OperatorService.getOperatorKeys())) {
			OperatorDescription desc = OperatorService.getOperatorDescription(opKey);
			if (desc.getProvider() == plugin) {
				return true;
			}
		}
		return false;
	}

}

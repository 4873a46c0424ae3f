package com.solrevex.extension.processdefined.util;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.UserError;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.repository.versioned.FilesystemRepositoryFactory;
import com.solrevex.repository.versioned.NewFilesystemRepository;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for getting and testing repository folders.
 *
 */
public enum RepositoryUtils {
/**
 * An enum with no constants cannot be instantiated and only holds static members.
 */
;

	public static final String CUSTOM_OPERATOR_FILE_EXTENSION = "cusop";
	/**
	 * Both createTransientRepository and hiddenRepoForExtension build the alias as this prefix
	 * plus the plugin name; a lookup succeeds only if the prefix is identical in both.
	 */
	private static final String REPO_ALIAS_PREFIX = "Custom Extension" + '\u2006' + '\u200A' + '\u2009' + "hidden ";
	private static final String FILENAME_REPO_TIMESTAMP = "repoTimestamp";

	/**
	 * Connections folders are excluded. A RepositoryException is logged and the entry is treated
	 * as not matching.
	 */
	public static final Predicate<Entry> FILESYSTEM_REPOS_FILTER = entry -> {
		try {
			if (entry instanceof Folder && ((Folder) entry).isSpecialConnectionsFolder()) {
				return false;
			}
			return entry.getLocation().getRepository() instanceof FilesystemRepositoryAdapter;
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Repository not found", e);
		}
		return false;
	};


	/**
	 * Folders match only in a NewFilesystemRepository. Binary entries match by name ending,
	 * ignoring case, so "Model.CUSOP" passes.
	 */
	public static final Predicate<Entry> CUSTOM_OPERATORS_FILTER = e -> {
		try {
			return ((e instanceof Folder && !((Folder) e).isSpecialConnectionsFolder()
					&& e.getLocation().getRepository() instanceof NewFilesystemRepository)
					|| (e instanceof BinaryEntry && e.getName().toLowerCase(Locale.ENGLISH).endsWith(CUSTOM_OPERATOR_FILE_EXTENSION)));
		} catch (RepositoryException repositoryException) {
			return false;
		}
	};

	/**
	 * Finds the path for a given repository path, but only resolves to existing folders.
	 *
	 * @param repoLocation
	 * 		location of the repository folder
	 * @return path of the folder, or null if there is no such folder
	 */
	public static Path locationToFolderPath(String repoLocation) {
		if (repoLocation == null || repoLocation.isEmpty()) {
			return null;
		}
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder().
					withLocationType(RepositoryLocationType.FOLDER).
					buildFromAbsoluteLocation(repoLocation);
			String sub = repoLoc.getPath();
			// The leading slash is removed so that Path.resolve treats the path as relative; an
			// absolute path would replace the repository root.
			if (sub.startsWith("/")) {
				sub = sub.substring(1);
			}
			Path resolve = ((FilesystemRepositoryAdapter) repoLoc.getRepository()).getRoot().resolve(sub);
			if (Files.exists(resolve)) {
				return resolve;
			} else {
				return null;
			}
		} catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
			return null;
		}
	}

	/**
	 * Finds the path for a given repository path, but only resolves to existing cusop files
	 *
	 * @param repoLocation
	 * 		location of the cusop file
	 * @return path of the file, or null if there is no such file
	 */
	public static Path locationToCusopPath(String repoLocation) {
		// Unlike locationToFolderPath, this does not check whether the file exists and has no
		// guard for null or empty input.
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder().
					withExpectedDataEntryType(BinaryEntry.class).
					buildFromAbsoluteLocation(repoLocation);
			String sub = repoLoc.getPath();
			if (sub.startsWith("/")) {
				sub = sub.substring(1);
			}
			return ((FilesystemRepositoryAdapter) repoLoc.getRepository()).getRoot().resolve(sub);
		} catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
			return null;
		}
	}

	/**
	 * check if folder is in a filesystem-based repo.
	 *
	 * @param repoLocation
	 * 		location of the folder
	 * @return true if folder is in filesystem based repo
	 */
	public static boolean checkFolder(String repoLocation) {
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder().
					withLocationType(RepositoryLocationType.FOLDER).
					buildFromAbsoluteLocation(repoLocation);
			return repoLoc.getRepository() instanceof FilesystemRepositoryAdapter;
		} catch (MalformedRepositoryLocationException | RepositoryException e) {
			return false;
		}
	}

	/**
	 * make sure GUI is refresh for given folder
	 *
	 * @param repoLocation
	 * 		location of the folder
	 */
	public static void refreshFolder(String repoLocation) {
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder().
					withLocationType(RepositoryLocationType.FOLDER).
					buildFromAbsoluteLocation(repoLocation);
			// Requires the main GUI frame. Selection is repeated after the refresh so the folder
			// is still expanded and selected once the tree reloads.
			RepositoryTree repositoryTree = SolreVexGUI.getMainFrame().getRepositoryBrowser().getRepositoryTree();
			repositoryTree.expandAndSelectIfExists(repoLoc);
			repositoryTree.REFRESH_ACTION.actionPerformed(repoLoc.locateFolder());
			repositoryTree.expandAndSelectIfExists(repoLoc);
		} catch (MalformedRepositoryLocationException | RepositoryException e) {
		}
	}

	/**
	 * Unpacks the bundled repository zip file to a folder in the SolreVex Home Directory.
	 * Registers this folder as a repository.
	 *
	 * @param plugin
	 * 		this extension
	 */
	public static void copyHiddenRepository(Plugin plugin) {
		String folderPath = "com/solrevex/extension/resources/repository/";
		String fullDataPath = folderPath + "data";
		String fullTimestampPath = folderPath + "timestamp";
		URL resourceURL = plugin.getClassLoader().getResource(fullDataPath);
		// If the bundled data zip is absent, nothing is unpacked or registered.
		if (resourceURL == null) {
			return;
		}

		File pluginDir = FileSystemService.getPluginSolreVexDir(plugin.getExtensionId());
		File repoDir = new File(pluginDir, "repository");
		URL resourceTimestampURL = plugin.getClassLoader().getResource(fullTimestampPath);

		// An existing directory is reused only if the bundled timestamp equals the stored one; a
		// missing bundled timestamp always forces a fresh copy.
		if (repoDir.exists()) {
			if (resourceTimestampURL != null && sameTimeStamp(resourceTimestampURL, pluginDir)) {
				LogService.getRoot().log(Level.INFO, "Same time stamp, not changing hidden repo");
				createTransientRepository(plugin, repoDir, repoDir.toPath());
				return;
			} else {
				try {
					// If cleaning fails, leftover files make Files.copy fail in copyFiles, so no
					// repository is registered.
					FileUtils.cleanDirectory(repoDir);
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Failed to clean hidden repo directory", e);
				}
			}
		} else {
			// mkdir creates only the last level, so the plugin directory must already exist.
			boolean success = repoDir.mkdir();
			if (!success) {
				LogService.getRoot().log(Level.WARNING, "Failed to create hidden repo directory");
				return;
			}
		}

		Path target = repoDir.toPath();
		// The repository is registered only if unpacking succeeded.
		if (copyFiles(resourceURL, target, resourceTimestampURL, pluginDir.toPath())) {
			createTransientRepository(plugin, repoDir, target);
		}
	}

	private static boolean copyFiles(URL resourceURL, Path target, URL resourceTimestampURL, Path pluginDir) {
		try (InputStream resourceStream = resourceURL.openStream();
			 ZipInputStream zipInputStream = new ZipInputStream(resourceStream)) {
			for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry =
					zipInputStream.getNextEntry()) {
				Path entry = target.resolve(zipEntry.getName());
				if (zipEntry.isDirectory()) {
					Files.createDirectories(entry);
				} else {
					Files.createDirectories(entry.getParent());
					Files.copy(zipInputStream, entry);
				}
				zipInputStream.closeEntry();
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed copy into hidden repo directory", e);
			return false;
		}

		// The timestamp is written only after all data was copied, so a partial copy never counts
		// as current. If writing the timestamp fails, the next start copies everything again.
		if (resourceTimestampURL != null) {
			try (InputStream resourceStream = resourceTimestampURL.openStream()) {
				Path timestampPath = pluginDir.resolve(FILENAME_REPO_TIMESTAMP);
				Files.copy(resourceStream, timestampPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, "Failed copy timestamp for hidden repo", e);
			}
		}
		return true;
	}

	private static void createTransientRepository(final Plugin plugin, final File repoDir, final Path target) {
		String[] list = repoDir.list();
		// A missing or empty directory leads to no repository being registered.
		if (list == null || list.length == 0) {
			return;
		}
		String repoAlias = REPO_ALIAS_PREFIX + plugin.getName();
		try {
			// If the alias is already registered, it is only refreshed; an unknown alias throws,
			// and the catch below creates the repository.
			Repository hiddenRepo = RepositoryManager.getInstance(null).getRepository(repoAlias);
			try {
				hiddenRepo.refresh();
			} catch (RepositoryException e) {

			}
		} catch (RepositoryException e) {
			try {
				FilesystemRepositoryFactory.createRepository(repoAlias, target, false, true, null);
			} catch (RepositoryException e1) {
				LogService.getRoot().log(Level.WARNING, "Failed create hidden repo", e1);
			}
		}
	}

	/**
	 * Compares the two timestamps byte for byte. A missing local timestamp file causes an
	 * IOException, so this returns false and the repository is recopied.
	 */
	private static boolean sameTimeStamp(URL resourceTimestampURL, File pluginDir) {
		Path timestampPath = pluginDir.toPath().resolve(FILENAME_REPO_TIMESTAMP);

		try (InputStream inputStream = resourceTimestampURL.openStream()) {
			byte[] timestampFromExtension = IOUtils.toByteArray(inputStream);
			byte[] timestampFromPlugin = Files.readAllBytes(timestampPath);
			return Arrays.equals(timestampFromExtension, timestampFromPlugin);
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to read hidden repo timestamp", e);
		}
		return false;
	}

	/**
	 * Get the hidden repository of the extension with the given name.
	 *
	 * @param extensionName
	 * 		the name of the extension (without repository alias prefix)
	 * @return the hidden repository
	 * @throws RepositoryException
	 * 		if repo could not be found. User should perform discover or get a repository refresh
	 * @throws UserError
	 * 		if plugin could not be found
	 */
	public static Repository hiddenRepoForExtension(String extensionName) throws RepositoryException, UserError {
		// The name is trimmed, so surrounding spaces still find the repository.
		final String trimmedName = extensionName.trim();
		String repoAlias = REPO_ALIAS_PREFIX + trimmedName;
		try {
			return RepositoryManager.getInstance(null).getRepository(repoAlias);
		} catch (RepositoryException e) {

			// Names are compared exactly and case-sensitively. An installed plugin whose
			// repository is missing rethrows the RepositoryException; an unknown name becomes a
			// UserError.
			for (Plugin allPlugin : Plugin.getAllPlugins()) {
				if (allPlugin.getName().equals(trimmedName)) {
					// plugin exists but its repository was not found
					throw e;
				}
			}
			throw new UserError(null, "process_defined_operators.extension_not_exist", trimmedName);
		}
	}
}

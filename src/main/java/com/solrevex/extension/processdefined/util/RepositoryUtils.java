package com.solrevex.extension.processdefined.util;

import com.solrevex.SolreVex;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Class to provide utility methods related to repositories.
 */
public enum RepositoryUtils {
	/**
	 * No constants, so this enum only holds static helpers and can never be instantiated.
	 */
	;

	public static final String CUSTOM_OPERATOR_FILE_EXTENSION = "cusop";
	public static final String CUSTOM_EXTENSION_FILE_EXTENSION = "cusext";
	/**
	 * Registration and lookup both build the alias as this prefix plus an extension name, so both
	 * sides must keep using this constant.
	 */
	private static final String REPO_ALIAS_PREFIX = "Custom Extension\u2006\u200A\u2009hidden ";
	/**
	 * This file is kept in the extension directory beside the repository folder, not inside it, so
	 * cleaning the repository folder leaves it in place.
	 */
	private static final String FILENAME_REPO_TIMESTAMP = "repoTimestamp";

	/**
	 * Checks whether the given folder entry is a filesystem repository
	 */
	public static final Predicate<Entry> FILESYSTEM_REPOS_FILTER = entry -> {
		try {
			// Connection folders are excluded even when they belong to a filesystem repository.
			if (entry instanceof Folder && ((Folder) entry).isSpecialConnectionsFolder()) {
				return false;
			}
			return entry.getLocation().getRepository() instanceof FilesystemRepositoryAdapter;
		} catch (RepositoryException e) {
			// A failed lookup is logged and counts as no match.
			LogService.getRoot().log(Level.WARNING, "Repository not found", e);
			return false;
		}
	};

	/**
	 * Checks for either filesystem repository folders or custom operator entries
	 */
	public static final Predicate<Entry> CUSTOM_OPERATORS_FILTER = createEntryPredicate(CUSTOM_OPERATOR_FILE_EXTENSION);

	/**
	 * Checks for either filesystem repository folders or custom extension entries
	 */
	public static final Predicate<Entry> CUSTOM_EXTENSION_FILTER = createEntryPredicate(CUSTOM_EXTENSION_FILE_EXTENSION);

	/**
	 * Returns a sorted list of all files in the given directory which have the given file extension.
	 *
	 * @param folder
	 * 		path of directory to list
	 * @param extension
	 * 		file extension to filter
	 * @return list containing all matching files, empty if the directory doesn't exist
	 * @throws IOException
	 * 		if IO issues occur
	 */
	public static List<Path> getAllContent(Path folder, String extension) throws IOException {
		if (!Files.exists(folder)) {
			return Collections.emptyList();
		}

		// Files.walk is recursive and keeps directory handles open until the stream closes. The
		// start folder itself is part of the walk.
		try (Stream<Path> walk = Files.walk(folder)) {
			// A plain, case-sensitive suffix match without a dot, so "abccusop" matches "cusop".
			// Results come back in path order.
			return walk.filter(p -> p.getFileName().toString().endsWith(extension))
					.sorted()
					.collect(Collectors.toList());
		}
	}

	/**
	 * Converts a repository location of a filesystem repository to a Path. Returns {@code null} on non-filesystem
	 * repositories.
	 *
	 * @param repoLocation
	 * 		location to convert
	 * @return the Path which equals to the given location string or {@code null}
	 */
	public static Path locationToFolderPath(String repoLocation) {
		if (repoLocation == null || repoLocation.isEmpty()) {
			return null;
		}

		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder()
					.withLocationType(RepositoryLocationType.FOLDER)
					.buildFromAbsoluteLocation(repoLocation);
			// The leading slash must go, or resolve would treat the path as absolute and drop the
			// repository root. For example, "/a/b" becomes "a/b" under the root.
			String targetPath = repoLoc.getPath().startsWith("/") ? repoLoc.getPath().substring(1) : repoLoc.getPath();

			// A non-filesystem repository fails this cast, and the catch below turns that into
			// null.
			Path resolve = ((FilesystemRepositoryAdapter) repoLoc.getRepository()).getRoot().resolve(targetPath);
			// Unlike locationToCusopPath, a path that does not exist yet gives null.
			if (Files.exists(resolve)) {
				return resolve;
			}

			return null;
		} catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
			return null;
		}
	}

	/**
	 * Converts a repository location of a binary entry in a filesystem repository to a Path.
	 * Returns {@code null} on non-filesystem repositories.
	 *
	 * @param repoLocation
	 * 		location to convert
	 * @return the Path which equals to the given location string or {@code null}
	 */
	public static Path locationToCusopPath(String repoLocation) {
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(BinaryEntry.class)
					.buildFromAbsoluteLocation(repoLocation);
			String targetPath = repoLoc.getPath().startsWith("/") ? repoLoc.getPath().substring(1) : repoLoc.getPath();

			// Existence is not checked, so the path may name a file that has not been written yet.
			return ((FilesystemRepositoryAdapter) repoLoc.getRepository()).getRoot().resolve(targetPath);
		} catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
			return null;
		}
	}

	/**
	 * Tests if given location is a valid folder and a filesystem repository
	 *
	 * @param repoLocation
	 * 		location to check
	 * @return {@code true} if valid
	 */
	public static boolean checkFolder(String repoLocation) {
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder()
					.withLocationType(RepositoryLocationType.FOLDER)
					.buildFromAbsoluteLocation(repoLocation);
			Folder folder = repoLoc.locateFolder();
			if (folder == null) {
				return false;
			}

			// needs to be filesystem repository
			return repoLoc.getRepository() instanceof FilesystemRepositoryAdapter;
		} catch (MalformedRepositoryLocationException | RepositoryException e) {
			return false;
		}
	}

	/**
	 * Forces refresh on repository and expands to the given folder location.
	 *
	 * @param repoLocation
	 * 		location to select
	 */
	public static void refreshFolder(String repoLocation) {
		try {
			RepositoryLocation repoLoc = new RepositoryLocationBuilder()
					.withLocationType(RepositoryLocationType.FOLDER)
					.buildFromAbsoluteLocation(repoLocation);

			RepositoryTree repositoryTree = SolreVexGUI.getMainFrame().getRepositoryBrowser().getRepositoryTree();
			repositoryTree.expandAndSelectIfExists(repoLoc);

			repositoryTree.REFRESH_ACTION.actionPerformed(repoLoc.locateFolder());

			// just to be safe, force repeat
			repositoryTree.expandAndSelectIfExists(repoLoc);
		} catch (MalformedRepositoryLocationException | RepositoryException ignored) {
		}
	}

	/**
	 * Copies the hidden repository to the extensions location, overwriting any existing ones unless the timestamp
	 * is unchanged
	 *
	 * @param plugin
	 * 		extension containing the repository to copy
	 */
	public static void copyHiddenRepository(Plugin plugin) {
		String folderPath = "com/solrevex/extension/resources/repository/";
		String fullDataPath = folderPath + "data";
		String fullSchmemaPath = folderPath + "schema";
		String fullTimestampPath = folderPath + "timestamp";

		URL resourceURL = plugin.getClassLoader().getResource(fullDataPath);
		URL resourceSchemaURL = plugin.getClassLoader().getResource(fullSchmemaPath);

		// no resource then no hidden repository
		if (resourceURL == null && resourceSchemaURL == null) {
			return;
		}

		File pluginDir = FileSystemService.getPluginSolreVexDir(plugin.getExtensionId());
		File repoDir = new File(pluginDir, "repository");

		// check timestamp
		URL resourceTimestampURL = plugin.getClassLoader().getResource(fullTimestampPath);
		// An existing directory is reused only when the bundled and stored timestamps match byte
		// for byte. Without a bundled timestamp, the repository is always recopied.
		if (repoDir.exists()) {
			if (resourceTimestampURL != null && sameTimeStamp(resourceTimestampURL, pluginDir)) {
				LogService.getRoot().log(Level.INFO, "Same time stamp, not changing hidden repo");
				createTransientRepository(plugin, repoDir, repoDir.toPath());
				return;
			}

			// remove all previous files
			try {
				// A failed cleanup is only logged. The copy is still attempted.
				FileUtils.cleanDirectory(repoDir);
			} catch (IOException ioException) {
				LogService.getRoot().log(Level.WARNING, "Failed to clean hidden repo directory", ioException);
			}
		} else {
			// mkdir does not create parents, so pluginDir must already exist.
			boolean success = repoDir.mkdir();
			if (!success) {
				LogService.getRoot().log(Level.WARNING, "Failed to create hidden repo directory");
				return;
			}
		}

		Path target = repoDir.toPath();
		// The repository is registered only after a complete copy.
		if (copyFiles(resourceURL, resourceSchemaURL, target, resourceTimestampURL, pluginDir.toPath())) {
			createTransientRepository(plugin, repoDir, target);
		}

	}

	/**
	 * Copies all the files in the resources to the file system
	 *
	 * @param resourceURL
	 * 		data resource url
	 * @param resourceSchemaURL
	 * 		schema resource url
	 * @param target
	 * 		path to copy to
	 * @param resourceTimestampURL
	 * 		timestamp resource url
	 * @param pluginDir
	 * 		extension directory
	 * @return {@code true} if everything was successfully copied
	 */
	private static boolean copyFiles(URL resourceURL, URL resourceSchemaURL, Path target, URL resourceTimestampURL,
									 Path pluginDir) {
		List<URL> resourceURLs = new ArrayList<>();
		// Either resource may be missing. The caller returns early only when both are.
		if (resourceURL != null) {
			resourceURLs.add(resourceURL);
		}
		if (resourceSchemaURL != null) {
			resourceURLs.add(resourceSchemaURL);
		}

		for (URL url : resourceURLs) {
			try (InputStream resourceStream = url.openStream();
				 ZipInputStream zipInputStream = new ZipInputStream(resourceStream)) {
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				while (zipEntry != null) {
					Path entry = target.resolve(zipEntry.getName());
					Files.createDirectories(zipEntry.isDirectory() ? entry : entry.getParent());
					// Without REPLACE_EXISTING this throws if the file already exists, which ends
					// the whole copy with false. It relies on target having been emptied.
					if (!zipEntry.isDirectory()) {
						Files.copy(zipInputStream, entry);
					}
					zipInputStream.closeEntry();
					zipEntry = zipInputStream.getNextEntry();
				}
			} catch (IOException exception) {
				LogService.getRoot().log(Level.WARNING, "Failed copy into hidden repo directory", exception);
				return false;
			}
		}

		// The timestamp is written only after every archive is unpacked, so a failed copy never
		// records the new timestamp.
		if (resourceTimestampURL != null) {
			try (InputStream resourceStream = resourceTimestampURL.openStream()) {
				Path timestampPath = pluginDir.resolve(FILENAME_REPO_TIMESTAMP);
				Files.copy(resourceStream, timestampPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException exception) {
				// A failed timestamp write still reports success. The repository is then copied
				// again on the next run.
				LogService.getRoot().log(Level.WARNING, "Failed copy timestamp for hidden repo", exception);
			}
		}
		return true;
	}

	/**
	 * Creates the transient repository from the files
	 *
	 * @param plugin
	 * 		extension for the alias
	 * @param repoDir
	 * 		directory to check
	 * @param target
	 * 		location of the repository files
	 */
	private static void createTransientRepository(Plugin plugin, File repoDir, Path target) {
		// An empty or unreadable directory registers nothing.
		String[] list = repoDir.list();
		if (list == null || list.length == 0) {
			return;
		}

		String repoAlias = REPO_ALIAS_PREFIX + plugin.getName();
		// This runs as a startup hook. If the alias is already registered, the repository is only
		// refreshed; otherwise a new one is created over target.
		SolreVex.addStartupHook(() -> {
			try {
				Repository hiddenRepo = RepositoryManager.getInstance(null).getRepository(repoAlias);
				//just refresh the hidden repo
				try {
					hiddenRepo.refresh();
				} catch (RepositoryException ignored) {
				}
			} catch (RepositoryException e) {
				// Reaching this point means getRepository did not find the alias, so the
				// repository is created here.
				try {
					FilesystemRepositoryFactory.createRepository(repoAlias, target, false, true, null);
				} catch (RepositoryException repositoryException) {
					LogService.getRoot().log(Level.WARNING, "Failed create hidden repo", repositoryException);
				}
			}
		});
	}

	/**
	 * Compares the time stamp files
	 *
	 * @return {@code true} if they are the same
	 */
	private static boolean sameTimeStamp(URL resourceTimestampURL, File pluginDir) {
		// A missing stored file raises IOException, which is logged and treated as a mismatch.
		Path timestampPath = pluginDir.toPath().resolve(FILENAME_REPO_TIMESTAMP);
		try (InputStream inputStream = resourceTimestampURL.openStream()) {
			byte[] expectedBytes = IOUtils.toByteArray(inputStream);
			byte[] actualBytes = Files.readAllBytes(timestampPath);
			return Arrays.equals(expectedBytes, actualBytes);
		} catch (IOException exception) {
			LogService.getRoot().log(Level.WARNING, "Failed to read hidden repo timestamp", exception);
		}

		return false;
	}

	private static Predicate<Entry> createEntryPredicate(String fileExtension) {
		return e -> {
			try {
				// Folders qualify only in a NewFilesystemRepository and outside connection
				// folders. Binary entries qualify by a lower-cased name suffix, which needs
				// fileExtension in lower case, as both constants are.
				return (e instanceof Folder && !((Folder) e).isSpecialConnectionsFolder()
						&& e.getLocation().getRepository() instanceof NewFilesystemRepository)
						|| (e instanceof BinaryEntry && e.getName().toLowerCase(Locale.ENGLISH).endsWith(fileExtension));
			} catch (RepositoryException ex) {
				// A failed lookup counts as no match and, unlike FILESYSTEM_REPOS_FILTER, is not
				// logged.
				return false;
			}
		};
	}

	/**
	 * Returns the hidden repository for the given extension name. Trims the extension name
	 *
	 * @param extensionName
	 * 		name of the extension
	 * @return hidden repository
	 * @throws UserError
	 * 		if no extension with this name exists
	 */
	public static Repository hiddenRepoForExtension(String extensionName) throws RepositoryException, UserError {
		// Aliases are registered with the untrimmed plugin name, so an extension whose name has
		// surrounding spaces is not found here.
		String trimmedName = extensionName.trim();
		String repoAlias = REPO_ALIAS_PREFIX + trimmedName;
		try {
			return RepositoryManager.getInstance(null).getRepository(repoAlias);
		} catch (RepositoryException e) {
			// If an extension with this name is installed, the original repository error is
			// rethrown. Only an unknown name becomes a UserError.
			for (Plugin allPlugin : Plugin.getAllPlugins()) {
				if (allPlugin.getName().equals(trimmedName)) {
					throw e;
				}
			}

			throw new UserError(null, "process_defined_operators.extension_not_exist", trimmedName);
		}
	}
}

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
 * Utility class to deal with simple repository operations.
 */
public enum RepositoryUtils  {

    /**
     * An enum with no constants cannot be instantiated and serves only as a holder for static
     * helpers.
     */
    ;

    public static final String CUSTOM_OPERATOR_FILE_EXTENSION = "cusop";
    /**
     * createTransientRepository and hiddenRepoForExtension both build the alias as this prefix
     * plus the plugin name, so the two lookups only meet while both use this constant.
     */
    private static final String REPO_ALIAS_PREFIX = "Custom Extension\u2006\u200A\u2009hidden ";
    /**
     * File in the plugin directory holding the timestamp copied with the last successful
     * extraction.
     */
    private static final String FILENAME_REPO_TIMESTAMP = "repoTimestamp";

    /**
     * This methods transforms a repository location of a folder in the repository into a {@link Path} in the file
     * system.
     * <p>
     * Note: Returns null if no valid location can be constructed
     *
     * @param repoLocation
     *            the string form of the repository location
     * @return the path to a folder to the corresponding absolute path in the file system
     */
    public static Path locationToFolderPath(String repoLocation) {
        // Null or empty input returns null without building a location.
        if (repoLocation == null || repoLocation.isEmpty()) {
            return null;
        }
        try {
            RepositoryLocation repoLoc = new RepositoryLocationBuilder()
                    .withLocationType(RepositoryLocationType.FOLDER)
                    .buildFromAbsoluteLocation(repoLocation);
            // The leading slash is stripped because Path.resolve returns an absolute argument
            // unchanged: "/a/b" would ignore the repository root instead of giving root/a/b.
            String targetPath = repoLoc.getPath().startsWith("/") ? repoLoc.getPath().substring(1) : repoLoc.getPath();
            // Only filesystem repositories have a root on disk; any other repository type fails
            // the cast and yields null.
            return ((FilesystemRepositoryAdapter)repoLoc.getRepository()).getRoot().resolve(targetPath);
        } catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
            return null;
        }
    }

    /**
     * This methods transforms a repository location pointing to a {@code .cusop} file into a {@link Path} in the file
     * system.
     * <p>
     * Note: Returns {@code null} if no valid location can be constructed
     *
     * @param repoLocation
     *            the string form of the repository location
     * @return the corresponding absolute path of the file in the file system
     */
    public static Path locationToCusopPath(String repoLocation) {
        // Expects a location of a binary entry and applies the same slash stripping and root
        // resolution as locationToFolderPath.
        try {
            RepositoryLocation repoLoc = new RepositoryLocationBuilder()
                    .withExpectedDataEntryType(BinaryEntry.class)
                    .buildFromAbsoluteLocation(repoLocation);
            String targetPath = repoLoc.getPath().startsWith("/") ? repoLoc.getPath().substring(1) : repoLoc.getPath();
            return ((FilesystemRepositoryAdapter)repoLoc.getRepository()).getRoot().resolve(targetPath);
        } catch (MalformedRepositoryLocationException | ClassCastException | RepositoryException e) {
            return null;
        }
    }

    /**
     * This method checks whether a folder given by a repository location is a file system folder.
     *
     * @param repoLocation
     *            the string form of the repository location
     * @return whether a folder on a file system is targeted
     */
    public static boolean checkFolder(String repoLocation) {
        try {
            RepositoryLocation repoLoc = new RepositoryLocationBuilder()
                    .withLocationType(RepositoryLocationType.FOLDER)
                    .buildFromAbsoluteLocation(repoLocation);
            // Malformed or unresolvable locations count as not being a filesystem folder.
            return repoLoc.getRepository() instanceof  FilesystemRepositoryAdapter;
        } catch (MalformedRepositoryLocationException | RepositoryException e) {
            return false;
        }
    }

    /**
     * Selects the folder, refreshes it and selects it again. This requires the main GUI frame, and
     * malformed locations are silently ignored.
     */
    public static void refreshFolder(String repoLocation) {
        try {
            RepositoryLocation repoLoc = new RepositoryLocationBuilder()
                    .withLocationType(RepositoryLocationType.FOLDER)
                    .buildFromAbsoluteLocation(repoLocation);
            RepositoryTree repositoryTree = SolreVexGUI.getMainFrame().getRepositoryBrowser().getRepositoryTree();
            repositoryTree.expandAndSelectIfExists(repoLoc);
            repositoryTree.REFRESH_ACTION.actionPerformed(repoLoc.locateFolder());
            repositoryTree.expandAndSelectIfExists(repoLoc);
        } catch (MalformedRepositoryLocationException | RepositoryException e) {
            // ignore
        }
    }

    /**
     * Unpacks the bundled "data" zip into the plugin's repository directory and registers it as a
     * hidden repository. The zip is extracted again whenever the bundled timestamp differs from
     * the stored copy, and on every call when there is no bundled timestamp.
     */
    public static void copyHiddenRepository(Plugin plugin) {
        String folderPath = "com/solrevex/extension/resources/repository/";
        String fullDataPath = folderPath + "data";
        String fullTimestampPath = folderPath + "timestamp";

        URL resourceURL = plugin.getClassLoader().getResource(fullDataPath);
        // Without the bundled resource nothing is copied or registered.
        if (resourceURL == null) {
            // do nothing, no zip file within the resources
            return;
        }

        File pluginDir = FileSystemService.getPluginSolreVexDir(plugin.getExtensionId());
        File repoDir = new File(pluginDir, "repository");

        URL resourceTimestampURL = plugin.getClassLoader().getResource(fullTimestampPath);
        if (repoDir.exists()) {
            // When the timestamps match, the extracted files are kept and only the repository is
            // registered or refreshed.
            if (resourceTimestampURL != null && sameTimeStamp(resourceTimestampURL, pluginDir)) {
                LogService.getRoot().log(Level.INFO, "Same time stamp, not changing hidden repo");
                createTransientRepository(plugin, repoDir, repoDir.toPath());
                return;
            }
            // different time stamps, clean directory and recreate repo
            try {
                // A failed clean is only logged, and extraction still proceeds over any files that
                // remain.
                FileUtils.cleanDirectory(repoDir);
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to clean hidden repo directory", e);
            }
        } else {
            // mkdir creates no parent directories; if it fails, nothing is copied or registered.
            boolean success = repoDir.mkdir();
            if (!success) {
                LogService.getRoot().log(Level.WARNING, "Failed to create hidden repo directory");
                return;
            }
        }
        // make transient repository

        Path target = repoDir.toPath();
        if (copyFiles(resourceURL, target, resourceTimestampURL, pluginDir.toPath())) {
            createTransientRepository(plugin, repoDir, target);
        }
    }

    /**
     * Returns false only when extraction fails. The timestamp is written after the data, so a
     * failed extraction keeps the old timestamp and the next call extracts again.
     */
    private static boolean copyFiles(URL resourceURL, Path target, URL resourceTimestampURL, Path pluginDir) {
        // copy files into dir

        try (InputStream resourceStream = resourceURL.openStream()) {
            try (ZipInputStream zipInputStream = new ZipInputStream(resourceStream)) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                while (zipEntry != null) {
                    Path entry = target.resolve(zipEntry.getName());

                    // Without REPLACE_EXISTING this throws for an existing file, which is why the
                    // directory is cleaned before extraction.
                    if (zipEntry.isDirectory()) {
                        Files.createDirectories(entry);
                    } else {
                        Files.createDirectories(entry.getParent());
                        Files.copy(zipInputStream, entry);
                    }

                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                }
            }
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Failed copy into hidden repo directory", e);
            return false;
        }

        // copy timestamp for hidden repo
        if (resourceTimestampURL != null) {
            try (InputStream resourceStream = resourceTimestampURL.openStream()) {
                Path timestampPath = pluginDir.resolve(FILENAME_REPO_TIMESTAMP);
                // Replaces the stored timestamp so the next comparison is against this extraction.
                Files.copy(resourceStream, timestampPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, "Failed copy timestamp for hidden repo", e);
            }
        }
        return true;
    }

    private static void createTransientRepository(Plugin plugin, File repoDir, Path target) {
        String[] list = repoDir.list();
        // An empty or unreadable directory gets no repository.
        if (list == null || list.length == 0) {
            // no files, don't create repository yet
            return;
        }
        // initialize hidden transient repo
        String repoAlias = REPO_ALIAS_PREFIX + plugin.getName();
        try {
            // If the alias is already registered, the repository is refreshed and refresh errors
            // are ignored; otherwise the lookup throws and the repository is created below.
            Repository hiddenRepo = RepositoryManager.getInstance(null).getRepository(repoAlias);
            try {
                hiddenRepo.refresh();
            } catch (RepositoryException ignored) { }
        } catch (RepositoryException e) {
            try {
                FilesystemRepositoryFactory.createRepository(repoAlias, target, false, true, null);
            } catch (RepositoryException e1) {
                LogService.getRoot().log(Level.WARNING, "Failed create hidden repo", e1);
            }
        }
    }

    private static boolean sameTimeStamp(URL resourceTimestampURL, File pluginDir) {
        Path timestampPath = pluginDir.toPath().resolve(FILENAME_REPO_TIMESTAMP);
        // Compared byte for byte. A missing stored file raises IOException and returns false,
        // which forces a new extraction.
        try (InputStream inputStream = resourceTimestampURL.openStream()) {
            byte[] expectedBytes = IOUtils.toByteArray(inputStream);
            byte[] actualBytes = Files.readAllBytes(timestampPath);
            return Arrays.equals(expectedBytes, actualBytes);
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to read hidden repo timestamp", e);
            return false;
        }
    }

    /**
     * Gets the hidden repository that was created for the plugin with the given name
     *
     * @param extensionName
     *            the name of the extension
     * @return the repository for the extension
     * @throws RepositoryException
     *             in case the extension exists, but its hidden repository cannot be retrieved
     * @throws UserError
     *             in case no extension with the given name exists
     */
    public static Repository hiddenRepoForExtension(String extensionName) throws RepositoryException, UserError {
        // extensionName must not be null; it is trimmed so surrounding whitespace gives the same
        // alias.
        String trimmedName = extensionName.trim();
        String repoAlias = REPO_ALIAS_PREFIX + trimmedName;
        try {
            return RepositoryManager.getInstance(null).getRepository(repoAlias);
        } catch (RepositoryException e) {
            // Maybe the extension doesn't exist?
            for (Plugin allPlugin : Plugin.getAllPlugins()) {
                if (allPlugin.getName().equals(trimmedName)) {
                    // If the extension exists, then there must be some problem with the hidden repository, report this to the user
                    throw e;
                }
            }
            // Otherwise tell the user that there is a mistake in their process
            throw new UserError(null, "process_defined_operators.extension_not_exist", trimmedName);
        }
    }

    /**
     * Keeps entries that live in filesystem repositories, except special connections folders;
     * lookup failures exclude the entry.
     */
    public static final Predicate<Entry> FILESYSTEM_REPOS_FILTER = entry -> {
        try {
            // ignore special connections folders
            if ((entry instanceof Folder) && ((Folder) entry).isSpecialConnectionsFolder()) {
                return false;
            }
            return entry.getLocation().getRepository() instanceof FilesystemRepositoryAdapter;
        } catch (RepositoryException e) {
            LogService.getRoot().log(Level.WARNING, "Repository not found", e);
            return false;
        }
    };

    public static final Predicate<Entry> CUSTOM_OPERATORS_FILTER = e -> {
        try {
            // && binds tighter than ||, so this accepts either a non-connections folder in a
            // NewFilesystemRepository, or a binary entry whose lower-cased name ends with "cusop".
            return e instanceof Folder && !((Folder) e).isSpecialConnectionsFolder() && e.getLocation()
                            .getRepository() instanceof NewFilesystemRepository || e instanceof BinaryEntry && e.getName().toLowerCase(Locale.ENGLISH)
                                            .endsWith(CUSTOM_OPERATOR_FILE_EXTENSION);
        } catch (RepositoryException ex) {
            return false;
        }
    };
}

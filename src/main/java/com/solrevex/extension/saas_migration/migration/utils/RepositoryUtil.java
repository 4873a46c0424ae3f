/*
 * Static helpers for repositories and local folders: recreating and splitting repository paths,
 * recursive counts over a folder tree, a file-system check for any file, and a repository listing.
 * The recursive methods descend with no depth limit and call the repository API on every level.
 */
package com.solrevex.extension.saas_migration.migration.utils;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RepositoryUtil {

    private static final String REPO_PATH_SEPARATOR = "/";

    private RepositoryUtil() {
        throw new UnsupportedOperationException("cannot init util class");
    }


    /**
     * Only the path of location is reused, rebuilt under targetRepo's root, so a location from
     * another repository maps to the same relative folder; checked failures become
     * IllegalArgumentException without their cause.
     */
    public static Folder createPath(Repository targetRepo, RepositoryLocation location) {
        try {
            RepositoryLocation targetLocation = new RepositoryLocationBuilder()
                    .buildFromParentLocation(targetRepo.getLocation(), location.getPath());
            return targetLocation.createFoldersRecursively();
        } catch (MalformedRepositoryLocationException | RepositoryException e) {
            throw new IllegalArgumentException("Repository path could not be created: " + location.getPath());
        }
    }

    /**
     * Splits the containing folder's path; e.g. "/a/b" gives ["a", "b"], and a path that does not
     * start with "/" gives an empty array.
     */
    public static String[] getParentFolders(DataEntry dataEntry) {
        String path = dataEntry.getContainingFolder().getLocation().getPath();
        if(!path.startsWith(REPO_PATH_SEPARATOR)) {
            return new String[0];
        }
        path = path.substring(1);

        return path.split(REPO_PATH_SEPARATOR);
    }

    /**
     * Adds the data entries of this folder and of every nested subfolder; e.g. 2 entries plus a
     * subfolder holding 3 gives 5.
     */
    public static int countFiles(Folder folder) throws RepositoryException {
        int result = folder.getDataEntries().size();

        for (Folder f : folder.getSubfolders()) {
            result += countFiles(f);
        }
        return result;
    }

    /**
     * Counts the folder itself, so a leaf returns 1 and a folder with two leaf subfolders returns
     * 3.
     */
    public static int countFolders(Folder folder) throws RepositoryException {
        int result = 1;

        for (Folder f : folder.getSubfolders()) {
            result += countFolders(f);
        }
        return result;
    }

    /**
     * A null folder returns true, and a folder that is empty or cannot be listed returns false.
     * Direct files are checked before the code recurses into subdirectories, so a tree of only
     * empty directories returns false.
     */
    public static boolean containsFile(Path projectsFolder) {

        if (projectsFolder == null) {
            return true;
        }

        File[] listFiles = projectsFolder.toFile().listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return false;
        }

        if (Arrays.stream(listFiles).anyMatch(File::isFile)) {
            return true;
        }

        for (File listFile : listFiles) {
            if (listFile.isDirectory() && containsFile(listFile.toPath())) {
                return true;
            }
        }

        return false;
    }

    // all repositories excluding the transient repositories
    public static List<Repository> getRepositories(){
        // Returns a new mutable list that contains only the non-transient repositories.
        Predicate<Repository> isTransient = Repository::isTransient;
        return RepositoryManager.getInstance(null).getRepositories().stream()
                .filter(isTransient.negate()).collect(Collectors.toList());
    }


}

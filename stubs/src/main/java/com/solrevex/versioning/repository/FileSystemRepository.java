// Stand-in for the SolreVex Studio core: a git working copy on disk; cloned from the remote where the folder holds none yet.
package com.solrevex.versioning.repository;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.api.Git;

import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

public class FileSystemRepository extends GeneralRepository<FileInputStream, FileOutputStream, RepositoryFolder> {

	/** File and folder names that the repository keeps out of its entries. */
	public static final Set<String> HIDDEN_NAMES = ConcurrentHashMap.newKeySet();

	static {
		HIDDEN_NAMES.add(".git");
	}

	private final Versioning versioning;

	/**
	 * Opens the working copy in the folder, or clones the remote into it; without a remote and a working copy the
	 * folder is versioned by nothing (lfsEnabled and lightweight change nothing here).
	 */
	public FileSystemRepository(String alias, Path root, URL gitUrl, boolean editable, RepositoryUser user, boolean lfsEnabled,
			boolean lightweight) throws FileNotFoundException, VersioningException {
		super(alias, root, editable);
		try {
			Git git;
			if (Files.isDirectory(root.resolve(".git"))) {
				git = Git.open(root.toFile());
			} else if (gitUrl == null) {
				Files.createDirectories(root);
				git = null;
			} else {
				Files.createDirectories(root);
				git = Git.cloneRepository().setURI(gitUrl.toString()).setDirectory(root.toFile())
						.setCredentialsProvider(Versioning.credentials(user)).call();
			}
			versioning = git == null ? null : new Versioning(git, user);
		} catch (Exception e) {
			throw new VersioningException("Cannot open or clone " + gitUrl + " into " + root + ": " + e.getMessage(), e);
		}
	}

	/** The working copy's git operations, or null where the folder is versioned by nothing. */
	@Override
	public Versioning getVersioning() {
		return versioning;
	}
}

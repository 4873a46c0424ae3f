package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link RepositorySuggestionProvider} for filtering suggestions to provide a list of normal files in that folder.
 */
public enum RepositoryFileSuggestionProvider implements RepositorySuggestionProvider {
	INSTANCE;

	@Override
	public List<Path> getTypeSpecificContent(Path repoFolder) throws IOException {
		// All content is listed first. Folders and files with an internal repository suffix,
		// including processes, are then dropped, which leaves plain files.
		Collection<String> internalSuffixes = FilesystemRepositoryAdapter.getInternalSuffixes();
		return RepositoryUtils.getAllContent(repoFolder, "").stream()
				// remove all folders
				.filter(p -> !Files.isDirectory(p))
				// remove all files with the internal repository suffixes
				.filter(p -> !internalSuffixes.contains(FileUtils.getSuffixFromFilename(p.toString())))
				.collect(Collectors.toList());
	}
}

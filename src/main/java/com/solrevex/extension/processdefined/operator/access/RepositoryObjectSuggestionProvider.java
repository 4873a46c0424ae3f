package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.FileUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@link RepositorySuggestionProvider} for filtering suggestions to provide a list of all IOObjects in that folder.
 */
public enum RepositoryObjectSuggestionProvider implements RepositorySuggestionProvider {
	INSTANCE;

	@Override
	public List<Path> getTypeSpecificContent(Path repoFolder) throws IOException {
		Collection<String> internalSuffixes = FilesystemRepositoryAdapter.getInternalSuffixes();
		// the remaining suffixes belong to IOObjects
		internalSuffixes.remove("rmp");
		return RepositoryUtils.getAllContent(repoFolder, "").stream()
				// keep only files with the internal repository suffixes
				.filter(p -> internalSuffixes.contains(FileUtils.getSuffixFromFilename(p.toString())))
				.collect(Collectors.toList());
	}

	/**
	 * Two files of one object give the same name once the suffix is removed. Duplicates are not
	 * dropped here.
	 */
	@Override
	public String typeSpecificCleanup(String pathName) {
		// one IOObject can have multiple files -> remove suffix
		return FileUtils.removeSuffix(pathName);
	}
}

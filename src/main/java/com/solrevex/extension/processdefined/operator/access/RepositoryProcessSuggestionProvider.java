package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.util.RepositoryUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * {@link RepositorySuggestionProvider} for filtering the provided list to find all available processes in the extension's repository
 */
public enum RepositoryProcessSuggestionProvider implements RepositorySuggestionProvider {
	INSTANCE;

	@Override
	public List<Path> getTypeSpecificContent(Path repoFolder) throws IOException {
		// Only ".rmp" files are listed, which is what typeSpecificCleanup relies on.
		return RepositoryUtils.getAllContent(repoFolder, ".rmp");
	}

	/**
	 * Assumes every name ends in ".rmp". For example, "sub/flow.rmp" becomes "sub/flow".
	 */
	@Override
	public String typeSpecificCleanup(String pathName) {
		// remove the 4 chars of ".rmp" to get directly usable process names from the file name
		return pathName.substring(0, pathName.length() - 4);
	}
}

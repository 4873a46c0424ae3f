package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Interface to help implementing {@link SuggestionProvider}s targeting entry names in a (custom extension) repository.
 *
 */
public interface RepositorySuggestionProvider extends SuggestionProvider<String> {

	/** The parameter name for the repository name. */
	String PARAMETER_EXTENSION_NAME = CustomExecuteProcess.PARAMETER_EXTENSION_NAME;

	/**
	 * Every failure ends in an empty list logged at INFO level, so callers never see an exception.
	 */
	@Override
	default List<String> getSuggestions(Operator op, ProgressListener pl) {
		try {
			String extensionName = op.getParameter(PARAMETER_EXTENSION_NAME);
			// Only null is caught here. An empty name still goes on to the repository lookup.
			if (extensionName == null) {
				return new ArrayList<>();
			}
			return getSuggestions(extensionName);
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.INFO, "No suggestions present without extension name selected.");
		} catch (UserError | RepositoryException | IOException e) {
			LogService.getRoot().log(Level.INFO, "Failed to fetch suggestions: " + e.getMessage());
		}
		return new ArrayList<>();
	}

	/**
	 * Get the suggestions from the repository entry of the given extension.
	 *
	 * @param extensionName
	 * 		the name of the extension
	 * @return the list of suggestions with all matching entries
	 */
	default List<String> getSuggestions(String extensionName) throws RepositoryException, UserError, IOException {
		// Convert the repo entry to a folder path
		Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
		// A trailing "/" is appended to the repository's absolute location before it is mapped to
		// a folder.
		Path repoFolder = RepositoryUtils.locationToFolderPath(repository.getLocation().getAbsoluteLocation() + "/");
		// A missing folder is raised as a RepositoryException, which the caller turns into an
		// empty list.
		if (repoFolder == null) {
			throw new RepositoryException("Folder for repository not found.");
		}
		List<Path> processPaths = getTypeSpecificContent(repoFolder);
		List<String> processes = new ArrayList<>(processPaths.size());
		for (Path processPath : processPaths) {
			// create relative paths and apply the type specific cleanup
			String relativePath = repoFolder.relativize(processPath).toString();
			processes.add(typeSpecificCleanup(relativePath.replace('\\', '/')));
		}
		return processes;
	}

	/**
	 * Filter the given folder listing to provide a suggestion list.
	 *
	 * @param repoFolder the root folder of the repository to crawl for entries.
	 * @return the list of matching repo entries
	 */
	default List<Path> getTypeSpecificContent(Path repoFolder) throws IOException {
		// By default nothing is listed, so a provider that does not override this suggests
		// nothing.
		return Collections.emptyList();
	}

	/**
	 * Fix up the suggestion if needed.
	 *
	 * @param pathName
	 * 		the string to still cleanup
	 * @return the type specifically cleaned up string
	 */
	default String typeSpecificCleanup(String pathName) {
		// By default the relative path is used as is.
		return pathName;
	}
}

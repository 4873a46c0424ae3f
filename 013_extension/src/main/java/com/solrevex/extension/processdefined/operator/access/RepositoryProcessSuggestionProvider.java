/*
 * Lists the processes stored in an extension's hidden repository as suggestions for an operator
 * parameter. It reads the operator's extension name and maps that repository to a folder on disk.
 * It then collects the content found there for the ".rmp" ending and returns each path relative to
 * the folder, with forward slashes and without the ending. Any failure is logged and yields an
 * empty list.
 */
package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.extension.ExtensionCreationHelper;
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
import java.util.List;
import java.util.logging.Level;

/**
 * Provider to fetch all processes in the extension's repository.
 */
public enum RepositoryProcessSuggestionProvider implements SuggestionProvider<String> {
	INSTANCE;

	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	@Override
	public List<String> getSuggestions(Operator op, ProgressListener pl) {
		try {
			String extensionName = op.getParameter(PARAMETER_EXTENSION_NAME);
			// Without an extension there is nothing to search, so there are no suggestions.
			if (extensionName == null) {
				return new ArrayList<>();
			}

			Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
			Path repoFolder = RepositoryUtils.locationToFolderPath(
					repository.getLocation().getAbsoluteLocation() + "/");

			if (repoFolder == null) {
				throw new RepositoryException("Folder for repository not found.");
			}

			List<Path> processPaths = ExtensionCreationHelper.getAllContent(repoFolder, ".rmp");
			List<String> processes = new ArrayList<>(processPaths.size());
			for (Path processPath : processPaths) {
				// The path is made relative to the repository folder, so ".../repo/sub/flow.rmp"
				// under ".../repo" gives "sub/flow.rmp", or "sub\flow.rmp" on Windows, before
				// cleanup.
				String relativePath = repoFolder.relativize(processPath).toString();
				processes.add(cleanup(relativePath));
			}

			return processes;
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.INFO, "No suggestions present without extension name selected.");
		} catch (UserError | RepositoryException | IOException e) {
			LogService.getRoot().log(Level.INFO, "Failed to fetch suggestions: " + e.getMessage());
		}

		return new ArrayList<>();
	}

	/**
	 * Returns the relative path in unix format without the file ending.
	 *
	 * @param relativePath
	 * 		the path
	 * @return the cleaned up path
	 */
	private static String cleanup(String relativePath) {
		// Backslashes become slashes, then the last four characters, the length of ".rmp", are
		// cut, so "sub\flow.rmp" becomes "sub/flow".
		String adjusted = relativePath.replace('\\', '/');
		return adjusted.substring(0, adjusted.length() - 4);
	}
}

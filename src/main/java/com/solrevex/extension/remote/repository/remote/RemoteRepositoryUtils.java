package com.solrevex.extension.remote.repository.remote;

import com.solrevex.SolreVex;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.exception.NotYetSupportedServiceException;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Repository related operations on remote repositories
 *
 */
@Deprecated
public enum RemoteRepositoryUtils {
	INSTANCE;

	/**
	 * Lets the user confirm that they actually want to schedule the given process when the current version might not
	 * support all the used operators.
	 *
	 * @param hubVersion the server version
	 * @param serverClient client for the server
	 * @param fullLocation the full repository entry location
	 * @param processLocation      location of the process in the repository
	 * @return {@code true} if the user wants to cancel, or it was cancelled by a process error; {@code false} otherwise.
	 */
	public static boolean checkForCancelSubmission(VersionNumber hubVersion, BaseServerClient serverClient, String fullLocation, String processLocation) {
		// "?" is what the confirm dialog shows when no server version is known.
		String serverVersionString = "?";
		boolean studioIsFeatureVersionAbove = false;
		boolean isVersionedRepo = fullLocation.startsWith("git://");
		List<String> incompatibleOperators = Collections.emptyList();
		if (hubVersion != null) {
			serverVersionString = hubVersion.getShortVersion();
			studioIsFeatureVersionAbove = SolreVex.getVersion().isAtLeastMinorVersionAbove(hubVersion);
			// splitting up to support modern and versioned repos
			if(!isVersionedRepo && hubVersion.isAtLeast(9,5,0)) {
				try {
					incompatibleOperators = serverClient.checkProcessCompatibility(processLocation);
				} catch (IOException | RepositoryException | NotYetSupportedServiceException e) {
					LogService.getRoot().log(Level.WARNING, "Failed to check process for incompatible operators", e);
				}
			} else if(isVersionedRepo && hubVersion.isAtLeastMinorVersionAbove(new VersionNumber(9,8,0))) {
				try {
					incompatibleOperators = serverClient.checkProcessCompatibilityInProject(fullLocation, processLocation, "master");
				} catch (IOException | RepositoryException | NotYetSupportedServiceException e) {
					LogService.getRoot().log(Level.WARNING, "Failed to check process for incompatible operators", e);
				}
			}
		}

		// Incompatible operators always cancel. The version warning is shown only when none were
		// found.
		if (!incompatibleOperators.isEmpty()) {
			SwingTools.showVerySimpleErrorMessage("remote.old_server.incompatible", String.join(", ", incompatibleOperators));
			return true;
		} else if (studioIsFeatureVersionAbove) {
			// A result of 1 counts as cancel; any other answer lets the submission go ahead.
			return SwingTools.showConfirmDialog("remote.old_server.run_anyway", 0, serverVersionString) == 1;
		}

		return false;
	}


}

package com.solrevex.extension.mdm.services;

import com.solrevex.extension.mdm.Alert;
import com.solrevex.extension.mdm.Deployment;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.RemoteRepository;

/**
 * The scheduler entries that check a deployment's alerts on their cron schedule. They live on the server of a remote
 * deployment location; a local location has no scheduler, its alerts are only stored with the deployment.
 */
public final class AlertsHandler {

	private AlertsHandler() {}

	public static void addSchedulerEntry(Deployment deployment, Alert alert) throws RepositoryException, MalformedRepositoryLocationException {
		checkServer(deployment);
	}

	public static void deleteSchedulerEntry(Deployment deployment, Alert alert) throws RepositoryException, MalformedRepositoryLocationException {
		checkServer(deployment);
	}

	/** A remote location's server must be reachable for its scheduler. */
	static void checkServer(Deployment deployment) throws RepositoryException {
		Repository repository = deployment.getRepositoryLocation().getRepository();
		if (repository instanceof RemoteRepository && !((RemoteRepository) repository).isReachable()) {
			throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
		}
	}
}

// Stand-in for the SolreVex Studio core: told when a versioned repository's status changes or a git operation starts on it.
package com.solrevex.repository.versioned;

import java.util.concurrent.CompletableFuture;

public interface StatusListener {

	/** The git operations that listeners are told of. */
	enum VersioningOperation {
		PULL, PUSH, RESET_HARD, REVERT
	}

	void statusChanged(NewVersionedRepository repo, VersionedRepositoryStatus newStatus);

	/** The future completes when the operation ends. */
	void versioningOperationWasStarted(NewVersionedRepository repo, VersioningOperation operation, CompletableFuture<Boolean> future);
}

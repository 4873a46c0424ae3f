// Stand-in for the SolreVex Studio core: what is known of a versioned repository against its remote.
package com.solrevex.repository.versioned;

public interface VersionedRepositoryStatus {

	boolean isInitialized();

	boolean isConnected();

	boolean isRemoteOriginExisting();

	boolean isRemoteTrackingBranchExisting();

	boolean isEncryptionContextKnown();

	int getNumberOfCommitsBehind();

	int getNumberOfCommitsAhead();

	int getNumberOfLocalChanges();

	void addStatusListener(StatusListener listener);

	void removeStatusListener(StatusListener listener);

	boolean isLfsEnabled();
}

// Stand-in for the SolreVex Studio core: a repository on disk versioned with git against a remote.
package com.solrevex.repository.versioned;

import com.solrevex.repository.Repository;

public interface NewVersionedRepository extends Repository {

	VersionedRepositoryStatus getStatus();

	/** The context of the repository's encryption keyset, or null. */
	String getEncryptionContext();
}

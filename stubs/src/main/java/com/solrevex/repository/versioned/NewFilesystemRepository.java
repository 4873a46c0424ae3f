// Stand-in for the SolreVex Studio core: a repository of the newer kind, a folder on disk holding files of any type.
package com.solrevex.repository.versioned;

import com.solrevex.repository.Repository;

public interface NewFilesystemRepository extends Repository {
}

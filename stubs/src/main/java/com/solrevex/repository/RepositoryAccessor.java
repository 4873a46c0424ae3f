// Stand-in for the SolreVex Studio core: who accesses a repository (none here: every location is open).
package com.solrevex.repository;

public interface RepositoryAccessor {
}

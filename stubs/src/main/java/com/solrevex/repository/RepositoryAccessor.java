// Stand-in for the SolreVex Studio core: the access rights a process reads repository entries with.
package com.solrevex.repository;

public class RepositoryAccessor {
}

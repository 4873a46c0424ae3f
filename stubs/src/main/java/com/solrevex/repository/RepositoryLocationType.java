// Stand-in for the SolreVex Studio core: what a repository location is expected to name.
package com.solrevex.repository;

public enum RepositoryLocationType {
	DATA_ENTRY, FOLDER, UNKNOWN
}

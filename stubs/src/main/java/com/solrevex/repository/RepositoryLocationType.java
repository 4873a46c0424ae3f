// Stand-in for the SolreVex Studio core: what a repository location names: a data entry, a folder, or either.
package com.solrevex.repository;

public enum RepositoryLocationType {
	DATA_ENTRY, FOLDER, UNKNOWN
}

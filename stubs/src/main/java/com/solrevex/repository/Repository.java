// Stand-in for the SolreVex Studio core: a named store of entries.
package com.solrevex.repository;

public interface Repository {

	String getName();
}

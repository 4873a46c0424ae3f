// Stand-in for the SolreVex Studio core: an entry of a repository.
package com.solrevex.repository;

public interface Entry {

	String getName();

	String getType();
}

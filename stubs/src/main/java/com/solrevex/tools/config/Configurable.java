// Stand-in for the SolreVex Studio core: a stored configuration of the older kind, known by its type id and name.
package com.solrevex.tools.config;

public interface Configurable {

	String getName();

	String getTypeId();
}

// Stand-in for the SolreVex Studio core: a group's permission on a remote entry.
package com.solrevex.repository;

public enum AccessFlag {
	IGNORE, GRANT, REJECT
}

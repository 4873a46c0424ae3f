// Stand-in for the SolreVex Studio core: whether a process runs all its operators or only those whose inputs changed.
package com.solrevex.operator;

public enum ExecutionMode {
	ALWAYS, ONLY_DIRTY
}

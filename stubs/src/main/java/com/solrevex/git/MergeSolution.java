// Stand-in for the SolreVex Studio core: which side's version of a conflicting file a merge keeps.
package com.solrevex.git;

public enum MergeSolution {
	/** the local version */
	OURS,
	/** the remote version */
	THEIRS
}

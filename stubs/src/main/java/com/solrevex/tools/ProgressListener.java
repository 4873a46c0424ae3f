// Stand-in for the SolreVex Studio core: told how far a long task has come.
package com.solrevex.tools;

public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();

	/** Tells what is being done now. */
	default void setMessage(String message) {
	}
}

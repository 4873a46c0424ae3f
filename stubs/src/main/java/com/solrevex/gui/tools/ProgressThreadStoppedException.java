// Stand-in for the SolreVex Studio core: thrown in a cancelled task where it checks for cancelling.
package com.solrevex.gui.tools;

public class ProgressThreadStoppedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProgressThreadStoppedException() {
		super("Task cancelled");
	}
}

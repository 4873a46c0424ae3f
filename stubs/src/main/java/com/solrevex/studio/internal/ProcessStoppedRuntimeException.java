// Stand-in for the SolreVex Studio core: a stop of the process, thrown where no checked exception may pass.
package com.solrevex.studio.internal;

public class ProcessStoppedRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedRuntimeException() {
		super("Process stopped");
	}
}

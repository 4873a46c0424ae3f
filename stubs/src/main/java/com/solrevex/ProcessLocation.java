// Stand-in for the SolreVex Studio core: where a process is stored (a file or a repository entry).
package com.solrevex;

public interface ProcessLocation {

	/** The name shown for the location: its last part. */
	default String getShortName() {
		String text = toString();
		return text.substring(text.lastIndexOf('/') + 1);
	}

	/** Reads the process stored here. */
	default Process load(com.solrevex.tools.ProgressListener listener) throws java.io.IOException, com.solrevex.tools.XMLException {
		throw new java.io.IOException("Cannot load a process from " + this);
	}
}

package com.solrevex.extension.pythonscripting.launcher;

/**
 * What the Python library asks the launcher to do.
 */
public enum CommandType {
	/** run a process (or one of its operators) on the inputs */
	RUN_PROCESS,
	/** convert stored objects into files the library reads */
	READ_RESOURCE,
	/** convert files the library wrote into stored objects */
	WRITE_RESOURCE
}

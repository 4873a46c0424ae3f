package com.solrevex.extension.indatabase.data;

/**
 * Controls how to handle an existing table
 */
public enum OverwriteMode {
	/**
	 * Only OVERWRITE drops an existing table; APPEND inserts rather than creates.
	 */
	NONE, OVERWRITE, APPEND;
}

package com.solrevex.extension.altair.monarch.metadata;

import com.solrevex.connection.ConnectionInformation;

import java.util.Collection;
import java.util.List;

/**
 * Container with metadata retrieved from a monarch workspace (tables, runtime parameters, exports).
 *
 */
public class MonarchWorkspaceMetaData {

	/**
	 * Path to Workspace file this metadata is for.
	 */
	private final String workspace;
	/**
	 * List of present dataset names in the workspace.
	 */
	private final List<String> tableNames;
	/**
	 * List of runtime parameters exposed for the workspace
	 */
	private final List<String> runtimeParameters;
	/**
	 * List of exports included in the workspace.
	 */
	private final List<String> exports;
	/**
	 * timestamp of generation of this metadata object.
	 */
	private final long timestamp;
	/**
	 * Kept so that a later refresh can tell whether the password has changed since this metadata
	 * was fetched.
	 */
	private final ConnectionInformation password;

	public MonarchWorkspaceMetaData(String workspace, Collection<String> tableNames, Collection<String> runtimeParameters, Collection<String> exports, ConnectionInformation password) {
		this.workspace = workspace;
		// List.copyOf makes unmodifiable copies and throws a NullPointerException for a null
		// collection or a null element.
		this.tableNames = List.copyOf(tableNames);
		this.runtimeParameters = List.copyOf(runtimeParameters);
		this.exports = List.copyOf(exports);
		// Set when the object is built; OpenMonarchWorkspace compares it against its ten-second
		// refresh threshold.
		this.timestamp = System.currentTimeMillis();
		this.password = password;
	}

	public List<String> tableNames() {
		return tableNames;
	}

	public long timestamp() {
		return timestamp;
	}

	public String workspace() {
		return workspace;
	}

	public List<String> runtimeParameters() {
		return runtimeParameters;
	}

	public List<String> exports() {
		return exports;
	}

	public ConnectionInformation password() {
		return password;
	}


}

package com.solrevex.extension.sharepoint.filebrowser;

import java.io.File;

import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;

/**
 * The file system view of a cloud storage, for the remote file chooser of an operator's parameter.
 */
public abstract class CloudServiceFileSystemView extends RemoteFileSystemView {

	private final Operator operator;

	protected CloudServiceFileSystemView(Operator operator) {
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}

	/** The path of the file as the storage names it. */
	public abstract String getNormalizedPathName(File file);

	/**
	 * Replaces the process macros in the name; an IllegalArgumentException when a macro is left that the process does
	 * not define.
	 */
	protected String resolveMacros(String name) {
		if (name == null || operator == null || operator.getProcess() == null) {
			return name;
		}
		String resolved = operator.getProcess().getMacroHandler().resolveMacros(name);
		if (resolved.contains("%{")) {
			throw new IllegalArgumentException("Undefined macro in " + name);
		}
		return resolved;
	}
}

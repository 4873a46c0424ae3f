package com.solrevex.extension.modelsimulator.modelwizard.results;

import javax.swing.Icon;

/**
 * The user object of a node in the results tree: its key and its icon (may be null).
 */
class ResultTreeEntry {

	private final String key;
	private final Icon icon;

	ResultTreeEntry(String key, Icon icon) {
		this.key = key;
		this.icon = icon;
	}

	String getKey() {
		return key;
	}

	Icon getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return key;
	}
}

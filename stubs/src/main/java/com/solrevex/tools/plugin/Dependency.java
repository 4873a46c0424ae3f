// Stand-in for the SolreVex Studio core: an extension's dependency on another extension (by id and version).
package com.solrevex.tools.plugin;

public class Dependency {

	private final String extensionId;

	private final String version;

	public Dependency(String extensionId, String version) {
		this.extensionId = extensionId;
		this.version = version;
	}

	public String getPluginExtensionId() {
		return extensionId;
	}

	public String getPluginVersion() {
		return version;
	}
}

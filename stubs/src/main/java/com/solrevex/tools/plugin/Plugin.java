// Stand-in for the SolreVex Studio core: the loaded extensions; the stand-in loads them all from the application's class path.
package com.solrevex.tools.plugin;

public final class Plugin {

	private Plugin() {}

	/** The extension whose classes hold the object's class; the stand-in loads every extension from one class path, so none. */
	public static Plugin getPluginForObject(Object object) {
		return null;
	}

	public String getName() {
		return "SolreVex Studio";
	}

	/** The class loader that sees every extension's classes. */
	public static ClassLoader getMajorClassLoader() {
		return Plugin.class.getClassLoader();
	}
}

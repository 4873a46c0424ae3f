// Stand-in for the SolreVex Studio core: developer tools are shown in debug mode (the setting solrevex.general.debugmode).
package com.solrevex.tools;

public final class DeveloperTools {

	private DeveloperTools() {}

	public static boolean shouldDeveloperToolsBeShown() {
		return Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.general.debugmode"));
	}
}

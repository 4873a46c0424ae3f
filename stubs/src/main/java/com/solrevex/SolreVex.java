// Stand-in for the SolreVex Studio core: start-up state of the studio: execution mode, version, init.
package com.solrevex;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.gui.tools.VersionNumber;

public class SolreVex {

	public enum ExecutionMode {
		UNKNOWN, UI, COMMAND_LINE, EMBEDDED_WITH_UI, EMBEDDED_WITHOUT_UI, APPSERVER, TEST;

		public boolean canAccessFilesystem() {
			return true;
		}

		public boolean isHeadless() {
			return this != UI && this != EMBEDDED_WITH_UI;
		}
	}

	public static final String PROPERTY_SOLREVEX_GENERAL_DEBUGMODE = "solrevex.general.debugmode";
	public static final String PROPERTY_SOLREVEX_GENERAL_CAPABILITIES_WARN = "solrevex.general.capabilities.warn";

	private static final VersionNumber VERSION = new VersionNumber(10, 0, 0);

	private static ExecutionMode executionMode = ExecutionMode.UNKNOWN;
	private static boolean initialized;
	private static final List<Runnable> STARTUP_HOOKS = new ArrayList<>();

	/** How the studio ends. */
	public enum ExitMode {
		NORMAL, ERROR, RELAUNCH
	}

	protected SolreVex() {}

	/** Reads a process file. */
	public static Process readProcessFile(java.io.File file) throws java.io.IOException, com.solrevex.tools.XMLException {
		return new Process(file);
	}

	/** Ends the program: exit code 0 for a normal end, 1 for an error, 2 for a relaunch. */
	public static void quit(ExitMode mode) {
		System.exit(mode.ordinal());
	}

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	public static VersionNumber getVersion() {
		return VERSION;
	}

	/** The version shown to the user. */
	public static VersionNumber getDisplayVersion() {
		return VERSION;
	}

	public static void registerParameter(com.solrevex.parameter.ParameterType type, String group) {
		com.solrevex.tools.ParameterService.registerParameter(type, group);
	}

	public static String getShortVersion() {
		return VERSION.getShortLongVersion();
	}

	public static String getLongVersion() {
		return VERSION.toString();
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** A hook added after the start (an extension's init, say) runs once every extension has started. */
	public static void addStartupHook(Runnable hook) {
		if (initialized) {
			com.solrevex.tools.StartupHooks.addStartupHook(hook);
		} else {
			STARTUP_HOOKS.add(hook);
		}
	}

	/** Marks the studio as started and runs the start-up hooks. */
	public static synchronized void init() {
		if (!initialized) {
			initialized = true;
			// the studio's own resources (com/solrevex/resources/), looked up after those of the extensions
			com.solrevex.tools.Tools.addResourceSource(new com.solrevex.tools.ResourceSource(SolreVex.class.getClassLoader()));
			// the Python binary that runs scripts, a scripting path (whose registered editor tests it) among the settings
			com.solrevex.tools.ParameterService.registerParameter(new com.solrevex.parameter.ParameterTypeScriptingPath(
					com.solrevex.operator.scripting.python.PythonScriptRunner.PROPERTY_PYTHON_BINARY, "The Python binary that runs scripts."));
			STARTUP_HOOKS.forEach(Runnable::run);
		}
	}

	private static boolean assertersInitialized;

	/** Registers the asserters that process tests compare results with (once). */
	public static synchronized void initAsserters() {
		if (!assertersInitialized) {
			assertersInitialized = true;
			com.solrevex.test_utils.RapidAssert.ASSERTER_REGISTRY.registerAllAsserters(com.solrevex.test_utils.RapidAssert.defaultAsserters());
		}
	}

	/** The version as shown to the user, e.g. "10.0.000". */
	public static String getLongDisplayVersion() {
		return VERSION.toString();
	}
}

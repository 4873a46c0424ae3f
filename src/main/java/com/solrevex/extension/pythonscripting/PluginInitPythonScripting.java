package com.solrevex.extension.pythonscripting;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.solrevex.gui.MainFrame;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.ParameterService;

/**
 * Initialization hooks of the Python scripting extension: the setting of the default Python binary.
 */
public final class PluginInitPythonScripting {

	/** The setting naming the Python binary that operators use by default. */
	public static final String PROPERTY_DEFAULT_PYTHON = "solrevex.python_scripting.default_python";
	private static final String DEFAULT_PYTHON = "/usr/bin/python3";
	private static final String VERSION = "1.0.0";

	/** Set for one run of the command-line launcher; wins over the setting. */
	private static volatile Path temporaryDefaultPythonBinary;

	private PluginInitPythonScripting() {}

	public static void initPlugin() {
		ParameterTypeFile type = new ParameterTypeFile(PROPERTY_DEFAULT_PYTHON, "The Python binary used by default.", null, true);
		type.setDefaultValue(DEFAULT_PYTHON);
		ParameterService.registerParameter(type, "python_scripting");
	}

	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}

	/** The extension's version. */
	public static String getVersion() {
		return VERSION;
	}

	public static void setTemporaryDefaultPythonBinary(Path binary) {
		temporaryDefaultPythonBinary = binary;
	}

	/** The launcher's binary where it set one, else the setting, else /usr/bin/python3. */
	public static Path getDefaultPythonBinary() {
		Path temporary = temporaryDefaultPythonBinary;
		if (temporary != null) {
			return temporary;
		}
		String binary = ParameterService.getParameterValue(PROPERTY_DEFAULT_PYTHON);
		return Paths.get(binary == null || binary.trim().isEmpty() ? DEFAULT_PYTHON : binary.trim());
	}
}

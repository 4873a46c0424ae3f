package com.solrevex.extension.composescripting.parameter;

import com.solrevex.extension.composescripting.operator.scripting.SetupTester;
import com.solrevex.parameter.ParameterTypeFile;

/**
 * The path of a scripting installation, edited with a test of the installation beside the file chooser.
 */
public class ParameterTypeScriptingPath extends ParameterTypeFile {

	private static final long serialVersionUID = 1L;

	private final transient SetupTester setupTester;

	public ParameterTypeScriptingPath(String key, String description, String defaultValue, SetupTester setupTester,
			boolean optional) {
		super(key, description, null, optional);
		setDefaultValue(defaultValue);
		this.setupTester = setupTester;
	}

	/** Tests the installation at a path and finds one. */
	public SetupTester getSetupTester() {
		return setupTester;
	}
}

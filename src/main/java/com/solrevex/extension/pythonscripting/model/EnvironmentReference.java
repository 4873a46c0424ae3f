package com.solrevex.extension.pythonscripting.model;

import com.solrevex.operator.Operator;

/**
 * Something that keeps a Python environment (as the operator that made it had it set) and runs scripts in it.
 */
public interface EnvironmentReference {

	boolean isDefaultPython();

	void setDefaultPython(boolean defaultPython);

	String getPackageManager();

	void setPackageManager(String packageManager);

	/** The conda or virtualenvwrapper environment, or the Python binary, by the package manager. */
	String getEnvironment();

	void setEnvironment(String environment);

	/** The operator the object works for, or a dummy operator. */
	Operator getOperatorOrDummy();
}

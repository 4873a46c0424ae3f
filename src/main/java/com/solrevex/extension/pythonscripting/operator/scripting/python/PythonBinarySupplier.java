package com.solrevex.extension.pythonscripting.operator.scripting.python;

import java.nio.file.Path;

import com.solrevex.operator.UserError;

/**
 * Supplies the Python binary that runs a script.
 */
@FunctionalInterface
public interface PythonBinarySupplier {

	/**
	 * @return the path of the Python binary
	 * @throws UserError
	 * 		when the configured environment has no Python binary
	 */
	Path getPythonBinary() throws UserError;
}

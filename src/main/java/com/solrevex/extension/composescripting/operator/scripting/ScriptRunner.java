package com.solrevex.extension.composescripting.operator.scripting;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

/**
 * A runner serves one scripting tool. It declares which object types it can pass, runs the script
 * on them, and can be cancelled and logged.
 */
public interface ScriptRunner {

	/**
	 * Specifies, which model/data object types can be processed/serialized using this scripting tool
	 */
	List<Class<? extends IOObject>> getSupportedTypes();

	/**
	 * Initiates the execution of the script.
	 */
	List<IOObject> run(List<IOObject> ioObjs, int maxIndex) throws IOException, CancellationException, OperatorException;

	/**
	 * This method is used by the operator to signal a potential user interaction, in order to stop the execution
	 * of the script or process.
	 */
	void cancel();

	/**
	 * Registers a logger to continuously report all logging statements from its scripting process.
	 */
	void registerLogger(Logger logger);
}

package com.solrevex.extension.pythonscripting.operator.scripting;

import java.util.List;
import java.util.logging.Logger;

import com.solrevex.operator.IOObject;

/**
 * Runs a script on a list of inputs and returns its results.
 */
public interface ScriptRunner {

	/**
	 * Runs the script with the inputs (in order) and returns its results.
	 *
	 * @param nOutputs
	 * 		the number of results the caller expects
	 */
	List<IOObject> run(List<IOObject> inputs, int nOutputs) throws Exception;

	void registerLogger(Logger logger);

	/** The input types the runner can pass to the script. */
	List<Class<? extends IOObject>> getSupportedTypes();

	/** Stops a running script. */
	void cancel();
}

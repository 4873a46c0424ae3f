/*
 * Runs the user's Python script on the objects at the input ports and delivers its results to the
 * output ports by position. The base class manages every port, with no static ports, and builds
 * them from the current declaration. doWork reloads the declaration, checks the Python environment
 * and builds a runner from the script with the entry point appended. It then validates the inputs,
 * can drop special attributes, and adds the parameters as JSON as one extra input. Finally it runs
 * the script and requires exactly one result per output port.
 */
package com.solrevex.extension.pythonscripting.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.pythonscripting.definition.ConfigurationTools;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonBinarySupplier;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonScriptRunner;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.List;

/**
 * Transformer operator for ad-hoc Python code. Can have any number of input and output ports; the numbers of ports are based on the
 * operator configuration, allowed types of input ports is defined in the declaration.
 */
public class PythonTransformer extends PythonOperator {

	public static final String TYPE = "transformer";

	private static final String ENTRYPOINT = ConfigurationTools.loadTextFile("scripts/transformer_entrypoint.py");
	private static final String DECLARATION_TEMPLATE = ConfigurationTools.loadTextFile("scripts/transformer_declaration_template.json");
	private static final String SCRIPT_TEMPLATE = ConfigurationTools.loadTextFile("scripts/transformer_definition_template.py");

	public PythonTransformer(final OperatorDescription description) {
		super(description, true);
		// builds the ports of the default (template) declaration, as the learner does
		tryReloadDeclaration();
	}

	/**
	 * this(description) first builds ports from the template; setImmutable then swaps in the fixed
	 * declaration and script and reloads, so ports follow the fixed declaration.
	 */
	protected PythonTransformer(final OperatorDescription description, final String declaration, final String definition) {
		this(description);
		this.setImmutable(declaration, definition);
	}

	@Override
	public void doWork() throws OperatorException {
		// load the current declaration
		try {
			reloadDeclaration();
		} catch (IOException e) {
			throw new UserError(this, e, "python_scripting.loading_json_failed");
		}

		// then check the Python environment and retrieve the Python binary supplier
		EnvironmentTools.checkPythonEnvironment(this);

		PythonBinarySupplier supplier = EnvironmentTools.getPythonBinarySupplier(this);
		// The entry point is appended after the user's script, so it runs once the script's
		// definitions exist.
		ScriptRunner runner = new PythonScriptRunner(this.getScript() + ENTRYPOINT, this, supplier);
		runner.registerLogger(LogService.getRoot());
		List<IOObject> objects = checkInputTypes(runner);
		if (this.getDeclaration().isDropSpecial()) {
			objects.replaceAll(ioo -> {
				if (ioo instanceof ExampleSet) {
					// Special attributes are cleared on a clone, not on the object taken from the
					// input port.
					ExampleSet set = ((ExampleSet) ioo).clone();
					set.getAttributes().clearSpecial();
					return set;
				}
				return ioo;
			});
		}
		// The parameter JSON leaves out the static keys, so only the declared and environment
		// parameters reach the script; it is always the last object passed to the runner.
		BufferedFileObject parameters = new BufferedFileObject(this.compileParametersAsJson());
		objects.add(parameters);

		OutputPorts outputs = getOutputPorts();
		int nOutputs = outputs.getNumberOfPorts();
		List<IOObject> results;
		try {
			results = runner.run(objects, nOutputs);
		} catch (UserError e) {
			throw e;
		} catch (Exception e) {
			// Checking for a stop first lets a stop request end the run before the failure is
			// wrapped as a runner error.
			this.checkForStop();
			throw new UserError(this, e, "python_scripting.python_runner_error");
		}

		// For example, two output ports and three results fails with 2 and 3 in the message.
		if (results.size() != nOutputs) {
			throw new UserError(this, "python_scripting.mismatching_outputs", nOutputs, results.size());
		}

		for (int i = 0; i < nOutputs; i++) {
			OutputPort port = outputs.getPortByIndex(i);
			port.deliver(results.get(i));
		}
	}

	@Override
	public String getDefaultDeclaration() {
		return DECLARATION_TEMPLATE;
	}

	@Override
	public String getDefaultScript() {
		return SCRIPT_TEMPLATE;
	}

	@Override
	public String getType() {
		return TYPE;
	}
}

/*
 * A prediction model that holds a user script and a serialized Python model as bytes, and applies
 * them to example sets. apply first checks the input against the training header.
 * performPrediction then builds a feature set and gets a script runner, passing this object as the
 * environment reference. It runs the runner on the feature set and a native object read from the
 * payload bytes, and merges the one or two returned example sets back into the input. The
 * environment settings can be set by key through setParameter or through the setters, and copy
 * carries them over.
 */
package com.solrevex.extension.pythonscripting.model;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.pythonscripting.operator.EnvironmentTools;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * {@link PredictionModel} wrapping a model, script and payload.
 * <p>
 * This model has the responsibility to create the feature set from a given example set.
 */
public class PythonModel extends PredictionModel implements EnvironmentReference, JsonStorableModel {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	private final String script;
	private final byte[] payload;

	// Python environment settings
	private boolean defaultPython = true;
	private String packageManager = null;
	private String environment = null;	

	/**
	 * Fields are set to empty strings and the payload is left null.
	 */
	protected PythonModel() {
		this.name = "";
		this.description = "";
		this.script = "";
		this.payload = null;
	}

	public PythonModel(String name, String description, String script, byte[] payload, ExampleSet trainingSet) {
		// The parent keeps the training set's header, which performPrediction and toString read
		// back through getTrainingHeader; the two compare options are handed to the parent for its
		// compatibility checks.
		super(trainingSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
				ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
		this.name = name;
		this.description = description;
		this.script = script;
		this.payload = payload;
	}

	@Override
	public IOObject copy() {
		// The constructor stores the payload reference as given, so the copy shares the same byte
		// array; the environment settings are not constructor arguments and are copied through the
		// setters afterwards.
		PythonModel modelCopy = new PythonModel(name, description, script, payload, this.getTrainingHeader());
		modelCopy.setDefaultPython(this.isDefaultPython());
		modelCopy.setPackageManager(this.getPackageManager());
		modelCopy.setEnvironment(this.getEnvironment());
		return modelCopy;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// The compatibility check runs before any script work; performPrediction does not read its
		// label attribute argument, so passing null is enough.
		this.checkCompatibility(exampleSet);
		return performPrediction(exampleSet, null);
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabelAttribute) throws OperatorException {
		// The operator, real or dummy, is used for error messages and for the stop check when the
		// runner fails.
		Operator operator = getOperatorOrDummy();

		// Map example set to prediction format and add prediction attributes
		ExampleSet featureSet = ModelUtils.createFeatureSet(exampleSet, this.getTrainingHeader());

		// Prepare script runner
		ScriptRunner scriptRunner = EnvironmentTools.getScriptRunner(operator, this, getApplicationScript(), null, false);

		// Run
		List<IOObject> results;
		// The stream over the payload bytes is closed when the block ends, after the runner has
		// finished.
		try (InputStream is = new ByteArrayInputStream(payload)) {
			PythonNativeObject model = new PythonNativeObject(is);
			// Inputs go to the runner in a fixed order: the feature set first, the native model
			// object second.
			results = scriptRunner.run(Arrays.asList(new IOObject[]{featureSet, model}), 2);
		} catch (UserError e) {
			// UserErrors from the runner keep their own message; only other exceptions are turned
			// into the generic runner error.
			throw e;
		} catch (Exception e) {
			// The stop check runs first, so a stop request surfaces as a stop rather than as a
			// runner error.
			operator.checkForStop();
			throw new UserError(operator, e, "python_scripting.python_runner_error");
		}

		// Get result example sets
		ExampleSet predicted, probabilities;
		// Null or empty results are rejected; a single result is accepted and leaves the
		// probabilities null.
		if (results == null || results.isEmpty()) {
			throw new UserError(operator, "python_scripting.invalid_application_result_size");
		}
		// Results beyond the second are ignored; a non-ExampleSet in either of the first two slots
		// becomes the invalid result type error.
		try {
			predicted = (ExampleSet) results.get(0);
			probabilities = results.size() > 1 ? (ExampleSet) results.get(1) : null;
		} catch (ClassCastException e) {
			throw new UserError(operator, e, "python_scripting.invalid_application_result_type");
		}

		// Merge
		return ModelUtils.mergePrediction(exampleSet, this.getTrainingHeader(), predicted, probabilities);
	}

	/**
	 * The appended line binds rm_main to the script's rm_apply, so running the main entry executes
	 * the apply function; the leading newline keeps the assignment on its own line even when the
	 * script has no trailing newline.
	 */
	private String getApplicationScript() {
		// Use the apply method as the script's main entry point
		return script + "\nrm_main = rm_apply\n";
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// With no label the text reads as the name followed by " model:", two line separators and
		// the description; with a label its name is inserted after "model for label".
		Attribute label = getTrainingHeader().getAttributes().getLabel();
		if (label == null) {
			return getName() + " model:" + Tools.getLineSeparator() + Tools.getLineSeparator() + description;
		} else {
			return getName() + " model for label " + label.getName() + ":" + Tools.getLineSeparator()
					+ Tools.getLineSeparator() + description;
		}
	}

	@Override
	public Operator getOperatorOrDummy() {
		Operator operator = getOperator();
		// A new dummy is created on each call without an attached operator; failure to create one
		// is treated as an assertion failure rather than a user error.
		if (operator == null) {
			try {
				operator = OperatorService.createOperator(DummyOperator.class);
			} catch (OperatorCreationException e) {
				throw new AssertionError("Failed to instantiate dummy operator.");
			}
		}
		return operator;
	}

	/**
	 * This method allows specifying parameters of the runtime env.
	 */
	@Override
	public void setParameter(String key, Object value) throws OperatorException {
		// A null key is ignored. Any non-String value causes a ClassCastException and becomes the
		// invalid parameter error. For use_default_python, Boolean.parseBoolean gives true only
		// for "true" in any case, so "yes" or a null value yields false.
		try {
			if (key == null) {
				// do nothing
			} else {
				switch (key) {
				case "use_default_python":
					this.defaultPython = Boolean.parseBoolean((String) value);
					break;
				case "package_manager":
					this.packageManager = (String) value;
					break;
				case "python_binary":
				// The three environment keys share one field, so the last one set wins.
				case "conda_environment":
				case "venvw_environment":
					this.environment = (String) value;
					break;
				default:
					// Any other key is rejected with an error naming that key.
					throw new UserError(this.getOperator(), "python_scripting.unsupported_application_parameter",
							new Object[]{key});
				}
			}
		} catch (ClassCastException e) {
			throw new UserError(this.getOperator(), "python_scripting.invalid_application_parameter", new Object[]{key});
		}
	}

	@Override
	public boolean isDefaultPython() {
		return defaultPython;
	}

	@Override
	public void setDefaultPython(boolean defaultPython) {
		this.defaultPython = defaultPython;
	}

	@Override
	public String getPackageManager() {
		return packageManager;
	}

	@Override
	public void setPackageManager(String packageManager) {
		this.packageManager = packageManager;
	}

	@Override
	public String getEnvironment() {
		return environment;
	}

	@Override
	public void setEnvironment(String environment) {
		this.environment = environment;
	}
}

package com.solrevex.extension.pythonscripting.operator;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.extension.pythonscripting.definition.ConfigurationTools;
import com.solrevex.extension.pythonscripting.definition.OperatorDeclaration;
import com.solrevex.extension.pythonscripting.model.PythonModel;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.CapabilityCheck;
import com.solrevex.operator.learner.Learner;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.GeneratePredictionModelTransformationRule;
import com.solrevex.operator.ports.metadata.LearnerPrecondition;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.UndefinedParameterError;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Operator implementation of a learner.
 */
public class PythonLearner extends PythonOperator implements Learner {

	/** Type of this operator. */
	public static final String TYPE = "learner";
	/** Script entry point run if a supervised learning job is pending. */
	private static final String SUPERVISED_TRAINING_ENTRYPOINT = ConfigurationTools.loadTextFile(
			"scripts/supervised_learning_entrypoint.py");
	/** Script entry point run if a unsupervised learning job is pending. */
	private static final String UNSUPERVISED_TRAINING_ENTRYPOINT = ConfigurationTools.loadTextFile(
			"scripts/unsupervised_learning_entrypoint.py");
	/** Default declaration (JSON) used to specify the operator. */
	private static final String DECLARATION_TEMPLATE = ConfigurationTools.loadTextFile("scripts/learner_declaration_template.json");
	/** Default script user can use as a starting point. */
	private static final String SCRIPT_TEMPLATE = ConfigurationTools.loadTextFile("scripts/learner_definition_template.py");

	/** Data input port name. */
	private static final String INPUT_TRAINING_SET_NAME = "training set";
	/** Model output port name. */
	private static final String OUTPUT_MODEL_NAME = "model";
	/** Data output port name. */
	private static final String OUTPUT_EXAMPLE_SET_NAME = "example set";
	/** Static input ports. */
	private static final Set<String> STATIC_INPUTPORTS = new HashSet<>();
	/** Static output ports. */
	private static final Set<String> STATIC_OUTPUTPORTS = new HashSet<>();

	static {
		// The sizes of these sets, 1 input and 2 outputs, set how many leading ports are static.
		// Ports after them are dynamic.
		STATIC_INPUTPORTS.add(INPUT_TRAINING_SET_NAME);
		STATIC_OUTPUTPORTS.add(OUTPUT_MODEL_NAME);
		STATIC_OUTPUTPORTS.add(OUTPUT_EXAMPLE_SET_NAME);
	}

	// The number and description must be the same as in STATIC_INPUTPORTS
	private static final int NUMBER_OF_STATIC_INPUTPORTS = STATIC_INPUTPORTS.size();
	// The number and description must be the same as in STATIC_OUTPUTPORTS
	private static final int NUMBER_OF_STATIC_OUTPUTPORTS = STATIC_OUTPUTPORTS.size();

	/** Input data. */
	private final InputPort dataInput = getInputPorts().createPort(INPUT_TRAINING_SET_NAME);

	/** Generated model. */
	private final OutputPort modelOutput = getOutputPorts().createPort(OUTPUT_MODEL_NAME);

	/** Example set (data source). */
	private final OutputPort dataOut = getOutputPorts().createPort(OUTPUT_EXAMPLE_SET_NAME);

	public PythonLearner(OperatorDescription description) {
		this(description, true);
	}

	/**
	 * @param description
	 *            the description of the operator
	 * @param reloadDeclaration
	 *            indicates if reloading should be called in the constructor
	 */
	public PythonLearner(OperatorDescription description, final boolean reloadDeclaration) {
		super(description, true, NUMBER_OF_STATIC_INPUTPORTS, NUMBER_OF_STATIC_OUTPUTPORTS);
		dataInput.addPrecondition(new LearnerPrecondition(this, dataInput));
		getTransformer()
				.addRule(new GeneratePredictionModelTransformationRule(dataInput, modelOutput, PythonModel.class));
		getTransformer().addRule(new PassThroughRule(dataInput, dataOut, false));
		if (reloadDeclaration) {
			tryReloadDeclaration();
		}
	}

	/**
	 * Instantiate a new operator based on a given declaration and script.
	 * 
	 * @param description
	 *            description (<i>Python Learner</i>)
	 * @param declaration
	 *            {@link OperatorDeclaration} (JSON)
	 * @param definition
	 *            {@link #getScript() Python script}
	 */
	protected PythonLearner(OperatorDescription description, String declaration, String definition) {
		// Skips the reload in the delegated constructor, because the declaration and script are
		// set here as immutable.
		this(description, false);

		setImmutable(declaration, definition);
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

	/**
	 * @return Get the static input ports.
	 */
	public static Set<String> getStaticInputPorts() {
		return STATIC_INPUTPORTS;
	}

	/**
	 * @return Get the static output ports.
	 */
	public static Set<String> getStaticOutputPorts() {
		return STATIC_OUTPUTPORTS;
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet data = dataInput.getData(ExampleSet.class);

		try {
			// Capabilities come from the declaration, so it must be reloaded before
			// supportsCapability decides whether a label is required.
			reloadDeclaration();
		} catch (IOException e) {
			throw new UserError(this, e, "python_scripting.loading_json_failed");
		}

		if (!supportsCapability(OperatorCapability.NO_LABEL)) {
			Tools.isLabelled(data);
		}
		Tools.isNonEmpty(data);
		Tools.hasRegularAttributes(data);

		CapabilityCheck check = new CapabilityCheck(this, false);
		check.checkLearnerCapabilities(this, data);

		Model model = learn(data);

		modelOutput.deliver(model);
		dataOut.deliver(data);
	}

	@Override
	public Model learn(ExampleSet data) throws OperatorException {
		// With no declaration or no capabilities this is false, so the supervised path and its
		// label requirement apply.
		boolean unsupervised = supportsCapability(OperatorCapability.NO_LABEL);

		// All attribute removal acts on clones, so the example set delivered on the data output
		// keeps every attribute.
		ExampleSet featureSet = data.clone();
		ExampleSet labelSet = null;
		OperatorDeclaration declaration = getDeclaration();

		ExampleSet trainingSet;
		if (unsupervised) {
			if (declaration.isDropSpecial()) {
				// remove all special attributes
				featureSet.getAttributes().clearSpecial();
			}
			trainingSet = featureSet;
		} else {
			// Split the feature values from the label values
			Attributes featureAttributes = featureSet.getAttributes();
			labelSet = data.clone();
			Attributes labelAttributes = labelSet.getAttributes();
			// Iterates over the roles of the untouched input, so removing attributes from the two
			// clones never disturbs this iterator.
			Iterator<AttributeRole> iterator = data.getAttributes().allAttributeRoles();
			while (iterator.hasNext()) {
				AttributeRole role = iterator.next();
				// Afterwards featureSet holds regular attributes plus any specials kept when
				// dropSpecial is off, and labelSet holds only the label.
				if ("label".equals(role.getSpecialName())) {
					featureAttributes.remove(role.getAttribute());
				} else {
					labelAttributes.remove(role.getAttribute());
					if (role.isSpecial() && declaration.isDropSpecial()) {
						featureAttributes.remove(role.getAttribute());
					}
				}
			}
			// The training set is the feature view plus the label role. It is stored in the
			// PythonModel, while the script gets features and label as separate sets.
			trainingSet = featureSet.clone();
			trainingSet.getAttributes().add(labelAttributes.getRole(labelAttributes.getLabel()));
		}

		BufferedFileObject parameters = new BufferedFileObject(compileParametersAsJson());

		ScriptRunner runner = EnvironmentTools.getScriptRunner(this, getTrainingScript(unsupervised), null, false);

		// The first result of checkInputTypes belongs to the static training set port, which is
		// handed over separately as featureSet and labelSet, so only the dynamic port inputs
		// remain.
		List<IOObject> dynamicInputs = checkInputTypes(runner).stream().skip(NUMBER_OF_STATIC_INPUTPORTS)
				.collect(Collectors.toList());
		checkExampleSet(dynamicInputs);
		// The order is positional: features, then label (supervised only), then dynamic inputs,
		// with the parameter JSON always last.
		List<IOObject> inputs = new ArrayList<>(unsupervised ? Arrays.asList(featureSet)
				: Arrays.asList(featureSet, labelSet));
		inputs.addAll(dynamicInputs);
		inputs.add(parameters);

		List<IOObject> results = new ArrayList<>();
		results.addAll(runLearner(runner, inputs));

		PythonModel wrappedModel = wrapModel(declaration.getName(), trainingSet, results);

		// Deliver dynamic outputs (static ones are handled by the caller)
		OutputPorts outputs = getOutputPorts();
		int nOutputs = outputs.getNumberOfPorts();
		// Port index i and result index i line up, because runLearner returns exactly one result
		// per output port. Results 0 and 1 are the model and its description, consumed by
		// wrapModel, so delivery starts at the first dynamic port (index 2).
		for (int i = NUMBER_OF_STATIC_OUTPUTPORTS; i < nOutputs; ++i) {
			OutputPort port = outputs.getPortByIndex(i);
			port.deliver(results.get(i));
		}

		return wrappedModel;
	}

	/**
	 * Run Python script that handles the {@code learn} logic.
	 * 
	 * @param runner
	 *            The controller for the process
	 * @param inputs
	 *            List of inputs (input data, etc.) given to the process
	 * @return List of results produced by the process
	 * @throws UserError
	 * @throws ProcessStoppedException
	 */
	private List<IOObject> runLearner(ScriptRunner runner, List<IOObject> inputs)
			throws UserError, ProcessStoppedException {
		int nOutputs = getOutputPorts().getNumberOfPorts();
		List<IOObject> results;
		try {
			results = runner.run(inputs, nOutputs);
		} catch (UserError e) {
			throw e;
		} catch (Exception e) {
			// If the process was stopped, InterruptedException is thrown even
			// though it is not declared
			checkForStop();
			throw new UserError(this, e, "python_scripting.python_runner_error");
		}

		// Make sure the script returned correct number of outputs
		if (results.size() != nOutputs) {
			throw new UserError(this, "python_scripting.mismatching_outputs", nOutputs, results.size());
		}
		return results;
	}

	/**
	 * Create Python Model object based on use defined script results.
	 * 
	 * @param name
	 *            result name (class name)
	 * @param trainingSet
	 *            original training sets
	 * @param results
	 *            scripts result
	 * @return fully functional Python Model for applying
	 * @throws OperatorException
	 */
	private PythonModel wrapModel(String name, ExampleSet trainingSet, List<IOObject> results)
			throws OperatorException {
		try {
			// A result of the wrong type at index 0 or 1 fails the cast and is reported as an
			// invalid training result.
			PythonNativeObject model = (PythonNativeObject) results.get(0);
			ExampleSet description = (ExampleSet) results.get(1);
			byte[] modelBytes = Files.readAllBytes(model.getFile().toPath());
			// The description is the nominal value at mapping index 0 of the "description"
			// attribute of the second result.
			String descriptionText = description.getAttributes().get("description").getMapping().mapIndex(0);
			PythonModel wrapper = new PythonModel(name, descriptionText, getScript(), modelBytes,
					trainingSet);
			setWrapper(wrapper);
			return wrapper;
		} catch (ClassCastException e) {
			throw new UserError(this, e, "python_scripting.invalid_training_result_type");
		} catch (IOException e) {
			throw new UserError(this, e, "python_scripting.failed_to_read_result");
		}
	}

	@Override
	public boolean shouldEstimatePerformance() {
		return false;
	}

	@Override
	public PerformanceVector getEstimatedPerformance() throws OperatorException {
		throw new UserError(this, 912, getName(), "estimation of performance not supported.");
	}

	@Override
	public boolean shouldCalculateWeights() {
		return false;
	}

	@Override
	public AttributeWeights getWeights(final ExampleSet eSet) throws OperatorException {
		throw new UserError(this, 912, getName(), "computation of weights not supported.");
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		OperatorDeclaration declaration = getDeclaration();
		// A null capability is never supported.
		if (declaration == null || declaration.getCapabilities() == null || capability == null) {
			return false;
		}
		return declaration.getCapabilities().contains(capability.getDescription());
	}

	/**
	 * @return Script to run when jobs are available.
	 * @throws UndefinedParameterError
	 */
	private String getTrainingScript(boolean unsupervised) throws UndefinedParameterError {
		// The entry point is appended after the user script, so it runs once the script's
		// definitions exist.
		return getScript() + (unsupervised ? UNSUPERVISED_TRAINING_ENTRYPOINT
				: SUPERVISED_TRAINING_ENTRYPOINT);
	}

}

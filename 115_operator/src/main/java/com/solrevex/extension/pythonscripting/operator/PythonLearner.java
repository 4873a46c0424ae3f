/*
 * Trains a model by passing an example set to a user-written Python script through a script
 * runner, and wraps what the script returns as a PythonModel. doWork reloads the JSON declaration,
 * checks the Python environment and the data, and then calls learn. learn splits the data into
 * feature and label sets based on the declared capabilities, appends a supervised or unsupervised
 * entrypoint to the user script and runs it. The run must return exactly two objects, a native
 * model file and an example set carrying the description text; wrapModel combines these with the
 * environment parameters into the delivered model.
 */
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
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonBinarySupplier;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonScriptRunner;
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
import com.solrevex.operator.ports.metadata.GeneratePredictionModelTransformationRule;
import com.solrevex.operator.ports.metadata.LearnerPrecondition;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PythonLearner extends PythonOperator implements Learner {
    public static final String TYPE = "learner";

    /**
     * Appended after the user script by getTrainingScript when the declaration does not list the
     * no-label capability; the other entrypoint is used otherwise.
     */
    private static final String SUPERVISED_TRAINING_ENTRYPOINT =
            ConfigurationTools.loadTextFile("scripts/supervised_learning_entrypoint.py");

    private static final String UNSUPERVISED_TRAINING_ENTRYPOINT =
            ConfigurationTools.loadTextFile("scripts/unsupervised_learning_entrypoint.py");

    private static final String DECLARATION_TEMPLATE =
            ConfigurationTools.loadTextFile("scripts/learner_declaration_template.json");

    private static final String SCRIPT_TEMPLATE =
            ConfigurationTools.loadTextFile("scripts/learner_definition_template.py");

    private final InputPort dataInput = getInputPorts().createPort("training set");

    private final OutputPort modelOutput = getOutputPorts().createPort("model");

    private final OutputPort dataOut = getOutputPorts().createPort("example set");

    public PythonLearner(OperatorDescription description) {
        super(description, false);

        dataInput.addPrecondition(new LearnerPrecondition(this, dataInput));

        // Metadata rules: the model port is announced as a PythonModel built from the training
        // set, and the example set is passed through unchanged.
        getTransformer().addRule(new GeneratePredictionModelTransformationRule(dataInput, modelOutput, PythonModel.class));
        getTransformer().addRule(new PassThroughRule(dataInput, dataOut, false));
    }

    /**
     * Creates a new instance of {@link PythonLearner} with a fixed declaration and definition.
     *
     * @param description Operator Description
     * @param declaration the learner declaration
     * @param definition  the learner definition
     */
    protected PythonLearner(OperatorDescription description, String declaration, String definition) {
        this(description);
        // Fixes the declaration and definition after the normal port and rule setup has run.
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

    @Override
    public void doWork() throws OperatorException {
        ExampleSet data = dataInput.getData(ExampleSet.class);

        try {
            // Must run before the capability checks below, since supportsCapability reads the
            // declaration; a JSON read failure becomes a user error.
            reloadDeclaration();
        } catch (IOException e) {
            throw new UserError(this, e, "python_scripting.loading_json_failed");
        }

        EnvironmentTools.checkPythonEnvironment(this);

        // A label is required only when the declaration lacks the no-label capability, so a
        // missing declaration (supportsCapability false) still enforces a label.
        if (!supportsCapability(OperatorCapability.NO_LABEL)) {
            Tools.isLabelled(data);
        }

        Tools.isNonEmpty(data);
        Tools.hasRegularAttributes(data);

        CapabilityCheck check = new CapabilityCheck(this, false);
        check.checkLearnerCapabilities(this, data);

        Model model = learn(data);
        modelOutput.deliver(model);
        // The input set is delivered as received, because learn removes attributes only on clones
        // of it.
        dataOut.deliver(data);
    }

    @Override
    public Model learn(ExampleSet data) throws OperatorException {
        // The declaration alone decides the mode: listing the no-label capability selects
        // unsupervised training.
        final boolean unsupervised = supportsCapability(OperatorCapability.NO_LABEL);

        // Clone so that the attribute removals below act on a copy rather than on data.
        ExampleSet featureSet = (ExampleSet) data.clone();
        ExampleSet labelSet = null;

        OperatorDeclaration declaration = getDeclaration();

        ExampleSet trainingSet;

        if (unsupervised) {
            //features only
            if (declaration.isDropSpecial()){
                // With dropSpecial, every special role (id, label, weight and so on) is removed,
                // leaving only regular attributes for the script.
                featureSet.getAttributes().clearSpecial();
            }
            trainingSet = featureSet;

        } else {
            //features and labels

            Attributes featureAttributes = featureSet.getAttributes();

            // A second clone that is cut down to the label attribute alone.
            labelSet = (ExampleSet) data.clone();
            Attributes labelAttributes = labelSet.getAttributes();

            // Iterates over the original set's roles, not the clones', so the removals cannot
            // disturb the iteration. Example: roles id, label, a1, a2 with dropSpecial give
            // features a1, a2 and a label set holding only label; without dropSpecial the features
            // also keep id.
            for (Iterator<AttributeRole> iterator = data.getAttributes().allAttributeRoles(); iterator.hasNext(); ) {
                AttributeRole role = iterator.next();
                if ("label".equals(role.getSpecialName())) {
                    featureAttributes.remove(role.getAttribute());
                } else {
                    labelAttributes.remove(role.getAttribute());

                    if (role.isSpecial() && declaration.isDropSpecial()){
                        featureAttributes.remove(role.getAttribute());
                    }
                }
            }

            // Features plus the label role; this set is stored in the model as the training-time
            // structure and is not passed to the script.
            trainingSet = (ExampleSet) featureSet.clone();
            trainingSet.getAttributes().add(labelAttributes.getRole(labelAttributes.getLabel()));
        }

        // Operator parameters are serialized as JSON and sent to the script as the last input.
        BufferedFileObject parameters = new BufferedFileObject(compileParametersAsJson());

        // Input order matters to the entrypoint: features, then the label set if supervised, then
        // parameters.
        List<IOObject> inputs = unsupervised
                ? Arrays.asList(featureSet, parameters)
                : Arrays.asList(featureSet, labelSet, parameters);

        List<IOObject> results = runLearner(getTrainingScript(unsupervised), inputs);

        return wrapModel(declaration.getName(), trainingSet, results);
    }

    private List<IOObject> runLearner(String script, List<IOObject> inputs) throws UserError, ProcessStoppedException {
        PythonBinarySupplier supplier = EnvironmentTools.getPythonBinarySupplier(this);
        ScriptRunner runner =
                new PythonScriptRunner(script, this, supplier);
        runner.registerLogger(LogService.getRoot());

        List<IOObject> results;
        try {
            // A UserError from the runner is rethrown unchanged. Any other failure first calls
            // checkForStop, so a stop by the user surfaces as ProcessStoppedException instead of a
            // runner error.
            results = runner.run(inputs, 2);
        } catch (UserError e) {
            throw e;
        } catch (Exception e) {
            checkForStop();
            throw new UserError(this, e, "python_scripting.python_runner_error");
        }

        // Exactly two results are accepted: the model object first and the description set second.
        if (results.size() != 2) {
            throw new UserError(this, "python_scripting.invalid_training_result_size");
        }

        return results;
    }

    private PythonModel wrapModel(String name, ExampleSet trainingSet, List<IOObject> results) throws OperatorException {
        try {
            // Results of the wrong type raise ClassCastException, which is reported below as an
            // invalid result type.
            PythonNativeObject model = (PythonNativeObject) results.get(0);
            ExampleSet description = (ExampleSet) results.get(1);

            byte[] modelBytes = Files.readAllBytes(model.getFile().toPath());
            // The description text is the nominal value at mapping index 0 of the attribute named
            // "description".
            String descriptionText = description.getAttributes().get("description").getMapping().mapIndex(0);

            PythonModel wrapper = new PythonModel(name, descriptionText, getScript(), modelBytes, trainingSet);

            // Stores the interpreter settings in the model; when the default Python is not used,
            // the package manager and its environment are stored as well.
            wrapper.setDefaultPython(getParameterAsBoolean("use_default_python"));

            if (!wrapper.isDefaultPython()) {
                String manager = getParameterAsString("package_manager");
                wrapper.setPackageManager(manager);

                // The manager string selects which parameter names the environment: the conda
                // environment name, the virtualenvwrapper environment name, or otherwise the
                // Python binary.
                if (manager.equals("conda (anaconda)")) {
                    wrapper.setEnvironment(getParameterAsString("conda_environment"));
                } else if (manager.equals("virtualenvwrapper")) {
                    wrapper.setEnvironment(getParameterAsString("venvw_environment"));
                } else {
                    wrapper.setEnvironment(getParameterAsString("python_binary"));
                }
            }

            return wrapper;

        } catch (ClassCastException e) {
            throw new UserError(this, e, "python_scripting.invalid_training_result_type");
        } catch (IOException e) {
            throw new UserError(this, e, "python_scripting.failed_to_read_result");
        }
    }

    @Override
    public boolean shouldEstimatePerformance() {
        // Performance estimation is not offered, so getEstimatedPerformance always throws error
        // 912.
        return false;
    }

    @Override
    public PerformanceVector getEstimatedPerformance() throws OperatorException {
        throw new UserError(this, 912, getName(), "estimation of performance not supported.");
    }

    @Override
    public boolean shouldCalculateWeights() {
        // Weight computation is not offered either; getWeights always throws error 912.
        return false;
    }

    @Override
    public AttributeWeights getWeights(ExampleSet eSet) throws OperatorException {
        throw new UserError(this, 912, getName(), "computation of weights not supported.");
    }

    /**
     * Compares the capability's description string with the strings listed in the declaration. A
     * null declaration, capability list or argument yields false.
     */
    public boolean supportsCapability(OperatorCapability capability) {
        OperatorDeclaration declaration = getDeclaration();
        if (declaration == null || declaration.getCapabilities() == null || capability == null) {
            return false;
        }
        return declaration.getCapabilities().contains(capability.getDescription());
    }

    private String getTrainingScript(boolean unsupervised) throws UndefinedParameterError {
        // The entrypoint follows the user script, so the definitions from the script already exist
        // when the entrypoint code runs.
        return getScript() + (unsupervised ?
                UNSUPERVISED_TRAINING_ENTRYPOINT :
                SUPERVISED_TRAINING_ENTRYPOINT);
    }

}

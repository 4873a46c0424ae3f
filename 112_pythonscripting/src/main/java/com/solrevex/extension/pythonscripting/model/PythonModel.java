/*
 * Wraps a trained Python model as a prediction model, carrying the user's script and the
 * serialized model bytes so predictions run outside the JVM. Prediction builds a feature set from
 * the training header and hands it, with the payload, to a script runner. The runner is remote or
 * local, depending on a connection lookup. It expects back one or two example sets, predictions
 * and then optional scores, and merges them into the input data. The interpreter choice lives in
 * three mutable fields set through setParameter or the setters. Because the constructor does not
 * take them, copy transfers them explicitly.
 */
package com.solrevex.extension.pythonscripting.model;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.pythonscripting.operator.EnvironmentTools;
import com.solrevex.extension.pythonscripting.operator.PythonContext;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonBinarySupplier;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.RemoteScriptRunner;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A model class for wrapping the results from trained external Python models.
 *
 */
public class PythonModel extends PredictionModel {


    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final String script;
    private final byte[] payload;

    /**
     * Starts true, so a model with no parameters set asks for the default interpreter;
     * packageManager and environment stay null until assigned.
     */
    private boolean defaultPython = true;
    private String packageManager = null;
    private String environment = null;


    public PythonModel(String name, String description, String script, byte[] payload, ExampleSet trainingSet) {
        // These compare options govern how checkCompatibility in apply matches new data against
        // the stored training header.
        super(trainingSet, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
                ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS);
        this.name = name;
        this.description = description;
        this.script = script;
        this.payload = payload;
    }

    @Override
    public IOObject copy() {
        // The payload array reference is passed as is, so the copy and the original share the same
        // byte array.
        PythonModel model = new PythonModel(name, description, script, payload, getTrainingHeader());
        model.setDefaultPython(isDefaultPython());
        model.setPackageManager(getPackageManager());
        model.setEnvironment(getEnvironment());
        return model;
    }

    @Override
    public ExampleSet apply(ExampleSet data) throws OperatorException {
        // Only apply runs the compatibility check; calling performPrediction directly skips it.
        // The predictedLabel argument is not used by performPrediction.
        checkCompatibility(data);
        return performPrediction(data, null);
    }

    @Override
    public ExampleSet performPrediction(ExampleSet data, Attribute predictedLabel) throws OperatorException {
        Operator operator = getOperatorOrDummy();

        ExampleSet featureSet = ModelUtils.createFeatureSet(data, getTrainingHeader());
        ExampleSet predictionSet;
        ExampleSet scoreSet;

        // A non-null remote connection takes precedence over any local interpreter setting. Only
        // the local runner gets a working directory and a logger.
        Map<String, String> connection = PythonContext.lookUpRemoteConnection(operator);
        ScriptRunner runner;
        if (connection != null) {
            runner = new RemoteScriptRunner(getApplicationScript(), operator, connection);
        } else {
            PythonBinarySupplier supplier = EnvironmentTools.getPythonBinarySupplier(this);
            runner = new PythonScriptRunner(getApplicationScript(), operator, supplier);

            ((PythonScriptRunner) runner).setWorkingDirectory(EnvironmentTools.lookupProcessDir(operator));
            runner.registerLogger(LogService.getRoot());
        }

        List<IOObject> results = null;
        // The payload is wrapped in a stream for PythonNativeObject. Inputs go to the runner in a
        // fixed order: the feature set first, then the model object.
        try (InputStream inStream = new ByteArrayInputStream(payload)) {
            PythonNativeObject model = new PythonNativeObject(inStream);
            results = runner.run(Arrays.asList(featureSet, model), 2);

        } catch (UserError e) {
            throw e;
        } catch (Exception e) {
            operator.checkForStop();
            throw new UserError(operator, e, "python_scripting.python_runner_error");
        }
        // A null or empty result list is a size error. With exactly one result the score set is
        // null, and results beyond the second are ignored. A non-ExampleSet in either of the first
        // two slots becomes a type error.
        if (results != null && !results.isEmpty()) {
            try {
                predictionSet = (ExampleSet) results.get(0);
                scoreSet = results.size() > 1 ? (ExampleSet) results.get(1) : null;
            } catch (ClassCastException e) {
                throw new UserError(operator, e, "python_scripting.invalid_application_result_type");
            }
        } else {
            throw new UserError(operator, "python_scripting.invalid_application_result_size");
        }

        return ModelUtils.mergePrediction(data, getTrainingHeader(), predictionSet, scoreSet);
    }

    private String getApplicationScript() {
        // The appended line binds the name rm_main to the script's rm_apply, so the script must
        // define rm_apply or that line fails when run. The leading newline keeps it separate from
        // a script that lacks a trailing newline.
        return script + "\nrm_main = rm_apply\n";
    }

    /**
     * Returns the model name.
     *
     * @return name of the model
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        Attribute label = getTrainingHeader().getAttributes().getLabel();
        // Without a label in the training header, the text omits the "for label" part.
        if (label == null) {
            return getName() + " model:" + Tools.getLineSeparator() + Tools.getLineSeparator() + description;
        }
        return getName() + " model for label " + label.getName() + ":" + Tools.getLineSeparator() + Tools.getLineSeparator() + description;
    }

    /**
     * If getOperator is null for some reason this will return a default, empty operator.
     *
     * @return the operator which created this model
     */
    private Operator getOperatorOrDummy() {
        Operator operator = getOperator();
        if (operator == null) {
            try {
                // This fallback gives the runners and the UserErrors above a non-null operator
                // even when the model has none.
                operator = OperatorService.createOperator(DummyOperator.class);
            } catch (OperatorCreationException e) {
                throw new AssertionError("Failed to instantiate dummy operator.");
            }
        }
        return operator;
    }

    /**
     * A null key is ignored silently. Values must be Strings, otherwise the cast fails and becomes
     * an invalid-parameter error. Boolean.parseBoolean yields false for null or any text other
     * than "true" in any case. The three environment keys all write one field, so the last one set
     * wins. Unknown keys raise an unsupported-parameter error.
     */
    public void setParameter(String key, Object value) throws OperatorException {
        if (key == null) {
            return;
        }
        try {
            switch (key) {
                case "use_default_python":
                    this.defaultPython = Boolean.parseBoolean((String) value);
                    break;
                case "package_manager":
                    this.packageManager = (String) value;
                    break;
                case "conda_environment":
                case "venvw_environment":
                case "python_binary":
                    this.environment = (String) value;
                    break;
                default:
                    throw new UserError(getOperator(), "python_scripting.unsupported_application_parameter", key);
            }
        } catch (ClassCastException e) {
            throw new UserError(getOperator(), "python_scripting.invalid_application_parameter", key);
        }
    }

    public boolean isDefaultPython() {
        return defaultPython;
    }

    public void setDefaultPython(boolean defaultPython) {
        this.defaultPython = defaultPython;
    }

    public String getPackageManager() {
        return packageManager;
    }

    public void setPackageManager(String packageManager) {
        this.packageManager = packageManager;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

}

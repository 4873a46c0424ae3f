/*
 * Builds a conformal prediction model from a calibration table and a trained
 * IOTablePredictionModel. doWork rejects calibration data with missing values and checks that the
 * model's label type fits the chosen problem type and that the calibration table has a label. It
 * then trains either a LIME-based regression model or a greedy or adaptive-set classification
 * model with the error rate. The calibration table leaves unchanged through ori and the built
 * model through model. The constructor's metadata rule announces the model class doWork will
 * choose, and getParameterTypes shows each setting only for the problem type or uncertainty
 * algorithm it belongs to.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.ConformalPredictionModel;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification.AdaptiveSetConformalClassificationModel;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification.GreedyConformalClassificationModel;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.regression.ConformalRegressionModel;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.regression.LIMEConformalRegressionModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltErrorTools;

import java.util.ArrayList;
import java.util.List;

/**
 * With conformity prediction you can estimate upper and lower bounds for the true label if you use a specific model.
 */

public class ConformalPredictionOperator extends Operator {

    /**
     * These strings serve both as parameter values and as case labels in doWork, so renaming one
     * changes both.
     */
    public static final String GREEDY_METHOD = "Greedy";
    public static final String ADAPTIVE_SET_METHOD = "Adaptive Sets";
    public static final String PARAMETER_TYPE_OF_PROBLEM = "problem_type";
    public static final String PARAMETER_UNCERTAINTY_ALGORITHM = "uncertainty_algorithm";
    public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
    public static final String PARAMETER_REDRAW = "redraw_local_samples";
    public static final String PARAMETER_LOCALITY = "locality";

    private static final String CLASSIFICATION = "classification";
    private static final String REGRESSION = "regression";
    /**
     * The order fixes the default: index 0 makes classification the default problem type.
     */
    public static final String[] AVAILABLE_PROBLEM_TYPES = {CLASSIFICATION, REGRESSION};

    private static final String LIME = "LIME";
    /**
     * The regression branch of doWork builds LIMEConformalRegressionModel directly, without
     * reading this choice.
     */
    public static final String[] UNCERTAINTY_ALGORITHMS = {LIME};

    public static String PARAMETER_ALPHA = "error_rate";
    public static String PARAMETER_SET_METHOD = "Set_Algorithm";
    /**
     * Index 0, Adaptive Sets, is the default set method.
     */
    public static String[] AVAILABLE_SET_METHODS = {ADAPTIVE_SET_METHOD, GREEDY_METHOD};


    /**
     * Calibration data; it is passed on unchanged through "ori".
     */
    InputPort calibrationInput = getInputPorts().createPort("calibration", IOTable.class);

    /**
     * Accepts any class at the port level; doWork fetches the data as IOTablePredictionModel.
     */
    InputPort modInput = getInputPorts().createPort("mod");

    /**
     * Although it is created as a pass-through port, it carries the newly built conformal model,
     * whose class the constructor's rule announces.
     */
    OutputPort conformalPredictionModelOutput = getOutputPorts().createPassThroughPort("model");

    /**
     * Receives the calibration table exactly as it was read.
     */
    OutputPort exaOuput = getOutputPorts().createPort("ori");


    public ConformalPredictionOperator(OperatorDescription description) {
        super(description);
        // Announces the model that doWork builds for the chosen problem type and set algorithm.
        getTransformer().addRule(() -> {
            Class<? extends ConformalPredictionModel> modelClass;
            try {
                // Regression maps to the LIME regression class; for classification Greedy maps to
                // its class and any other set method to the adaptive-set class, matching the
                // choices in doWork.
                modelClass = getParameterAsString(PARAMETER_TYPE_OF_PROBLEM).equals(REGRESSION) ? LIMEConformalRegressionModel.class
                        : getParameterAsString(PARAMETER_SET_METHOD).equals(GREEDY_METHOD) ? GreedyConformalClassificationModel.class
                        : AdaptiveSetConformalClassificationModel.class;
            } catch (UndefinedParameterError e) {
                // While a parameter is undefined, only the base model class can be announced.
                modelClass = ConformalPredictionModel.class;
            }
            conformalPredictionModelOutput.deliverMD(new MetaData(modelClass));
        });
        getTransformer().addPassThroughRule(calibrationInput, exaOuput);
    }

    public void doWork() throws OperatorException {

        final IOTable ioTable = calibrationInput.getData(IOTable.class);
        Table table = ioTable.getTable();
        IOTablePredictionModel model = modInput.getData(IOTablePredictionModel.class);


        // check for model and constraints
        BeltErrorTools.onlyNonMissingValues(table,
                "conformal prediction", new SequentialContext(), this);
        // This runs after the missing-value check on the whole calibration table, so any missing
        // cell stops the run before the model is inspected.
        boolean isRegression = getParameterAsString(PARAMETER_TYPE_OF_PROBLEM).equals(REGRESSION);
        // The label type comes from the model's training header, the first column there with the
        // label role, not from the calibration table.
        Column labelColumn = model.getTrainingHeader().getTable()
                .select()
                .withMetaData(ColumnRole.LABEL)
                .columns().get(0);
        if (isRegression) {
            // Regression accepts real or 53-bit integer labels and classification only nominal
            // ones; e.g. choosing regression for a model trained on a nominal label raises
            // mismatching_model.
            if (!labelColumn.type().equals(ColumnType.REAL) && !labelColumn.type().equals(ColumnType.INTEGER_53_BIT)) {
                throw new UserError(this, "interpretation.conformal.mismatching_model");
            }
        } else {
            if (!labelColumn.type().equals(ColumnType.NOMINAL)) {
                throw new UserError(this, "interpretation.conformal.mismatching_model");
            }
        }

        // check that there is a label in the table
        ColumnSelector labelSelector = table.select().withMetaData(ColumnRole.LABEL);
        // The calibration table also needs a label-role column; without one, user error 917 is
        // raised.
        if (labelSelector.labels().size() == 0) {
            throw new UserError(this, 917);
        }

        // The regression model gets the calibration table, the LIME sample size, locality, redraw
        // flag and local-seed flag, and is then trained with the same error rate as
        // classification.
        if (isRegression) {
            // ------- regression part -------
            ConformalRegressionModel conformalRegressionModel = new LIMEConformalRegressionModel(model,
                    ioTable.getTable(),
                    getParameterAsInt(PARAMETER_SAMPLE_SIZE),
                    getParameterAsDouble(PARAMETER_LOCALITY),
                    getParameterAsBoolean(PARAMETER_REDRAW),
                    getParameterAsBoolean("use_local_random_seed"));
            conformalRegressionModel.train(ioTable, getParameterAsDouble(PARAMETER_ALPHA), this);
            exaOuput.deliver(ioTable);
            conformalPredictionModelOutput.deliver(conformalRegressionModel);
        } else {
            // ------- classification part -------
            ConformalPredictionModel conformalClassificationModel;
            // Only the two names in AVAILABLE_SET_METHODS are handled; any other value ends in an
            // IllegalStateException.
            switch (getParameterAsString(PARAMETER_SET_METHOD)) {
                case GREEDY_METHOD:
                    conformalClassificationModel = new GreedyConformalClassificationModel(model);
                    break;
                case ADAPTIVE_SET_METHOD:
                    conformalClassificationModel = new AdaptiveSetConformalClassificationModel(model);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + getParameterAsString(PARAMETER_SET_METHOD));
            }
            // Trained on the calibration data with the error rate, 0.05 unless changed.
            conformalClassificationModel.train(ioTable, getParameterAsDouble(PARAMETER_ALPHA), this);
            exaOuput.deliver(ioTable);
            conformalPredictionModelOutput.deliver(conformalClassificationModel);
        }

    }


    @Override
    public List<ParameterType> getParameterTypes() {
        // Starts from the inherited parameter list and appends to it.
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeCategory(PARAMETER_TYPE_OF_PROBLEM, "Whether its regression or classification", AVAILABLE_PROBLEM_TYPES, 0));

        // The error rate is limited to the range 0 to 1.
        types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "error_rate", 0, 1, 0.05));

        ParameterType setMethod = new ParameterTypeCategory(PARAMETER_SET_METHOD, "What algorithm is used for the definition of sets.", AVAILABLE_SET_METHODS, 0);
        // The set method appears only for classification, and the uncertainty algorithm below
        // appears only for regression.
        setMethod.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE_OF_PROBLEM, true, CLASSIFICATION));
        types.add(setMethod);

        ParameterType uncertaintyAlgorithm = new ParameterTypeCategory(PARAMETER_UNCERTAINTY_ALGORITHM, "which algorithm to use to estimate an uncertainty", UNCERTAINTY_ALGORITHMS, 0);
        uncertaintyAlgorithm.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE_OF_PROBLEM, true, REGRESSION));
        types.add(uncertaintyAlgorithm);

        List<ParameterType> limeParameters = new ArrayList<>();
        limeParameters.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE, 100));
        limeParameters.add(new ParameterTypeBoolean(PARAMETER_REDRAW, "if set to false we use one big set of artificial data points", true, true));
        limeParameters.add(new ParameterTypeDouble(PARAMETER_LOCALITY, "defines how local the surrogate model will be. The lower the more local", 0, Double.MAX_VALUE, 0.2));

        // The random generator settings join the LIME group, so the loop below gives them the same
        // condition.
        limeParameters.addAll(RandomGenerator.getRandomGeneratorParameters(this));

        // Each LIME-related parameter is added and made to depend on the uncertainty algorithm
        // being LIME.
        for (ParameterType p : limeParameters) {
            types.add(p);
            p.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_UNCERTAINTY_ALGORITHM, true, LIME));
        }



        return types;
    }

}

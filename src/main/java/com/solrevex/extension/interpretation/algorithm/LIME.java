/*
 * Explains each testing row by scoring a neighborhood of artificial samples and weighting them by
 * closeness to that row. Training data fit a min-max normalizer and a nominal shuffler; the
 * neighborhood is generated on the normalized scale, mapped back with the inverse scaling for the
 * model, and reused across rows unless redrawEachIteration is set. For each row, proximity weights
 * go into a WEIGHT-role column, and importances come from weighted correlation, a decision tree or
 * a GLM, chosen by usedAlgorithm. getListOfParameters describes the settings an operator can
 * expose.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.interpretation.utility.CorrelationUtilities;
import com.solrevex.extension.interpretation.utility.MinMaxNormalizer;
import com.solrevex.extension.interpretation.utility.NominalShuffler;
import com.solrevex.extension.interpretation.utility.weightprovider.DecisionTreeWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.GLMWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.WeightProvider;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.ArrayList;
import java.util.List;

public class LIME extends LocalInterpretationAlgorithm {

    /**
     * Passed to the neighborhood weighting; per the parameter description, smaller values make the
     * surrogate more local.
     */
    double locality = 0.2;
    /**
     * When false, one artificial table and its scores are built for the first row and reused for
     * every later row.
     */
    boolean redrawEachIteration = false;

    public static final String PARAMETER_NUMBER_OF_DATA_POINTS = "number_of_data_points";
    public static final String PARAMETER_ALGORITHMS = "explanation_algorithm";
    public static final String PARAMETER_REDRRAW = "redraw_local_samples";
    public static final String PARAMETER_LOCALITY = "locality";

    /**
     * Name of the proximity weight column read by the correlation and the weight providers.
     */
    public static String WEIGHT_NAME = "weight";

    /**
     * The strings must match those compared in calculate, where anything other than Correlation or
     * DecisionTree leads to the GLM provider.
     */
    private static String[] supportedAlgorithms = {"Correlation", "DecisionTree", "Linear Regression"};
    private String usedAlgorithm = "Correlation";

    public LIME(ConcurrencyContext context, Operator operator, Table trainingTable, Table testingTable, IOObject model) throws OperatorException {
        super(context, operator, trainingTable, testingTable, model);
    }

    @Override
    public void calculate(Table trainingTable, Table testTable) throws OperatorException {

        // Fitted on the training table and applied to the testing table, so test rows are compared
        // with the artificial samples on the same scale.
        MinMaxNormalizer normalization = new MinMaxNormalizer(trainingTable, beltContext);
        Table normalizedTestTable = normalization.apply(testTable, beltContext);
        NominalShuffler shuffler = new NominalShuffler(trainingTable, randomGenerator, beltContext);
        Table artificalTable = null;
        Table scoredArtificalTable = null;

        for (int i = 0; i < testTable.height(); i++) {
            if (artificalTable == null || redrawEachIteration) {
                artificalTable = LIMENeighborhoodGenerator.getArtificalTable(types, names, shuffler, localSampleSize, randomGenerator, beltContext);
                // The model sees the artificial rows in original units through inverse_apply,
                // while the normalized artificalTable is kept for the distance weights.
                scoredArtificalTable = applyModelToTable(normalization.inverse_apply(artificalTable, beltContext), concurrencyContext);
            }

            // Repeats testing row i localSampleSize times so it lines up row by row with the
            // artificial samples; with 100 samples and i = 4 the table holds 100 copies of row 4.
            int[] intArray = new int[localSampleSize];
            for (int k = 0; k < localSampleSize; k++) {
                intArray[k] = i;
            }
            Table testRowTable = normalizedTestTable.rows(intArray, beltContext);

            Column weights = LIMENeighborhoodGenerator.getWeights(artificalTable, testRowTable, locality);

            // Row k of the weight column belongs to row k of the scored table, so both must keep
            // the artificial table's row order.
            TableBuilder builder = Builders.newTableBuilder(scoredArtificalTable).add(WEIGHT_NAME, weights).addMetaData(WEIGHT_NAME, ColumnRole.WEIGHT);

            Table weightedTable = builder.build(beltContext);

            // Recomputed for each row from the scored table: the first prediction column for
            // regression, the first score column otherwise.
            if (isRegression) {
                predictionName = weightedTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
            } else {
                predictionName = weightedTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
            }

            if (usedAlgorithm.equals("Correlation")) {
                // One weighted correlation between each attribute and the prediction, appended in
                // names order.
                for (String columnOfInterest : names) {

                    double featureImportance = CorrelationUtilities.getWeightedCorrelation(weightedTable, columnOfInterest, predictionName, WEIGHT_NAME);

                    localWeights.get(i).add(new KeyAndValue(columnOfInterest, featureImportance, false, true));
                }
            } else {
                WeightProvider weightProvider = null;
                if (usedAlgorithm.equals("DecisionTree")) {
                    weightProvider = new DecisionTreeWeightProvider();
                } else {
                    weightProvider = new GLMWeightProvider();
                }
                // The provider fits a surrogate on the weighted table with predictionName as
                // target and WEIGHT_NAME as weight; its attribute weights become row i's
                // importances.
                AttributeWeights dtWeights = weightProvider.calculate(weightedTable, predictionName, WEIGHT_NAME);

                for (String name : dtWeights.getAttributeNames()) {
                    localWeights.get(i).add(new KeyAndValue(name, dtWeights.getWeight(name), false, true));
                }
            }
        }
    }

    /**
     * No checks are made; every model and table is accepted.
     */
    @Override
    public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {

    }

    /**
     * Hides the base method's empty list with three settings: the redraw flag, the algorithm
     * choice from supportedAlgorithms and the locality.
     */
    public static List<ParameterType> getListOfParameters() {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeBoolean(PARAMETER_REDRRAW, "if set to false we use one big set of artifical data points", true, true));
        types.add(new ParameterTypeCategory(PARAMETER_ALGORITHMS, "Algorithm used to explain the prediction", supportedAlgorithms, 0, true));
        types.add(new ParameterTypeDouble(PARAMETER_LOCALITY, "defines how local the surrogate model will be. The lower the more local", 0, Double.MAX_VALUE, 0.2));

        return types;
    }

    @Override
    public String getName() {
        return "LIME";
    }

    public void setRedrawEachIteration(boolean redrawEachIteration) {
        this.redrawEachIteration = redrawEachIteration;
    }

    public String getUsedAlgorithm() {
        return usedAlgorithm;
    }

    /**
     * calculate compares this value exactly with 'Correlation' and 'DecisionTree'; any other
     * string, including 'Linear Regression', selects the GLM provider.
     */
    public void setUsedAlgorithm(String usedAlgorithm) {
        this.usedAlgorithm = usedAlgorithm;
    }

    public void setLocality(double locality) {
        this.locality = locality;
    }
}

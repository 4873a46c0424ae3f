/*
 * Explains each test row's prediction with a locally weighted surrogate in the LIME style. Numeric
 * columns are min-max scaled using the training data, and a table of random artificial rows is
 * drawn in that scaled space. Each artificial row is weighted by a Gaussian kernel on its distance
 * to the scaled test row. The rows are then mapped back to the original scale and scored by the
 * model. The weighted predictions are explained by weighted correlation, a decision tree or a GLM,
 * and the resulting per-attribute values are added to the inherited localWeights at the row's
 * index.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.reader.NumericRow;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.extension.interpretation.utility.CorrelationUtilities;
import com.solrevex.extension.interpretation.utility.MinMaxNormalizer;
import com.solrevex.extension.interpretation.utility.NominalShuffler;
import com.solrevex.extension.interpretation.utility.weightprovider.DecisionTreeWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.GLMWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.WeightProvider;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * This explainer uses a local surrogate model to explain the prediction of one example.
 */
public class LIME extends LocalInterpretationAlgorithm {
    /**
     * Scale of the kernel width. Smaller values make the weights fall off faster with distance.
     */
    double locality = 0.2;
    /**
     * When false, one artificial table is drawn and reused for every test row.
     */
    boolean redrawEachIteration = false;
    public static final String PARAMETER_NUMBER_OF_DATA_POINTS = "number_of_data_points";
    public static final String PARAMETER_ALGORITHMS = "explanation_algorithm";
    /**
     * Key of the redraw option. Together with the algorithm and locality keys, it is the one
     * described by getListOfParameters.
     */
    public static final String PARAMETER_REDRRAW = "redraw_local_samples";
    public static final String PARAMETER_LOCALITY = "locality";
    private String WEIGHT_NAME = "weight";
    /**
     * calculate matches "Correlation" and "DecisionTree" by exact string. Any other value,
     * including "Linear Regression", falls through to the GLM.
     */
    private static String[] supportedAlgorithms = {"Correlation", "DecisionTree", "Linear Regression"};
    private String usedAlgorithm = supportedAlgorithms[0];


    public LIME(ConcurrencyContext context, Operator callingOperator, Table trainingTable, Table testingTable, PredictionModel model) throws OperatorException {
        super(context, callingOperator, trainingTable, testingTable, model);
    }



    @Override
    public void calculate(Table trainingTable, Table testTable) throws OperatorException {
        // learn new minimum and maximum.
        MinMaxNormalizer normalization = new MinMaxNormalizer(trainingTable, beltContext);
        // The test table is scaled with the training minimum and maximum, so its numeric values
        // lie on the same 0-to-1 scale as the artificial rows used in the distance.
        Table normalizedTestTable = normalization.apply(testTable, beltContext);

        //learn new most common
        NominalShuffler shuffler = new NominalShuffler(trainingTable, randomGenerator, beltContext);

        Table artificalTable = null;
        for(int i=0; i<testTable.height();i++){
            // The artificial table is drawn on the first row, and again on later rows only when
            // redraw is enabled.
            if(artificalTable == null || redrawEachIteration){
                artificalTable = getArtificalTable(shuffler);
            }
            // Row i is repeated localSampleSize times so that it aligns row by row with the
            // artificial table. With a sample size of 3 and i = 2, the indices are {2, 2, 2}.
            int[] intArray = new int[localSampleSize];
            for(int k=0;k<localSampleSize;k++){
                intArray[k] = i;
            }
            Table testRowTable = normalizedTestTable.rows(intArray, beltContext);
            Column weights = getWeights(artificalTable, testRowTable);

            TableBuilder builder = Builders.newTableBuilder(artificalTable)
                    .add(WEIGHT_NAME, weights).addMetaData(WEIGHT_NAME, ColumnRole.WEIGHT);
            // The artificial rows are mapped back to the original scale before scoring, so the
            // model sees values in the range it was trained on.
            Table weightedTable = applyModelToTable(model, normalization.inverse_apply(builder.build(beltContext),beltContext));
            if(model.getLabel().isNumerical()){
                predictionName = weightedTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
            }else{
                predictionName = weightedTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
            }
            // Correlation yields one value for every attribute name. The weight providers add one
            // value for each attribute that appears in their result.
            if(usedAlgorithm.equals("Correlation")) {
                for (String columnOfInterest : names) {
                    double featureImportance = CorrelationUtilities.getWeightedCorrelation(weightedTable, columnOfInterest, predictionName, WEIGHT_NAME);
                    localWeights.get(i).add(new KeyAndValue(columnOfInterest, featureImportance, false, false));
                }
            }else{
                WeightProvider weightProvider = null;
                if(usedAlgorithm.equals("DecisionTree")){
                    weightProvider = new DecisionTreeWeightProvider();
                }else{
                    weightProvider = new GLMWeightProvider();
                }
                AttributeWeights dtWeights = weightProvider.calculate(weightedTable, predictionName, WEIGHT_NAME);
                for(String name : dtWeights.getAttributeNames()){
                    localWeights.get(i).add(new KeyAndValue(name, dtWeights.getWeight(name), false, false));
                }
            }
        }
    }

    /**
     * Returns a kernel weight for each row pair of tableA and tableB. The regular columns of
     * tableA are placed first in temp, followed by tableB's same-named columns prefixed with
     * "copy". Column i is then paired with column width + i, which requires tableA to hold only
     * regular columns.
     */
    Column getWeights(Table tableA, Table tableB){
        TableBuilder builder = Builders.newTableBuilder(tableA.height());
        ColumnSelector regulars = BeltTools.selectRegularColumns(tableA);
        for(String label : regulars.labels()){
            builder.add(label, tableA.column(label));
        }
        for(String label : regulars.labels()){
            builder.add("copy" + label, tableB.column(label));
        }
        Table temp = builder.build(Belt.defaultContext());
        int width = tableA.width();
        ToDoubleFunction<NumericRow> computeEuclideanDistance = row -> {
           double sumOfSquares = 0.0f;
           for(int i = 0;i < width;i++) {
               double delta;
               if(tableA.column(i).type().id().equals(Column.TypeId.NOMINAL)){
                   // Nominal values are stored as category indices, so they are mapped back
                   // through each column's dictionary before comparison. The distance part is 0
                   // when the values are equal and 1 otherwise.
                   String valueA = temp.column(i).getDictionary().get((int) row.get(i));
                   String valueB = temp.column(width + i).getDictionary().get((int) row.get(width + i));
                   delta = Objects.equals(valueA, valueB)? 0:1;
               }else{
                 // Numeric columns add their plain difference, which here is measured on the
                 // scaled 0-to-1 values.
                 delta = row.get(i) - row.get(width + i);
               }
               sumOfSquares += delta * delta;
           }
           double distance = Math.sqrt(sumOfSquares);

           // The kernel width grows with the square root of the column count. With locality 0.2
           // and 4 columns, the width is 0.4. A distance of 0.4 then gives a weight of exp(-1) ≈
           // 0.368, and distance 0 gives weight 1.
           double kernelWidth = locality * Math.sqrt(width);
           double weight = Math.exp((-1.0*(distance*distance))/(kernelWidth*kernelWidth));

           return weight;

        };
        // The distance function runs over every row of temp, with the workload marked as large.
        return temp.transform().workload(Workload.LARGE).applyNumericToReal(computeEuclideanDistance, Belt.defaultContext()).toColumn();
    }

    /**
     * Builds localSampleSize random rows. Real and integer columns are drawn uniformly between the
     * bounds, and nominal columns are drawn from the shuffler. Columns of any other type are left
     * out. columnIndex keeps types aligned with names.
     */
    private Table getArtificalTable(double lowerBound, double upperBound, NominalShuffler shuffler) throws OperatorException {
        TableBuilder builder = Builders.newTableBuilder(localSampleSize);

        int columnIndex = 0;
        for(String name : names) {
            if(types.get(columnIndex).equals(Column.TypeId.REAL) || types.get(columnIndex).equals(Column.TypeId.INTEGER_53_BIT)) {
                // uniform random distribution between lower bound and upperbound
                builder.addReal(name, x -> randomGenerator.nextDoubleInRange(lowerBound, upperBound));
            } else if (types.get(columnIndex).equals(Column.TypeId.NOMINAL)) {
                // Nominal values come from the shuffler, which was built from the training table.
                builder.addNominal(name, x -> shuffler.getRandomString(name));
            }
            columnIndex++;
        }


        return builder.build(beltContext);
    }

    private Table getArtificalTable(NominalShuffler shuffler) throws OperatorException {
        // The bounds 0 and 1 match the scaled range produced by the min-max normalizer.
        return getArtificalTable(0.0, 1.0, shuffler);
    }



    @Override
    public void checkCapability(Operator callingOperator, PredictionModel model, Table table) throws UserError {

    }

    /**
     * The redraw option defaults to true, the algorithm to its first entry ("Correlation"), and
     * locality to 0.2, with a minimum of 0.
     */
    public static List<ParameterType> getListOfParameters(){
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeBoolean(PARAMETER_REDRRAW, "if set to false we use one big set of artifical data points", true, true));
        types.add(new ParameterTypeCategory(PARAMETER_ALGORITHMS, "Algorithm used to explain the prediction", supportedAlgorithms, 0, true));
        types.add(new ParameterTypeDouble(LIME.PARAMETER_LOCALITY, "defines how local the surrogate model will be. The lower the more local", 0.0,  Double.MAX_VALUE, 0.2));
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
     * The value is not checked against the supported list. Any unmatched name selects the GLM in
     * calculate.
     */
    public void setUsedAlgorithm(String usedAlgorithm) {
        this.usedAlgorithm = usedAlgorithm;
    }

    public void setLocality(double locality) {
        this.locality = locality;
    }
}

/*
 * Explains each test row with a LIME-style local surrogate. Synthetic rows are drawn in min-max
 * normalized space, and each is weighted by a kernel on its distance to the normalized test row.
 * The rows are then mapped back to the training scale and scored by the model. Attribute
 * importance comes from weighted correlation with the prediction, or from a decision tree or GLM
 * fitted with those weights. The setters fix locality, redrawing and the algorithm and must be
 * called before calculate.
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
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the algorithm LIME
 *
 */
public class LIME extends LocalInterpretationAlgorithm {

	/**
	 * Scales the kernel width used in getWeights; smaller values make the weights fall off faster
	 * with distance.
	 */
	double locality = 0.2;
	/**
	 * When false, one synthetic table is drawn and shared by all test rows; only its weights
	 * change per row.
	 */
	boolean redrawEachIteration = false;
	public static final String PARAMETER_NUMBER_OF_DATA_POINTS = "number_of_data_points";
	public static final String PARAMETER_ALGORITHMS = "explanation_algorithm";
	public static final String PARAMETER_REDRRAW = "redraw_local_samples";
	public static final String PARAMETER_LOCALITY = "locality";
	/**
	 * Name of the kernel weight column; LIMENeighborhoodGenerator uses it as well.
	 */
	public static String WEIGHT_NAME = "weight";

	/**
	 * Index 0, "Correlation", is the parameter default and matches the field default of
	 * usedAlgorithm.
	 */
	private static String[] supportedAlgorithms = new String[]{"Correlation", "DecisionTree", "Linear Regression"};

	private String usedAlgorithm = "Correlation";

	public LIME(ConcurrencyContext context, Operator operator, Table trainingTable, Table testingTable, AbstractModel model) throws OperatorException {
		super(context, operator, trainingTable, testingTable, model);

	}

	@Override
	public void calculate(Table trainingTable, Table testTable) throws OperatorException {
		// The normalizer is fitted on the training table, so test rows and synthetic rows share
		// the same scale.
		MinMaxNormalizer normalization = new MinMaxNormalizer(trainingTable, beltContext);
		Table normalizedTestTable = normalization.apply(testTable, beltContext);

		NominalShuffler shuffler = new NominalShuffler(trainingTable, randomGenerator, beltContext);
		Table artificalTable = null;
		for(int i = 0; i < testTable.height(); i++) {
			if(artificalTable == null || redrawEachIteration) {
				artificalTable = LIMENeighborhoodGenerator.getArtificalTable(types, names,  shuffler, localSampleSize, randomGenerator, beltContext);
			}
			// Repeats row index i localSampleSize times so the test row lines up with every
			// synthetic row; for example localSampleSize 3 and i 5 give [5, 5, 5].
			int[] intArray = new int[localSampleSize];
			for(int k = 0; k < localSampleSize; k++) {
				intArray[k] = i;
			}
			Table testRowTable = normalizedTestTable.rows(intArray, beltContext);
			Column weights = LIMENeighborhoodGenerator.getWeights(artificalTable, testRowTable, locality);
			TableBuilder builder = Builders.newTableBuilder(artificalTable)
					.add(WEIGHT_NAME, weights)
					.addMetaData(WEIGHT_NAME, ColumnRole.WEIGHT);

			// The weighted synthetic table is mapped back to the original scale before scoring, so
			// the model sees values in training units.
			Table weightedTable = BeltUtilities.applyModelToTable(model, normalization.inverse_apply(builder.build(beltContext), beltContext), concurrencyContext );
			if(BeltUtilities.isRegressionProblem(model, executingOperator)) {
				predictionName = weightedTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
			} else {
				predictionName = weightedTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
			}

			// Any value other than "Correlation" or "DecisionTree", including "Linear Regression",
			// falls through to the GLM provider.
			if(usedAlgorithm.equals("Correlation")) {
				for(String columnOfInterest: names) {
					double featureImportance = CorrelationUtilities.getWeightedCorrelation(weightedTable, columnOfInterest, predictionName, WEIGHT_NAME);
					localWeights.get(i).add( new KeyAndValue(columnOfInterest, featureImportance, false, false));
				}
			} else {
				WeightProvider weightProvider = null;
				if(usedAlgorithm.equals("DecisionTree")){
					weightProvider= new DecisionTreeWeightProvider();
				} else {
					weightProvider = new GLMWeightProvider();
				}
				AttributeWeights dtWeights  = weightProvider.calculate(weightedTable, predictionName, WEIGHT_NAME);
				for(String name: dtWeights.getAttributeNames()) {
					localWeights.get(i).add(new KeyAndValue(name, dtWeights.getWeight(name), false, false));
					}
			}
		}
	}


	@Override
	public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {
	}



	/**
	 * Builds the user-facing parameters. Locality accepts 0 up to Double.MAX_VALUE with default
	 * 0.2, and the algorithm category takes its choices from supportedAlgorithms.
	 */
	public static List<ParameterType> getListOfParameters() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_REDRRAW, "if set to false we use one big set of artifical data points", true, true));
		types.add(new ParameterTypeCategory(PARAMETER_ALGORITHMS, "Algorithm used to explain the prediction", supportedAlgorithms, 0, true));
		types.add(new ParameterTypeDouble(PARAMETER_LOCALITY, "defines how local the surrogate model will be. The lower the more local", 0, Double.MAX_VALUE, 0.2d));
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

	public void setUsedAlgorithm(String usedAlgorithm) {
		this.usedAlgorithm = usedAlgorithm;
	}

	public void setLocality(double locality) {
		this.locality = locality;
	}

}

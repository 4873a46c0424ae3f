/*
 * Trains Smile gradient tree boosting for either regression or classification, depending on which
 * create method the base learner calls. The loss_function category picks the loss. Each create
 * method rejects a loss that belongs to the other problem type before it trains. After a
 * successful training, each path fills the shared weights field with one importance value per
 * attribute. getWeights then hands out that field and throws until a model has been trained.
 */
package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.operator.AbstractSmileLearner;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.ArrayList;
import java.util.List;

import smile.classification.SoftClassifier;
import smile.regression.GradientTreeBoost;
import smile.regression.GradientTreeBoost.Loss;
import smile.regression.Regression;

/**
 * <p>
 * Gradient boost trees classification and regression.
 * </p>
 */
public class GradientBoostedTreeOperator extends AbstractSmileLearner {
	/**
	 * The parameter for the number of used trees.
	 */
	public static final String PARAMETER_NTREES = "number_of_trees";

	/**
	 * The parameter for the maximum number of nodes for each tree.
	 */
	public static final String PARAMETER_MAX_NODES = "maximum_nodes";


	/**
	 * Learning rate in [0,1] and row sample ratio in [0,1], declared in getParameterTypes with
	 * defaults 0.1 and 0.9; the key names are exactly as the user sees them.
	 */
	public static final String PARAMETER_SHRINKAGE = "shrinkage (learning_rate)";
	public static final String PARAMETER_SAMPLING = "sample_ratio";

	/**
	 * Category parameter whose chosen string is compared by equality in both create methods.
	 */
	public static final String PARAMETER_LOSS = "loss_function";
	/**
	 * Index 0, "automatic", is the default and is accepted by both create methods. "cross entropy"
	 * is accepted only for classification. The last three entries are Loss enum names, so they can
	 * be matched against Loss.name() and are accepted only for regression.
	 */
	protected static final String[] LOSS_TYPES =
			new String[] {
					"automatic",
					"cross entropy",
					Loss.LeastSquares.name(),
					Loss.LeastAbsoluteDeviation.name(),
					Loss.Huber.name()};



	/**
	 * Stays null until one create method finishes. Each later training replaces it, so it always
	 * reflects the most recently trained model.
	 */
	private AttributeWeights weights = null;

	/**
	 * The constructor.
	 *
	 * @param description
	 */
	public GradientBoostedTreeOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected Regression<double[]> createRegressionModel(double[][] regularAttributeData, double[] labelData, Attributes attributes)
			throws UserError {

		// "cross entropy" has no regression counterpart, so it is rejected with error 207 before
		// any training work.
		String lossMeasure = getParameterAsString(PARAMETER_LOSS);
		if (lossMeasure.equals("cross entropy"))
			throw new UserError(this, 207, lossMeasure, PARAMETER_LOSS, "Cannot use classification measure for regression problems.");

		// Anything not matched below, that is "automatic" or "LeastSquares", falls back to least
		// squares. For example, "Huber" skips the first test and takes the second branch.
		Loss usedLoss = Loss.LeastSquares;
		if (getParameterAsString(PARAMETER_LOSS).equals(Loss.LeastAbsoluteDeviation.name())){
			usedLoss = Loss.LeastAbsoluteDeviation;
		} else if (getParameterAsString(PARAMETER_LOSS).equals(Loss.Huber.name())){
			usedLoss = Loss.Huber;
		}

		// Arguments are positional: data, labels, loss, tree count, max nodes per tree, shrinkage,
		// then sample ratio.
		GradientTreeBoost gbt = new GradientTreeBoost(
				regularAttributeData,
				labelData,
				usedLoss,
				getParameterAsInt(GradientBoostedTreeOperator.PARAMETER_NTREES),
				getParameterAsInt(GradientBoostedTreeOperator.PARAMETER_MAX_NODES),
				getParameterAsDouble(GradientBoostedTreeOperator.PARAMETER_SHRINKAGE),
				getParameterAsDouble(GradientBoostedTreeOperator.PARAMETER_SAMPLING));

		// Pairs the i-th attribute in iteration order with importance()[i]. The attribute order
		// must therefore match the column order of regularAttributeData.
		weights = new AttributeWeights();
		int i = 0;
		for(Attribute attribute : attributes){
			weights.setWeight(attribute.getName(), gbt.importance()[i]);
			i++;
		}

		return gbt;
	}

	@Override
	protected  SoftClassifier<double[]> createClassificationModel(double[][] regularAttributeData, int[] labelData, Attributes attributes)
			throws UserError {

		String lossMeasure = getParameterAsString(PARAMETER_LOSS);
		// Only "automatic" and "cross entropy" pass. Every regression loss name reaches the
		// default branch and raises error 207.
		switch (lossMeasure) {
		case "automatic":
		case "cross entropy":
			break;
		default:
			throw new UserError(this, 207, lossMeasure, PARAMETER_LOSS, "Cannot use regression measure for classification problems.");
		}

		// The classification variant takes no loss argument, so both accepted category values
		// train the same model.
		smile.classification.GradientTreeBoost gbt = new smile.classification.GradientTreeBoost(
				regularAttributeData,
				labelData,
				getParameterAsInt(GradientBoostedTreeOperator.PARAMETER_NTREES),
				getParameterAsInt(GradientBoostedTreeOperator.PARAMETER_MAX_NODES),
				getParameterAsDouble(GradientBoostedTreeOperator.PARAMETER_SHRINKAGE),
				getParameterAsDouble(GradientBoostedTreeOperator.PARAMETER_SAMPLING));

		weights = new AttributeWeights();
		int i = 0;
		for(Attribute attribute : attributes){
			weights.setWeight(attribute.getName(), gbt.importance()[i]);
			i++;
		}

		return gbt;
	}

	/**
	 * The exampleSet argument is not used. The result comes only from the last training run.
	 */
	public AttributeWeights getWeights(ExampleSet exampleSet) throws OperatorException {
		if(weights == null){
			throw new OperatorException("GBT weights are not available");
		}
		return weights;
	}

	public boolean canCalculateWeights() {
		return true;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Only numerical attributes are accepted, while the label may be binominal, polynominal or
		// numerical.
		switch (capability) {
		case NUMERICAL_ATTRIBUTES:
		case POLYNOMINAL_LABEL:
		case BINOMINAL_LABEL:
		case NUMERICAL_LABEL:
			return true;
		default:
			return false;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<ParameterType>();

		// Default index 0 selects "automatic", which works for both label types.
		types.add(new ParameterTypeCategory(PARAMETER_LOSS, "Used Loss Function. Similar to 'distribution' in Gradient Boosted Tree.",LOSS_TYPES, 0, false));
		types.add(new ParameterTypeInt(PARAMETER_NTREES, "The number of trees in the ensemble.", 1, Integer.MAX_VALUE, 100, false));
		types.add(new ParameterTypeInt(PARAMETER_MAX_NODES, "The maximum number of nodes per tree.", 1, Integer.MAX_VALUE, 512, false));
		types.add(new ParameterTypeDouble(PARAMETER_SHRINKAGE, "The shrinkage parameter, also known as learnign rate.",0d, 1d,0.1, false));
		types.add(new ParameterTypeDouble(PARAMETER_SAMPLING, "Sub-Sample Ratio.", 0d, 1d, 0.9, false));
		// Inherited parameters are appended after this learner's own, so they are listed after
		// them.
		types.addAll(super.getParameterTypes());

		return types;
	}
}

/*
 * Builds Smile random forests for classification or regression from the same six parameters, read
 * identically in both create methods. The number of attributes tried at each split comes from
 * getAttributeSubsetNumber. It uses a log-based heuristic by default or a user-given count when
 * the heuristic flag is off. The first constructor argument is passed as null in both paths, and
 * the forest is trained in the constructor call.
 */
package com.solrevex.extension.operator.learner;

import com.solrevex.example.Attributes;
import com.solrevex.extension.operator.AbstractSmileLearner;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

import smile.classification.SoftClassifier;
import smile.regression.RandomForest;
import smile.regression.Regression;

/**
 * <p>
 * Random forest for classification and regression.
 * </p>
 * 
 * 
 * @see smile.classification.RandomForest RandomForest
 */
public class RandomForestOperator extends AbstractSmileLearner {
    /** The parameter for the number of trees. */
    public static final String PARAMETER_NUMBER_TREES = "number_of_trees";
    
    /** The parameter for the maximum number of nodes for each tree. */
    public static final String PARAMETER_MAX_NODES = "max_nodes";
    
    /**
     * Passed to Smile as the minimum leaf size; the default is 5 and values below 1 are rejected
     * by the parameter range.
     */
    public static final String PARAMETER_MINIMAL_LEAF_SIZE = "minimal_leaf_size";

    /** The ratio for subsampling in each single tree */
    public static final String PARAMETER_SUBSAMPLE_RATIO = "subsample_ratio";

    /** number of attributes considered at each node */
    public static final String PARAMETER_SUBSET = "attribute_subset";

    /** flag for use of heuristic to use attributesubsets */
    public static final String PARAMETER_SUBSET_HEURISTIC = "use_attribute_subset_heuristic";


    /**
     * The constructor.
     * 
     * @param description
     */
    public RandomForestOperator(OperatorDescription description) {
        super(description);
    }


    @Override
    protected Regression<double[]> createRegressionModel(double[][] regularAttributeData, double[] labelData, Attributes attributes) throws UserError {
        int nTrees = getParameterAsInt(PARAMETER_NUMBER_TREES);
        int nNodes = getParameterAsInt(PARAMETER_MAX_NODES);
        int minimalLeafSize = getParameterAsInt(PARAMETER_MINIMAL_LEAF_SIZE);
        // May throw a UserError before any training if a manual subset is larger than the
        // attribute count.
        int subsetNumber = getAttributeSubsetNumber(attributes);
        double subsampleratio = getParameterAsDouble(PARAMETER_SUBSAMPLE_RATIO);
        
        // Argument order is: null, data, labels, trees, max nodes, minimum leaf size, attributes
        // per split, then subsample ratio.
        return new RandomForest(null, regularAttributeData, labelData, nTrees, nNodes, minimalLeafSize, subsetNumber, subsampleratio);
    }


    @Override
    protected SoftClassifier<double[]> createClassificationModel(double[][] regularAttributeData, int[] labelData, Attributes attributes) throws UserError {
        int nTrees = getParameterAsInt(PARAMETER_NUMBER_TREES);
        int nNodes = getParameterAsInt(PARAMETER_MAX_NODES);
        int minimalLeafSize = getParameterAsInt(PARAMETER_MINIMAL_LEAF_SIZE);
        int subsetNumber = getAttributeSubsetNumber(attributes);
        double subsampleratio = getParameterAsDouble(PARAMETER_SUBSAMPLE_RATIO);

        // Same argument order as the regression path, with int class labels instead of doubles.
        return new smile.classification.RandomForest(null, regularAttributeData, labelData, nTrees, nNodes, minimalLeafSize, subsetNumber, subsampleratio);
    }

    @Override
    public boolean supportsCapability(OperatorCapability capability) {
        // Numerical attributes only, with any of binominal, polynominal or numerical labels.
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
    
    /**
     * Heuristic is round(ln(n) + 1) for n attributes. For example, n = 10 gives ln 10 ≈ 2.30, then
     * 3.30, which rounds to 3, and n = 1 gives 1. With the heuristic off, the user value is used
     * instead. It may equal n but must not exceed it, otherwise error 207 is raised.
     */
    private int getAttributeSubsetNumber(Attributes attributes) throws UserError {
            int attributeSubset = (int) Math.round(Math.log(attributes.size()) + 1);
            if(!getParameterAsBoolean(PARAMETER_SUBSET_HEURISTIC)) {
                attributeSubset = getParameterAsInt(PARAMETER_SUBSET);
                if(attributeSubset > attributes.size()) {
                    throw new UserError(this, 207, Integer.toString(attributeSubset), PARAMETER_SUBSET, "This parameter always needs to be smaller than the number of attributes in the training set");
                }
            }
            return attributeSubset;
    }
    
    @Override
    public List<ParameterType> getParameterTypes() {
        final List<ParameterType> types = new ArrayList<ParameterType>();
        
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_TREES, "The number of trees in the forest.", 1, Integer.MAX_VALUE, 100, false));
        // Defaults to true, so the heuristic is used unless the user switches it off.
        types.add(new ParameterTypeBoolean(PARAMETER_SUBSET_HEURISTIC, "If set to true, a heuristic log(#attributes)+1 ) is used to determine the number of attribtues at each node.", true));
        ParameterTypeInt parameterSubset = new ParameterTypeInt(PARAMETER_SUBSET, "The number of attributes considered at each node (absolute number)", 1, Integer.MAX_VALUE, 1, false);
        // Ties the manual subset parameter to the heuristic flag being false, so it applies only
        // when the heuristic is disabled.
        parameterSubset.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SUBSET_HEURISTIC, true, false));
        types.add(parameterSubset);
        // Defaults are 512 nodes per tree and a leaf size of 5, both with a lower bound of 1.
        types.add(new ParameterTypeInt(PARAMETER_MAX_NODES, "The maximum number of nodes per tree.", 1, Integer.MAX_VALUE, 512, false));
        types.add(new ParameterTypeInt(PARAMETER_MINIMAL_LEAF_SIZE, "The minumum size of a leaf.", 1, Integer.MAX_VALUE, 5, false));
        // Key for the subsample ratio, limited to [0,1] with default 0.9. Its description text
        // repeats the leaf-size wording.
        types.add(new ParameterTypeDouble(PARAMETER_SUBSAMPLE_RATIO, "The minumum size of a leaf.", 0d, 1d, 0.9, false));
        // Base learner parameters come after the forest settings.
        types.addAll(super.getParameterTypes());
        return types;
    }
}

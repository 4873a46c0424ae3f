/*
 * Fits a G-Means clustering on the numerical attributes of an example set and returns it as a
 * cluster model. generateInternalClusterModel validates the data, seeds smile's shared random
 * source and applies the reproducibility setting. Only after that does it build GMeansModel, whose
 * constructor runs the fit. When the base clusterer asks for a cluster attribute, the model's
 * predictions on the training set are stored in the model and written back to the examples before
 * SmileHelper.clearSmileThreads is called.
 */
package com.solrevex.extension.operator.clustering;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.clustering.clusterer.RMAbstractClusterer;
import com.solrevex.operator.ports.metadata.CapabilityPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

import java.util.List;

/**
 * This is the SolreVex Operator. It contains the GUI through its parameters and extends a SolreVex Clusterer.
 *
 */
public class GMeansOperator extends RMAbstractClusterer {
	public static final String PARAMETER_MAX_K = "max_k";
	
	public GMeansOperator(OperatorDescription description) {
		super(description);
		getExampleSetInputPort().addPrecondition(new CapabilityPrecondition(this, getExampleSetInputPort()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// Allows any cap from 2 up to Integer.MAX_VALUE, with 100 as the default; the value goes
		// unchanged to GMeansModel as the upper limit for the fit.
		ParameterTypeInt maxKParam = new ParameterTypeInt(PARAMETER_MAX_K, "Maximum number of clusters tested.", 2, Integer.MAX_VALUE, 100, false);
		types.add(maxKParam);
		types.addAll(SmileHelper.getReproducibleParameter());
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
	
	@Override
	protected ClusterModel generateInternalClusterModel(ExampleSet exampleSet) throws OperatorException {
		// Non-numerical attributes and missing values are rejected up front, because the model
		// copies the data into a plain double matrix for smile.
		Tools.onlyNumericalAttributes(exampleSet, "G-Means algorithm");
		Tools.checkAndCreateIds(exampleSet);
		Tools.onlyNonMissingValues(exampleSet, getOperatorClassName(), this);
		
		// set seed for gmeans
		RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED), getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));
		// This has to run before GMeansModel is built, because the fit happens in its constructor;
		// with a fixed local seed, nextLong gives the same value on every run.
		smile.math.Math.setSeed(randomGenerator.nextLong());
		
		// handle reproducible parameter
		SmileHelper.handleReproducible(this);
		
		// create cluster model
		ClusterModel gmeansModel = new GMeansModel(exampleSet, getParameterAsInt(PARAMETER_MAX_K), getParameterAsBoolean("add_as_label"), getParameterAsBoolean("remove_unlabeled")); 
		
		if (addsClusterAttribute()) {
			// Assignments are computed once by predicting each training example, then stored in
			// the model and added as the cluster attribute.
			int[] clusterAssignements = gmeansModel.getClusterAssignments(exampleSet);
			gmeansModel.setClusterAssignments(clusterAssignements, exampleSet);
			addClusterAssignments(exampleSet, clusterAssignements);
		}
		
		// clean up
		SmileHelper.clearSmileThreads();
		return gmeansModel;
	}
}

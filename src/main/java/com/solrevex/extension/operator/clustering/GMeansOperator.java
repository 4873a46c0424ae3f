/*
 * Clusters a numeric example set with G-Means through GMeansModel, and the user sets max_k as the
 * upper bound on how many clusters are tried. Generation validates the input, applies the
 * reproducibility setting, builds the model, may write cluster assignments back onto the examples,
 * and then clears Smile threads before it returns the model.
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

import java.util.List;

public class GMeansOperator extends RMAbstractClusterer {

	public static final String	PARAMETER_MAX_K = "max_k";

	public GMeansOperator(OperatorDescription description) {
		super(description);
		// Registers a capability precondition on the example set input port, checked against this
		// operator.
		getExampleSetInputPort().addPrecondition(new CapabilityPrecondition(this, getExampleSetInputPort()));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Accepts values from 2 up to Integer.MAX_VALUE, with a default of 100.
		ParameterTypeInt maxKParam = new ParameterTypeInt(PARAMETER_MAX_K, "Maximum number of clusters tested.", 2, Integer.MAX_VALUE, 100, false);
		types.add(maxKParam);

		// Add reproducible parameter
		types.addAll(SmileHelper.getReproducibleParameter(this));

		return types;
	}

	protected ClusterModel generateInternalClusterModel(ExampleSet exampleSet) throws OperatorException {

		Tools.onlyNumericalAttributes(exampleSet, "G-Means algorithm");
		Tools.checkAndCreateIds(exampleSet);
		Tools.onlyNonMissingValues(exampleSet, getOperatorClassName(),this);

		SmileHelper.handleReproducible(this);

		ClusterModel gmeansModel = new GMeansModel(exampleSet, getParameterAsInt(PARAMETER_MAX_K),
				getParameterAsBoolean(RMAbstractClusterer.PARAMETER_ADD_AS_LABEL), getParameterAsBoolean(RMAbstractClusterer.PARAMETER_REMOVE_UNLABELED));

		// Only when the operator adds a cluster attribute are the assignments computed from the
		// fitted model, stored back on that model, and then added to the input set as a cluster
		// attribute.
		if (addsClusterAttribute()) {
			int[] clusterAssignements = gmeansModel.getClusterAssignments(exampleSet);
			gmeansModel.setClusterAssignments(clusterAssignements, exampleSet);
			addClusterAssignments(exampleSet, clusterAssignements);
		}

		SmileHelper.clearSmileThreads();

		return gmeansModel;



	}
}

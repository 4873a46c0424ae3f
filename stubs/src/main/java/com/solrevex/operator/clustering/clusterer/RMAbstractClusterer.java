// Stand-in for the SolreVex Studio core: base of clustering operators: example set in, cluster model and clustered set out.
package com.solrevex.operator.clustering.clusterer;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

public abstract class RMAbstractClusterer extends Operator implements CapabilityProvider {

	public static final String PARAMETER_ADD_CLUSTER_ATTRIBUTE = "add_cluster_attribute";
	public static final String PARAMETER_ADD_AS_LABEL = "add_as_label";
	public static final String PARAMETER_REMOVE_UNLABELED = "remove_unlabeled";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("cluster model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("clustered set");

	public RMAbstractClusterer(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addGenerationRule(modelOutput, ClusterModel.class);
	}

	protected abstract ClusterModel generateInternalClusterModel(ExampleSet exampleSet) throws OperatorException;

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	public boolean addsClusterAttribute() {
		return getParameterAsBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE);
	}

	/** Adds the nominal attribute cluster (role cluster, or label when asked) with values cluster_i. */
	protected void addClusterAssignments(ExampleSet exampleSet, int[] clusterIds) {
		Attribute cluster = AttributeFactory.createAttribute("cluster", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(cluster);
		exampleSet.getAttributes().setSpecialAttribute(cluster,
				getParameterAsBoolean(PARAMETER_ADD_AS_LABEL) ? "label" : "cluster");
		int i = 0;
		for (Example example : exampleSet) {
			example.setValue(cluster, "cluster_" + clusterIds[i++]);
		}
	}

	/** Clusters a copy of the input and delivers the model and the clustered copy. */
	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class).copy();
		ClusterModel model = generateInternalClusterModel(exampleSet);
		modelOutput.deliver(model);
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE,
				"If enabled, a cluster id is added as a new special attribute.", true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ADD_AS_LABEL, "If true, the cluster id is stored as label.",
				false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_UNLABELED, "Delete the unlabeled examples.", false, false));
		return types;
	}

	/** Clusterers take numerical attributes, with or without a label. */
	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		return capability != OperatorCapability.POLYNOMINAL_ATTRIBUTES
				&& capability != OperatorCapability.BINOMINAL_ATTRIBUTES;
	}
}

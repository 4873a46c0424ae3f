/*
 * Runs a local interpretation of a model on a test set against a training set and delivers the
 * results on four outputs: per-attribute global weights, an importance table, the explained test
 * set and the unchanged model. doWork reads both example sets as tables and rejects models without
 * a usable prediction model or with a label of more than two classes. It then builds the algorithm
 * chosen by the algorithm parameter, hands it the random generator, sample size and number of
 * explaining attributes, and calls checkCapability before calculate. The result getters are called
 * only after calculate has run. Constructor rules give the importance and example-set outputs
 * their metadata before the operator executes.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.interpretation.algorithm.ExplainPredictionsWrapper;
import com.solrevex.extension.interpretation.algorithm.KernelSHAP;
import com.solrevex.extension.interpretation.algorithm.LIME;
import com.solrevex.extension.interpretation.algorithm.LocalInterpretationAlgorithm;
import com.solrevex.extension.interpretation.algorithm.Shapley;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.GroupedModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.List;

public class GenerateInterpretation extends Operator {




	// input ports
	InputPort modelInput = getInputPorts().createPort("mod", AbstractModel.class);
	/**
	 * The training set is the source of the background rows that the algorithms sample from. The
	 * test set holds the rows that get explained.
	 */
	InputPort trainingInput = getInputPorts().createPort("training", ExampleSet.class);
	InputPort testInput = getInputPorts().createPort("test", ExampleSet.class);
	// output ports
	OutputPort exaOuput = (OutputPort) getOutputPorts().createPort("example set");
	OutputPort importancesOutput = (OutputPort) getOutputPorts().createPort("importance");
	OutputPort globalWeightsPort = (OutputPort) getOutputPorts().createPort("global weights");
	/**
	 * Created as a pass-through port, so together with the rule on modelInput the incoming model's
	 * metadata is forwarded unchanged.
	 */
	OutputPort modelOutput = (OutputPort) getOutputPorts().createPassThroughPort("model");


	public static final String PARAMETER_ALGORITHM = "algorithm";
	/**
	 * The order matters: the category parameter's default index 3 selects "Shapley". The strings
	 * must also match the cases of the switch in doWork.
	 */
	private String[] supportedAlgorithms = new String[]{"Explain Predictions", "KernelSHAP", "LIME", "Shapley"};

	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

	public static final String PARAMETER_EXPLAINING_ATTS = "maximal_explaining_attributes";


	// functions
	public GenerateInterpretation(OperatorDescription description) {
		super(description);

		try {
			// Declares that the global-weights port will produce attribute weights, so downstream
			// operators see its type before execution.
			getTransformer().addGenerationRule(globalWeightsPort, AttributeWeights.class);
			getTransformer().addPassThroughRule(modelInput, modelOutput);
			// The importance table always has the same three columns, so its metadata does not
			// depend on any input.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				emd.addAttribute(new AttributeMetaData("Row No", com.solrevex.tools.Ontology.INTEGER));
				emd.addAttribute(new AttributeMetaData("Name", com.solrevex.tools.Ontology.POLYNOMINAL));
				emd.addAttribute(new AttributeMetaData("Importance", com.solrevex.tools.Ontology.REAL));
				importancesOutput.deliverMD(emd);
			});

			// The explained set's metadata is the test metadata plus two polynominal attributes.
			// One is named and given the role
			// LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME; the other is "Interpreted
			// Column" with role meta_data.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = null;
				try {
					emd = testInput.getMetaData(ExampleSetMetaData.class);
					AttributeMetaData interpretationAtt = new AttributeMetaData(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME, com.solrevex.tools.Ontology.POLYNOMINAL);
					interpretationAtt.setRole(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME);
					AttributeMetaData predictedColumnAtt = new AttributeMetaData("Interpreted Column", com.solrevex.tools.Ontology.POLYNOMINAL);
					predictedColumnAtt.setRole("meta_data");
					emd.addAttribute(interpretationAtt);
					emd.addAttribute(predictedColumnAtt);
				} catch (IncompatibleMDClassException e1) {
					// If the test port's metadata is not example-set metadata, empty metadata is
					// delivered instead of the extended set.
					emd = new ExampleSetMetaData();
				}
				exaOuput.deliverMD(emd);
			});

		} catch (NullPointerException e){	}
	}

	@Override
	public void doWork() throws OperatorException {
		Table trainingTable = ((IOTable)trainingInput.getData(IOTable.class)).getTable();
		Table testingTable = ((IOTable)testInput.getData(IOTable.class)).getTable();

		AbstractModel model = modelInput.getData(AbstractModel.class);
		checkModel(model);
		ConcurrencyContext concurrencyContext;

		// When a local random seed is requested, the work runs on a sequential context. Otherwise
		// the operator's shared concurrency context is used.
		if(getParameterAsBoolean("use_local_random_seed")) {
			concurrencyContext = new SequentialConcurrencyContext();
		} else {
			concurrencyContext = Resources.getConcurrencyContext(this);
		}
		LocalInterpretationAlgorithm localInterpretationAlgorithm = null;
		// Each algorithm gets the same tables and model. Only LIME receives extra settings, read
		// from parameters that are visible only when LIME is selected.
		switch (getParameterAsString(PARAMETER_ALGORITHM)) {
			case "Shapley":
				localInterpretationAlgorithm = new Shapley(concurrencyContext, this, trainingTable, testingTable, model);
				break;
			case "LIME":
				localInterpretationAlgorithm = new LIME(concurrencyContext, this, trainingTable, testingTable, model);
				((LIME)localInterpretationAlgorithm).setRedrawEachIteration(getParameterAsBoolean("redraw_local_samples"));
				((LIME) localInterpretationAlgorithm).setUsedAlgorithm(getParameterAsString("explanation_algorithm"));
				((LIME) localInterpretationAlgorithm).setLocality(getParameterAsDouble("locality"));
				break;
			case "KernelSHAP":
				localInterpretationAlgorithm = new KernelSHAP(concurrencyContext, this, trainingTable, testingTable, model);
				break;
			case "Explain Predictions":
				localInterpretationAlgorithm = new ExplainPredictionsWrapper(concurrencyContext, this, trainingTable, testingTable, model);
				break;
			default:
				// Reached only if the parameter holds a value outside the supported list.
				throw new OperatorException("Not yet implemented");
		}

		// These setters must run before calculate, which reads the generator, the sample size and
		// the attribute count.
		localInterpretationAlgorithm.setRandomGenerator(RandomGenerator.getRandomGenerator(this));
		localInterpretationAlgorithm.setLocalSampleSize(getParameterAsInt(PARAMETER_SAMPLE_SIZE));
		localInterpretationAlgorithm.setNumberOfExplainingAttributes(getParameterAsInt(PARAMETER_EXPLAINING_ATTS));
		// checkCapability is given the training table, not the test table, and may reject the
		// model before any computation starts.
		localInterpretationAlgorithm.checkCapability(this, model, trainingTable);
		// calculate fills the algorithm's internal state. The getters that follow read from that
		// state, so they depend on this call.
		localInterpretationAlgorithm.calculate(trainingTable, testingTable);
		AttributeWeights weights = localInterpretationAlgorithm.getGlobalWeights();
		localInterpretationAlgorithm.getExplainPredictionsIOObject();
		IOTable detailedWeights = localInterpretationAlgorithm.getInterpretationDetails();
		IOTable explainedTable = localInterpretationAlgorithm.getExplainedTable();

		globalWeightsPort.deliver(weights);
		importancesOutput.deliver(detailedWeights);
		exaOuput.deliver(explainedTable);
		modelOutput.deliver(model);
	}


	/**
	 * Finds the prediction model to validate. It is either the model itself or, for a grouped
	 * model, the last prediction model in the group, because the loop keeps overwriting its pick.
	 * Any other model type is rejected.
	 */
	private void checkModel(AbstractModel model) throws UserError {
		PredictionModel predictionModel = null;

		if(model instanceof PredictionModel){
			predictionModel = (PredictionModel) model;

		} else if(model instanceof GroupedModel){
			GroupedModel groupedModel = (GroupedModel) model;
			for(int i = 0; i < groupedModel.getNumberOfModels(); i++){
				if(groupedModel.getModel(i) instanceof PredictionModel){
					predictionModel = (PredictionModel) groupedModel.getModel(i);
				}
			}
		} else{
			throw new UserError(this, "interpretation.incompatible_model");
		}

		// a grouped model without any prediction model cannot be interpreted
		if(predictionModel == null){
			throw new UserError(this, "interpretation.incompatible_model");
		}

		// A prediction model without a label gives no output type to interpret, so it is rejected.
		if(predictionModel.getLabel() == null){
			throw new UserError(this, "interpretation.schema.no_model_type_found");
		}

		// Nominal labels with more than two mapped values are rejected. For example, a label with
		// values {yes, no} passes and {a, b, c} throws, while numeric labels always pass this
		// check.
		if(predictionModel.getLabel().isNominal()) {
			if (predictionModel.getLabel().getMapping().size() > 2) {
				throw new UserError(this, "interpretation.LabelisPolynominal", predictionModel.getLabel().getName());
			}
		}
	}

	// parameters
	public List<ParameterType> getParameterTypes() {
		// Parameters are added in display order: algorithm, sample size, algorithm-specific
		// groups, number of explaining attributes, then the random-generator settings.
		List<ParameterType> types = new ArrayList<ParameterType>();

		ParameterTypeCategory algorithms = new ParameterTypeCategory(PARAMETER_ALGORITHM, "which algorithm to take", supportedAlgorithms, 3, false);
		types.add(algorithms);

		// Sample size is the number of rows drawn for each interpretation. It must be at least 1
		// and defaults to 100.
		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE, 100));

		List<ParameterType> shapleyParameters = Shapley.getListOfParameters();
		types.addAll(shapleyParameters);
		for(ParameterType t : shapleyParameters) {
			// Each Shapley-specific parameter is shown only while the algorithm parameter equals
			// "Shapley". The same pattern follows for LIME.
			t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "Shapley"));
		}

		List<ParameterType> limeParameters = LIME.getListOfParameters();
		types.addAll(limeParameters);
		for(ParameterType t : limeParameters) {
			t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "LIME"));
		}

		// Sets how many attributes the interpretation attribute shows per row. It must be at least
		// 1 and defaults to 3.
		types.add(new ParameterTypeInt(PARAMETER_EXPLAINING_ATTS, "Number of attributes shown in the interpretation attribute",1 , Integer.MAX_VALUE, 3));

		types.addAll( RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}


}

/*
 * Operator that runs a local interpretation algorithm, chosen by parameter, on a model, a training
 * table and a test table. doWork reads the three inputs, checks supported models and builds a
 * concurrency context. It then creates and configures the algorithm, runs calculate, and delivers
 * the global weights, the per-attribute importance table, the explained test table and the
 * unchanged model. The constructor registers meta data rules so that later operators see the
 * output schemas before execution. getParameterTypes shows the algorithm-specific parameters only
 * when that algorithm is selected.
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
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;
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
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.List;

public class GenerateInterpretation extends Operator {

	InputPort modelInput = getInputPorts().createPort("mod");
	InputPort trainingInput = getInputPorts().createPort("training", ExampleSet.class);
	InputPort testInput = getInputPorts().createPort("test", ExampleSet.class);
	OutputPort exaOuput = getOutputPorts().createPort("example set");
	OutputPort importancesOutput = getOutputPorts().createPort("importance");
	OutputPort globalWeightsPort = getOutputPorts().createPort("global weights");
	OutputPort modelOutput =
			getOutputPorts().createPassThroughPort("model");

	public static final String PARAMETER_ALGORITHM = "algorithm";
	/**
	 * Order matters: the default index 3 in getParameterTypes selects Shapley, and each entry must
	 * match a case label in doWork exactly.
	 */
	private String[] supportedAlgorithms = new String[] { "Explain Predictions", "KernelSHAP", "LIME", "Shapley"};
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
	public static final String PARAMETER_EXPLAINING_ATTS = "maximal_explaining_attributes";


	public GenerateInterpretation(OperatorDescription description) {
		super(description);
		try {
			getTransformer().addGenerationRule(globalWeightsPort, AttributeWeights.class);
			getTransformer().addPassThroughRule(modelInput, modelOutput);
			// The importance output always carries three columns: row number, attribute name and
			// real-valued importance.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				emd.addAttribute(new AttributeMetaData("Row No", Ontology.INTEGER));
				emd.addAttribute(new AttributeMetaData("Name", Ontology.POLYNOMINAL));
				emd.addAttribute(new AttributeMetaData("Importance", Ontology.REAL));
				importancesOutput.deliverMD(emd);
			});

			// The example set output schema is the test input's meta data plus the interpretation
			// attribute and the interpreted-column attribute; if the test meta data is not example
			// set meta data, an empty schema is delivered instead.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = null;
				try {
					emd = testInput.getMetaData(ExampleSetMetaData.class);
					AttributeMetaData interpretationAtt = new AttributeMetaData(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME, Ontology.POLYNOMINAL);
					// The interpretation attribute's role is set to its own column name.
					interpretationAtt.setRole(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME);
					AttributeMetaData predictedColumnAtt = new AttributeMetaData("Interpreted Column", Ontology.POLYNOMINAL);
					predictedColumnAtt.setRole("meta_data");
					emd.addAttribute(interpretationAtt);
					emd.addAttribute(predictedColumnAtt);


				} catch (IncompatibleMDClassException e) {
					// input meta data is not example set meta data
					emd = new ExampleSetMetaData();
				}
				exaOuput.deliverMD(emd);
			});
		} catch (NullPointerException e) {
		}
	}




	@Override
	public void doWork() throws OperatorException {

		Table trainingTable = trainingInput.getData(IOTable.class).getTable();
		Table testingTable = testInput.getData(IOTable.class).getTable();
		IOObject model = modelInput.getData(IOObject.class);

		// Models that are IOTablePredictionModel skip the label checks in checkModel.
		if (!(model instanceof IOTablePredictionModel)) {
			checkModel((AbstractModel) model);
		}

		ConcurrencyContext concurrencyContext;

		// A local seed selects a sequential context; otherwise the operator's concurrency context
		// from Resources is used.
		if (getParameterAsBoolean("use_local_random_seed")) {
			concurrencyContext = new SequentialConcurrencyContext();
		} else {
			concurrencyContext = Resources.getConcurrencyContext(this);
		}

		LocalInterpretationAlgorithm localInterpretationAlgorithm = null;


		// The selected string must equal one of the supported names; anything else ends the run
		// with an OperatorException.
		switch (getParameterAsString(PARAMETER_ALGORITHM)) {
			case "Shapley":
				localInterpretationAlgorithm = new Shapley(concurrencyContext, this, trainingTable, testingTable, model);
				break;
			case "LIME":
				// Only LIME takes extra settings: whether local samples are redrawn each
				// iteration, the explanation algorithm and the locality, all read from LIME's own
				// parameters.
				localInterpretationAlgorithm = new LIME(concurrencyContext, this, trainingTable, testingTable, model);
				((LIME) localInterpretationAlgorithm).setRedrawEachIteration(getParameterAsBoolean("redraw_local_samples"));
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
				throw new OperatorException("Not yet implemented");
		}



		// The random generator, sample size and attribute count are set before calculate, which
		// produces the results read below.
		localInterpretationAlgorithm.setRandomGenerator(RandomGenerator.getRandomGenerator(this));
		localInterpretationAlgorithm.setLocalSampleSize(getParameterAsInt(PARAMETER_SAMPLE_SIZE));
		localInterpretationAlgorithm.setNumberOfExplainingAttributes(getParameterAsInt(PARAMETER_EXPLAINING_ATTS));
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
	 * Picks the prediction model to check: either the model itself or, for a grouped model, the
	 * last member that is a prediction model. It rejects other model kinds, a missing prediction
	 * model or label, and nominal labels with more than two values, so only numeric or binary
	 * labels pass.
	 */
	private void checkModel(AbstractModel model) throws UserError {
		PredictionModel predictionModel = null;
		if (model instanceof PredictionModel) {
			predictionModel = (PredictionModel) model;
		} else if (model instanceof GroupedModel) {
			GroupedModel groupedModel = (GroupedModel) model;
			for (int i = 0; i< groupedModel.getNumberOfModels(); i++) {
				if (groupedModel.getModel(i) instanceof PredictionModel) {
					predictionModel = (PredictionModel) groupedModel.getModel(i);
				}
			}
		} else {
			throw new UserError(this, "interpretation.incompatible_model");
		}

		if (predictionModel == null || predictionModel.getLabel() == null) {
			throw new UserError(this, "interpretation.schema.no_model_type_found");
		}

		if (predictionModel.getLabel().isNominal() && predictionModel.getLabel().getMapping().size() > 2) {
			throw new UserError(this, "interpretation.LabelisPolynominal", predictionModel.getLabel().getName());
		}
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		ParameterTypeCategory algorithms = new ParameterTypeCategory(PARAMETER_ALGORITHM, "which algorithm to take", supportedAlgorithms, 3, false);
		types.add(algorithms);

		// The sample size ranges from 1 to Integer.MAX_VALUE with a default of 100 and is passed
		// to setLocalSampleSize in doWork.
		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE, 100));

		// Shapley
		List<ParameterType> shapleyParameters = Shapley.getListOfParameters();
		types.addAll(shapleyParameters);
		// Each Shapley parameter is shown only while the algorithm parameter equals Shapley;
		// LIME's parameters below follow the same pattern.
		for (ParameterType t: shapleyParameters) {
			t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "Shapley"));
		}


		// LIME
		List<ParameterType> limeParameters = LIME.getListOfParameters();
		types.addAll(limeParameters);
		for (ParameterType t: limeParameters) {
			t.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_ALGORITHM, false, "LIME"));
		}


		// Needs at least one explaining attribute, defaults to 3, and is passed to
		// setNumberOfExplainingAttributes in doWork.
		types.add(new ParameterTypeInt(PARAMETER_EXPLAINING_ATTS, "Number of attributes shown in the interpretation attribute", 1, Integer.MAX_VALUE, 3));



		// Adds the random generator parameters that RandomGenerator.getRandomGenerator reads in
		// doWork.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}



}

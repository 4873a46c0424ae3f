/*
 * Runs a local interpretation of a model's predictions. doWork reads training and test tables plus
 * a model, validates any model that is not an IOTablePredictionModel through checkModel, and
 * builds one LocalInterpretationAlgorithm chosen by the algorithm parameter. That algorithm is
 * configured with a random generator, a sample size and an explaining-attribute count before
 * calculate runs. Only after calculate are its global weights, per-row importance table and
 * explained table read and delivered, and the model is passed on unchanged. The constructor
 * registers metadata rules so later ports see the output shape before execution, and
 * getParameterTypes ties the Shapley and LIME settings to the matching algorithm choice.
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

/**
 * Interprets the predictions of a model locally for each row of the test data, using one of several algorithms
 * (Explain Predictions, KernelSHAP, LIME or Shapley).
 */
public class GenerateInterpretation extends Operator {

	/**
	 * Created without a class, so any IOObject is accepted here; doWork decides whether checkModel
	 * must validate it.
	 */
	InputPort modelInput = getInputPorts().createPort("mod");
	InputPort trainingInput = getInputPorts().createPort("training", ExampleSet.class);
	InputPort testInput = getInputPorts().createPort("test", ExampleSet.class);
	OutputPort exaOuput = getOutputPorts().createPort("example set");
	OutputPort importancesOutput = getOutputPorts().createPort("importance");
	OutputPort globalWeightsPort = getOutputPorts().createPort("global weights");
	/**
	 * The constructor's pass-through rule copies the model input's metadata here, and doWork
	 * delivers the same model object it read.
	 */
	OutputPort modelOutput = getOutputPorts().createPassThroughPort("model");

	public static final String PARAMETER_ALGORITHM = "algorithm";
	/**
	 * Each entry must match a case label in doWork exactly, or selecting it reaches the default
	 * branch; the order also fixes the default, since getParameterTypes passes index 3, which is
	 * Shapley.
	 */
	private String[] supportedAlgorithms = { "Explain Predictions", "KernelSHAP", "LIME", "Shapley"};
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

	public static final String PARAMETER_EXPLAINING_ATTS = "maximal_explaining_attributes";

	public GenerateInterpretation(OperatorDescription description) {
		super(description);
		try {
			getTransformer().addGenerationRule(globalWeightsPort, AttributeWeights.class);
			getTransformer().addPassThroughRule(modelInput, modelOutput);
			// The importance table has a fixed three-column schema, so its metadata does not
			// depend on any input.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				emd.addAttribute(new AttributeMetaData("Row No", Ontology.INTEGER));
				emd.addAttribute(new AttributeMetaData("Name", Ontology.POLYNOMINAL));
				emd.addAttribute(new AttributeMetaData("Importance", Ontology.REAL));
				importancesOutput.deliverMD(emd);
			});

			// Extends the test set's metadata with the interpretation column, whose role has the
			// same name, and an Interpreted Column with the meta_data role; if the test port holds
			// metadata of another class, an empty ExampleSetMetaData is announced instead.
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = null;
				try {
					emd = testInput.getMetaData(ExampleSetMetaData.class);
					AttributeMetaData interpretationAtt = new AttributeMetaData(
							LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME, Ontology.POLYNOMINAL);
					interpretationAtt.setRole(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME);
                    AttributeMetaData predictedColumnAtt = new AttributeMetaData("Interpreted Column",
							Ontology.POLYNOMINAL);
					predictedColumnAtt.setRole("meta_data");
					emd.addAttribute(interpretationAtt);
					emd.addAttribute(predictedColumnAtt);
				} catch (IncompatibleMDClassException e1) {
					emd = new ExampleSetMetaData();
				}

				exaOuput.deliverMD(emd);
			});

		} catch (NullPointerException e) {
		}
	}

	public void doWork() throws OperatorException {
		final Table trainingTable = trainingInput.getData(IOTable.class).getTable();
		final Table testingTable = testInput.getData(IOTable.class).getTable();
		final IOObject model = modelInput.getData(IOObject.class);
		// IOTablePredictionModel inputs skip checkModel; every other model is cast to
		// AbstractModel and must pass its label checks before an algorithm is built.
		if (!(model instanceof IOTablePredictionModel)) {
			this.checkModel((AbstractModel) model);
		}

		LocalInterpretationAlgorithm localInterpretationAlgorithm = null;
		ConcurrencyContext context;
		// With a local random seed the algorithm gets a SequentialConcurrencyContext instead of
		// the operator's context from Resources.
		if (getParameterAsBoolean("use_local_random_seed")) {
			context = new SequentialConcurrencyContext();
		} else {
			context = Resources.getConcurrencyContext(this);
		}
		// An algorithm name that matches no case reaches the default branch and stops the run with
		// an OperatorException.
		switch (getParameterAsString(PARAMETER_ALGORITHM)) {
			case "Shapley":
				localInterpretationAlgorithm = new Shapley(context, this, trainingTable,
						testingTable, model);
				break;
			// Only LIME reads three more settings, and getParameterTypes shows their parameters
			// only while LIME is selected.
			case "LIME":
				localInterpretationAlgorithm = new LIME(context, this, trainingTable,
						testingTable, model);
				((LIME) localInterpretationAlgorithm).setRedrawEachIteration(getParameterAsBoolean("redraw_local_samples"));
				((LIME) localInterpretationAlgorithm).setUsedAlgorithm(getParameterAsString("explanation_algorithm"));
				((LIME) localInterpretationAlgorithm).setLocality(getParameterAsDouble("locality"));
				break;
			case "KernelSHAP":
				localInterpretationAlgorithm = new KernelSHAP(context, this, trainingTable,
						testingTable, model);
				break;
			case "Explain Predictions":
				localInterpretationAlgorithm = new ExplainPredictionsWrapper(context, this,
						trainingTable, testingTable, model);
				break;
			default:
				throw new OperatorException("Not yet implemented");
		}

		// These setters apply to every algorithm, so each branch above only has to construct its
		// instance; they must run before calculate.
		localInterpretationAlgorithm.setRandomGenerator(RandomGenerator.getRandomGenerator(this));
		localInterpretationAlgorithm.setLocalSampleSize(getParameterAsInt(PARAMETER_SAMPLE_SIZE));
		localInterpretationAlgorithm
				.setNumberOfExplainingAttributes(getParameterAsInt(PARAMETER_EXPLAINING_ATTS));

		// calculate fills the results that the getters below return, so it has to come first.
		localInterpretationAlgorithm.calculate(trainingTable, testingTable);
		final AttributeWeights weights = localInterpretationAlgorithm.getGlobalWeights();
		localInterpretationAlgorithm.getExplainPredictionsIOObject();
		final IOTable detailedWeights = localInterpretationAlgorithm.getInterpretationDetails();
		final IOTable explainedTable = localInterpretationAlgorithm.getExplainedTable();

		// The four ports are delivered only after every step above has succeeded.
		globalWeightsPort.deliver(weights);
		importancesOutput.deliver(detailedWeights);
		exaOuput.deliver(explainedTable);
		modelOutput.deliver(model);
	}

	/**
	 * Finds the PredictionModel inside the given model and rejects the model when none exists,
	 * when it has no label, or when its nominal label has more than two values; for a GroupedModel
	 * the loop keeps overwriting, so in a group [X, A, B] where A and B are prediction models, B
	 * is checked.
	 */
	private void checkModel(AbstractModel model) throws UserError {
		PredictionModel predictionModel = null;
		if (model instanceof PredictionModel) {
			predictionModel = (PredictionModel) model;
		} else if (model instanceof GroupedModel) {
			final GroupedModel groupedModel = (GroupedModel) model;
			for (int i = 0; i < groupedModel.getNumberOfModels(); i++) {
				if (groupedModel.getModel(i) instanceof PredictionModel) {
					predictionModel = (PredictionModel) groupedModel.getModel(i);
				}
			}
			if (predictionModel == null) {
				throw new UserError(this, "interpretation.incompatible_model");
			}
		} else {
			throw new UserError(this, "interpretation.incompatible_model");
		}
		if (predictionModel.getLabel() == null) {
			throw new UserError(this, "interpretation.schema.no_model_type_found");
		}

		// A numeric label passes, and a nominal one passes only with at most two mapped values, so
		// a three-class label raises LabelisPolynominal with the label's name.
		if (predictionModel.getLabel().isNominal() && predictionModel.getLabel().getMapping().size() > 2) {
			throw new UserError(this, "interpretation.LabelisPolynominal",
					predictionModel.getLabel().getName());
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		ParameterType algorithms = new ParameterTypeCategory(PARAMETER_ALGORITHM, "which algorithm to take", supportedAlgorithms, 3, false);

		types.add(algorithms);

		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE, 100));

		// Each algorithm-specific list is added first and then made conditional, so its parameters
		// only appear while the algorithm parameter equals that algorithm's name.
		List<ParameterType> shapleyParameters = Shapley.getListOfParameters();
		types.addAll(shapleyParameters);
		for (ParameterType t : shapleyParameters) {
			t.registerDependencyCondition(new EqualStringCondition(this, "algorithm", false, "Shapley"));
		}

		List<ParameterType> limeParameters = LIME.getListOfParameters();
		types.addAll(limeParameters);
		for (ParameterType t : limeParameters) {
			t.registerDependencyCondition(new EqualStringCondition(this, "algorithm", false, "LIME"));
		}

		// The parameter range rejects values below 1 for the number of attributes named per row.
		types.add(new ParameterTypeInt(PARAMETER_EXPLAINING_ATTS, "Number of attributes shown in the interpretation attribute", 1, Integer.MAX_VALUE, 3));

		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));


		return types;
	}

}

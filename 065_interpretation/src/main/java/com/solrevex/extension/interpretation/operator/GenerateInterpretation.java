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

/**
 * This is the key operator of the extension
 * The surrogate building procedure can be varied
 *
 * afterwards for each row in the table a new
 * importance score will be computed and paird with
 * all given importances
 */
public class GenerateInterpretation extends Operator {

	// input ports
	InputPort modelInput = getInputPorts().createPort("mod", AbstractModel.class);
	InputPort trainingInput = getInputPorts().createPort("training", ExampleSet.class);
	InputPort testInput = getInputPorts().createPort("test", ExampleSet.class);

	// output ports
	OutputPort exaOuput = getOutputPorts().createPort("example set");
	OutputPort importancesOutput = getOutputPorts().createPort("importance");
	OutputPort globalWeightsPort = getOutputPorts().createPort("global weights");
	OutputPort modelOutput = getOutputPorts().createPassThroughPort("model");

	public static final String PARAMETER_ALGORITHM = "algorithm";
	private String[] supportedAlgorithms = new String[]{"Explain Predictions","KernelSHAP","LIME","Shapley"};

	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

	public GenerateInterpretation(OperatorDescription description) {
		super(description);
		// A NullPointerException during rule registration is swallowed so construction still
		// succeeds. Rules registered before it stay active.
		try {
			// enable meta data
			getTransformer().addGenerationRule(globalWeightsPort, AttributeWeights.class);
			getTransformer().addPassThroughRule(modelInput, modelOutput);

			// add meta data information about the output
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = new ExampleSetMetaData();
				emd.addAttribute(new AttributeMetaData("Row No",3));
				emd.addAttribute(new AttributeMetaData("Name",7));
				emd.addAttribute(new AttributeMetaData("Importance",4));
				importancesOutput.deliverMD(emd);
			});

			// add meta data information about the output
			getTransformer().addRule(() -> {
				ExampleSetMetaData emd = null;
				try {
					// When the metadata is compatible, the test metadata is extended with the
					// interpretation column. Otherwise empty metadata is delivered.
					emd = (ExampleSetMetaData) testInput.getMetaData(ExampleSetMetaData.class);

					AttributeMetaData interpretationAtt = new AttributeMetaData(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME,7);
					interpretationAtt.setRole(LocalInterpretationAlgorithm.INTERPRETATION_COLUMN_NAME);
					emd.addAttribute(interpretationAtt);


				} catch (IncompatibleMDClassException e) {
					// meta data is not given
					emd = new ExampleSetMetaData();
				}

				exaOuput.deliverMD(emd);

			});
		} catch(NullPointerException npe){
			//ignore this is ok not all meta data available
		}
	}

	@Override
	public void doWork() throws OperatorException {

		// accquire all input and check them
		Table trainingTable = ((IOTable)trainingInput.getData(IOTable.class)).getTable();
		Table testingTable = ((IOTable)testInput.getData(IOTable.class)).getTable();
		AbstractModel model = modelInput.getData(AbstractModel.class);
		// Only numeric or two-valued nominal labels are accepted. A nominal label with more than
		// two values is rejected before any calculation.
		if(model instanceof PredictionModel ) {
			PredictionModel predictionModel = (PredictionModel)model;
			if(predictionModel.getLabel().isNominal() && predictionModel.getLabel().getMapping().size() > 2)
			{
				throw new UserError(this, "interpretation.LabelisPolynominal", predictionModel.getLabel().getName());
			}
		}

		// create a concurrency context either using the given random seed or not
		ConcurrencyContext concurrencyContext;
		// A local random seed switches to a sequential context instead of the one provided by
		// Resources.
		if (getParameterAsBoolean("use_local_random_seed")) {
			concurrencyContext = new SequentialConcurrencyContext();
		} else {
			concurrencyContext = Resources.getConcurrencyContext(this);
		}

		// temporal variable for the used algorithm
		LocalInterpretationAlgorithm localInterpretationAlgorithm = null;

		// decide what algorithm will be instantiated
		switch (getParameterAsString(PARAMETER_ALGORITHM)){
			case "Shapley":
				localInterpretationAlgorithm = new Shapley(concurrencyContext,this,trainingTable,testingTable,model);
				break;
			case "LIME":
				localInterpretationAlgorithm = new LIME(concurrencyContext,this,trainingTable,testingTable,model);

				// link algorithm specific parameters
				((LIME)localInterpretationAlgorithm).setRedrawEachIteration(getParameterAsBoolean("redraw_local_samples"));
				((LIME)localInterpretationAlgorithm).setUsedAlgorithm(getParameterAsString("explanation_algorithm"));
				((LIME)localInterpretationAlgorithm).setLocality(getParameterAsDouble("locality"));
				break;
			case "KernelSHAP":
				localInterpretationAlgorithm = new KernelSHAP(concurrencyContext,this,trainingTable,testingTable,model);
				break;
			case "Explain Predictions":
				localInterpretationAlgorithm = new ExplainPredictionsWrapper(concurrencyContext,this,trainingTable,testingTable,model);
				break;

			default:
				throw new OperatorException("Not yet implemented");
		}

		// set general parameters
		localInterpretationAlgorithm.setRandomGenerator(RandomGenerator.getRandomGenerator(this));
		localInterpretationAlgorithm.setLocalSampleSize(getParameterAsInt(PARAMETER_SAMPLE_SIZE));

		// check capabilities
		localInterpretationAlgorithm.checkCapability(this,model,trainingTable);

		// run the main calcualtions
		localInterpretationAlgorithm.calculate(trainingTable,testingTable);

		// accquire output elements
		AttributeWeights weights = localInterpretationAlgorithm.getGlobalWeights();
		localInterpretationAlgorithm.getExplainPredictionsIOObject();
		IOTable detailedWeights = localInterpretationAlgorithm.getInterpretationDetails();
		IOTable explainedTable = localInterpretationAlgorithm.getExplainedTable();

		//deliver output
		globalWeightsPort.deliver(weights);

		importancesOutput.deliver(detailedWeights);
		exaOuput.deliver(explainedTable);
		// The model is delivered unchanged, matching the pass-through metadata rule from
		// modelInput.
		modelOutput.deliver(model);

	}

	/**
	 * Here we collect the possible parameterS
	 * Featuring algorithm choice and the parameter of the algorithms
	 * @return
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// Which algorithm will be used
		ParameterTypeCategory algorithms = new ParameterTypeCategory(PARAMETER_ALGORITHM,"which algorithm to take", supportedAlgorithms,3,false);
		types.add(algorithms);

		// how many samples will be for each interpretation
		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE,100));

		// Shapley specific parameters
		List<ParameterType> shapleyParameters = Shapley.getListOfParameters();
		types.addAll(shapleyParameters);

		for (ParameterType t : shapleyParameters){
			// The Shapley parameters are shown only while the algorithm parameter equals
			// "Shapley".
			t.registerDependencyCondition(new EqualStringCondition(this,PARAMETER_ALGORITHM,false,"Shapley"));
		}

		// LIME specific parameters
		List<ParameterType> limeParameters = LIME.getListOfParameters();
		types.addAll(limeParameters);

		for (ParameterType t : limeParameters){
			// The LIME parameters are shown only while the algorithm parameter equals "LIME".
			t.registerDependencyCondition(new EqualStringCondition(this,PARAMETER_ALGORITHM,false,"LIME"));
		}
		//Other algorihms can be added here

		// Usual parameter for random generator
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}




}

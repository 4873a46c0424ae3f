/*
 * Explains each prediction of a model locally. It checks that the training and test data match the
 * model's training header, applies the model to the test data if that data has no predicted label,
 * and asks ExplainPredictions, built from training-data statistics, for per-attribute weights of
 * every row. From those weights it fills two nominal text columns listing supporting and
 * contradicting attributes and sums the mean absolute weight of each attribute as global weights.
 * When its port is connected, it also builds a long table with one row per explained attribute.
 * The results go to four outputs: a visualization object, the annotated data, the importances
 * table and the global weights.
 */
package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.explanation.ExplainPredictions;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.operator.meta.ExplainPredictionsOutputRule;
import com.solrevex.extension.modelsimulator.operator.meta.TrainingDataPrecondition;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Explain the predictions of a model, potentially  linear, with linear attribute weights.
 *
 *
 */
@LicenseLevel(productId = "solrevex-.+", precedence = 30, i18nKey = "auto_model")
public class ExplainPredictionsOperator extends Operator {

	public static final String MODEL_INPORT_PORT_NAME = "model";
	public static final String TRAINING_DATA_INPUT_PORT_NAME = "training data";
	public static final String TEST_DATA_INPUT_PORT_NAME = "test data";
	public static final String VISUALIZATION_OUTPUT_PORT_NAME = "visualization output";
	public static final String EXAMPLE_SET_OUTPUT_PORT_NAME = "example set output";
	public static final String IMPORTANCES_OUTPUT_PORT_NAME = "importances output";
	public static final String WEIGHTS_OUTPUT_PORT_NAME = "weights output";
	public static final String PARAMETER_APPLY_MAXIMUM_TO_IMPORTANCES = "apply maximum to importances output";
	public static final String PARAMETER_MAX_EXPLAINING_ATTRIBUTES = "maximal explaining attributes";
	public static final String PARAMETER_LOCAL_SAMPLE_SIZE = "local sample size";

	/**
	 * The model and training-data ports are created in field initializers, which run before the
	 * constructor body, so they exist before the test-data port that the constructor creates.
	 */
	private InputPort modelInputPort = getInputPorts().createPort(MODEL_INPORT_PORT_NAME, PredictionModel.class);
	private InputPort trainingDataInputPort = getInputPorts().createPort(TRAINING_DATA_INPUT_PORT_NAME,
			ExampleSet.class);
	private InputPort testDataInputPort;
	private OutputPort explanationOutputPort;
	private OutputPort explainedDataOutputPort;
	private OutputPort allImportancesOutputPort;
	private OutputPort weightsOutputPort;

	static {
		PluginInitModelSimulator.verifyInstallation();
	}

	public ExplainPredictionsOperator(OperatorDescription description) {
		super(description);

		// training data input port
		trainingDataInputPort.addPrecondition(new TrainingDataPrecondition(trainingDataInputPort));

		// test data input port
		testDataInputPort = getInputPorts().createPort(TEST_DATA_INPUT_PORT_NAME, ExampleSet.class);

		// explanation output port
		explanationOutputPort = getOutputPorts().createPort(VISUALIZATION_OUTPUT_PORT_NAME);
		// Each of the first three outputs gets its own rule over all three inputs. The rules
		// differ only in the port and the class they announce: the explanation object, then
		// example sets for the annotated data and for the importances.
		ExplainPredictionsOutputRule explainPredictionsOutputRule1 = new ExplainPredictionsOutputRule(modelInputPort,
				trainingDataInputPort, testDataInputPort, explanationOutputPort, ExplainPredictionsIOObject.class);
		getTransformer().addRule(explainPredictionsOutputRule1);

		// explained example set output port
		explainedDataOutputPort = getOutputPorts().createPort(EXAMPLE_SET_OUTPUT_PORT_NAME);
		ExplainPredictionsOutputRule explainPredictionsOutputRule2 = new ExplainPredictionsOutputRule(modelInputPort,
				trainingDataInputPort, testDataInputPort, explainedDataOutputPort, ExampleSet.class);
		getTransformer().addRule(explainPredictionsOutputRule2);

		// explained all importances output port
		allImportancesOutputPort = getOutputPorts().createPort(IMPORTANCES_OUTPUT_PORT_NAME);
		ExplainPredictionsOutputRule explainPredictionsOutputRule3 = new ExplainPredictionsOutputRule(modelInputPort,
				trainingDataInputPort, testDataInputPort, allImportancesOutputPort, ExampleSet.class);
		getTransformer().addRule(explainPredictionsOutputRule3);

		// global weights output port: the mean absolute local weight of every attribute
		weightsOutputPort = getOutputPorts().createPort(WEIGHTS_OUTPUT_PORT_NAME);
		getTransformer().addGenerationRule(weightsOutputPort, AttributeWeights.class);
	}

	@Override
	public void doWork() throws OperatorException {

		// get input data
		PredictionModel model = modelInputPort.getData(PredictionModel.class);
		ExampleSet trainingData = trainingDataInputPort.getData(ExampleSet.class);
		// Unlike in ModelSimulatorOperator, the test data is required here, so getData is used
		// rather than getDataOrNull.
		ExampleSet dataToExplain = testDataInputPort.getData(ExampleSet.class);

		// check consistency for training data
		ExampleSetUtilities.checkAttributesMatching(this, trainingData.getAttributes(),
				model.getTrainingHeader().getAttributes(), ExampleSetUtilities.SetsCompareOption.EQUAL,
				ExampleSetUtilities.TypesCompareOption.EQUAL);

		// check consistency for data to explain
		ExampleSetUtilities.checkAttributesMatching(this, dataToExplain.getAttributes(),
				model.getTrainingHeader().getAttributes(), ExampleSetUtilities.SetsCompareOption.EQUAL,
				ExampleSetUtilities.TypesCompareOption.EQUAL);

		// generate predictions if needed
		Attribute predictedLabel = dataToExplain.getAttributes().getPredictedLabel();
		// Without a predicted label the model is applied first, so the loop below has a prediction
		// to explain. A set that already carries a predicted label is explained as it stands.
		if (predictedLabel == null) {
			dataToExplain = model.apply(dataToExplain);
			predictedLabel = dataToExplain.getAttributes().getPredictedLabel();
		}

		// memory copy of the data to explain
		ExampleSet testData = MaterializeDataInMemory.materializeExampleSet(dataToExplain);
		dataToExplain = MaterializeDataInMemory.materializeExampleSet(dataToExplain);
		predictedLabel = dataToExplain.getAttributes().getPredictedLabel();

		// add two attributes to the data to explain to hold the explanation
		Attribute supportingAttribute = AttributeFactory.createAttribute("Support Prediction", Ontology.NOMINAL);
		// The attribute is added to the underlying table first and then registered under a special
		// role of the same name, so every row holds a value for it among the set's special
		// attributes.
		dataToExplain.getExampleTable().addAttribute(supportingAttribute);
		AttributeRole supportingAttributeRole = new AttributeRole(supportingAttribute);
		supportingAttributeRole.setSpecial("Support Prediction");
		dataToExplain.getAttributes().add(supportingAttributeRole);

		Attribute contradictingAttribute = AttributeFactory.createAttribute("Contradict Prediction", Ontology.NOMINAL);
		dataToExplain.getExampleTable().addAttribute(contradictingAttribute);
		AttributeRole contradictingAttributeRole = new AttributeRole(contradictingAttribute);
		contradictingAttributeRole.setSpecial("Contradict Prediction");
		dataToExplain.getAttributes().add(contradictingAttributeRole);

		// recalculate statistics for numeric and nominal values
		trainingData.recalculateAllAttributeStatistics();

		// explain predictions
		ExplainPredictions localExplanation = new ExplainPredictions(model, new PreparationStatistics(trainingData));
		// The sample size sets how many local samples ExplainPredictions generates around each
		// row. The maximum number of explaining attributes caps the support list and the
		// contradict list separately.
		localExplanation.setSampleSize(getParameterAsInt(PARAMETER_LOCAL_SAMPLE_SIZE));
		int maxNumberOfExplanations = getParameterAsInt(PARAMETER_MAX_EXPLAINING_ATTRIBUTES);

		// all importances data table
		ExampleSetBuilder builder = null;
		Attribute nameAtt = null;
		Attribute valueAtt = null;
		// The importances table is prepared only when its port is connected, so builder, nameAtt
		// and valueAtt stay null otherwise, and each later use checks the connection again.
		if (allImportancesOutputPort.isConnected()) {
			List<Attribute> attributes = new ArrayList<>();
			Attribute rowNoAtt = AttributeFactory.createAttribute("Row No", Ontology.INTEGER);
			attributes.add(rowNoAtt);
			nameAtt = AttributeFactory.createAttribute("Name", Ontology.POLYNOMINAL);
			attributes.add(nameAtt);
			valueAtt = AttributeFactory.createAttribute("Value", Ontology.POLYNOMINAL);
			attributes.add(valueAtt);
			Attribute importanceAtt = AttributeFactory.createAttribute("Importance", Ontology.REAL);
			attributes.add(importanceAtt);
			// The expected size, the row count times the attribute count of testData, only
			// presizes the builder.
			builder = ExampleSets.from(attributes).withExpectedSize(testData.size() * testData.getAttributes().size());
		}

		// Zero, the default, keeps every weighted attribute of a row in the importances table; a
		// positive value keeps only that many.
		int maximumImportances = getParameterAsInt(PARAMETER_APPLY_MAXIMUM_TO_IMPORTANCES);
		AttributeWeights globalWeights = new AttributeWeights();

		getProgress().setTotal(dataToExplain.size());
		// Entry i holds the weights of row i, so the list lines up row by row with testData in the
		// visualization object.
		List<List<KeyAndValue>> allSortedWeights = new ArrayList<>(dataToExplain.size());
		for (int i = 0; i < dataToExplain.size(); i++) {
			Example example = dataToExplain.getExample(i);
			String classToExplain = null;
			// For a nominal prediction the row's predicted class is the one explained; for a
			// numeric prediction classToExplain stays null.
			if (predictedLabel.isNominal()) {
				classToExplain = example.getValueAsString(predictedLabel);
			}

			// get all explanations
			List<KeyAndValue> allWeights = localExplanation.getLocalAttributeWeightsForSingleExample(dataToExplain, i,
					classToExplain);

			// add row to importances table
			for (KeyAndValue kv : allWeights) {
				// Each row adds its absolute weight divided by the row count, so after the loop
				// every attribute holds its mean absolute local weight. For example, with 4 rows
				// and weights 0.2, -0.6, 0.4 and 0, the sum is 0.05 + 0.15 + 0.1 + 0 = 0.3. An
				// attribute missing from some rows is still divided by the full row count.
				double sum = globalWeights.getAttributeNames().contains(kv.getKey()) ? globalWeights.getWeight(kv.getKey()) : 0;
				globalWeights.setWeight(kv.getKey(), sum + Math.abs(kv.getValue()) / dataToExplain.size());
			}
			if (allImportancesOutputPort.isConnected()) {
				List<KeyAndValue> importances = allWeights;
				// With a maximum, only the attributes of largest absolute weight are listed per row.
				if (maximumImportances > 0 && allWeights.size() > maximumImportances) {
					// The list is copied before sorting so that allWeights keeps its order for the
					// steps below. Sorting is by descending absolute weight, so with a maximum of
					// 2 and weights a = 0.1, b = -0.5 and c = 0.3, the rows for b and c are kept.
					importances = new ArrayList<>(allWeights);
					importances.sort((a, b) -> Double.compare(Math.abs(b.getValue()), Math.abs(a.getValue())));
					importances = importances.subList(0, maximumImportances);
				}
				for (KeyAndValue kv : importances) {
					double[] allImportancesData = new double[4];
					// Row numbers are one-based. Name and value are nominal and stored as their
					// mapping indices, and the value column holds the example's value rendered as
					// a string, whatever the attribute's type.
					allImportancesData[0] = i + 1;
					if (nameAtt != null) {
						allImportancesData[1] = nameAtt.getMapping().mapString(kv.getKey());
						allImportancesData[2] = valueAtt.getMapping()
								.mapString(example.getValueAsString(example.getAttributes().get(kv.getKey())));
						allImportancesData[3] = kv.getValue();
						builder.addRow(allImportancesData);
					}
				}
			}

			// sort by weight
			Collections.sort(allWeights);
			allSortedWeights.add(allWeights);

			// create explanation strings.
			StringBuilder supportString = new StringBuilder();
			StringBuilder contradictString = new StringBuilder();
			int supportCounter = 0;
			int contradictCounter = 0;
			double maxValue = Double.NaN;
			for (KeyAndValue kv : allWeights) {
				if (Double.isNaN(maxValue)) {
					maxValue = Math.abs(kv.getValue());
				}
				// The loop stops as soon as both lists are full. With a maximum of 3, a row whose
				// first six weights give three supports and three contradictions never reaches the
				// rest.
				if (supportCounter < maxNumberOfExplanations || contradictCounter < maxNumberOfExplanations) {

					String attributeName = kv.getKey();
					Attribute attribute = dataToExplain.getAttributes().get(attributeName);
					// A weight of exactly zero counts as support.
					if (kv.getValue() >= 0.0d) {
						if (supportCounter < maxNumberOfExplanations) {
							addToSupportContradictString(example, supportString, kv, attributeName, attribute);
							supportCounter++;
						}
					} else {
						if (contradictCounter < maxNumberOfExplanations) {
							addToSupportContradictString(example, contradictString, kv, attributeName, attribute);

							contradictCounter++;
						}
					}
				} else {
					break;
				}
			}

			// add explanations to current example
			example.setValue(supportingAttribute, supportString.toString());
			example.setValue(contradictingAttribute, contradictString.toString());

			getProgress().step();
		}
		getProgress().complete();

		// deliver output
		explanationOutputPort.deliver(new ExplainPredictionsIOObject(testData, allSortedWeights));
		explainedDataOutputPort.deliver(dataToExplain);
		if (allImportancesOutputPort.isConnected() && builder != null) {
			allImportancesOutputPort.deliver(builder.build());
		}
		// The global weights are delivered whether or not any port is connected, and they are
		// empty when no row produced weights.
		weightsOutputPort.deliver(globalWeights);
	}

	/**
	 * Helper method to add a <code>KeyAndValue</code> pair to a <code>StringBuilder</code> for later use as explanation
	 * string in the examples.
	 * 
	 * @param example
	 *            the current example
	 * @param stringBuilder
	 *            the string builder to use
	 * @param kv
	 *            the actual key and value pair to add
	 * @param attributeName
	 *            the attribute name
	 * @param attribute
	 *            the attribute
	 */
	private void addToSupportContradictString(Example example, StringBuilder stringBuilder, KeyAndValue kv,
			String attributeName, Attribute attribute) {
		// Entries are separated by "; " and read as name = value (weight). Nominal attributes show
		// their value as text; others show the numeric value, formatted like the weight by
		// Tools.formatIntegerIfPossible.
		if (stringBuilder.length() > 0) {
			stringBuilder.append("; ");
		}
		if (attribute.isNominal()) {
			stringBuilder.append(attributeName).append(" = ").append(example.getValueAsString(attribute)).append(" (")
					.append(Tools.formatIntegerIfPossible(kv.getValue())).append(")");
		} else {
			stringBuilder.append(attributeName).append(" = ")
					.append(Tools.formatIntegerIfPossible(example.getValue(attribute))).append(" (")
					.append(Tools.formatIntegerIfPossible(kv.getValue())).append(")");
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both explanation limits default to 3 and must be at least 1. The sample size defaults to
		// 500 with a minimum of 1, and the importances maximum defaults to 0, which means no
		// limit.
		types.add(new ParameterTypeInt(PARAMETER_MAX_EXPLAINING_ATTRIBUTES,
				"The maximal number of attributes used to support the predictions, "
						+ "also the maximal number of attributes used for contradicting it.",
				1, Integer.MAX_VALUE, 3, false));
		types.add(new ParameterTypeInt(PARAMETER_LOCAL_SAMPLE_SIZE,
				"The number of locally generated samples around each "
						+ "prediction data point to identify the attributes with the biggest impact on this decision.",
				1, Integer.MAX_VALUE, 500, true));

		types.add(new ParameterTypeInt(PARAMETER_APPLY_MAXIMUM_TO_IMPORTANCES,
				"The maximal number of attributes per row in the importances output, those of largest absolute weight; 0 lists all.",
				0, Integer.MAX_VALUE, 0, true));

		return types;
	}

}

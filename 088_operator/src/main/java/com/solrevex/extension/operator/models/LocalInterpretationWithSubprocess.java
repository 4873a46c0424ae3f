/*
 * Explains a prediction model locally around each input example. One random sample of Sample Size
 * rows is generated by an InterpretationHelper and labeled with the model's predictions. Then, for
 * each input example in turn, the sample is weighted against the normalized example, filtered by
 * the weight threshold and delivered to the subprocess. The weight vector, optional model and
 * optional performance that the subprocess returns are read back. The highest-ranked attributes
 * and their weights go into new columns of the input set, which is returned with the model, all
 * local weight vectors and, if the inner model sink is connected, all local models.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Operator chain that learns a local model in its subprocess around each
 * example and adds the most important attributes to the example set.
 *
 * 
 */
public class LocalInterpretationWithSubprocess extends OperatorChain{

	/**
	 * Parameter keys read in doWork and declared in getParameterTypes; both places must use the
	 * same string.
	 */
	private static final String PARAMETER_LOCALITY = "Locality";
	private static final String PARAMETER_SAMPLE_SIZE = "Sample Size";
	private static final String PARAMETER_WEIGHT_THRESHOLD = "Weight Threshold";
	private static final String PARAMETER_NUMBER_ATTRIBUTES = "Number of Attributes";
	private static final String PARAMETER_LOCALITY_HEURISTICS = "Use Locality Heuristics";

	private InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
	private InputPort modInput = getInputPorts().createPort("mod", PredictionModel.class);
	/**
	 * Receives the weighted, filtered sample for one input example before each subprocess run.
	 */
	private final OutputPort innerExampleSource= getSubprocess(0).getInnerSources().createPort("training set");

	/**
	 * Read after every subprocess run: the vector is both collected for the "wei" output and used
	 * to rank attributes for the example.
	 */
	private final InputPort innerWeightOutput= getSubprocess(0).getInnerSinks().createPort("Weight Vector", AttributeWeights.class);
	/**
	 * Pass-through sink for the local model; its precondition is made optional in the constructor,
	 * so the subprocess may leave it unconnected.
	 */
	private final InputPort innerModelOutput = getSubprocess(0).getInnerSinks().createPassThroughPort("Prediction Model");
	/**
	 * When connected, the main criterion average of this vector fills the Performance column of
	 * the current example.
	 */
	private final InputPort innerPerformanceOutput= getSubprocess(0).getInnerSinks().createPort("Performance Vector", PerformanceVector.class);

	private OutputPort exaOutput = getOutputPorts().createPort("exa");
	/**
	 * Returns the input model unchanged; the constructor's pass-through rule carries its metadata.
	 */
	private OutputPort modOutput = getOutputPorts().createPassThroughPort("mod");
	private OutputPort localWeightsOutput = getOutputPorts().createPort("wei");
	/**
	 * Receives the collection of local models only when the inner model sink is connected;
	 * otherwise nothing is delivered here.
	 */
	private OutputPort localModelsOutputPort = getOutputPorts().createPort("loc");

	public LocalInterpretationWithSubprocess(OperatorDescription description) {
		this(description, "Nested Process");
	}
	protected LocalInterpretationWithSubprocess(OperatorDescription description, String subProcessName) {
		super(description, subProcessName);
		// Lets the model's metadata reach "mod" at design time, so that later operators see a
		// prediction model there.
		getTransformer().addPassThroughRule(modInput, modOutput);
		// The precondition still expects a PredictionModel, but as non-mandatory it does not
		// complain when no model is delivered.
		innerModelOutput.addPrecondition(new SimplePrecondition(innerModelOutput, new MetaData(PredictionModel.class)) {
			@Override
			protected boolean isMandatory() {
				return false;
			}
		});
	}


	@Override
	public void doWork() throws OperatorException {
		// prepare the InputPorts and read all the necessary parameters
		ExampleSet exa = exaInput.getData(ExampleSet.class);
		PredictionModel mod = modInput.getData(PredictionModel.class);
		IOObjectCollection<AttributeWeights> localWeightCollection = new IOObjectCollection<AttributeWeights>();
		IOObjectCollection<PredictionModel> localModelCollection = new IOObjectCollection<PredictionModel>();

		// Used only when locality heuristics are off; otherwise the width comes from the attribute
		// count.
		double kernelWidth = getParameterAsDouble(PARAMETER_LOCALITY);
		int sampleSize = getParameterAsInt(PARAMETER_SAMPLE_SIZE);
		double weightThreshold = getParameterAsDouble(PARAMETER_WEIGHT_THRESHOLD);
		int numberOfAtt = getParameterAsInt(PARAMETER_NUMBER_ATTRIBUTES);

		// Initiate the InterpretationHelper
		InterpretationHelper interpretationHelper = new InterpretationHelper(exa);
		// Stores the input's minimum and maximum values in the helper ahead of the getRandom,
		// normalize and deNormalize calls below.
		interpretationHelper.storeMinMax(exa);
		// Compute locality heuristics if enabled
		if (getParameterAsBoolean(PARAMETER_LOCALITY_HEURISTICS)) {
			// Width is 0.2 times the square root of the regular attribute count, e.g. 25
			// attributes give 5 * 0.2 = 1.0; it is computed before the importance columns are
			// added.
			interpretationHelper.setKernel_width(Math.sqrt(exa.getAttributes().size()) * 0.2);
		}else {
			interpretationHelper.setKernel_width(kernelWidth);
		}

		// initiate the GetDecTreePath object to compute labels for each decision tree path. 
		GetDecTreePath pathGetter = new GetDecTreePath(this.getOperatorDescription());

		// add required attributes for the importances
		addImportanceAttributes(exa, numberOfAtt);

		// generate random data and label it with the predictions of the model
		ExampleSet NormalizedRandomData =interpretationHelper.getRandom(sampleSize, exa);
		// The sample is denormalized so that the model is applied to values on the input's scale.
		// The scored set is then normalized again.
		NormalizedRandomData =interpretationHelper.normalize(mod.apply(interpretationHelper.deNormalize(NormalizedRandomData)));
		Attribute prediction = NormalizedRandomData.getAttributes().getPredictedLabel();
		// Making the model's prediction the label means the subprocess learns to reproduce the
		// model's output, not any original label.
		NormalizedRandomData.getAttributes().setLabel(prediction);

		// Normalized copy used only to supply each example's counterpart for weighting; the
		// subprocess learns on the denormalized sample.
		ExampleSet NormalizedInputSet = interpretationHelper.normalize(exa);
		ExampleSet deNormalizedRandomData = interpretationHelper.deNormalize(NormalizedRandomData);

		int exampleIndex = 0;
		// Tree Path will only computed in the case of a tree model
		boolean createTreePathAttribute = true;
		Attribute pathAttribute = null;
		Attribute performanceAttribute = null;
		// Created once before the loop, so a single Performance column holds one value per
		// example.
		if(innerPerformanceOutput.isConnected()) {
			performanceAttribute = addPerformanceAttribute(exa);
		}

		for (Example e : exa) {
			// exampleIndex advances with the loop, picking the normalized example at the same
			// position as e.
			Example normE = NormalizedInputSet.getExample(exampleIndex);
			// add the weight attribute to the randomdata for each example in exa
			deNormalizedRandomData = interpretationHelper.addWeights(NormalizedRandomData, deNormalizedRandomData, normE);
			// Filter for, or "learn on" the new example set using a weight threshold
			ConditionedExampleSet dataToLearnOn = interpretationHelper.filterForWeights(deNormalizedRandomData, weightThreshold);
			// deliver the new example set into the subprocess and calculate the weights and more
			innerExampleSource.deliver(dataToLearnOn);
			// Runs the whole subprocess once per input example; 500 examples mean 500 runs, each
			// reading the data just delivered.
			super.doWork();
			localWeightCollection.add(innerWeightOutput.getData(AttributeWeights.class));

			if(innerModelOutput.isConnected()) {
				localModelCollection.add(innerModelOutput.getData(PredictionModel.class));

				// The model just collected is type-checked; the path column is created once, on the
				// first tree model.
				if(localModelCollection.getObjects().get(localModelCollection.getObjects().size() - 1) instanceof TreeModel) {
					if (createTreePathAttribute) {
						pathAttribute = addTreePathAttribute(exa);
						createTreePathAttribute = false;
					}
					// The path is traced through the tree for the original, not normalized,
					// example e.
					String path = pathGetter.getPath(e,((TreeModel) innerModelOutput.getData(TreeModel.class)).getRoot(), new StringBuffer(), true);
					e.setValue(pathAttribute, path);
				}	
			}

			if(innerPerformanceOutput.isConnected()) {
				double performance = (((PerformanceVector) innerPerformanceOutput.getData(PerformanceVector.class)).getMainCriterion().getAverage());
				e.setValue(performanceAttribute, performance);
			}

			// Writes the top-ranked attribute names and weights of this example's weight vector
			// into its importance columns.
			addImportances(e, innerWeightOutput.getData(AttributeWeights.class), numberOfAtt);
			// Removes this example's "weight" attribute, so the next addWeights call starts from
			// the sample without it.
			deNormalizedRandomData.getAttributes().remove(deNormalizedRandomData.getAttributes().get("weight"));
			exampleIndex ++;
		}

		if(innerModelOutput.isConnected()) {
			localModelsOutputPort.deliver(localModelCollection);
		}
		localWeightsOutput.deliver(localWeightCollection);
		exaOutput.deliver(exa);
		modOutput.deliver(mod);	
	}

	/**
	 * Adds n pairs of special columns: a nominal "Important Attribute i" for the name and a real
	 * "Importance Attribute i" for the weight. For n = 3 that makes six columns, indexed 0 to 2.
	 * The names must match the lookups in addImportances.
	 */
	private void addImportanceAttributes(ExampleSet exa, int n) {
		Attributes attributes = exa.getAttributes();
		for(int i = 0; i < n; i++) {
			Attribute nameAtt = AttributeFactory.createAttribute("Important Attribute " + Integer.toString(i), Ontology.NOMINAL);
			nameAtt.setTableIndex(attributes.size());
			AttributeRole role = new AttributeRole(nameAtt);
			role.setSpecial("Important Attribute " + Integer.toString(i));
			attributes.add(role);
			exa.getExampleTable().addAttribute(nameAtt);

			Attribute confidenceAttribute = AttributeFactory.createAttribute("Importance Attribute " + Integer.toString(i), Ontology.REAL);
			confidenceAttribute.setTableIndex(attributes.size());
			AttributeRole role2 = new AttributeRole(confidenceAttribute);
			role2.setSpecial("Importance Attribute " + Integer.toString(i));
			attributes.add(role2);
			exa.getExampleTable().addAttribute(confidenceAttribute);
		}
	}

	private Attribute addTreePathAttribute(ExampleSet exa) {
		Attributes attributes = exa.getAttributes();
		Attribute pathAttribute = AttributeFactory.createAttribute("Decision Tree Path", Ontology.NOMINAL);
		pathAttribute.setTableIndex(attributes.size());
		AttributeRole role = new AttributeRole(pathAttribute);
		role.setSpecial("path");
		attributes.add(role);
		exa.getExampleTable().addAttribute(pathAttribute);
		return pathAttribute;	
	}

	private Attribute addPerformanceAttribute(ExampleSet exa) {
		Attributes attributes = exa.getAttributes();
		Attribute pathAttribute = AttributeFactory.createAttribute("Performance", Ontology.REAL);
		pathAttribute.setTableIndex(attributes.size());
		AttributeRole role = new AttributeRole(pathAttribute);
		role.setSpecial("performance");
		attributes.add(role);
		exa.getExampleTable().addAttribute(pathAttribute);
		return pathAttribute;	
	}

	/**
	 * Orders attribute names by the absolute value of their weight, largest first, so a weight of
	 * -0.8 ranks before 0.5.
	 */
	private class WeightComparator implements Comparator<String>{
		Map<String, Double> weightMap;
		WeightComparator(Map<String, Double> weightMap){
			this.weightMap = weightMap;
		}
		@Override
		public int compare(String o1, String o2) {
			double w1 = Math.abs(weightMap.get(o1));
			double w2 = Math.abs(weightMap.get(o2));
			return Double.compare(w1, w2) * -1;
		}
	}

	/**
	 * Sorts the names by absolute weight and writes the first numberOfAttributes of them with
	 * their signed weights. Example: weights a=-0.8, b=0.5, c=0.1 with 2 columns give Important
	 * Attribute 0 = a, Importance Attribute 0 = -0.8, Important Attribute 1 = b, Importance
	 * Attribute 1 = 0.5.
	 */
	private void addImportances(Example e, AttributeWeights att, int numberOfAttributes) throws OperatorException {
		Map<String, Double> newWeightMap = new LinkedHashMap<String, Double>();
		for (String key: att.getAttributeNames()) {
			newWeightMap.put(key, att.getWeight(key));
		}
		ArrayList<String> attributes = new ArrayList<String>(att.getAttributeNames());
		Collections.sort(attributes, new WeightComparator(newWeightMap));
		int i = 0;
		for(String attributeName: attributes) {
			// With fewer weighted attributes than columns, the remaining importance columns of the
			// example are not written.
			if(i<numberOfAttributes) {
				Attribute nameAtt = e.getAttributes().get("Important Attribute " + Integer.toString(i));
				Attribute confAtt = e.getAttributes().get("Importance Attribute " + Integer.toString(i));
				e.setValue(nameAtt, attributeName);
				e.setValue(confAtt, att.getWeight(attributeName));
			}
			i++;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeBoolean(PARAMETER_LOCALITY_HEURISTICS, "Use Heuristics for Locality: sqrt(#atts)*0.2", true));

		ParameterTypeDouble type = new ParameterTypeDouble(
				PARAMETER_LOCALITY,
				"The amount of locality used for the local models. Smaller means more local",
				0d, Double.MAX_VALUE, 0.3d);
		// The Locality setting applies only while heuristics are switched off.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOCALITY_HEURISTICS, true, false));
		types.add(type);
		types.add(new ParameterTypeInt
				(	PARAMETER_SAMPLE_SIZE,
						"Number of examples to be drawn",
						0, Integer.MAX_VALUE, 1000
						));
		// The minimum of 1 ensures at least one importance pair is created.
		types.add(new ParameterTypeInt
				(	PARAMETER_NUMBER_ATTRIBUTES,
						"Top k attributes to be added to the example set",
						1, Integer.MAX_VALUE, 3
						){});
		types.add(new ParameterTypeDouble
				(	PARAMETER_WEIGHT_THRESHOLD,
						"Threshold on the weight (~Distance) to the point to get the interpretation for",
						0d, Double.MAX_VALUE, 1e-07d
						));	
		return types;
	}
}

package com.solrevex.extension.shapelet.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.impl.InputPortsImpl;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.CollectionPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Operator that creates the search space for a shapelet transformation.
 */
public class CreateSearchspace extends Operator {

	/** The input port expecting a collection of example sets. */
	private InputPort collectionInputPort = this.getInputPorts().createPort("collection", IOObjectCollection.class);

	/** The output port delivering the shapelet model with the shapelet candidates. */
	private OutputPort shapeletModelOutputPort = getOutputPorts().createPort("shapelet model");
	
	/** The port for the original collection. */
	private OutputPort originalCollectionOutputPort = getOutputPorts().createPort("original collection");

	// unlinked port used by the attribute selector to receive the element meta data of the collection
	InputPortsImpl inputPortsImpl = new InputPortsImpl(this.getPortOwner());
	private InputPort dummyPort = inputPortsImpl.createPort("dummy");
	
	AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, dummyPort, new int[] { Ontology.NUMERICAL });

	/** The check on the selected attributes, replaced at each meta data transformation. */
	private Precondition attributesPrecondition;

	public static final String PARAMETER_N_CANDIDATES = "number_of_shapelet_candidates";
	public static final String PARAMETER_UNIFORM_ATTRIBUTE_SUBSET = "candidates_uniformly_distributed_over_attributes";
	public static final String PARAMETER_MAX_NUMBER_OF_DRAWS = "maximum_number_of_draws_per_candidate";

	
	public CreateSearchspace(OperatorDescription description) throws UserError {
		super(description);
		collectionInputPort.addPrecondition(new CollectionPrecondition(
				new SimplePrecondition(collectionInputPort, new MetaData(ExampleSet.class))));
		getTransformer().addPassThroughRule(collectionInputPort, originalCollectionOutputPort);
		// Meta data only; an undefined candidate count is logged, and the model meta data is
		// passed on without it.
		getTransformer().addRule(new GenerateNewMDRule(shapeletModelOutputPort,
				new MetaData(ShapeletModel.class)) {
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				try {
					unmodifiedMetaData.putMetaData("number of shapelet candidates",
							getParameterAsInt(PARAMETER_N_CANDIDATES));
				} catch (UndefinedParameterError e) {
					getLogger().warning(e.getMessage());
				}
				return unmodifiedMetaData;
			}
		});
	}

	
	@Override
	public void transformMetaData() {
		super.transformMetaData();
		collectionInputPort.getAllPreconditions().remove(attributesPrecondition);
		try {
			if (collectionInputPort.isConnected() && collectionInputPort.getMetaData(CollectionMetaData.class) != null) {
				MetaData elementMetaData = collectionInputPort.getMetaData(CollectionMetaData.class)
						.getElementMetaData();
				// Exact class match, so subclasses of ExampleSetMetaData add no precondition.
				if (elementMetaData.getClass() == ExampleSetMetaData.class) {
					// The attribute selector reads its meta data from this port, so it must be
					// filled before the subset is taken.
					dummyPort.receiveMD(elementMetaData);
					ExampleSetMetaData exampleSetMetaData = (ExampleSetMetaData) elementMetaData;
					Collection<AttributeMetaData> allAttributes = attributeSelector.getMetaDataSubset(exampleSetMetaData, false, true)
							.getAllAttributes();
					String[] helpNominal = new String[allAttributes.size()];
					int i = 0;
					for (AttributeMetaData attributeMetaData : allAttributes) {
						helpNominal[i] = attributeMetaData.getName();
						i++;
					}
					// Requires every selected attribute to be numerical in each collection
					// element.
					attributesPrecondition = new CollectionPrecondition(
							new ExampleSetPrecondition(collectionInputPort, helpNominal,
									Ontology.NUMERICAL, new String[] {}));
					collectionInputPort.addPrecondition(attributesPrecondition);
				}
			}
		} catch (IncompatibleMDClassException e) {
			getLogger().warning(e.getMessage());
		}
	}

	
	/**
	 * Operator working functionality.
	 */
	@Override
	public void doWork() throws OperatorException {

		// Input
		IOObjectCollection<ExampleSet> inputCollection = collectionInputPort
				.getData(IOObjectCollection.class);
		// The collection is passed on unchanged before any check runs.
		originalCollectionOutputPort.deliver(inputCollection);
		// The first element serves as template: attribute names and example count come from it.
		IOObject tmpTimeSeries = inputCollection.getElement(0, false);
		
		if (!(tmpTimeSeries instanceof ExampleSet)) {
			throw new UserError(this, "shapelet_extension.shapelet.not_example_set", 0);
		}
		ExampleSet tmpTimeSeriesES = (ExampleSet) tmpTimeSeries;
		
		// nTimeSeries also bounds the random series index drawn below.
		int nCandidates = getParameterAsInt(PARAMETER_N_CANDIDATES), nTimeSeries = inputCollection.getObjects().size();
		boolean proportionalAttributesSubset = getParameterAsBoolean(PARAMETER_UNIFORM_ATTRIBUTE_SUBSET);
		int maxNumberOfDraws = getParameterAsInt(PARAMETER_MAX_NUMBER_OF_DRAWS);
		
		// create shapelet model object
		getProgress().setTotal(nCandidates);
		ShapeletModel shapeletModel = new ShapeletModel();

		// get random generator
		RandomGenerator random = RandomGenerator.getRandomGenerator(
				getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED),
				getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));
		
		// transfer attributes from set to nominal array to allow use of the random generator
		// creating attributes array
		ExampleSet exampleset = this.attributeSelector.getSubset(tmpTimeSeriesES, false, true);
		Iterator<Attribute> attIter = exampleset.getAttributes().allAttributes();

		int nAtt = 0;
		String[] attributes = new String[exampleset.getAttributes().allSize()];
		while (attIter.hasNext()) {
			attributes[nAtt] = attIter.next().getName();
			nAtt++;		
		}
		if (attributes.length == 0)
			throw new UserError(this, "153", 1, 0);
		
		// A candidate needs two distinct positions, so at least two examples are required.
		if (tmpTimeSeriesES.size() <= 1) {
			throw new UserError(this, "110", 2);
		}
		int nExamples = tmpTimeSeriesES.size();
		
		// Candidates per attribute, e.g. 10 candidates over 4 attributes gives 2.5.
		double frequency = (double)nCandidates / (double)attributes.length;
		// Bound checked against the requested count, e.g. 2 series, 3 attributes, 5 examples: 2 *
		// 3 * 5 * 6 / 2 = 90.
		long nPossibilities = (long) nTimeSeries * attributes.length * nExamples * (nExamples + 1) / 2;
	
		// if required number of candidates is bigger than number of possible hence possible distinct candidates (nPossibilities) a User Error is thrown
		if (nCandidates > nPossibilities) {
			throw new UserError(this, "shapelet_extension.shapelet.more_candidates_than_combinations", nCandidates, nPossibilities, PARAMETER_N_CANDIDATES.replace("_", " "));
		}
		
		// MAIN LOOP, creating candidates
		for (int currCandidateIndex = 0; currCandidateIndex < nCandidates; currCandidateIndex++) {

			// Progress is reported only every tenth candidate.
			if ((currCandidateIndex + 1) % 10 == 0) {
				getProgress().setCompleted(currCandidateIndex);
			}
			
			// becomes true once a candidate not yet in the model was drawn
			boolean isRepeatedInMap = false;
			int currTimeSeriesIndex = 0, panelIndex = 0, startPos = 0, endPos = 0, length = 0;
			
			ExampleSet currTimeSeries = null;
			Attribute currAttribute = null;
			String currAttributeName = "";
			
			// Draws stop at the first key not yet in the model or after maxNumberOfDraws tries.
			for (int draw=0; draw<maxNumberOfDraws && !isRepeatedInMap; draw++) {

				// select a random time series instance
				currTimeSeriesIndex = random.nextInt(nTimeSeries);
				try {
					// Series are drawn independently, so the same series can give many candidates.
					currTimeSeries = inputCollection.getElement(currTimeSeriesIndex, false);
				} catch (ClassCastException e) {
					throw new UserError(this, "shapelet_extension.shapelet.not_example_set", currTimeSeriesIndex);
				}

				// Checked per drawn series, as series may differ in size from the first one.
				if (currTimeSeries.size() <= 1) {
					throw new UserError(this, "110", 2);
				}
				
				if (proportionalAttributesSubset) {
					// Consecutive candidate blocks go to the same attribute; with frequency 2.5,
					// candidates 0-2 use attribute 0, 3-4 use 1, 5-7 use 2 and 8-9 use 3. The
					// attribute stays fixed across retries, so only series and positions vary.
					panelIndex = (int) (currCandidateIndex / frequency);					
				} else {
					panelIndex = random.nextInt(attributes.length);
				}
				currAttributeName = attributes[panelIndex];
				// Looked up by name in the drawn series, since it need not be the first series the
				// names came from.
				currAttribute = currTimeSeries.getAttributes().get(currAttributeName);
				// Check if currAttribute is there and numerical
				if (currAttribute == null) {
					throw new AttributeNotFoundError(this, "attribute_filter_type", currAttributeName);
				}
				if (!(currAttribute.isNumerical())) {
					throw new AttributeWrongTypeError(this, currAttribute, Ontology.NUMERICAL);
				}
	
				// select initial and final positions from uniform distribution, i.e. any such positions ensure the same probability
				int firstSelectedPos = random.nextInt(currTimeSeries.size() + 1);
				int secondSelectedPos = random.nextInt(currTimeSeries.size());
				// Drawing from size values and skipping the first pick makes the two positions
				// distinct with all pairs equally likely. With size 5, first 2 and a draw of 3,
				// the second becomes 4, so start 2, length 2, rows 2 and 3.
				if (secondSelectedPos >= firstSelectedPos)
					secondSelectedPos++;
	
				// shapelet shall start at the lesser position index, shapelet ends at one entry before the greater position index
				startPos = Math.min(firstSelectedPos, secondSelectedPos);
				endPos = Math.max(firstSelectedPos, secondSelectedPos);
				// shapelet length
				length = endPos - startPos;
				
				// check if combination already exists, try again if exists
				if (!shapeletModel.candidateAlreadyInMap(currAttributeName, String.valueOf(currTimeSeriesIndex), startPos, length)) {
					isRepeatedInMap = true;
				}
			}
			
			// Every draw hit a key already in the model.
			if (!isRepeatedInMap) {
				throw new UserError(this, "shapelet_extension.shapelet.max_number_of_draws_reached", maxNumberOfDraws, currCandidateIndex, nCandidates, nPossibilities, PARAMETER_N_CANDIDATES.replace("_", " "));
			}
				
			// create List
			List<Double> listArray = new ArrayList<Double>();
			// add values of the shapelet as a list
			for (int t = startPos; t < endPos; t++) {
				listArray.add(currTimeSeries.getExample(t).getValue(currAttribute));
			}

			// save to model
			shapeletModel.addShapelet(currAttributeName, String.valueOf(currTimeSeriesIndex), startPos, length, listArray);
		}

		// Output
		shapeletModelOutputPort.deliver(shapeletModel);

		// the shadow port is used by the attribute selector for subset creation and selection of
		// attributes; its data is freed here as it is not linked to any operator
		dummyPort.freeMemory();
		getProgress().complete();
		
	}

	
	/**
	 * Returns the {@link ParameterType}s of an operator at runtime.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		// Range 1 to Integer.MAX_VALUE, default 1000.
		types.add(new ParameterTypeInt(PARAMETER_N_CANDIDATES, "Number of candidates to be searched for.", 1,
				Integer.MAX_VALUE, 1000, false));
		types.add(new ParameterTypeBoolean(PARAMETER_UNIFORM_ATTRIBUTE_SUBSET, "If checked it is assured that the "+
				"shapelet candidates are uniformly distributed over the selected attributes. If "+
				"not they are homogenously drawn from the selected attributes.", false, true));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		// Default 10000000 tries per candidate before giving up.
		types.add(new ParameterTypeInt(PARAMETER_MAX_NUMBER_OF_DRAWS, "Maximum number of draws tried per shapelet "
				+ "candidate. If this number is exceeded, a User Error is thrown.", 1, Integer.MAX_VALUE, 10000000, true));
		return types;
	}
}

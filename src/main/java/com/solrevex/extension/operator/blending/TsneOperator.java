/*
 * Embeds the selected numeric attributes of an example set into "dimension" coordinates with
 * Smile's t-SNE. It then builds a new example set of regular attributes dim_1 to dim_n plus copies
 * of the input's special attributes, with their roles restored. The result goes to "exa" and a
 * copy of the input goes to "out". Smile's global random seed is taken from the operator's random
 * generator before the embedding runs. A metadata rule predicts the same layout at design time.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.CapabilityCheck;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CapabilityPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import smile.manifold.TSNE;

/**
 * Runs a t-SNE algorithms to reduce the dimensionality of an example set. Uses the
 * {@link smile.manifold.TSNE} implementation.
 *
 */
public class TsneOperator extends Operator implements CapabilityProvider {
	InputPort exampleSetInput = getInputPorts().createPort("exa", ExampleSet.class);
	OutputPort exampleSetOuput = getOutputPorts().createPort("exa");
	OutputPort oriOut = getOutputPorts().createPassThroughPort("out");

	/**
	 * The selector limits input columns to numerical value types, and getParameterTypes adds its
	 * parameters so the user can pick the subset.
	 */
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput,
			Ontology.NUMERICAL);

	public static final String PARAMETER_ETA = "learning_rate";
	public static final String PARAMETER_DIMENSION = "dimension";
	public static final String PARAMETER_ITERATIONS = "iterations";
	public static final String PARAMETER_PERPLEXITY = "perplexity";

	public TsneOperator(OperatorDescription description) {
		super(description);
		// Capability preconditions flag unsupported input, such as nominal attributes, in the
		// metadata before the process runs.
		exampleSetInput.addPrecondition(new CapabilityPrecondition(this, exampleSetInput));

		getTransformer().addPassThroughRule(exampleSetInput, oriOut);
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOuput, SetRelation.EQUAL) {

			@Override
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
				// check number of output dimensions
				int resultNumber = TsneOperator.this.getParameterAsInt(PARAMETER_DIMENSION);
				// If the requested dimension exceeds the number of regular attributes, the
				// predicted count is capped after a warning. For example, dimension 5 with 3
				// regular attributes yields dim_1 to dim_3.
				int regularNumbers = metaData.getNumberOfRegularAttributes();
				if (regularNumbers < resultNumber) {
					LogService.getRoot()
							.log(Level.WARNING,
									"com.solrevex.operator.features.transformation.PCA.less_attributes",
									new Object[] { resultNumber, regularNumbers });
					resultNumber = regularNumbers;
				}
				// create MD
				metaData.attributesAreKnown();
				// Only regular attributes are cleared, so special attributes survive into the
				// predicted output, as they do in doWork.
				metaData.clearRegular();
				for (int i = 1; i <= resultNumber; i++) {
					AttributeMetaData pcAMD = new AttributeMetaData("dim_" + i, Ontology.REAL);
					metaData.addAttribute(pcAMD);
				}
				return metaData;
			}

		});

	}

	@Override
	public void doWork() throws OperatorException {
		// prepare the input example set
		int dimensions = getParameterAsInt(PARAMETER_DIMENSION);

		ExampleSet inputSet = exampleSetInput.getData(ExampleSet.class);
		// Progress counts blocks of 1000 examples plus one final block. For 2500 examples the
		// total is 3, with steps at examples 1000 and 2000 and complete at the end.
		getProgress().setTotal(inputSet.size() / 1000 + 1);
		CapabilityCheck check = new CapabilityCheck(this,
				Tools.booleanValue(ParameterService.getParameterValue("solrevex.general.capabilities.warn"), false));
		check.checkLearnerCapabilities(this, inputSet);

		RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(getParameterAsBoolean("use_local_random_seed"),
				getParameterAsInt("local_random_seed"));
		// Smile's global random state is seeded before TSNE is constructed, so a fixed local seed
		// gives the same embedding on each run.
		smile.math.Math.setSeed(randomGenerator.nextLong());
		SmileHelper.handleReproducible(this);

		Set<Attribute> selectedAtts = attributeSelector.getAttributeSubset(inputSet, false);
		// Rows follow the example order of inputSet, which the copy loop below relies on when it
		// indexes resultMatrix by example position.
		double[][] valueMatrix = SmileHelper.exampleSetToDoubleArray(inputSet, selectedAtts);

		// setup the tSNE algorithm
		TSNE smileTSNE = new TSNE(valueMatrix, dimensions, getParameterAsDouble(PARAMETER_PERPLEXITY),
				getParameterAsDouble(PARAMETER_ETA), getParameterAsInt(PARAMETER_ITERATIONS));
		// The coordinates matrix holds one row per example and one column per requested dimension.
		double[][] resultMatrix = smileTSNE.getCoordinates();
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (int i = 1; i <= dimensions; i++) {
			// These names match the dim_i names that the metadata rule predicts.
			Attribute attr = AttributeFactory.createAttribute("dim_" + Integer.toString(i), Ontology.NUMERICAL);
			attributes.add(attr);
		}

		// store special attributes
		List<AttributeRole> specials = new ArrayList<AttributeRole>();
		Iterator<AttributeRole> it = inputSet.getAttributes().specialAttributes();
		while (it.hasNext()) {
			AttributeRole ar = it.next();
			// Cloned attributes give the new set its own attribute objects. The original roles are
			// kept in specials for reading values and restoring role names.
			attributes.add(ar.getAttribute().clone());
			specials.add(ar);
		}
		// prepare build
		ExampleSetBuilder examplesetBuilder = ExampleSets.from(attributes);

		// transfer every example from the input into the new example set.
		// Write the new coordinates into the attributes of the new example set.
		// Write the values from the special attributes as well
		for (int exaCounter = 0; exaCounter < inputSet.size(); exaCounter++) {
			// Each row holds the coordinates first and then the special values. With 2 dimensions
			// and one label, for example, indices 0 and 1 are coordinates and index 2 is the
			// label.
			double[] row = new double[dimensions + specials.size()];
			for (int attCounter = 0; attCounter < dimensions; attCounter++) {
				row[attCounter] = resultMatrix[exaCounter][attCounter];
			}
			for (int sCounter = dimensions; sCounter < attributes.size(); sCounter++) {
				Attribute attribute = attributes.get(sCounter);
				// The matching input attribute is found by name, because the clone in the result
				// set is a different object.
				Attribute oldAtt = inputSet.getAttributes().get(attribute.getName());
				if (!attribute.isNominal()) {
					double value = inputSet.getExample(exaCounter).getValue(oldAtt);
					row[sCounter] = value;
				} else {
					// Nominal values are copied as strings and re-mapped through the clone's
					// mapping, so the row stores an index that is valid for the new attribute.
					row[sCounter] = attribute.getMapping().mapString(inputSet.getExample(exaCounter).getValueAsString(oldAtt));
				}
			}
			examplesetBuilder.addRow(row);
			if ((exaCounter + 1) % 1000 == 0) {
				getProgress().step();
			}
		}

		// build result
		ExampleSet resultSet = examplesetBuilder.build();

		// copy back special attributes
		for (AttributeRole ar : specials) {
			// The builder creates every column as regular, so each special role is restored by
			// name using its original role name.
			resultSet.getAttributes().setSpecialAttribute(resultSet.getAttributes().get(ar.getAttribute().getName()),
					ar.getSpecialName());
		}

		SmileHelper.clearSmileThreads();

		oriOut.deliver(inputSet.copy());
		exampleSetOuput.deliver(resultSet);
		getProgress().complete();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		// The dimension is at least 1 and defaults to 2, giving a two-dimensional embedding unless
		// changed.
		types.add(new ParameterTypeInt(PARAMETER_DIMENSION, "Number of output dimensions.", 1,
				Integer.MAX_VALUE, 2, false));
		// Perplexity and learning rate are at least 1, with defaults of 20 and 200. Iterations
		// default to 1000.
		types.add(new ParameterTypeDouble(PARAMETER_PERPLEXITY, "Perplexity.", 1, Integer.MAX_VALUE, 20, false));
		types.add(new ParameterTypeDouble(PARAMETER_ETA, "Learning rate.", 1, Integer.MAX_VALUE, 200, false));
		types.add(new ParameterTypeInt(PARAMETER_ITERATIONS, "Number of optimization iterations dimensions.", 1,
				Integer.MAX_VALUE, 1000, false));

		// The reproducibility and random seed parameters feed handleReproducible and the seed
		// taken in doWork.
		types.addAll(SmileHelper.getReproducibleParameter());
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Nominal attributes, weights, missing values, updating and formula output are rejected.
		// Numeric attributes are accepted with any label type or with no label.
		switch (capability) {
			case POLYNOMINAL_ATTRIBUTES:
			case BINOMINAL_ATTRIBUTES:
			case WEIGHTED_EXAMPLES:
			case MISSING_VALUES:
			case UPDATABLE:
			case FORMULA_PROVIDER:
				return false;
			case NO_LABEL:
			case NUMERICAL_ATTRIBUTES:
			case BINOMINAL_LABEL:
			case POLYNOMINAL_LABEL:
			case NUMERICAL_LABEL:
			case ONE_CLASS_LABEL:
				return true;
			default:
				return false;
		}
	}
}

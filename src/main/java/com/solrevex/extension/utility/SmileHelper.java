package com.solrevex.extension.utility;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.exceptions.MissingValueException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import smile.data.AttributeDataset;
import smile.data.DateAttribute;
import smile.data.NominalAttribute;
import smile.data.NumericAttribute;
import smile.data.StringAttribute;

/**
 * Helper class which contains all function that are used by multiple algorithms
 *
 */
public class SmileHelper {

	/**
	 * Descriptor used to limit the number of threads used by SMILE.
	 */
	public static final String SMILE_THREAD_DESCRIPTOR = "smile.threads";

	/** name of the parameter determining if execution should be made reproducible */
	public static final String PARAMETER_REPRODUCIBLE = "reproducible";

	/**
	 * Static helpers only, so no instances are created.
	 */
	private SmileHelper() {

	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} and their
	 * labels to {@link double} arrays which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param attributeList
	 *            The list of attributes that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return an {@link org.apache.commons.math3.util.Pair<double[][], double[]>}
	 *         the first element contains the data, the second the label array
	 */
	@Deprecated
	private static Pair<double[][], double[]> convertExampleSetToDoubleArrays(ExampleSet exaSet, List<Attribute> attributeList,
			Attribute labelAttribute) {
		try {
			// With failOnMissing set to false the conversion never throws MissingValueException,
			// so NaN values are passed through.
			return convertExampleSetToDoubleArrays(exaSet, attributeList, labelAttribute, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} and their
	 * labels to {@link double} arrays which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param attributeList
	 *            The list of attributes that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return an {@link org.apache.commons.math3.util.Pair<double[][], double[]>}
	 *         the first element contains the data, the second the label array
	 */
	private static Pair<double[][], double[]> convertExampleSetToDoubleArrays(ExampleSet exaSet,
			List<Attribute> attributeList, Attribute labelAttribute, boolean failOnMissing) throws MissingValueException {

		// One row per example and one column per attribute, in the iteration order of
		// attributeList. An empty example set yields zero rows.
		double[][] values = new double[exaSet.size()][attributeList.size()];

		// Without a label attribute, labels stays null, and so does the second element of the
		// returned pair.
		double[] labels = null;
		if (labelAttribute != null) {
			labels = new double[exaSet.size()];
		}

		int exaCounter = 0;
		for (Example e : exaSet) {
			if (labelAttribute != null) {
				double value = e.getValue(labelAttribute);
				// Missing values arrive as NaN. When failOnMissing is false they are copied into
				// the arrays unchanged.
				if (failOnMissing && Double.isNaN(value)) {
					throw new MissingValueException(labelAttribute.getName());
				}
				labels[exaCounter] = value;
			}
			int attCounter = 0;
			for (Attribute attribute : attributeList) {
				// The value is read through the attribute that this example set holds under the
				// same name. This means attributes taken from another set are matched by name, not
				// by identity.
				double value = e.getValue(exaSet.getAttributes().get((attribute.getName())));
				if (failOnMissing && Double.isNaN(value)) {
					throw new MissingValueException(attribute.getName());
				}
				values[exaCounter][attCounter] = value;
				attCounter++;
			}
			exaCounter++;
		}
		return new Pair<>(values, labels);
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The list of {@link Attribute} that should be used
	 * @return the data converted to a {@link double} array
	 */
	@Deprecated
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, List<Attribute> atts) {
		try {
			return exampleSetToDoubleArray(exaSet, atts, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The list of {@link Attribute} that should be used
	 * @return the data converted to a {@link double} array
	 */
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, List<Attribute> atts, boolean failOnMissing)
			throws MissingValueException {
		return convertExampleSetToDoubleArrays(exaSet, atts, null, failOnMissing).getFirst();
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The {@link Set} of {@link Attribute} that should be used
	 * @return the data converted to a {@link double} array
	 */
	@Deprecated
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Set<Attribute> atts) {
		try {
			return exampleSetToDoubleArray(exaSet, atts, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The {@link Set} of {@link Attribute} that should be used
	 * @return the data converted to a {@link double} array
	 */
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Set<Attribute> atts, boolean failOnMissing)
			throws MissingValueException {
		// Copying into a list fixes the column order to the set's iteration order at this moment.
		List<Attribute> convertedAtts = new LinkedList<>();
		convertedAtts.addAll(atts);
		return convertExampleSetToDoubleArrays(exaSet, convertedAtts, null, failOnMissing).getFirst();
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The {@link Attributes} that should be used
	 * @return the data converted to a {@link double} array
	 */
	@Deprecated
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Attributes atts) {
		try {
			return exampleSetToDoubleArray(exaSet, atts, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param atts
	 *            The {@link Attributes} that should be used
	 * @return the data converted to a {@link double} array
	 */
	public static double[][] exampleSetToDoubleArray(ExampleSet exaSet, Attributes atts, boolean failOnMissing)
			throws MissingValueException {
		List<Attribute> convertedAtts = new LinkedList<>();
		// Column order follows the iteration order of the Attributes object.
		for (Attribute attribute : atts) {
			convertedAtts.add(attribute);
		}
		return convertExampleSetToDoubleArrays(exaSet, convertedAtts, null, failOnMissing).getFirst();
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param dataAttributeList
	 *            The list of {@link Attribute} that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return the data converted to a {@link double} array with the according label
	 *         marked as label
	 */
	@Deprecated
	public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, List<Attribute> dataAttributeList,
			Attribute labelAttribute) {
		try {
			return convertExampleSetToDoubleArrays(exaSet, dataAttributeList, labelAttribute, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param dataAttributeList
	 *            The list of {@link Attribute} that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return the data converted to a {@link double} array with the according label
	 *         marked as label
	 */
	public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, List<Attribute> dataAttributeList,
			Attribute labelAttribute, boolean failOnMissing) throws MissingValueException {
		return convertExampleSetToDoubleArrays(exaSet, dataAttributeList, labelAttribute, failOnMissing);
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param dataAttributes
	 *            The {@link Attributes} that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return the data converted to a {@link double} array with the according label
	 *         marked as label
	 */
	@Deprecated
	public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, Attributes dataAttributes,
			Attribute labelAttribute) {
		try {
			return exampleSetToDataAndLabelArray(exaSet, dataAttributes, labelAttribute, false);
		} catch (MissingValueException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Converts an {@link ExampleSet} for a given set of {@link Attribute} to a
	 * {@link double} array which can be used within the smile algorithms
	 *
	 * @param exaSet
	 *            The dataset that need to be converted
	 * @param dataAttributes
	 *            The {@link Attributes} that should be used
	 * @param labelAttribute
	 *            The label's {@link Attribute}
	 * @return the data converted to a {@link double} array with the according label
	 *         marked as label
	 */
	public static Pair<double[][], double[]> exampleSetToDataAndLabelArray(ExampleSet exaSet, Attributes dataAttributes,
			Attribute labelAttribute, boolean failOnMissing) throws MissingValueException {
		List<Attribute> convertedAtts = new LinkedList<>();
		for (Attribute attribute : dataAttributes) {
			convertedAtts.add(attribute);
		}
		return convertExampleSetToDoubleArrays(exaSet, convertedAtts, labelAttribute, failOnMissing);
	}

	/**
	 * Converts an example to {@link double} array using the defined set of
	 * {@link Attribute}
	 *
	 * @param example
	 *            The example to be converted
	 * @param attributeList
	 *            The set of {@link Attribute} that should be used
	 * @return a {@link double} array with all specified attributes for this example
	 */
	public static double[] exampleToData(Example example, List<Attribute> attributeList) {
		double[] data = new double[attributeList.size()];
		int attributeCounter = 0;
		for (Attribute attribute : attributeList) {
			// The attribute is used as given, not looked up by name, and NaN values are not
			// checked.
			data[attributeCounter] = example.getValue(attribute);
			attributeCounter++;
		}
		return data;
	}

	/**
	 * Converts the given {@link Attribute} of an {@link ExampleSet} to a
	 * {@link double} array
	 *
	 * @param exampleSet
	 *            The {@link ExampleSet} that is used
	 * @param attribute
	 *            The {@link Attribute} that should be transformed
	 * @param failOnError
	 *            If <code>true</code>, an error is thrown during missing values
	 * @return the converted attribute
	 * @throws OperatorException
	 *             If attribute is nominal
	 * @throws MissingValueException
	 *             Missing values
	 */
	public static double[] attributeValuesToArray(ExampleSet exampleSet, Attribute attribute, boolean failOnError)
			throws OperatorException, MissingValueException {
		double[] values = new double[exampleSet.size()];
		int i = 0;
		// Nominal attributes are rejected whether or not they contain missing values.
		if (attribute.isNominal()) {
			throw new OperatorException("Cannot convert nominal data for smile");
		} else {
			for (Example e : exampleSet) {
				double value = e.getValue(attribute);
				if (failOnError && Double.isNaN(value)) {
					throw new MissingValueException(attribute.getName());
				}
				values[i] = value;
				i++;
			}
		}
		return values;
	}

	/**
	 * Converts an {@link ExampleSet} to an {@link AttributeDataset} that can be
	 * processed by smile algorithms
	 *
	 * @param exa
	 *            The example set, should contain at least one label
	 * @return A dataset that contains the given ExampleSet in terms of a
	 *         AttributeDataset
	 */
	public static AttributeDataset getDataSet(final Operator operator, final ExampleSet exa) throws ParseException, AttributeWrongTypeError {
		List<smile.data.Attribute> smileAtts = new ArrayList<>();
		// Only numerical, nominal and date-time attributes become smile columns. Column i must
		// line up with the i-th attribute visited in the per-example loop below.
		for (Attribute attribute : exa.getAttributes()) {
			if (attribute.isNumerical()) {
				smileAtts.add(new NumericAttribute(attribute.getName()));
			} else if (attribute.isNominal()) {
				// Nominal features are passed to smile as string attributes. Only the label uses a
				// NominalAttribute.
				smileAtts.add(new StringAttribute(attribute.getName()));
			} else if (attribute.isDateTime()) {
				smileAtts.add(new DateAttribute(attribute.getName()));
			}
		}

		// Precondition: the example set has a label attribute.
		Attribute label = exa.getAttributes().getLabel();
		smile.data.Attribute response = null;
		if (label.isNumerical()) {
			response = new NumericAttribute(exa.getAttributes().getLabel().getName());
		} else if (label.isNominal()) {
			response = new NominalAttribute(exa.getAttributes().getLabel().getName());
		} else {
			// A label that is neither numerical nor nominal, such as a date, is reported with the
			// two accepted types.
			throw new AttributeWrongTypeError(operator, exa.getAttributes().getLabel(), new int[]{Ontology.NUMERICAL, Ontology.NOMINAL});
		}

		smile.data.Attribute[] attributes = new smile.data.Attribute[smileAtts.size()];
		smileAtts.toArray(attributes);
		AttributeDataset ds = new AttributeDataset("name", attributes, response);

		for (Example e : exa) {
			double[] x = new double[attributes.length];
			int i = 0;
			for (Attribute attribute : e.getAttributes()) {
				// Each value goes through its string form and the smile attribute's parser, which
				// is where a ParseException can arise.
				x[i] = attributes[i].valueOf(e.getValueAsString(attribute));
				i++;
			}
			if (label.isNominal()) {
				// The class index comes from the SolreVex nominal mapping, so smile sees the
				// same integer codes as the example set.
				int y = label.getMapping().mapString(e.getNominalValue(label));
				ds.add(x, y);
			} else {
				// A numeric label is parsed from its string form, like the features.
				double y = response.valueOf(e.getValueAsString(e.getAttributes().getLabel()));
				ds.add(x, y);
			}
		}
		return ds;
	}

	/**
	 * Returns <code>true</code> if any of the given {@link Attribute} contains a
	 * missing value
	 *
	 * @param exampleSet
	 *            The {@link ExampleSet} that is checked
	 * @param atts
	 *            The {@link Attribute} that is checked
	 * @return Is there at least one {@link Attribute} containing a missing value
	 */
	public static boolean containsMissing(ExampleSet exampleSet, Set<Attribute> atts) {
		for (Attribute att : atts) {
			// Stops at the first attribute found with a missing value. An empty set returns false.
			if (containsMissing(exampleSet, att.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if any of the given {@link Attribute} contains a
	 * missing value
	 *
	 * @param exampleSet
	 *            The {@link ExampleSet} that is checked
	 * @param name
	 *            The {@link String} name of the attribute that is checked
	 * @return Is there at least one {@link Attribute} containing a missing value
	 */
	public static boolean containsMissing(ExampleSet exampleSet, String name) {
		Attribute att = exampleSet.getAttributes().get(name);
		// Scans the whole example set unless a NaN is found earlier.
		for (Example e : exampleSet) {
			if (Double.isNaN(e.getValue(att))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a reproducible environment if {@code use_local_random_seed} is set to
	 * true
	 *
	 * @param operator
	 *            the operator of the algorithm
	 * @return true if a reproducible environment was set, false otherwise
	 * @throws UndefinedParameterError
	 *             if the parameter could not be found
	 */
	public static boolean handleReproducible(Operator operator) throws UndefinedParameterError {
		if (operator.getParameterType(PARAMETER_REPRODUCIBLE) != null) {
			// An operator with the reproducible parameter seeds smile itself; the parameter only
			// forces a single thread.
			handleSmileThreads(operator, operator.getParameterAsBoolean(PARAMETER_REPRODUCIBLE));
			return operator.getParameterAsBoolean(PARAMETER_REPRODUCIBLE);
		}
		boolean reproducible = operator.getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		// The thread limit is set before the seed so that a reproducible run is also
		// single-threaded.
		handleSmileThreads(operator, reproducible);
		RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(reproducible,
				operator.getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));
		// The smile seed is drawn from the SolreVex generator, so a fixed local seed gives the
		// same smile seed on every run.
		smile.math.Math.setSeed(randomGenerator.nextLong());
		return reproducible;
	}

	/**
	 * For reproducibility reasons, SMILE's parallel execution needs to be limited
	 * to one thread in this case
	 *
	 * @param operator
	 *            that respects the global thread limit
	 * @param forceReproducibility
	 *            if the thread count needs to be set to one
	 */
	public static void handleSmileThreads(Operator operator, boolean forceReproducibility) {
		if (forceReproducibility) {
			// This is a JVM-wide system property. It affects every smile computation in the
			// process until it is overwritten or cleared.
			System.setProperty(SMILE_THREAD_DESCRIPTOR, "1");
		} else {
			// When reproducibility is not required, smile may use as many threads as the
			// operator's concurrency context allows.
			System.setProperty(SMILE_THREAD_DESCRIPTOR,
					Integer.toString(Resources.getConcurrencyContext(operator).getParallelism()));
		}
	}

	/**
	 * Clears any set {@link #SMILE_THREAD_DESCRIPTOR} using
	 * {@link System#clearProperty(String)}. This can be used to re-allow multiple
	 * threads, since the fixed-thread case is only needed for reproducibility.
	 */
	public static void clearSmileThreads() {
		// Removes the property entirely rather than restoring any value it held before
		// handleSmileThreads.
		System.clearProperty(SMILE_THREAD_DESCRIPTOR);
	}

	/**
	 * Wrapper to access the reproducible parameters from within smile based
	 * operators
	 *
	 * @param operator
	 *            The operator the parameter should be added
	 * @return A list of parameter that reflect the reproducible parameters
	 */
	public static List<ParameterType> getReproducibleParameter(Operator operator) {
		// Returns the standard local random seed parameters, which handleReproducible reads back
		// by the same keys.
		return RandomGenerator.getRandomGeneratorParameters(operator);
	}

	/**
	 * Returns a list of parameters in order to make the determinism of the model trainings optional.
	 *
	 * @return the list of parameters
	 */
	public static List<ParameterType> getReproducibleParameter() {
		List<ParameterType> types = new ArrayList<>();
		// The default is false, so multithreaded execution is used unless the user selects
		// reproducibility.
		types.add(new ParameterTypeBoolean(PARAMETER_REPRODUCIBLE, "If this parameter is selected the smile library only uses one thread to ensure reproducibility. Otherwise the number of threads is given by the used license.", false, true));
		return types;
	}
}

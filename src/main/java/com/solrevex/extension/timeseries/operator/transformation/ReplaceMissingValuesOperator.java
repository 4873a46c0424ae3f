/*
 * Fills the missing values (NaN) of each selected attribute in example order, using the nearest
 * earlier value, the nearest later value or, for numerical attributes, a linear interpolation
 * between the two. doWork picks each attribute's fill type from one of three parameters, based on
 * whether the attribute is nominal, date-time or otherwise. It reads the column into an array,
 * lets fill compute the replacements, and writes them back to the same examples. fill first
 * builds, for every position, the nearest non-missing value and its index on each side, then
 * resolves each gap from those tables.
 */
package com.solrevex.extension.timeseries.operator.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the missing values of the selected series (attributes, in example order) by the previous value, the next
 * value or, for numbers, the value on the line between both; with finite values ensured, missings at the start or end
 * that no such value reaches take the nearest one.
 */
public class ReplaceMissingValuesOperator extends Operator {

	public static final String PARAMETER_REPLACE_TYPE_NUMERICAL = "replace_type_numerical";
	public static final String PARAMETER_REPLACE_TYPE_NOMINAL = "replace_type_nominal";
	public static final String PARAMETER_REPLACE_TYPE_DATE_TIME = "replace_type_date_time";
	public static final String PARAMETER_ENSURE_FINITE_VALUES = "ensure_finite_values";
	public static final String PREVIOUS = "previous value";
	public static final String NEXT = "next value";
	public static final String LINEAR = "linear interpolation";
	/**
	 * Index 1 (previous value) is the default of all three category parameters; "none" leaves
	 * missing values untouched.
	 */
	private static final String[] TYPES = {"none", PREVIOUS, NEXT, LINEAR};

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput);

	public ReplaceMissingValuesOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		boolean ensureFinite = getParameterAsBoolean(PARAMETER_ENSURE_FINITE_VALUES);
		for (Attribute attribute : attributeSelector.getAttributeSubset(exampleSet, false)) {
			// Nominal is checked before date-time, and every other attribute uses the numerical
			// setting.
			String type = getParameterAsString(attribute.isNominal() ? PARAMETER_REPLACE_TYPE_NOMINAL
					: attribute.isDateTime() ? PARAMETER_REPLACE_TYPE_DATE_TIME : PARAMETER_REPLACE_TYPE_NUMERICAL);
			List<Example> examples = new ArrayList<>();
			// Examples are kept in a list so that index i of the filled array maps back to the
			// same example.
			exampleSet.forEach(examples::add);
			double[] values = examples.stream().mapToDouble(e -> e.getValue(attribute)).toArray();
			double[] filled = fill(values, type, ensureFinite, attribute.isNumerical());
			for (int i = 0; i < filled.length; i++) {
				// The values are set on the input example set itself, which is then delivered
				// unchanged in identity.
				examples.get(i).setValue(attribute, filled[i]);
			}
		}
		exampleSetOutput.deliver(exampleSet);
	}

	private static double[] fill(double[] values, String type, boolean ensureFinite, boolean numerical) {
		int n = values.length;
		double[] previous = new double[n];
		double[] next = new double[n];
		int[] previousIndex = new int[n];
		int[] nextIndex = new int[n];
		double last = Double.NaN;
		int lastIndex = -1;
		// Forward pass: previous[i] is the last non-missing value at or before i, with index -1
		// and NaN if none exists.
		for (int i = 0; i < n; i++) {
			if (!Double.isNaN(values[i])) {
				last = values[i];
				lastIndex = i;
			}
			previous[i] = last;
			previousIndex[i] = lastIndex;
		}
		last = Double.NaN;
		lastIndex = -1;
		// Backward pass, mirroring the forward one for the next non-missing value.
		for (int i = n - 1; i >= 0; i--) {
			if (!Double.isNaN(values[i])) {
				last = values[i];
				lastIndex = i;
			}
			next[i] = last;
			nextIndex[i] = lastIndex;
		}
		// The clone keeps every non-missing value as it is.
		double[] result = values.clone();
		for (int i = 0; i < n; i++) {
			if (!Double.isNaN(values[i])) {
				continue;
			}
			double value;
			if (PREVIOUS.equals(type)) {
				value = previous[i];
			} else if (NEXT.equals(type)) {
				value = next[i];
			} else if (LINEAR.equals(type) && numerical && previousIndex[i] >= 0 && nextIndex[i] >= 0) {
				// For [2, NaN, NaN, 8], i=1 gives 2 + 6*1/3 = 4 and i=2 gives 6.
				value = previous[i] + (next[i] - previous[i]) * (i - previousIndex[i]) / (nextIndex[i] - previousIndex[i]);
			} else if (LINEAR.equals(type) && numerical) {
				// Linear filling with only one neighbour leaves NaN, so that only ensureFinite can
				// fill it.
				value = Double.NaN;
			} else {
				// Reached for "none" and for linear filling of non-numerical attributes, which
				// skip even ensureFinite.
				continue;
			}
			if (Double.isNaN(value) && ensureFinite) {
				// Takes the neighbour that exists on one side; if the whole column is missing,
				// both are NaN and the gap stays.
				value = Double.isNaN(previous[i]) ? next[i] : previous[i];
			}
			result[i] = value;
		}
		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		types.add(new ParameterTypeCategory(PARAMETER_REPLACE_TYPE_NUMERICAL, "How numbers are filled.", TYPES, 1));
		types.add(new ParameterTypeCategory(PARAMETER_REPLACE_TYPE_NOMINAL, "How nominal values are filled.", TYPES, 1));
		types.add(new ParameterTypeCategory(PARAMETER_REPLACE_TYPE_DATE_TIME, "How dates are filled.", TYPES, 1));
		types.add(new ParameterTypeBoolean(PARAMETER_ENSURE_FINITE_VALUES, "Fill missings at the start and end too.", false));
		return types;
	}
}

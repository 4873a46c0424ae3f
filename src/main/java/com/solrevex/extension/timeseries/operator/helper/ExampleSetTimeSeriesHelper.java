package com.solrevex.extension.timeseries.operator.helper;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.error.AttributeWrongTypeError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AbstractPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.timeseriesanalysis.datamodel.dimension.DefaultIndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.ValuesIndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads time series from an example set for an operator: the selected attributes become the
 * series, an optional indices attribute their index; and writes series back as an example set.
 * Made by a {@link TimeSeriesHelperBuilder}.
 *
 * @param <O>
 *            the operator type
 * @param <S>
 *            the series type made
 */
public class ExampleSetTimeSeriesHelper<O extends Operator, S extends ISeries<?, ?>> {

	public static final String PARAMETER_HAS_INDICES = "has_indices";
	public static final String PARAMETER_INDICES_ATTRIBUTE = "indices_attribute";

	/** Whether the series have an index taken from an attribute. */
	public enum IndiceHandling {
		/** The series have the position index. */
		NO_INDICES,
		/** The parameter has_indices decides whether indices_attribute gives the index. */
		OPTIONAL_INDICES
	}

	/** How the series attributes are chosen. */
	public enum TimeSeriesAttributeSelection {
		/** By an attribute subset selector (its parameters). */
		SELECTOR
	}

	private final O operator;
	private final InputPort exampleSetInputPort;
	private final IndiceHandling indiceHandling;
	private final int[] allowedIndicesValueTypes;
	private final SeriesBuilder.ValuesType valuesType;
	private final boolean includeSpecialAttributes;
	private final AttributeSubsetSelector attributeSubsetSelector;

	private boolean emptyInputCheck;
	private ExampleSet inputExampleSet;
	private boolean callProgressStep;

	ExampleSetTimeSeriesHelper(O operator, String inputPortName, TimeSeriesAttributeSelection attributeSelection,
			IndiceHandling indiceHandling, int[] allowedIndicesValueTypes, SeriesBuilder.ValuesType valuesType,
			boolean includeSpecialAttributes) {
		this.operator = operator;
		this.exampleSetInputPort = operator.getInputPorts().createPort(inputPortName, ExampleSet.class);
		this.indiceHandling = indiceHandling;
		this.allowedIndicesValueTypes = allowedIndicesValueTypes;
		this.valuesType = valuesType;
		this.includeSpecialAttributes = includeSpecialAttributes;
		this.attributeSubsetSelector = new AttributeSubsetSelector(operator, exampleSetInputPort, Ontology.NUMERICAL);
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInputPort;
	}

	public AttributeSubsetSelector getAttributeSubsetSelector() {
		return attributeSubsetSelector;
	}

	public boolean isIncludeSpecialAttributes() {
		return includeSpecialAttributes;
	}

	/** An example set known to be empty is a setup error, and an empty one a user error at run time. */
	public void addEmptyInputCheck() {
		emptyInputCheck = true;
		exampleSetInputPort.addPrecondition(new AbstractPrecondition(exampleSetInputPort) {

			@Override
			public void check(MetaData metaData) {
				if (metaData instanceof ExampleSetMetaData) {
					ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
					if (emd.getNumberOfExamples().isKnown() && emd.getNumberOfExamples().getNumber() == 0) {
						createError("time_series_extension.parameters.empty_example_set", exampleSetInputPort.getName());
					}
				}
			}

			@Override
			public MetaData getExpectedMetaData() {
				return new ExampleSetMetaData();
			}
		});
	}

	/** Forgets the data of an earlier run. */
	public void resetHelper() {
		inputExampleSet = null;
		callProgressStep = false;
	}

	public void readInputData(InputPort inputPort) throws UserError {
		inputExampleSet = inputPort.getData(ExampleSet.class);
		if (emptyInputCheck && inputExampleSet.size() == 0) {
			throw new UserError(operator, "time_series_extension.parameters.empty_example_set", inputPort.getName());
		}
	}

	public ExampleSet getInputExampleSet() {
		return inputExampleSet;
	}

	/** The progress steps that {@link #getInputISeriesFromPort()} and {@link #convertISeriesToExampleSet} make together. */
	public int progressCallsInGetAddConvertMethods() {
		return 2;
	}

	/** From now on the get and convert methods step the operator's progress. */
	public void enableCallProgressStep() {
		callProgressStep = true;
	}

	private boolean hasIndices() {
		return indiceHandling == IndiceHandling.OPTIONAL_INDICES && operator.getParameterAsBoolean(PARAMETER_HAS_INDICES);
	}

	/** The selected attributes of the input that hold series values (not the indices attribute). */
	private List<Attribute> getSeriesAttributes() throws UserError {
		String indicesName = hasIndices() ? operator.getParameterAsString(PARAMETER_INDICES_ATTRIBUTE) : null;
		List<Attribute> attributes = new ArrayList<>();
		for (Attribute attribute : attributeSubsetSelector.getAttributeSubset(inputExampleSet, includeSpecialAttributes)) {
			if (!attribute.getName().equals(indicesName)) {
				attributes.add(attribute);
			}
		}
		return attributes;
	}

	public int getNumberOfAttributes() throws UserError {
		return getSeriesAttributes().size();
	}

	/** The selected attributes of the input as series (missing values are NaN), over the index. */
	public S getInputISeriesFromPort() throws OperatorException {
		SeriesBuilder<S> builder = new SeriesBuilder<>(valuesType);
		builder.indexDimension(getIndexDimension());
		for (Attribute attribute : getSeriesAttributes()) {
			List<Double> values = new ArrayList<>(inputExampleSet.size());
			for (Example example : inputExampleSet) {
				values.add(example.getValue(attribute));
			}
			builder.addRealValues(values, attribute.getName());
		}
		S series = builder.build();
		if (callProgressStep) {
			operator.getProgress().step();
		}
		return series;
	}

	private IndexDimension<?> getIndexDimension() throws UserError {
		if (!hasIndices()) {
			return new DefaultIndexDimension(inputExampleSet.size());
		}
		String name = operator.getParameterAsString(PARAMETER_INDICES_ATTRIBUTE);
		Attribute indices = inputExampleSet.getAttributes().get(name);
		if (indices == null) {
			throw new AttributeNotFoundError(operator, PARAMETER_INDICES_ATTRIBUTE, name);
		}
		boolean allowed = false;
		for (int type : allowedIndicesValueTypes) {
			allowed |= Ontology.ATTRIBUTE_VALUE_TYPE.isA(indices.getValueType(), type);
		}
		if (!allowed) {
			throw new AttributeWrongTypeError(operator, indices, allowedIndicesValueTypes);
		}
		double[] values = new double[inputExampleSet.size()];
		int i = 0;
		for (Example example : inputExampleSet) {
			values[i++] = example.getValue(indices);
		}
		return new ValuesIndexDimension(indices.getName(), values, indices.getValueType());
	}

	/**
	 * The error to throw for an exception of a transformation of the named series: a user error
	 * stays as it is, any other one becomes the user error
	 * time_series_extension.execution.transformation_failed with the names and the message.
	 */
	public OperatorException handleException(Exception e, String seriesNames) {
		if (e instanceof OperatorException) {
			return (OperatorException) e;
		}
		return new UserError(operator, e, "time_series_extension.execution.transformation_failed", seriesNames,
				e.getMessage());
	}

	/**
	 * The series as an example set: the index attribute first (unless it is the position index),
	 * then one real attribute per series.
	 */
	public ExampleSet convertISeriesToExampleSet(ISeries<?, ?> series) throws OperatorException {
		IndexDimension<?> index = series.getIndexDimension();
		List<Attribute> attributes = new ArrayList<>();
		if (!index.isDefaultIndex()) {
			attributes.add(AttributeFactory.createAttribute(index.getName(), index.getValueType()));
		}
		for (String name : series.getSeriesNames()) {
			attributes.add(AttributeFactory.createAttribute(name, Ontology.REAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		List<? extends SeriesValues<?>> valuesList = series.getSeriesValuesList();
		for (int row = 0; row < series.getLength(); row++) {
			double[] rowValues = new double[attributes.size()];
			int column = 0;
			if (!index.isDefaultIndex()) {
				rowValues[column++] = index.getIndexValueAsDouble(row);
			}
			for (SeriesValues<?> values : valuesList) {
				Object value = values.getValues().get(row);
				rowValues[column++] = value == null ? Double.NaN : ((Number) value).doubleValue();
			}
			builder.addRow(rowValues);
		}
		ExampleSet exampleSet = builder.build();
		if (callProgressStep) {
			operator.getProgress().step();
		}
		return exampleSet;
	}

	/** The given parameter types, then the attribute selection's, then (where handled) the indices'. */
	public List<ParameterType> getParameterTypes(List<ParameterType> types) {
		types.addAll(attributeSubsetSelector.getParameterTypes());
		if (indiceHandling == IndiceHandling.OPTIONAL_INDICES) {
			types.add(new ParameterTypeBoolean(PARAMETER_HAS_INDICES,
					"If selected, the indices attribute gives the index of the time series.", false, false));
			ParameterType type = new ParameterTypeAttribute(PARAMETER_INDICES_ATTRIBUTE,
					"The attribute that holds the index of the time series.", exampleSetInputPort, true,
					allowedIndicesValueTypes);
			type.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_HAS_INDICES, true, true));
			types.add(type);
		}
		return types;
	}

	/** @throws UserError if a selected series attribute holds an infinite value */
	public void checkForInfiniteValues() throws UserError {
		for (Attribute attribute : getSeriesAttributes()) {
			for (Example example : inputExampleSet) {
				if (Double.isInfinite(example.getValue(attribute))) {
					throw new UserError(operator, "time_series_extension.parameter.infinite_values", attribute.getName());
				}
			}
		}
	}

	/** @throws UserError if a selected series attribute holds a missing value */
	public void checkForMissingValues() throws UserError {
		for (Attribute attribute : getSeriesAttributes()) {
			for (Example example : inputExampleSet) {
				if (Double.isNaN(example.getValue(attribute))) {
					throw new UserError(operator, "time_series_extension.parameter.missing_value", attribute.getName());
				}
			}
		}
	}
}

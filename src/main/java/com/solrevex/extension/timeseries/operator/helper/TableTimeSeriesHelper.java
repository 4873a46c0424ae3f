package com.solrevex.extension.timeseries.operator.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.timeseriesanalysis.datamodel.dimension.ValuesIndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * Reads one time series from the data table at an operator's input port: the values of the attribute
 * {@value #PARAMETER_TIME_SERIES_ATTRIBUTE} and, where {@value #PARAMETER_HAS_INDICES} is set, the indices of the
 * attribute {@value #PARAMETER_INDICES_ATTRIBUTE} (numbers or dates), else the positions 0, 1, ...
 *
 * @param <O>
 * 		the operator type
 * @param <S>
 * 		the series type
 */
public class TableTimeSeriesHelper<O extends Operator, S extends ISeries<?, ?>> {

	/** Whether the series has an index attribute. */
	public enum IndicesHandling {
		NO_INDICES, OPTIONAL_INDICES, MANDATORY_INDICES
	}

	public static final String PARAMETER_TIME_SERIES_ATTRIBUTE = "time_series_attribute";
	public static final String PARAMETER_HAS_INDICES = "has_indices";
	public static final String PARAMETER_INDICES_ATTRIBUTE = "indices_attribute";
	public static final String PARAMETER_SORT_TIME_SERIES = "sort_time_series";
	private static final String DEFAULT_INDEX_NAME = "Index";

	/** Makes a helper from the time series helper builder's settings. */
	public static class Builder<O extends Operator, S extends ISeries<?, ?>> {

		private final O operator;
		private final String inputPortName;
		private final IndicesHandling indicesHandling;
		private SeriesBuilder.ValuesType valuesType;

		Builder(O operator, String inputPortName, IndicesHandling indicesHandling) {
			this.operator = operator;
			this.inputPortName = inputPortName;
			this.indicesHandling = indicesHandling;
		}

		public Builder<O, S> setValuesType(SeriesBuilder.ValuesType valuesType) {
			this.valuesType = valuesType;
			return this;
		}

		/**
		 * @throws WrongConfiguredHelperException
		 * 		if the operator, the input port name, the indices handling or the values type is missing
		 */
		public TableTimeSeriesHelper<O, S> build() throws WrongConfiguredHelperException {
			if (operator == null || inputPortName == null || inputPortName.isEmpty() || indicesHandling == null || valuesType == null) {
				throw new WrongConfiguredHelperException("The operator, input port name, indices handling and values type must be given.");
			}
			return new TableTimeSeriesHelper<>(operator, operator.getInputPorts().createPort(inputPortName), indicesHandling);
		}
	}

	private final O operator;
	private final InputPort inputPort;
	private final IndicesHandling indicesHandling;
	private boolean emptyInputCheck;
	private IOTable data;

	TableTimeSeriesHelper(O operator, InputPort inputPort, IndicesHandling indicesHandling) {
		this.operator = operator;
		this.inputPort = inputPort;
		this.indicesHandling = indicesHandling;
	}

	/** The builder of a helper for the operator's input port of the name. */
	public static <O extends Operator, S extends ISeries<?, ?>> Builder<O, S> builder(O operator, String inputPortName,
			IndicesHandling indicesHandling) {
		return new Builder<>(operator, inputPortName, indicesHandling);
	}

	public InputPort getTableInputPort() {
		return inputPort;
	}

	/** An empty input table fails the read. */
	public void addEmptyInputCheck() {
		emptyInputCheck = true;
	}

	/** Forgets the data read before. */
	public void resetHelper() {
		data = null;
	}

	public void readInputData(InputPort port) throws UserError {
		data = port.getData(IOTable.class);
		if (emptyInputCheck && data.getTable().height() == 0) {
			throw new UserError(operator, 117);
		}
	}

	public IOTable getInputIoTable() {
		return data;
	}

	/** The series read from the data (sorted by its index where asked to), its values named after their attribute. */
	@SuppressWarnings("unchecked")
	public S getInputISeriesFromPort() throws UserError {
		ExampleSet set = BeltConverter.convertSequentially(data);
		String name = operator.getParameterAsString(PARAMETER_TIME_SERIES_ATTRIBUTE);
		Attribute values = set.getAttributes().get(name);
		if (values == null || !values.isNumerical()) {
			throw new UserError(operator, "time_series.no_numerical_series", name);
		}
		Attribute indices = hasIndices() ? set.getAttributes().get(operator.getParameterAsString(PARAMETER_INDICES_ATTRIBUTE)) : null;
		if (hasIndices() && indices == null) {
			throw new UserError(operator, "time_series.missing_indices", operator.getParameterAsString(PARAMETER_INDICES_ATTRIBUTE));
		}
		List<double[]> rows = new ArrayList<>();
		int position = 0;
		for (Example example : set) {
			rows.add(new double[] {indices == null ? position : example.getValue(indices), example.getValue(values)});
			position++;
		}
		if (indices != null && operator.getParameterAsBoolean(PARAMETER_SORT_TIME_SERIES)) {
			rows.sort(Comparator.comparingDouble(row -> row[0]));
		}
		double[] index = rows.stream().mapToDouble(row -> row[0]).toArray();
		List<Double> series = new ArrayList<>();
		rows.forEach(row -> series.add(row[1]));
		return (S) new SeriesBuilder<>(SeriesBuilder.ValuesType.REAL)
				.indexDimension(new ValuesIndexDimension(indices == null ? DEFAULT_INDEX_NAME : indices.getName(), index,
						indices == null ? com.solrevex.tools.Ontology.INTEGER : indices.getValueType()))
				.addRealValues(series, name).build();
	}

	private boolean hasIndices() throws UndefinedParameterError {
		return indicesHandling == IndicesHandling.MANDATORY_INDICES
				|| indicesHandling == IndicesHandling.OPTIONAL_INDICES && operator.getParameterAsBoolean(PARAMETER_HAS_INDICES);
	}

	/** Adds the helper's parameters to the list and returns it. */
	public List<ParameterType> getParameterTypes(List<ParameterType> types) {
		types.add(new ParameterTypeString(PARAMETER_TIME_SERIES_ATTRIBUTE, "The attribute holding the time series.", false));
		if (indicesHandling == IndicesHandling.OPTIONAL_INDICES) {
			types.add(new ParameterTypeBoolean(PARAMETER_HAS_INDICES, "Whether an attribute holds the indices.", false));
		}
		if (indicesHandling != IndicesHandling.NO_INDICES) {
			ParameterType indicesAttribute = new ParameterTypeString(PARAMETER_INDICES_ATTRIBUTE, "The attribute holding the indices.", true);
			if (indicesHandling == IndicesHandling.OPTIONAL_INDICES) {
				indicesAttribute.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_HAS_INDICES, true, true));
			}
			types.add(indicesAttribute);
			types.add(new ParameterTypeBoolean(PARAMETER_SORT_TIME_SERIES, "Whether the series is sorted by its indices.", true));
		}
		return types;
	}
}

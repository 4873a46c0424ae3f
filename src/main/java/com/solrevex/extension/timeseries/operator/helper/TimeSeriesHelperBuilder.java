package com.solrevex.extension.timeseries.operator.helper;

import com.solrevex.operator.Operator;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * Configures and builds an {@link ExampleSetTimeSeriesHelper} for an operator.
 *
 * @param <O>
 *            the operator type
 * @param <S>
 *            the series type the helper makes
 */
public class TimeSeriesHelperBuilder<O extends Operator, S extends ISeries<?, ?>> {

	private final O operator;
	private String inputPortName;
	private ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection attributeSelection;
	private ExampleSetTimeSeriesHelper.IndiceHandling indiceHandling = ExampleSetTimeSeriesHelper.IndiceHandling.NO_INDICES;
	private int[] allowedIndicesValueTypes = new int[0];
	private SeriesBuilder.ValuesType valuesType;
	private boolean includeSpecialAttributes;

	public TimeSeriesHelperBuilder(O operator) {
		this.operator = operator;
	}

	/** The helper reads an example set from a new input port of this name. */
	public TimeSeriesHelperBuilder<O, S> asInputPortOperator(String inputPortName) {
		this.inputPortName = inputPortName;
		return this;
	}

	public TimeSeriesHelperBuilder<O, S> setTimeSeriesAttributeSelection(
			ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection attributeSelection) {
		this.attributeSelection = attributeSelection;
		return this;
	}

	public TimeSeriesHelperBuilder<O, S> setIndiceHandling(ExampleSetTimeSeriesHelper.IndiceHandling indiceHandling) {
		this.indiceHandling = indiceHandling;
		return this;
	}

	/** From here on the builder makes a helper of data tables ({@link TableTimeSeriesHelper}) for the input port. */
	public TableTimeSeriesHelper.Builder<O, S> setIndiceHandling(TableTimeSeriesHelper.IndicesHandling indicesHandling) {
		return TableTimeSeriesHelper.builder(operator, inputPortName, indicesHandling);
	}

	public TimeSeriesHelperBuilder<O, S> setAllowedIndicesValueTypes(int[] allowedIndicesValueTypes) {
		this.allowedIndicesValueTypes = allowedIndicesValueTypes == null ? new int[0] : allowedIndicesValueTypes.clone();
		return this;
	}

	public TimeSeriesHelperBuilder<O, S> setValuesType(SeriesBuilder.ValuesType valuesType) {
		this.valuesType = valuesType;
		return this;
	}

	/** Special attributes may be selected as series too. */
	public TimeSeriesHelperBuilder<O, S> includeSpecialAttributes() {
		this.includeSpecialAttributes = true;
		return this;
	}

	/**
	 * Creates the input port and the helper.
	 *
	 * @throws WrongConfiguredHelperException
	 *             if the operator, the input port name, the attribute selection, the indices handling
	 *             or the values type is missing, or indices are handled without allowed value types
	 */
	public ExampleSetTimeSeriesHelper<O, S> build() throws WrongConfiguredHelperException {
		if (operator == null) {
			throw new WrongConfiguredHelperException("No operator given.");
		}
		if (inputPortName == null || inputPortName.isEmpty()) {
			throw new WrongConfiguredHelperException("No input port name given.");
		}
		if (attributeSelection == null) {
			throw new WrongConfiguredHelperException("No time series attribute selection given.");
		}
		if (indiceHandling == null) {
			throw new WrongConfiguredHelperException("No indices handling given.");
		}
		if (valuesType == null) {
			throw new WrongConfiguredHelperException("No values type given.");
		}
		if (indiceHandling != ExampleSetTimeSeriesHelper.IndiceHandling.NO_INDICES && allowedIndicesValueTypes.length == 0) {
			throw new WrongConfiguredHelperException("Indices are handled, but no value type is allowed for them.");
		}
		return new ExampleSetTimeSeriesHelper<>(operator, inputPortName, attributeSelection, indiceHandling,
				allowedIndicesValueTypes, valuesType, includeSpecialAttributes);
	}
}

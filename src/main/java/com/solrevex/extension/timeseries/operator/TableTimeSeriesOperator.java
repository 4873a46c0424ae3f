package com.solrevex.extension.timeseries.operator;

import com.solrevex.extension.timeseries.operator.helper.TableTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * An operator that reads a time series from a data table through a {@link TableTimeSeriesHelper}, which it makes
 * (through {@link #initTableTimeSeriesOperator()}) when it is created.
 *
 * @param <S>
 * 		the series type the helper reads
 */
public abstract class TableTimeSeriesOperator<S extends ISeries<?, ?>> extends Operator {

	/** The helper made when the operator is created. */
	protected TableTimeSeriesHelper<Operator, S> tableTimeSeriesHelper;

	public TableTimeSeriesOperator(OperatorDescription description) throws WrongConfiguredHelperException {
		super(description);
		tableTimeSeriesHelper = initTableTimeSeriesOperator();
	}

	public abstract TableTimeSeriesHelper<Operator, S> getTableTimeSeriesHelper();

	/** Makes the helper (and its input port). */
	protected abstract TableTimeSeriesHelper<Operator, S> initTableTimeSeriesOperator() throws WrongConfiguredHelperException;

	protected abstract TableTimeSeriesHelper.IndicesHandling getIndicesHandling();

	protected abstract SeriesBuilder.ValuesType getAllowedValuesType();
}

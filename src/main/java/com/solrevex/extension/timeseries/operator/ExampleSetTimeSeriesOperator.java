package com.solrevex.extension.timeseries.operator;

import com.solrevex.extension.timeseries.operator.helper.ExampleSetTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * {@link Operator} that gets an example set as input and helps to get the contained time series
 * data. Therefore it uses a {@link ExampleSetTimeSeriesHelper}.
 * 
 */
public abstract class ExampleSetTimeSeriesOperator<S extends ISeries<?, ?>> extends Operator {

	/**
	 * The {@link ExampleSetTimeSeriesHelper} caches the given example set and attribute
	 */
	protected ExampleSetTimeSeriesHelper<Operator, S> exampleSetTimeSeriesHelper;

	/**
	 * This method and extended methods creates the objects needed by the constructors and mostly
	 * contains the creation of an {@link ExampleSetTimeSeriesHelper}.
	 * 
	 * @throws WrongConfiguredHelperException
	 * 
	 */
	protected abstract ExampleSetTimeSeriesHelper<Operator, S> initExampleSetTimeSeriesOperator()
			throws WrongConfiguredHelperException;

	/**
	 * Constructor
	 * 
	 * @param description
	 * @throws WrongConfiguredHelperException
	 */
	public ExampleSetTimeSeriesOperator(final OperatorDescription description) throws WrongConfiguredHelperException {
		super(description);
		// Called from the constructor, before any subclass field initialisers have run;
		// implementations must not rely on their own instance fields, which still hold default
		// values here.
		this.exampleSetTimeSeriesHelper = initExampleSetTimeSeriesOperator();
	}

}

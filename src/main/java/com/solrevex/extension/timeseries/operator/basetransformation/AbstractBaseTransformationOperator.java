package com.solrevex.extension.timeseries.operator.basetransformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.timeseries.operator.ExampleSetTimeSeriesOperator;
import com.solrevex.extension.timeseries.operator.helper.ExampleSetTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.TimeSeriesHelperBuilder;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.timeseriesanalysis.basetransformation.SeriesBaseTransformation;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an abstract class for {@link Operator} that perform a {@link SeriesBaseTransformation} to
 * a time series from the input example set and create the given output. The exact output should be
 * implemented by the actual {@link Operator}.
 * 
 * 
 * @param <S>
 *            SeriesClass that is needed for the {@link #performBaseTransformation(ISeries)}
 *            {@link Operator}
 * @param <R>
 *            SeriesClass that is used for output of the {@link #performBaseTransformation(ISeries)}
 *            {@link Operator}
 */
public abstract class AbstractBaseTransformationOperator<S extends ISeries<?, ?>, R extends ISeries<?, ?>>
		extends ExampleSetTimeSeriesOperator<S> {

	/**
	 * The {@link OutputPort} for the transformed series as {@link ExampleSet}.
	 */
	protected OutputPort transformedExampleSetOutputPort = getOutputPorts()
			.createPort(getTransformedOutputPortName());

	/**
	 * The {@link OutputPort} for the original example set.
	 */
	protected OutputPort exampleSetOutputPort = getOutputPorts().createPassThroughPort("original");

	/**
	 * Number of progress calls made by the get, add and convert methods of the
	 * {@link ExampleSetTimeSeriesHelper}, plus one.
	 */
	protected int progressCallsInGetMethod;

	/**
	 * Constructor
	 * 
	 * @param description
	 * @throws WrongConfiguredHelperException
	 */
	public AbstractBaseTransformationOperator(final OperatorDescription description)
			throws WrongConfiguredHelperException {
		// Once this returns, the helper exists and the port fields above are initialised, so the
		// rules below can refer to both.
		super(description);

		getTransformer().addGenerationRule(transformedExampleSetOutputPort, ExampleSet.class);

		exampleSetTimeSeriesHelper.addEmptyInputCheck();

		// The original port passes the input meta data through unchanged.
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetTimeSeriesHelper.getExampleSetInputPort(),
				exampleSetOutputPort, SetRelation.EQUAL));
	}

	/**
	 * @throws WrongConfiguredHelperException
	 * 
	 */
	@Override
	protected ExampleSetTimeSeriesHelper<Operator, S> initExampleSetTimeSeriesOperator()
			throws WrongConfiguredHelperException {
		// This runs inside the superclass constructor, before the port fields and any subclass
		// fields are set, so the overridable getters used here must return fixed values without
		// touching instance state.
		TimeSeriesHelperBuilder<Operator, S> builder = new TimeSeriesHelperBuilder<Operator, S>(this);
		builder = builder.asInputPortOperator("example set").setTimeSeriesAttributeSelection(
				getTimeSeriesAttributeSelection()).setIndiceHandling(getIndicesHandling()).setAllowedIndicesValueTypes(
				getAllowedTypesForIndicesAtt()).setValuesType(getValuesType());
		if (includeSpecialAttributes()) {
			builder = builder.includeSpecialAttributes();
		}
		return builder.build();
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrevex.operator.Operator#doWork()
	 */
	@Override
	public void doWork() throws OperatorException {
		// clean up from potential old work
		exampleSetTimeSeriesHelper.resetHelper();

		// read example set data
		exampleSetTimeSeriesHelper.readInputData(exampleSetTimeSeriesHelper.getExampleSetInputPort());

		// perform some checks
		performChecks(exampleSetTimeSeriesHelper.getInputExampleSet());

		// setup progress calls
		progressCallsInGetMethod = exampleSetTimeSeriesHelper.progressCallsInGetAddConvertMethods() + 1;

		// The total is set only after the input is read and progressCallsInGetMethod is known,
		// because getNumberOfProgressCalls may use both; it must cover every step made below and
		// inside the helper.
		getProgress().setCheckForStop(true);
		getProgress().setTotal(getNumberOfProgressCalls());
		exampleSetTimeSeriesHelper.enableCallProgressStep();

		// create the actual series
		S inputSeries = exampleSetTimeSeriesHelper.getInputISeriesFromPort();
		getProgress().step();

		// Declared outside the try so it can be delivered afterwards.
		R transformedSeries = null;
		try {
			transformedSeries = performBaseTransformation(inputSeries);
		} catch (Exception e) {
			// Any exception from the transformation, checked or not, is turned by the helper into
			// the exception thrown here, with the series names joined by commas, e.g. "a,b".
			throw exampleSetTimeSeriesHelper.handleException(e, StringUtils.join(inputSeries.getSeriesNames(), ","));
		}

		// Set the output of the operator. The data is delivered to the output port
		exampleSetOutputPort.deliver(exampleSetTimeSeriesHelper.getInputExampleSet());
		// Advances by progressCallsInGetMethod in one call; getNumberOfProgressCalls has to count
		// this amount.
		getProgress().step(progressCallsInGetMethod);

		// deliver the transformed series as example set
		transformedExampleSetOutputPort.deliver(exampleSetTimeSeriesHelper
				.convertISeriesToExampleSet(transformedSeries));

		// Marks progress done even if fewer steps were made than the total.
		getProgress().complete();
	}

	/**
	 * This can be used by implementations to perform additional checks.
	 * 
	 * @throws UserError
	 */
	protected void performChecks(final ExampleSet inputExampleSet) throws UserError {
		// do nothing
	}

	/**
	 * This can be used to create a new {@link SeriesBaseTransformation} that is used for
	 * {@link #performBaseTransformation(ISeries)}.
	 * 
	 * @throws UserError
	 */
	protected abstract SeriesBaseTransformation<S, R> createBaseTransformation(S inputSeries) throws UserError;

	/**
	 * This performs the actual work.
	 * 
	 * @throws UserError
	 * @return the computed {@link ISeries}
	 */
	public R performBaseTransformation(final S inputSeries) throws UserError {
		// A new transformation is created for each run from the actual input, so implementations
		// can check parameters against it and throw a UserError.
		SeriesBaseTransformation<S, R> baseTransformation = createBaseTransformation(inputSeries);
		return baseTransformation.compute(inputSeries);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Helper parameters come first, and the operator's own ones are appended after them.
		List<ParameterType> types = exampleSetTimeSeriesHelper.getParameterTypes(super.getParameterTypes());
		types.addAll(getAdditionalParameterTypes());
		return types;
	}

	/**
	 * This can be used by implementations to add individual Parameters.
	 */
	protected abstract List<ParameterType> getAdditionalParameterTypes();

	/**
	 * This should return the name of the {@link OutputPort} that is used for the transformed series
	 * as example set.
	 */
	protected abstract String getTransformedOutputPortName();

	/**
	 * This has to calculate how often the progress step method is called within the doWork() method
	 * might depend on the given parameters and the input series if more than the constant number of
	 * steps if used.
	 * 
	 * @throws UserError
	 */
	protected abstract int getNumberOfProgressCalls() throws UserError;

	/**
	 * This can be used by implementations to override the default allowed
	 * {@link SeriesBuilder.ValuesType} for the values attribute.
	 */
	protected SeriesBuilder.ValuesType getValuesType() {
		// Like the other getters below, this is read when the helper is built in the constructor;
		// a later change in its return value does not affect that helper.
		return SeriesBuilder.ValuesType.REAL;
	}

	/**
	 * This can be used by implementations to override the default
	 * {@link ExampleSetTimeSeriesHelper.IndiceHandling}.
	 */
	protected ExampleSetTimeSeriesHelper.IndiceHandling getIndicesHandling() {
		return ExampleSetTimeSeriesHelper.IndiceHandling.NO_INDICES;
	}

	/**
	 * This can be used by implementations to override the default allowed value types for the
	 * indices attribute.
	 */
	protected int[] getAllowedTypesForIndicesAtt() {
		// A new array is returned on each call, so the caller may modify it.
		return new int[] { Ontology.NUMERICAL, Ontology.DATE_TIME };
	}

	/**
	 * This can be used by implementations to override the default
	 * {@link ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection}.
	 */
	protected ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection getTimeSeriesAttributeSelection() {
		return ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection.SELECTOR;
	}

	/**
	 * This can be used by implementations to add the special attributes to attribute selection.
	 */
	protected boolean includeSpecialAttributes() {
		return false;
	}
}

/*
 * Adds a transformed copy of each selected numeric attribute to an example set. The constructor
 * turns on the helper's empty-input check and registers the meta data rules for both output ports.
 * doWork then runs the steps in order: it reads the example set through the helper and builds one
 * series from the selected attributes. It computes the subclass's SeriesTransformation on that
 * series. It writes each resulting series into a copy of the input as a real attribute named after
 * its series plus the postfix, and delivers that copy alongside the untouched input.
 */
package com.solrevex.extension.timeseries.operator.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.timeseries.operator.ExampleSetTimeSeriesOperator;
import com.solrevex.extension.timeseries.operator.helper.ExampleSetTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.TimeSeriesHelperBuilder;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.timeseriesanalysis.methods.transformation.SeriesTransformation;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An operator that performs a {@link SeriesTransformation} on the selected attributes of the input
 * example set and adds each transformed series as a new real attribute, named after its attribute
 * plus the postfix (parameter new_attributes_postfix).
 *
 * @param <S>
 *            the series type transformed
 */
public abstract class AbstractTransformationOperator<S extends ISeries<?, ?>> extends ExampleSetTimeSeriesOperator<S> {

	public static final String PARAMETER_NEW_ATTRIBUTES_POSTFIX = "new_attributes_postfix";

	/**
	 * Delivers the copy of the input with the transformed attributes added.
	 */
	protected OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");

	/**
	 * Delivers the input example set as read, with its meta data passed through unchanged.
	 */
	protected OutputPort originalOutputPort = getOutputPorts().createPassThroughPort("original");

	public AbstractTransformationOperator(OperatorDescription description) throws WrongConfiguredHelperException {
		super(description);
		exampleSetTimeSeriesHelper.addEmptyInputCheck();
		// The output meta data is a superset of the input's: one REAL attribute per selected
		// attribute, named the way doWork names them, so a selected attribute "temp" with postfix
		// "_t" announces "temp_t".
		getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetTimeSeriesHelper.getExampleSetInputPort(),
				exampleSetOutputPort, SetRelation.SUPERSET) {

			@Override
			public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) {
				try {
					String postfix = getParameterAsString(PARAMETER_NEW_ATTRIBUTES_POSTFIX);
					for (AttributeMetaData amd : exampleSetTimeSeriesHelper.getAttributeSubsetSelector()
							.getMetaDataSubset(metaData, exampleSetTimeSeriesHelper.isIncludeSpecialAttributes())
							.getAllAttributes()) {
						metaData.addAttribute(new AttributeMetaData(amd.getName() + postfix, Ontology.REAL));
					}
				} catch (UndefinedParameterError e) {
					// without a postfix no attribute is known to be added
				}
				return metaData;
			}
		});
		getTransformer().addPassThroughRule(exampleSetTimeSeriesHelper.getExampleSetInputPort(), originalOutputPort);
	}

	@Override
	protected ExampleSetTimeSeriesHelper<Operator, S> initExampleSetTimeSeriesOperator()
			throws WrongConfiguredHelperException {
		// The helper reads from a new port "example set" and picks attributes with the subset
		// selector. With NO_INDICES the series use the position index and no indices parameters
		// are offered.
		return new TimeSeriesHelperBuilder<Operator, S>(this).asInputPortOperator("example set")
				.setTimeSeriesAttributeSelection(ExampleSetTimeSeriesHelper.TimeSeriesAttributeSelection.SELECTOR)
				.setIndiceHandling(ExampleSetTimeSeriesHelper.IndiceHandling.NO_INDICES)
				.setValuesType(getAllowedValuesType()).build();
	}

	@Override
	public void doWork() throws OperatorException {
		// Drops the example set of an earlier run before this run's data is read.
		exampleSetTimeSeriesHelper.resetHelper();
		exampleSetTimeSeriesHelper.readInputData(exampleSetTimeSeriesHelper.getExampleSetInputPort());
		ExampleSet input = exampleSetTimeSeriesHelper.getInputExampleSet();
		S inputSeries = exampleSetTimeSeriesHelper.getInputISeriesFromPort();
		S transformed;
		try {
			// Any exception of the transformation goes through handleException: an
			// OperatorException is rethrown as it is, any other becomes a user error naming the
			// series joined by commas, such as "temp,rain".
			transformed = createTransformation(inputSeries).compute(inputSeries);
		} catch (Exception e) {
			throw exampleSetTimeSeriesHelper.handleException(e, StringUtils.join(inputSeries.getSeriesNames(), ","));
		}

		String postfix = getParameterAsString(PARAMETER_NEW_ATTRIBUTES_POSTFIX);
		// The new attributes are registered on the copy, so the original port still gets the input
		// as it was read.
		ExampleSet output = input.copy();
		for (SeriesValues<?> values : transformed.getSeriesValuesList()) {
			Attribute attribute = AttributeFactory.createAttribute(values.getName() + postfix, Ontology.REAL);
			output.getExampleTable().addAttribute(attribute);
			output.getAttributes().addRegular(attribute);
			// The counter pairs the n-th example with the n-th value, so each transformed series
			// is read in row order, one value per example; a null value is written as NaN.
			int row = 0;
			for (Example example : output) {
				Object value = values.getValues().get(row++);
				example.setValue(attribute, value == null ? Double.NaN : ((Number) value).doubleValue());
			}
		}
		originalOutputPort.deliver(input);
		exampleSetOutputPort.deliver(output);
	}

	/** The transformation to perform on the input series. */
	protected abstract SeriesTransformation<S> createTransformation(S inputSeries) throws OperatorException;

	/** The operator's own parameters, after the attribute selection and the postfix. */
	protected abstract List<ParameterType> getAdditionalParameterTypes();

	/** The default of the postfix of the new attributes. */
	protected abstract String getDefaultPostfix();

	/** The kind of values the selected attributes are read as. */
	protected abstract SeriesBuilder.ValuesType getAllowedValuesType();

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters come in this order: the superclass's, then the attribute selection's, then
		// the postfix, and last the subclass's own.
		List<ParameterType> types = exampleSetTimeSeriesHelper.getParameterTypes(super.getParameterTypes());
		types.add(new ParameterTypeString(PARAMETER_NEW_ATTRIBUTES_POSTFIX,
				"The postfix appended to the names of the attributes to name the new attributes.", getDefaultPostfix(),
				false));
		types.addAll(getAdditionalParameterTypes());
		return types;
	}
}

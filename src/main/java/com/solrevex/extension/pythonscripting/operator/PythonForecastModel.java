/*
 * Wraps a trained PythonForecast together with the series it was trained on. Applying it copies
 * the forecast, sets the horizon to the number of examples, and forecasts from the stored series.
 * It then writes the values in order into a new real attribute named after the forecast result.
 * The horizon is only set on the copy, so repeated applies to sets of different sizes don't touch
 * the stored forecast.
 */
package com.solrevex.extension.pythonscripting.operator;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.tools.Ontology;

/**
 * A Python forecast with the series it was trained on. Applied to an example set, it forecasts one value per example
 * (the next values of the series, in order) into the attribute "forecast of &lt;series&gt;".
 */
public class PythonForecastModel extends ResultObjectAdapter implements Model {

	private static final long serialVersionUID = 1L;

	private final PythonForecast forecast;
	private final ISeries<Double, Double> series;
	private final String indicesAttribute;

	public PythonForecastModel(PythonForecast forecast, ISeries<Double, Double> series, String indicesAttribute) {
		this.forecast = forecast;
		this.series = series;
		this.indicesAttribute = indicesAttribute;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		// The copy carries this call's horizon; the stored forecast keeps its own.
		PythonForecast model = (PythonForecast) forecast.copy();
		model.setForecastHorizon(exampleSet.size());
		SeriesValues<Double> values;
		try {
			values = model.forecast(series);
		} catch (WrapperOperatorRuntimeException e) {
			// Unwraps the checked OperatorException that the forecast carried through a runtime
			// exception, so callers see the original error.
			throw e.getWrappedException();
		}
		// The name comes from the forecast result, not from the example set.
		Attribute attribute = AttributeFactory.createAttribute(values.getName(), Ontology.REAL);
		// Registered in the table first, then added as a regular attribute, so that it shows up in
		// this set.
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().addRegular(attribute);
		List<Double> forecasted = values.getValues();
		int i = 0;
		for (Example example : exampleSet) {
			// With fewer values than examples the rest get NaN, e.g. 5 examples and 3 values leave
			// the last two as NaN.
			example.setValue(attribute, i < forecasted.size() ? forecasted.get(i) : Double.NaN);
			i++;
		}
		return exampleSet;
	}

	/** A forecast has no training header: it applies to any example set. */
	@Override
	public HeaderExampleSet getTrainingHeader() {
		return null;
	}

	public String getIndicesAttribute() {
		return indicesAttribute;
	}

	@Override
	public String toString() {
		// Uses only the first series name, e.g. forecast "f", series "sales" with 120 values and
		// indices "date" gives "f of sales (120 values, indices date)".
		return forecast.getName() + " of " + series.getSeriesNames().get(0) + " (" + series.getLength() + " values"
				+ (indicesAttribute == null || indicesAttribute.isEmpty() ? "" : ", indices " + indicesAttribute) + ")";
	}
}

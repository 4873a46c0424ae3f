/*
 * A forecast model that asks a Python script to produce future values from a stored, serialized
 * forecaster. forecastValues builds a one-row table holding the forecast horizon and gets a script
 * runner, passing this object as the environment reference. It runs the stored script plus a
 * loaded entry point on the native model object and that table, and reads the first attribute of
 * the returned example set into a real-valued series. Checked operator errors are wrapped in
 * WrapperOperatorRuntimeException because forecastValues cannot throw them. The operator reference
 * is transient, and a dummy operator stands in when it is absent.
 */
package com.solrevex.extension.pythonscripting.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.BeltConverter;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.pythonscripting.definition.ConfigurationTools;
import com.solrevex.extension.pythonscripting.model.EnvironmentReference;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.operator.DummyOperator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.WrapperOperatorRuntimeException;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.forecast.ForecastModel;
import com.solrevex.timeseriesanalysis.tools.SeriesUtils;
import com.solrevex.tools.OperatorService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Forecast model that runs a trained Python forecaster via a
 * {@link com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner}.
 */
public class PythonForecast extends ForecastModel<Double, Double> implements EnvironmentReference {

	private static final long serialVersionUID = -6649151276866127156L;
	/**
	 * The entry point text is loaded once when the class loads and is appended after the user
	 * script in getApplicationScript.
	 */
	private static final String ENTRYPOINT = ConfigurationTools
			.loadTextFile("scripts/forecaster_entrypoint.py");

	private final String name;
	private final String description;
	private final String script;
	private final byte[] payload;

	// Python environment settings
	private boolean defaultPython = true;
	private String packageManager = null;
	private String environment = null;

	/**
	 * Being transient, the operator is not serialized, so a deserialized model has a null operator
	 * and getOperatorOrDummy falls back to a dummy.
	 */
	private transient Operator operator = null;

	/**
	 * Fields are set to empty strings, with a null payload and no operator.
	 */
	public PythonForecast(){
		this.name = "";
		this.description = "";
		this.script = "";
		this.payload = null;
	}

	/**
	 * The operator passed here is the one used for errors and is carried over by copy.
	 */
	protected PythonForecast(String name, String description, String script, byte[] payload, Operator operator){
		this.name = name;
		this.description = description;
		this.script = script;
		this.payload = payload;
		this.operator = operator;
	}

	@Override
	protected SeriesValues<Double> forecastValues(IndexDimension<Double> indexDimension, SeriesValues<Double> seriesValues, String forecastSeriesName) {
		// Prepare table holding the forecast horizon
		Context context = ContextAdapter.adapt(new SequentialConcurrencyContext());
		// The table has one row and one "Value" column holding the inherited forecast horizon; for
		// a horizon of 5 the script receives a single row with Value 5.0.
		int forecastLength = 1;
		NumericBuffer nBuffer = Buffers.realBuffer(forecastLength);
		nBuffer.set(0, this.forecastHorizon);
		Column column = nBuffer.toColumn();
		Table resultTable = Builders.newTableBuilder(forecastLength).add("Value", column).build(context);

		// Prepare script runner
		Operator op = getOperatorOrDummy();
		ScriptRunner scriptRunner;
		try {
			scriptRunner = EnvironmentTools.getScriptRunner(op, this, getApplicationScript(), null, false);
		} catch (UserError e) {
			// The UserError is wrapped in an unchecked exception because this override cannot
			// declare OperatorException.
			throw new WrapperOperatorRuntimeException(e);
		}

		// Run
		List<IOObject> results;
		// The sentinel gets scriptRunner::cancel as its cancel action and no operator; both it and
		// the payload stream are closed when the block ends.
		try (OperatorSentinel.Sentinel sentinel = OperatorSentinel.scheduleSentinel(null, scriptRunner::cancel) ;
			 InputStream is = new  ByteArrayInputStream(payload)){
			// The input order differs from PythonModel: the native model object comes first and
			// the horizon table second.
			List<IOObject> inputs = new ArrayList<>();
			inputs.add(new PythonNativeObject(is));
			inputs.add(BeltConverter.convertSequentially(new IOTable(resultTable)));

			// Run and create ES from results
			results = scriptRunner.run(inputs, 1);
		} catch (OperatorException e) {
			// OperatorExceptions, UserErrors included, are wrapped unchanged; any other exception
			// first becomes the generic runner UserError.
			throw new WrapperOperatorRuntimeException(e);
		} catch (Exception e) {

			throw new WrapperOperatorRuntimeException(new UserError(op, e,"python_scripting.python_runner_error"));
		}

		// Get result ExampleSet-result
		ExampleSet predictionSet = null;
		// A first result that is not an ExampleSet leaves predictionSet null, which ends in the
		// IllegalStateException below.
		try {
			predictionSet = (ExampleSet) results.get(0);

		} catch (ClassCastException e){
			e.printStackTrace();
		}
		if (predictionSet == null)
			throw new IllegalStateException("predictionSet should NOT be null in PythonForecast, forecastValues method. Something went wrong.");

		// Fill result
		Attribute attr = predictionSet.getExampleTable().getAttribute(0);
		List<Double> resultList = new ArrayList<>(predictionSet.size());
		for (Example example : predictionSet){
			Double doubleValue = example.getValue(attr);
			resultList.add(doubleValue);
		}

		// Create ResultSeries from forecasted data
		return SeriesUtils.createSeriesValues(resultList, SeriesBuilder.ValuesType.REAL, forecastSeriesName);
	}

	@Override
	public ForecastModel<Double, Double> copy() {
		// The copy keeps the same operator reference and shares the payload array; the environment
		// settings are copied through the setters.
		PythonForecast ret = new PythonForecast(name, description, script, payload, operator);
		ret.setDefaultPython(this.isDefaultPython());
		ret.setPackageManager(this.getPackageManager());
		ret.setEnvironment(this.getEnvironment());
		return ret;
	}

	@Override
	public String getName() {
		// A fixed name is returned, not the name given to the constructor.
		return "Python Forecast Model";
	}

	public String getApplicationScript(){
		return this.script + ENTRYPOINT;
	}

	@Override
	public boolean isDefaultPython() {
		return defaultPython;
	}

	@Override
	public void setDefaultPython(boolean defaultPython) {
		this.defaultPython = defaultPython;
	}

	@Override
	public String getPackageManager() {
		return packageManager;
	}

	@Override
	public void setPackageManager(String packageManager) {
		this.packageManager = packageManager;
	}

	@Override
	public String getEnvironment() {
		return environment;
	}

	@Override
	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	@Override
	public Operator getOperatorOrDummy() {
		// No dummy is cached, so each call without an operator creates a new one.
		if (this.operator != null){
			return this.operator;
		}
		try {
			return OperatorService.createOperator(DummyOperator.class);
		} catch (OperatorCreationException e) {
			throw new AssertionError("Failed to instantiate dummy operator.");
		}
	}

	@Override
	public String toString() {
		return "Python Forecast Model";
	}
}

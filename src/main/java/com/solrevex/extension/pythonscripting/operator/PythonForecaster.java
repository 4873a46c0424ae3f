/*
 * An operator that trains a Python forecaster on one time series and outputs a
 * PythonForecastModel, passing its input table through unchanged. doWork reads the input through a
 * table time-series helper and splits it into an index table and a value table with the series
 * column first. It runs the user script plus the training entry point on these tables, any dynamic
 * inputs and a JSON parameter file. The first result must be a native object and the second an
 * example set carrying a description; the object's bytes, the script and that description become a
 * PythonForecast wrapped in the output model. Results from the third on go to the dynamic output
 * ports by index.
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
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.pythonscripting.definition.ConfigurationTools;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonNativeObject;
import com.solrevex.extension.timeseries.operator.TableTimeSeriesOperator;
import com.solrevex.extension.timeseries.operator.helper.TableTimeSeriesHelper;
import com.solrevex.extension.timeseries.operator.helper.TimeSeriesHelperBuilder;
import com.solrevex.extension.timeseries.operator.helper.WrongConfiguredHelperException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Produces a {@link PythonForecast} from time series data.
 */
public class PythonForecaster extends PythonOperator {
	/**
	 * The TYPE value is what getType reports for this operator.
	 */
	public static final String TYPE = "forecaster";
	/**
	 * The training entry point is loaded once and appended to the user script by
	 * getTrainingScript.
	 */
	public static final String ENTRYPOINT = ConfigurationTools
			.loadTextFile("scripts/forecaster_train_entrypoint.py");

	// Static ports
	public static final String INPUT_PORT_EXAMPLE_SET = "example set";     // ExampleSet mandatory
	public static final String OUTPUT_PORT_MODEL = "model";
	public static final String OUTPUT_PORT_ORIGINAL = "original";

	// Static parameters
	private static final String PARAMETER_INDEX_NAME = "index_name";
	private static final String PARAMETER_SERIES_NAME = "series_name";

	// Additional fields
	private final OutputPort modelOutput = getOutputPorts().createPort(OUTPUT_PORT_MODEL);
	/**
	 * The model port is created before this one, in field order.
	 */
	private final OutputPort dataOut = getOutputPorts().createPort(OUTPUT_PORT_ORIGINAL);

	/**
	 * A sequential context is used to build the index table when no index column is given.
	 */
	private final Context context = ContextAdapter.adapt(new SequentialConcurrencyContext());
	/**
	 * The helper is assigned in the constructor and read by the inner class's
	 * getTableTimeSeriesHelper.
	 */
	private TableTimeSeriesHelper<Operator, ISeries<Double, Double>> tableTimeSeriesHelper;

	private static final Set<String> STATIC_INPUTPORTS;
	private static final Set<String> STATIC_OUTPUTPORTS;
	private static final Set<String> STATIC_PARAMETERS;

	static {
		// These sets record the fixed port names; their sizes give the fixed port counts passed to
		// the parent constructor.
		STATIC_INPUTPORTS = new HashSet<>();
		STATIC_OUTPUTPORTS = new HashSet<>();
		STATIC_INPUTPORTS.add(INPUT_PORT_EXAMPLE_SET);
		STATIC_OUTPUTPORTS.add(OUTPUT_PORT_MODEL);
		STATIC_OUTPUTPORTS.add(OUTPUT_PORT_ORIGINAL);
	}

	/**
	 * The counts are declared after the first static block because static initializers run in
	 * textual order; declared earlier, they would read null sets.
	 */
	private static final int NUMBER_OF_STATIC_INPUTPORTS = STATIC_INPUTPORTS.size();
	private static final int NUMBER_OF_STATIC_OUTPUTPORTS = STATIC_OUTPUTPORTS.size();


	static {
		// The parameter keys are the parent's static parameters plus the helper's time-series keys
		// and the two keys whose values doWork passes to the script.
		STATIC_PARAMETERS = new HashSet<>(PythonOperator.getStaticParameters());
		STATIC_PARAMETERS.add("time_series_attribute");
		STATIC_PARAMETERS.add("has_indices");
		STATIC_PARAMETERS.add("indices_attribute");
		STATIC_PARAMETERS.add(PARAMETER_INDEX_NAME);
		STATIC_PARAMETERS.add(PARAMETER_SERIES_NAME);
		STATIC_PARAMETERS.add("sort_time_series");
	}

	public PythonForecaster(OperatorDescription description) throws WrongConfiguredHelperException {
		// The public constructor always rebuilds the dynamic ports from the declaration.
		this(description, true);
	}

	public PythonForecaster(OperatorDescription description, boolean reloadDeclaration) throws WrongConfiguredHelperException {
		super(description, true, NUMBER_OF_STATIC_INPUTPORTS, NUMBER_OF_STATIC_OUTPUTPORTS);
		tableTimeSeriesHelper = new PythonForecasterTableTimeSeriesHelper(description).getTableTimeSeriesHelper();

		// Add test for empty input table
		InputPort exampleSetInputPort = tableTimeSeriesHelper.getTableInputPort();
		// The helper adds a check against an empty input table on its own input port.
		tableTimeSeriesHelper.addEmptyInputCheck();

		// Set delivery MetaData
		getTransformer().addGenerationRule(modelOutput, PythonForecastModel.class);
		// The original port passes the input metadata through, while the model port advertises a
		// PythonForecastModel.
		getTransformer().addRule(new PassThroughRule(exampleSetInputPort, dataOut, false));

		// Build dynamic port parts from declaration if requested
		if (reloadDeclaration)
			tryReloadDeclaration();
	}

	protected PythonForecaster(OperatorDescription description, String declaration, String definition) throws WrongConfiguredHelperException {
		// The declaration is not reloaded here, because fixed declaration and definition texts are
		// set immediately afterwards.
		this(description, false);
		setImmutable(declaration, definition);
	}

	/**
	 * The adapter builds a helper bound to the outer operator and its example set input port, with
	 * optional indices and mixed value types.
	 */
	private class PythonForecasterTableTimeSeriesHelper extends TableTimeSeriesOperator<ISeries<Double, Double>> {
		PythonForecasterTableTimeSeriesHelper(OperatorDescription description) throws WrongConfiguredHelperException {
			super(description);
		}

		@Override
		public TableTimeSeriesHelper<Operator, ISeries<Double, Double>> getTableTimeSeriesHelper() {
			return tableTimeSeriesHelper;
		}

		@Override
		protected TableTimeSeriesHelper<Operator, ISeries<Double, Double>> initTableTimeSeriesOperator() throws WrongConfiguredHelperException {
			TimeSeriesHelperBuilder<Operator, ISeries<Double, Double>> iSeriesTimeSeriesHelperBuilder = new TimeSeriesHelperBuilder<>((Operator) PythonForecaster.this);
			return iSeriesTimeSeriesHelperBuilder.asInputPortOperator(INPUT_PORT_EXAMPLE_SET)
					.setIndiceHandling(getIndicesHandling())
					.setValuesType(getAllowedValuesType())
					.build();
		}

		@Override
		protected TableTimeSeriesHelper.IndicesHandling getIndicesHandling() {
			return TableTimeSeriesHelper.IndicesHandling.OPTIONAL_INDICES;
		}

		@Override
		protected SeriesBuilder.ValuesType getAllowedValuesType() {
			return SeriesBuilder.ValuesType.MIXED;
		}
	}

	/**
	 * Returns the index attribute in case one is set via parameters, returns an empty string otherwise.
	 *
	 * @return the index attribute in case one is set via parameters, an empty string otherwise
	 * @throws UndefinedParameterError in case indices are not available
	 */
	public String getIndicesParameter() throws UndefinedParameterError{
		// When has_indices is false, an empty string is returned without reading
		// indices_attribute.
		return this.getParameterAsBoolean("has_indices") ? this.getParameterAsString("indices_attribute") : "" ;
	}

	public static Set<String> getStaticParameters() {
		return STATIC_PARAMETERS;
	}

	public static Set<String> getStaticInputPorts() {
		return STATIC_INPUTPORTS;
	}

	public static Set<String> getStaticOutputPorts() {
		return STATIC_OUTPUTPORTS;
	}

	/**
	 * The declaration and script templates are loaded once and serve as the defaults.
	 */
	private static final String DECLARATION_TEMPLATE = ConfigurationTools.loadTextFile("scripts/forecaster_declaration_template.json");

	@Override
	public String getDefaultDeclaration() {
		return DECLARATION_TEMPLATE;
	}

	private static final String SCRIPT_TEMPLATE = ConfigurationTools.loadTextFile("scripts/forecaster_definition_template.py");

	@Override
	public String getDefaultScript() {
		return SCRIPT_TEMPLATE;
	}

	@Override
	public String getType() {
		return TYPE;
	}


	@Override
	public void doWork() throws OperatorException {
		// Reload declaration if dynamic
		try {
			// Reloading first makes the ports match the current declaration before any input is
			// read.
			reloadDeclaration();
		} catch (IOException e) {
			throw new UserError(this, e, "python_scripting.loading_json_failed");
		}

		// Read from input
		tableTimeSeriesHelper.resetHelper();
		tableTimeSeriesHelper.readInputData(tableTimeSeriesHelper.getTableInputPort());
		IOTable data = tableTimeSeriesHelper.getInputIoTable();

		// Deliver as data table
		dataOut.deliver(data);

		// Get columns for IndexSeries
		ISeries<Double, Double> series = tableTimeSeriesHelper.getInputISeriesFromPort();
		Table inputTable = data.getTable();

		// Sort table to have the same order as series in resulting example set
		List<String> columns = inputTable.labels().stream().filter(c -> !c.equals(series.getIndexDimension().getName()) && !c.equals(series.getSeriesNames().get(0))).collect(Collectors.toList());
		columns.add(0, series.getSeriesNames().get(0));
		Table valueTable = inputTable.columns(columns);

		// Handle index column
		Table indexTable;
		// With has_indices set, the input's own index column is used. Otherwise a real column is
		// built from the index dimension's value at each position and named after that dimension.
		if (this.getParameterAsBoolean("has_indices")) {
			// If indexColumn set via param
			indexTable = inputTable.columns(Arrays.asList(series.getIndexDimension().getName()));
		} else {
			// Otherwise get IndexValues from IndexDimension of Series
			IndexDimension<Double> indexDimension = series.getIndexDimension();
			NumericBuffer rBuffer = Buffers.realBuffer(series.getLength());
			for (int i = 0; i < series.getLength(); i++){
				rBuffer.set(i, indexDimension.getIndexValueAsDouble(i));
			}
			Column column = rBuffer.toColumn();
			indexTable = Builders.newTableBuilder(series.getLength()).add(series.getIndexDimension().getName(), column).build(context);
		}

		// Set additional parameters
		BufferedFileObject bufferedFileObject = new BufferedFileObject(compileParametersAsJson(new PythonOperator.ParameterKeyValue(PARAMETER_INDEX_NAME, series.getIndexDimension().getName()), new PythonOperator.ParameterKeyValue(PARAMETER_SERIES_NAME, series.getSeriesNames().get(0))));

		// Compile input ExampleSets
		String script = getTrainingScript();

		// The script receives, in order, the index table, the value table, any dynamic inputs and
		// the parameter file last.
		List<IOObject> inputs = new ArrayList<>(Arrays.asList(BeltConverter.convertSequentially(new IOTable(indexTable)), BeltConverter.convertSequentially(new IOTable(valueTable))));

		// Load script runner
		ScriptRunner scriptRunner = EnvironmentTools.getScriptRunner(this, script, null, false);
		scriptRunner.registerLogger(LogService.getRoot());
		// checkInputTypes returns all inputs including the static example set port; skipping the
		// static count drops it because that data already came through the helper.
		List<IOObject> scriptInputs = checkInputTypes(scriptRunner);

		// Append dynamic inputs
		List<IOObject> additionalInputs = scriptInputs.stream().skip(NUMBER_OF_STATIC_INPUTPORTS).collect(Collectors.toList()); // ATTENTION: Ordering
		checkExampleSet(additionalInputs);
		inputs.addAll(additionalInputs);

		// Append additional params
		inputs.add(bufferedFileObject);
		// Run and collect results
		List<IOObject> results;
		// The port count includes the two static ports; for example, with four output ports the
		// script must return exactly four objects.
		int nPorts = this.getOutputPorts().getNumberOfPorts();
		// The sentinel is given this operator and scriptRunner::cancel, and it is closed when the
		// run ends.
		try (OperatorSentinel.Sentinel sentinel = OperatorSentinel.scheduleSentinel(this, scriptRunner::cancel)) {
			results = scriptRunner.run(inputs, nPorts);
		} catch (OperatorException e) {
			throw e;
		} catch (Exception e) {
			// Checking for a stop first lets a stop request surface as such instead of as a runner
			// error.
			checkForStop();
			throw new UserError(this, e, "python_scripting.python_runner_error");
		}

		// Return match results
		if (results.size() != nPorts) {
			throw new UserError(this, "python_scripting.mismatching_outputs", nPorts, results.size());
		}

		// Create wrapper model
		PythonNativeObject payload;
		ExampleSet definition;
		try {
			// The first two results are used here rather than delivered to the model and original
			// ports.
			payload = (PythonNativeObject) results.get(0);
			definition = (ExampleSet) results.get(1);
			// The native object's backing file is read fully into memory to become the model
			// payload.
			byte[] bytes = Files.readAllBytes(payload.getFile().toPath());

			// Find description in definition
			Attribute attribute = definition.getAttributes().get("description");
			// The description is the first mapped value of the definition's nominal description
			// attribute.
			String descriptionString =	attribute.getMapping().mapIndex(0);
			// The stored script is the plain user script; PythonForecast appends its own
			// forecasting entry point when applied.
			PythonForecast wrapperModel = new PythonForecast(getDeclaration().getName(), descriptionString, getScript(), bytes, this);
			setWrapper(wrapperModel);  // Set wrapper to model
			PythonForecastModel pythonForecastModel = new PythonForecastModel(wrapperModel, series, getIndicesParameter());
			modelOutput.deliver(pythonForecastModel);

		} catch (ClassCastException e) {
			// A wrong type in either of the first two results becomes the invalid training result
			// error.
			throw new UserError(this, e, "python_scripting.invalid_training_result_type");
		} catch (IOException e) {
			throw new UserError(this, e, "python_scripting.failed_to_read_result");
		}

		// Deliver the remaining
		for (int i = NUMBER_OF_STATIC_OUTPUTPORTS; i < nPorts; i++) {
			OutputPort port = this.getOutputPorts().getPortByIndex(i);
			port.deliver(results.get(i));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> paramList;
		paramList = new ArrayList<>();

		// The helper's time-series parameters come first in the list, followed by the parent's
		// script parameters.
		paramList = tableTimeSeriesHelper.getParameterTypes(paramList);
		paramList.addAll(super.getParameterTypes());
		return paramList;
	}

	/**
	 * Returns the training script with the training entry point appended.
	 */
	private String getTrainingScript() throws UndefinedParameterError {
		// Append main method
		return getScript() + ENTRYPOINT;
	}
}

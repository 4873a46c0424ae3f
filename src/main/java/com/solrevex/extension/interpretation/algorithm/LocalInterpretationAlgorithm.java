/*
 * Base class for per-row interpretation of a model's predictions. The full constructor checks the
 * model's kind and whether it predicts numbers or classes, then calls init. init lines the test
 * columns up with the training columns, checks them, and creates one empty weight list per test
 * row. A subclass's calculate fills those lists, and the getters turn them into averaged global
 * weights, a long row/name/importance table, or the test table with a text summary column.
 * applyModelToTable picks how to apply the model from the kind stored by the constructor.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableViewCreator;
import com.solrevex.belt.table.Tables;
import com.solrevex.belt.table.Writers;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.set.ExampleSetUtilities;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public abstract class LocalInterpretationAlgorithm {

	/** Provides multi-threading support to the extension using existing thread pool.
	 */
	protected ConcurrencyContext concurrencyContext;
	/**
	 * Built from concurrencyContext in the constructor and used whenever this class or a subclass
	 * builds a table.
	 */
	protected Context beltContext;
	protected OperatorProgress progress;
	/**
	 * One inner list per test row, in test-table order, each holding attribute name and importance
	 * pairs; init creates the lists empty and calculate fills them.
	 */
	protected List<List<KeyAndValue>> localWeights;
	protected boolean initialized;
	protected AbstractModel model;
	protected IOTablePredictionModel ioTablePredictionModel;
	protected Boolean isIOTablePredictionModel = false;
	/**
	 * Stays true unless the model's label is nominal; when false, subclasses read score columns
	 * instead of prediction columns.
	 */
	protected Boolean isRegression = true;
	/**
	 * The test table exactly as passed to init, before any column reordering; getExplainedTable
	 * and getExplainPredictionsIOObject build their output from it.
	 */
	protected Table storedTestingTable;
	protected List<Column.TypeId> types;
	protected List<String> names;
	/**
	 * Regular test columns in the same order as names, because init reorders the test table when
	 * the labels differ.
	 */
	protected List<Column> testingColumns;
	protected List<Column> trainingColums;
	protected Column predictionColumn;
	/**
	 * Stays null until a subclass sets it; getGlobalWeights adds its annotation only when it is
	 * non-null.
	 */
	protected String predictionName = null;
	/**
	 * Number of sampled rows used per explained row; defaults to 100.
	 */
	protected int localSampleSize = 100;
	/**
	 * Number of entries per row that getExplainedTable writes into its text column.
	 */
	protected int numberOfExplainingAttributes = 3;
	protected Operator executingOperator;
	protected RandomGenerator randomGenerator;
	/**
	 * Name of the metadata column that getExplainedTable adds.
	 */
	public static String INTERPRETATION_COLUMN_NAME = "interpretation";

/**
 * calculates the individual importance values for every test data set entry
 * @param trainingTable
 * @param testingTable
 * @throws OperatorException
 */
	public abstract void calculate(Table trainingTable, Table testingTable) throws OperatorException;

	/**
	 * Sets only the context, progress and operator, so model, tables and weight lists stay null
	 * until init runs.
	 */
	protected LocalInterpretationAlgorithm(ConcurrencyContext concurrencyContext, Operator operator) {
		this.concurrencyContext = concurrencyContext;
		this.beltContext = ContextAdapter.adapt(concurrencyContext);
		this.progress = operator.getProgress();
		this.executingOperator = operator;
		this.initialized = false;
	}

	public LocalInterpretationAlgorithm(ConcurrencyContext concurrencyContext, Operator operator,
			Table trainingTable, Table storedTestingTable, IOObject model) throws OperatorException {
		this(concurrencyContext, operator);
		if (model instanceof AbstractModel) {
			this.model = (AbstractModel) model;
			this.isRegression = BeltUtilities.isRegressionProblem(this.model, this.executingOperator);
		} else if (model instanceof IOTablePredictionModel) {
			this.ioTablePredictionModel = (IOTablePredictionModel)model;
			this.isIOTablePredictionModel = true;
			// A training header with no label column counts as unsupervised and is handled like
			// regression.
			if (this.ioTablePredictionModel.getTrainingHeader().getTable().select().withMetaData(ColumnRole.LABEL).columns().size() == 0) {
				// means the training table is an unsupervised learning problem
				this.isRegression = true;
			} else if (this.ioTablePredictionModel.getTrainingHeader().getTable().select().withMetaData(ColumnRole.LABEL).columns().get(0).type().equals(ColumnType.NOMINAL)) {
				this.isRegression = false;
			} else {
				this.isRegression = true;
			}
		} else {
			throw new OperatorException("Cannot handle Model type: " + model.getClass().getName());
		}
		
		// Must run after the model checks above, because init reads isIOTablePredictionModel to
		// decide whether to compare the table with the model header.
		this.init(trainingTable, storedTestingTable);
	}

	/**
	 * returns an IOObject containing the testing table and the individual importances to be visualized
	 * @return
	 */
	public ExplainPredictionsIOObject getExplainPredictionsIOObject() {
		// Pairs the stored test table with the per-row weights; the weights must already be filled
		// by calculate.
		return new ExplainPredictionsIOObject(
				TableViewCreator.INSTANCE.convertOnWriteView(new IOTable(storedTestingTable), false), localWeights);
	}

	/**
	 * returnes global attributes weight by averaging all local attribute weights
	 * @return
	 */
	public AttributeWeights getGlobalWeights() {
		// Sums each attribute's importance over all rows, keyed by name.
		HashMap<String, Double> globalWeights = new HashMap<>();
		for (int exampleIndex = 0; exampleIndex < localWeights.size(); exampleIndex++) {
			for (KeyAndValue kv : localWeights.get(exampleIndex)) {
				String name = kv.getKey();
				double sum;
				if (globalWeights.containsKey(name)) {
					sum = globalWeights.get(name);
				} else {
					sum = 0;
				}
				sum += kv.getValue();
				globalWeights.put(kv.getKey(), sum);
			}
		}
		AttributeWeights weights = new AttributeWeights();
		for (String key : globalWeights.keySet()) {
			// Divides by the number of rows, not by how many rows contain the name: weights 0.4
			// and 0.2 in two of four rows give 0.6 / 4 = 0.15. With no rows the map is empty and
			// nothing is divided.
			weights.setWeight(key, globalWeights.get(key) / localWeights.size());
		}

		if (predictionName != null) {
			weights.getAnnotations().put("Prediction Column: ", predictionName);
		}

		return weights;
	}

	/**
	 * returns table with attributes and their weights per row
	 * @return
	 */
	public IOTable getInterpretationDetails() {
		// Long format: one output row per row and attribute pair, with the zero-based row index
		// first.
		List<String> names = Arrays.asList("Row No", "Name", "Importance");
		List<Column.TypeId> types = Arrays.asList(Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL, Column.TypeId.REAL);
		MixedRowWriter mrw = Writers.mixedRowWriter(names, types, false);
		for (int rowId = 0; rowId < localWeights.size(); rowId++) {
			for (int attributeId = 0; attributeId < localWeights.get(rowId).size(); attributeId++) {
				// Advances before writing, so every pair gets its own output row.
				mrw.move();
				KeyAndValue keyAndValue = localWeights.get(rowId).get(attributeId);
				mrw.set(0, rowId);
				mrw.set(1, keyAndValue.getKey());
				mrw.set(2, localWeights.get(rowId).get(attributeId).getValue());
			}
		}
		return new IOTable(mrw.create());
	}

	/**
	 * returns table with regular and individual attributes
	 * @return
	 */
	public IOTable getExplainedTable() {
		NominalBuffer interpretationBuffer = Buffers.nominalBuffer(localWeights.size());

		for (int rowId = 0; rowId < localWeights.size(); rowId++) {
			StringBuilder interpretationString = new StringBuilder();
			List<KeyAndValue> importancesList = localWeights.get(rowId);
			// Sorts the stored list in place using KeyAndValue's ordering, so later calls see the
			// weights in this order.
			Collections.sort(importancesList);
			// Writes at most three decimals, so 0.12345 becomes "0.123".
			DecimalFormat df = new DecimalFormat("#.###");
			// The min handles rows with fewer entries: a limit of 3 with 2 entries writes 2, each
			// followed by "; ".
			for (int i = 0; i < Math.min(numberOfExplainingAttributes, importancesList.size()); i++) {
				KeyAndValue kv = importancesList.get(i);
				interpretationString.append(kv.getKey() + ": " + df.format(kv.getValue()) + "; ");
			}
			interpretationBuffer.set(rowId, interpretationString.toString());
		}
		// table with all columns of storedTestingTable, plus the columns "interpretation" and "Interpreted Column"
		return new IOTable(Builders.newTableBuilder(storedTestingTable)
				.add(INTERPRETATION_COLUMN_NAME, interpretationBuffer.toColumn())
				.addMetaData(INTERPRETATION_COLUMN_NAME, ColumnRole.METADATA)
				.addNominal("Interpreted Column", (i) -> predictionName)
				.addMetaData("Interpreted Column", ColumnRole.METADATA)
				.build(beltContext));
	}


	/**
	 * initializes variables, checks data and model
	 * @param trainingTable
	 * @param testTable
	 * @throws OperatorException
	 */
	public void init(Table trainingTable, Table testTable) throws OperatorException {
		// Stored before any reordering, so output tables keep the caller's column order.
		this.storedTestingTable =  testTable;
		// Name/Type all known and adapt by-name
		ColumnSelector regularTrainingColumns =
				BeltTools.selectRegularColumns(trainingTable);
		ColumnSelector regularTestingColumns =
				BeltTools.selectRegularColumns(testTable);

		this.trainingColums = regularTrainingColumns.columns();
		this.names = regularTrainingColumns.labels();

		// make sure names and columns match
		if (!names.equals(regularTestingColumns.labels())) {
			// Runs when the regular labels differ in name or order; the test columns are reordered
			// to match the training table, and dictionaries stay as they are.
			testTable = Tables.adapt(testTable,
					trainingTable,
					Tables.ColumnHandling.REORDER,
					Tables.DictionaryHandling.UNCHANGED);

			// Selects again because testTable now refers to the adapted table.
			regularTestingColumns = BeltTools.selectRegularColumns(testTable);
		}

		this.testingColumns = regularTestingColumns.columns();


		// Only an AbstractModel is compared against its header here; for the other model kind the
		// constructor has already read its training header.
		if (!isIOTablePredictionModel) {
			// check model
			BeltUtilities.compareTableToHeader(trainingTable, this.model, ExampleSetUtilities.SetsCompareOption.EQUAL,
					ExampleSetUtilities.TypesCompareOption.ALLOW_SAME_PARENTS,
					this.executingOperator);
		}

		// check test and training table
		BeltUtilities.compareTables(trainingTable, testTable, ExampleSetUtilities.SetsCompareOption.ALLOW_SUPERSET,
				ExampleSetUtilities.TypesCompareOption.ALLOW_SUPERTYPES,
				this.executingOperator);

		// Type ids listed in training column order, matching names one for one.
		this.types = trainingColums.stream().map(col -> col.type().id())
				.collect(Collectors.toList());

		// The capacity is only a size hint; the loop below makes the list size equal the test
		// table height.
		this.localWeights = new ArrayList<>(trainingTable.height());
		for (int k = 0; k < testTable.height(); k++) {
			// Each row's list starts empty, with room for one entry per regular attribute.
			this.localWeights.add(new ArrayList<KeyAndValue>(names.size()));
		}
	}

	/**
	 * applies the model to the table
	 * @param table
	 * @param context
	 * @return
	 * @throws OperatorException
	 */
	protected Table applyModelToTable(Table table, ConcurrencyContext context) throws OperatorException {
		if (this.isIOTablePredictionModel) {
			// The other model kind is applied through an IOTable wrapper and reports to the
			// executing operator.
			return this.ioTablePredictionModel.apply(new IOTable(table), this.executingOperator).getTable();
		}
		return BeltUtilities.applyModelToTable(this.model, table, context);
	}

	/**
	 * The base class declares no parameters of its own.
	 */
	public static List<ParameterType> getListOfParameters() {
		return new ArrayList<>();
	}

	protected boolean isInitialized() {
		return initialized;
	}

	public abstract void checkCapability(Operator executingOperator, AbstractModel model, Table table) throws UserError;

	public abstract String getName();

	public int getLocalSampleSize() {
		return this.localSampleSize;
	}

	public void setLocalSampleSize(int localSampleSize) {
		this.localSampleSize = localSampleSize;
	}

	public int getNumberOfExplainingAttributes() {
		return this.numberOfExplainingAttributes;
	}

	public void setNumberOfExplainingAttributes(int numberOfExplainingAttributes) {
		this.numberOfExplainingAttributes = numberOfExplainingAttributes;
	}
	
	public RandomGenerator getRandomGenerator() {
		return this.randomGenerator;
	}
	
	public void setRandomGenerator(RandomGenerator randomGenerator) {
		this.randomGenerator = randomGenerator;
	}

}

package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Writers;
import com.solrevex.belt.transform.RowTransformer;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.utility.PermutationHelper;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Calculates the Shapley values for every test data set entry
 *
 */
public class Shapley extends LocalInterpretationAlgorithm{

	/**
	 * Only declared here; getListOfParameters returns no parameter that uses it.
	 */
	public static final String PARAMETER_NUMBER_OF_PERMUTATIONS = "permutations";

	public IOObjectCollection<IOTable> intermediateTables = new IOObjectCollection<>();


	protected Shapley(ConcurrencyContext concurrencyContext, Operator operator) {
		super(concurrencyContext, operator);
	}

	public Shapley(ConcurrencyContext concurrencyContext, Operator operator, Table trainingTable,
			Table storedTestingTable, IOObject model) throws OperatorException {
		super(concurrencyContext, operator, trainingTable, storedTestingTable, model);
	}

	@Override
	public void calculate(Table trainingTable, Table testTable) throws OperatorException {

		// One progress step per explained column; the rows of each column run inside that step.
		progress.setTotal(testingColumns.size());
		// Column-major order: every row's list gets one entry per numeric-prediction column,
		// appended in column order.
		for (int columnOfInterest = 0; columnOfInterest < testingColumns.size(); columnOfInterest++) {
			// contains the original row, which is replaced iteratively by the repetitions of each row in the testing table
			MixedRowReader originalRowReader = Readers.mixedRowReader(testingColumns);
			// Index into localWeights; it matches the testing row position because the reader
			// starts at row 0 for every column.
			int rowCounter = 0;
			progress.step();
			while (originalRowReader.hasRemaining()) {			
				executingOperator.checkForStop();
				originalRowReader.move();
				// contains the training table + row of interest repeated //
				MixedRowWriter allPermutatedWriter = Writers.mixedRowWriter(names, types, localSampleSize, false);
				// Draws localSampleSize training rows to supply the replaced attribute values.
				MixedRowReader permutatedReader = PermutationHelper.getBootstrapedTable(trainingTable, names, localSampleSize, randomGenerator, beltContext);
				// replaces attributes of the repeated rows with random values from rows of the training table
				Table allPermutatedTable = permutateAttributes(trainingTable, permutatedReader, allPermutatedWriter, originalRowReader, columnOfInterest);
				// sets the column of interest in every repeated row back to the value of the original row
				Table permutatedTable = setColumnOfInterestToOriginal(allPermutatedTable, originalRowReader, columnOfInterest);
				
				// Both tables differ only in the column of interest. The first has the sampled
				// value there, the second the original value.
				Table allPermutatedPredictiotable = applyModelToTable(allPermutatedTable, concurrencyContext);
				Table permutatedPredictiotable = applyModelToTable(permutatedTable, concurrencyContext);
				
				Column permutatedResults;
				// Classification uses the first confidence (score) column; regression uses the
				// prediction column.
				if (this.isRegression) {
					predictionColumn = allPermutatedPredictiotable.select().
							withMetaData(ColumnRole.PREDICTION).columns().get(0);
					predictionName = allPermutatedPredictiotable.select().
							withMetaData(ColumnRole.PREDICTION).labels().get(0);
					permutatedResults = permutatedPredictiotable.select().
							withMetaData(ColumnRole.PREDICTION).columns().get(0);
				} else {
					if (allPermutatedPredictiotable.select().
							withMetaData(ColumnRole.SCORE).labels().size() == 0) {
						throw new UserError(executingOperator, "interpretation.schema.no_confidence_found");
					}
					predictionColumn = allPermutatedPredictiotable.select().
							withMetaData(ColumnRole.SCORE).columns().get(0);
					predictionName = allPermutatedPredictiotable.select().
							withMetaData(ColumnRole.SCORE).labels().get(0);
					permutatedResults = permutatedPredictiotable.select().
							withMetaData(ColumnRole.SCORE).columns().get(0);
				}

				// ensure that the prediction column is numeric
				if (predictionColumn.type().category() == Column.Category.NUMERIC) {
					// Sums prediction(original value) minus prediction(sampled value) over all
					// sampled rows, then divides by localSampleSize. A sum of 5.0 over 100 rows
					// gives 0.05. A non-numeric result adds no entry for this row and column.
					double localInterpretation = new RowTransformer(Arrays.asList(predictionColumn, permutatedResults)).reduceNumeric(
							() -> new double[1],
							(container, row) -> container[0] += row.get(1) - row.get(0),
							(container1, container2) -> container1[0] += container2[0],
							beltContext
							)[0];

					// average of differences
					localInterpretation /= localSampleSize;

					// add to list with individual shapley values per attribute and for every example of interest
					localWeights.get(rowCounter).add(new KeyAndValue(
							names.get(columnOfInterest),	localInterpretation,	false, true));
				}
				rowCounter++;
			}
		}	
	}

	/**
	 * 
	 * @param columnOfInterest
	 * @return a randomly chosen subset of feature indices that always contains the index of the column that has to be explained
	 */
	private Set<Integer> getRandomColumnIndices(int columnOfInterest) {
		// Each sampled row replaces a random subset of columns, taken from the training row, and
		// keeps the original values elsewhere.
		int columnsToDraw = randomGenerator.nextIntInRange(1, trainingColums.size());
		Set<Integer> results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
		// Redraws until the column of interest is in the subset, so its value always comes from
		// the training sample.
		while (!results.contains(columnOfInterest)) {
			results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
		}
		results.add(columnOfInterest);
		return results;
	}

	// replaces attributes of the repeated rows with random values from rows of the training table //
	private Table permutateAttributes(Table trainingTable, MixedRowReader permutatedReader,
			MixedRowWriter allPermutatedWriter, MixedRowReader originalRowReader, int columnOfInterest) {
		while (permutatedReader.hasRemaining()) {
			permutatedReader.move();
			// Draws a new subset for every sampled row.
			Set<Integer> columnIndices = getRandomColumnIndices(columnOfInterest);
			allPermutatedWriter.move();
			// Numeric columns are copied as doubles and all others as objects, matching how the
			// writer stores each type.
			for (int col = 0; col < originalRowReader.width(); col++) {
				if(columnIndices.contains(col)) {
					if(trainingTable.column(col).type().category() == Column.Category.NUMERIC) {
						allPermutatedWriter.set(col, permutatedReader.getNumeric(col));
					} else {
						allPermutatedWriter.set(col, permutatedReader.getObject(col));
					}
				} else {
					if(trainingTable.column(col).type().category() == Column.Category.NUMERIC) {
						allPermutatedWriter.set(col, originalRowReader.getNumeric(col));
					} else {
						allPermutatedWriter.set(col, originalRowReader.getObject(col));
					}
				}
			}
		}
		return allPermutatedWriter.create();
	}

	// sets the column of interest in every row back to the value of the original row //
	private Table setColumnOfInterestToOriginal(Table allPermutatedTable, MixedRowReader originalRowReader,
			int columnOfInterest) throws UserError {
		// Copies the sampled table and changes only the column of interest, so every other cell
		// matches the first table.
		TableBuilder tableBuilder = Builders.newTableBuilder(allPermutatedTable);
		String currentColumn = names.get(columnOfInterest);

		// The original value is read once from the current testing row and written into every row.
		switch (types.get(columnOfInterest)) {
		case REAL:
			double realValue = originalRowReader.getNumeric(columnOfInterest);
			tableBuilder.replaceReal(currentColumn, (i) -> {return realValue;});
			break;
		case INTEGER_53_BIT:
			double intValue = originalRowReader.getNumeric(columnOfInterest);
			tableBuilder.replaceInt53Bit(currentColumn, (i) -> {return intValue;});
			break;
		case NOMINAL:
			String nominalValue = originalRowReader.getObject(columnOfInterest, String.class);
			// Only one distinct value is written, so the dictionary needs one entry.
			tableBuilder.replaceNominal(currentColumn, (i) -> {return nominalValue;}, 1);
			break;
		// Column types other than real, integer and nominal cannot be restored and stop the
		// calculation.
		default:
			throw new UserError(null,
					"not.handled.type",
					names.get(columnOfInterest), types.get(columnOfInterest));
		}

		return tableBuilder.build(beltContext);
	}

	public static List<ParameterType> getListOfParameters() {
		return new ArrayList<ParameterType>();
	}

	@Override
	public String getName() {
		return "Shapley";
	}

	@Override
	public void checkCapability(Operator executingOperator, AbstractModel model, Table table) throws UserError {
	}
}

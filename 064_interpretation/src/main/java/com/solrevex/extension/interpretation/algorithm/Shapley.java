/*
 * Estimates, for every test row and every column, how much that column's value moves the model
 * output, using a sampling approach in the style of Shapley values. For each column of interest
 * and each test row, it builds a sample of hybrid rows: some columns come from bootstrapped
 * training rows and the rest from the test row, and the column of interest is always among the
 * drawn ones. A second copy of that sample then has the column of interest reset to the test row's
 * value. The model scores both copies, and the mean difference between the two outputs is stored
 * in localWeights for that row.
 */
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
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.interpretation.utility.PermutationHelper;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Shapley extends LocalInterpretationAlgorithm {


	public static final String PARAMETER_NUMBER_OF_PERMUTATIONS = "permutations";

	public IOObjectCollection<IOTable> intermediateTables = new IOObjectCollection<IOTable>();

	protected Shapley(ConcurrencyContext concurrencyContext, Operator operator) {
		super(concurrencyContext, operator);
	}

	public Shapley(ConcurrencyContext concurrencyContext, Operator operator, Table trainingTable, Table testingTable, AbstractModel model) throws OperatorException {
		super(concurrencyContext, operator, trainingTable, testingTable, model);
	}

	@Override
	public void calculate(Table trainingTable, Table testTable) throws OperatorException {
		// Progress is counted per column of interest, not per row, so each step covers a full pass
		// over the test rows.
		progress.setTotal(testingColumns.size());

		for (int columnOfInterest = 0; columnOfInterest < testingColumns.size(); columnOfInterest++) {

			// A fresh reader is created for each column of interest so that every pass starts
			// again at the first test row.
			MixedRowReader originalRowReader = Readers.mixedRowReader(testingColumns);
			// Counts test rows in reader order and selects the matching entry of localWeights, so
			// that list must hold one entry per test row.
			int rowCounter = 0;
			progress.step();
			while (originalRowReader.hasRemaining()) {
				originalRowReader.move();
				// A new writer is created for each test row, because its table is consumed by
				// create() inside permutateAttributes.
				MixedRowWriter allPermutatedWriter = Writers.mixedRowWriter(names, types, localSampleSize, false);
				// A new bootstrap sample is drawn for every test row, so the background rows
				// differ between rows and between columns.
				MixedRowReader permutatedReader = PermutationHelper.getBootstrapedTable(trainingTable, names, localSampleSize, randomGenerator, beltContext);
				Table allPermutatedTable = permutateAttributes(trainingTable, permutatedReader, allPermutatedWriter, originalRowReader, columnOfInterest);
				// The second table differs from the first only in the column of interest, so any
				// difference between their outputs comes from that column alone.
				Table permutatedTable = setColumnOfInterestToOriginal(allPermutatedTable, originalRowReader, columnOfInterest);

				Table allPermutatedPredictiotable = BeltUtilities.applyModelToTable(model, allPermutatedTable, concurrencyContext);
				Table permutatedPredictiotable = BeltUtilities.applyModelToTable(model, permutatedTable, concurrencyContext);

				Column permutatedResults;
				// Regression models are compared on their PREDICTION column. Otherwise the first
				// SCORE column is used, so for a two-class model the difference is measured on a
				// single class confidence.
				if(BeltUtilities.isRegressionProblem(model, executingOperator)) {
					predictionColumn = allPermutatedPredictiotable.select().withMetaData(ColumnRole.PREDICTION).columns().get(0);
					predictionName = allPermutatedPredictiotable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
					permutatedResults = permutatedPredictiotable.select().withMetaData(ColumnRole.PREDICTION).columns().get(0);
				} else {
					predictionColumn = allPermutatedPredictiotable.select().withMetaData(ColumnRole.SCORE).columns().get(0);
					predictionName = allPermutatedPredictiotable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
					permutatedResults = permutatedPredictiotable.select().withMetaData(ColumnRole.SCORE).columns().get(0);
				}


				// Outputs that are not numeric add no weight for this row and column, but
				// rowCounter still advances, which keeps later rows aligned.
				if(predictionColumn.type().category() == Column.Category.NUMERIC) {
					// Sums, over the sample rows, the output with the test row's value minus the
					// output with the drawn value.
					double localInterpretation = (double)new RowTransformer(
							Arrays.asList(predictionColumn, permutatedResults))
							.reduceNumeric(
									() -> new double[1],
									(container, row) -> container[0] += (row.get(1) - row.get(0)),
									(container1, container2) -> container1[0] += container2[0],
									beltContext)[0];
					// Turns the sum into a mean over the sample. For example, a sum of 5.0 over
					// 100 sample rows gives 0.05.
					localInterpretation = localInterpretation / (double)localSampleSize;
					// Each column of interest appends one entry per row, so after all passes a
					// row's list holds one weight per column with a numeric output.
					localWeights.get(rowCounter).add(new KeyAndValue(names.get(columnOfInterest), localInterpretation, false, true));
				}
				rowCounter++;
			}
		}

	}

	/** This method returns a random number of column indices which always contains columnOfInterest */
	private Set<Integer> getRandomColumnIndices(int columnOfInterest) {

		// The subset size is drawn again for each sample row, so the number of columns replaced
		// from the training row varies from row to row.
		int columnsToDraw = randomGenerator.nextIntInRange(1, trainingColums.size());

		Set<Integer> results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);

		// Sets are redrawn at the same size until one includes the column of interest. The
		// expected number of draws grows as columnsToDraw shrinks relative to the column count.
		while(!results.contains(columnOfInterest)) {
			results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
		}
		results.add(columnOfInterest);
		return results;
	}

	private Table permutateAttributes(Table trainingTable, MixedRowReader permutatedReader, MixedRowWriter allPermutatedWriter, MixedRowReader originalRowReader, int columnOfInterest) {

		while (permutatedReader.hasRemaining()) {
			permutatedReader.move();
			// Every sample row gets its own random column subset, which mixes many different
			// coalitions into one sample.
			Set<Integer> columnIndices = getRandomColumnIndices(columnOfInterest);
			allPermutatedWriter.move();
			// Column indices are shared across the test reader, the bootstrap reader, the writer
			// and trainingTable, so all of them must list the same columns in the same order.
			for (int col = 0; col < originalRowReader.width(); col++) {
				if (columnIndices.contains(col)) {
					// The training column's category decides whether a numeric or an object
					// accessor is used. The test and bootstrap readers are assumed to hold the
					// same category at that index.
					if (trainingTable.column(col).type().category() == Column.Category.NUMERIC) {
						allPermutatedWriter.set(col, permutatedReader.getNumeric(col));
					} else {
						allPermutatedWriter.set(col, permutatedReader.getObject(col));
					}
				} else {
					if (trainingTable.column(col).type().category() == Column.Category.NUMERIC) {
						allPermutatedWriter.set(col, originalRowReader.getNumeric(col));
					} else {
						allPermutatedWriter.set(col, originalRowReader.getObject(col));
					}
				}
			}
		}
		// The table has one row per bootstrap row read, which should match the localSampleSize
		// rows the writer was sized for.
		return allPermutatedWriter.create();
	}

	/**
	 * Builds a copy of the hybrid table in which the column of interest holds the current test
	 * row's value in every row. The test reader is only read here, never moved.
	 */
	private Table setColumnOfInterestToOriginal(Table allPermutatedTable, MixedRowReader originalRowReader, int columnOfInterest) throws UserError {
		TableBuilder tableBuilder = Builders.newTableBuilder(allPermutatedTable);
		String currentColumn = names.get(columnOfInterest);
		// Only real, 53-bit integer and nominal columns can be replaced. Any other type in the
		// column of interest stops the calculation with a UserError.
		switch (types.get(columnOfInterest)) {

			case REAL: {
				double numeric = originalRowReader.getNumeric(columnOfInterest);
				tableBuilder.replaceReal(currentColumn, i -> numeric);
				break;
			}
			case INTEGER_53_BIT: {
				double numeric = originalRowReader.getNumeric(columnOfInterest);
				tableBuilder.replaceInt53Bit(currentColumn, i -> numeric);
				break;
			}
			case NOMINAL: {
				String nominal = (String) originalRowReader.getObject(columnOfInterest, String.class);
				tableBuilder.replaceNominal(currentColumn, i -> nominal, 1);
				break;
			}
			default:
				throw new UserError(null, "not.handled.type", names.get(columnOfInterest), types.get(columnOfInterest));
		}
		return tableBuilder.build(beltContext);
	}

/**
 * Returns an empty list, so the operator registers no parameters that depend on Shapley being
 * chosen.
 */
public static List<ParameterType> getListOfParameters() {
	List<ParameterType> types = new ArrayList<ParameterType>();
	return types;
}

	@Override
	public String getName() {
		return "Shapley";
	}



	/**
	 * Performs no checks, so any model and table reach calculate unfiltered.
	 */
	@Override
	public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {
	}

}

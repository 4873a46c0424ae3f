/*
 * Explains each test row by perturbing it with rows bootstrapped from the training data and
 * regressing the change in prediction on which columns were swapped. calculate first makes sure
 * the test table has predictions, then picks the prediction column for regression or the first
 * score column otherwise. For every test row, permutateAttributes builds a perturbed sample and a
 * parallel 0/1 table marking the replaced columns. The model scores the sample, and a GLM fitted
 * on the indicators against the prediction delta gives one weight per attribute for that row.
 */
package com.solrevex.extension.interpretation.algorithm;

import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.example.AttributeWeights;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.interpretation.utility.PermutationHelper;
import com.solrevex.extension.interpretation.utility.weightprovider.GLMWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.WeightProvider;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * implementation of the kernel shap algorithm
 *
 */
public class KernelSHAP extends LocalInterpretationAlgorithm {

	/**
	 * Name of the target column in the scoring table that the GLM weight provider is fitted
	 * against.
	 */
	private String DELTA_NAME = "delta";

	public KernelSHAP(ConcurrencyContext context, Operator operator, Table trainingTable, Table testingTable,
					  AbstractModel model) throws OperatorException {
		super(context, operator, trainingTable, testingTable, model);

	}

	@Override
	public void calculate(Table trainingTable, Table testTable) throws OperatorException {
		// One progress step is taken per test row in the loop below.
		progress.setTotal(testTable.height());
		// The model is applied only when no prediction column exists, so predictions already on
		// the table are reused.
		if(testTable.select().withMetaData(ColumnRole.PREDICTION).columns().size() == 0) {
			testTable = BeltUtilities.applyModelToTable(model, testTable, concurrencyContext);
		}
		if(BeltUtilities.isRegressionProblem(model, executingOperator)) {
			predictionColumn = testTable.select().withMetaData(ColumnRole.PREDICTION).columns().get(0);
			predictionName =  testTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
		} else {
			predictionColumn = testTable.select().withMetaData(ColumnRole.SCORE).columns().get(0);
			predictionName = testTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
		}

		// Both readers advance together, so row n of the test columns lines up with row n of the
		// prediction column.
		MixedRowReader originalRowReader = Readers.mixedRowReader(testingColumns);
		MixedRowReader predictionReader = Readers.mixedRowReader(Arrays.asList(predictionColumn));
		while(originalRowReader.hasRemaining()) {
			progress.step();
			originalRowReader.move();
			predictionReader.move();
			double originalPrediction = predictionReader.getNumeric(0);
			// A fresh bootstrap sample is drawn for every test row, sized by localSampleSize; it
			// supplies the replacement values.
			MixedRowReader bootstrappedTrainingTableReader = PermutationHelper.getBootstrapedTable(trainingTable,names, localSampleSize, randomGenerator, beltContext);
			List<String> permutationNames = new ArrayList<>(names);
			// Every indicator column is REAL because it only ever holds 0.0 or 1.0.
			List<Column.TypeId> indexTypes = permutationNames.stream().map(x -> Column.TypeId.REAL).collect(Collectors.toList());
			MixedRowWriter permutationIndexWriter = Writers.mixedRowWriter(permutationNames, indexTypes, false);
			MixedRowWriter permutatedWriter = Writers.mixedRowWriter(names, types, localSampleSize, false);
			permutateAttributes(originalRowReader, bootstrappedTrainingTableReader, permutatedWriter, permutationIndexWriter);

			// The perturbed rows are scored with the same model, so their prediction column has
			// the name stored in predictionName.
			Table appliedTable = BeltUtilities.applyModelToTable(model, permutatedWriter.create(), concurrencyContext);
			Table permutatedIndexTable = permutationIndexWriter.create();

			// The unperturbed prediction minus the perturbed one, so 0.9 against 0.7 gives 0.2.
			NumericBuffer deltaBuffer = appliedTable.transform(predictionName).applyNumericToReal(v -> originalPrediction - v, beltContext);
			// The delta column is first added with zeros and then replaced by the delta buffer, so
			// scoringTable holds the 0/1 indicators plus the delta target.
			Table scoringTable = Builders.newTableBuilder(permutatedIndexTable)
					.addReal(DELTA_NAME, v -> 0.0)
					.replace(DELTA_NAME, deltaBuffer.toColumn())
					.build(beltContext);
			WeightProvider weightProvider= new GLMWeightProvider();
			AttributeWeights dtWeights  = weightProvider.calculate(scoringTable, DELTA_NAME);
			// The weights are stored under the current test row's position, so localWeights must
			// hold one list per test row.
			for(String name: dtWeights.getAttributeNames()) {
				localWeights.get(originalRowReader.position()).add(new KeyAndValue(name, dtWeights.getWeight(name), false, false));
			}
		}
	}

	/**
	 * Fills one perturbed row per bootstrapped row. A column marked for change takes the bootstrap
	 * value and gets indicator 1.0; every other column keeps the test row's value and gets 0.0.
	 * The test reader is not moved here, so each sample row is built around the same test row.
	 */
	private void permutateAttributes(MixedRowReader originalreader, MixedRowReader bootstrappedTrainingTableReader, MixedRowWriter permutationWriter,
									 MixedRowWriter permutationIndexWriter) {
		while(bootstrappedTrainingTableReader.hasRemaining()) {
			int columnIndex = 0;
			permutationIndexWriter.move();
			bootstrappedTrainingTableReader.move();
			permutationWriter.move();
			// A new random column subset is drawn for each sample row, so rows in one sample
			// differ in which columns they replace.
			Set<Integer> columnsToBeChanged = getRandomColumnIndices();
			while(columnIndex < names.size()) {
				MixedRowReader readerToUse = null;
				if(columnsToBeChanged.contains(columnIndex)) {
					readerToUse = bootstrappedTrainingTableReader;
					permutationIndexWriter.set(columnIndex, 1.0);
				}else{
					readerToUse = originalreader;
					permutationIndexWriter.set(columnIndex, 0.0);
				}
				// Only REAL and INTEGER_53_BIT are written as numbers. Every other column is read
				// as an object and written as that object.
				if(types.get(columnIndex).equals(Column.TypeId.REAL) || types.get(columnIndex).equals(Column.TypeId.INTEGER_53_BIT)) {
					permutationWriter.set(columnIndex, readerToUse.getNumeric(columnIndex));
				} else {
					permutationWriter.set(columnIndex, readerToUse.getObject(columnIndex));
				}
				columnIndex++;
			}
		}
	}



	/**
	 * Draws a count from the range 1 to one less than the training column count, then asks the
	 * generator for that many column indices between 0 and the column count.
	 */
	private Set<Integer> getRandomColumnIndices() {
		int columnsToDraw = randomGenerator.nextIntInRange(1, trainingColums.size() - 1);
		Set<Integer> results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
		return results;
	}

	/**
	 * No capability check is done, so every model and table is accepted here.
	 */
	@Override
	public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {

	}

	@Override
	public String getName() {
		return "KernelSHAP";
	}

}

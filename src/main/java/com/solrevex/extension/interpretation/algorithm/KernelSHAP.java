/*
 * Explains each testing row by sampling coalitions: for every row it builds localSampleSize
 * perturbed copies in which a random subset of attributes takes values from bootstrapped training
 * rows. It scores them with the model and fits a linear model of the prediction change on 0/1
 * indicators of which attributes were replaced. calculate drives the per-row loop and records the
 * fitted coefficients in localWeights; permutateAttributes writes perturbed rows and indicator
 * rows in lockstep, and getRandomColumnIndices picks the replaced columns. The random generator is
 * used throughout, so it must be set before calculate.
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
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class KernelSHAP extends LocalInterpretationAlgorithm {

    /**
     * Name of the response column holding prediction differences in the table passed to the weight
     * provider.
     */
    private String DELTA_NAME = "delta";

    public KernelSHAP(ConcurrencyContext context, Operator operator, Table trainingTable, Table testingTable, IOObject model) throws OperatorException {
        super(context, operator, trainingTable, testingTable, model);
    }

    @Override
    public void calculate(Table trainingTable, Table testTable) throws OperatorException {

        // One progress step per testing row.
        progress.setTotal(testTable.height());

        // Scores the test table only when it has no prediction column, so the prediction or score
        // columns read below exist.
        if (testTable.select().withMetaData(ColumnRole.PREDICTION).columns().size() == 0) {
            testTable = applyModelToTable(testTable, concurrencyContext);
        }

        // Regression explains the first prediction column; otherwise the first score column is
        // explained.
        if (isRegression) {
            predictionColumn = testTable.select().withMetaData(ColumnRole.PREDICTION).columns().get(0);
            predictionName = testTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
        } else {
            predictionColumn = testTable.select().withMetaData(ColumnRole.SCORE).columns().get(0);
            predictionName = testTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
        }

        // The row reader walks the regular testing columns aligned by init and the prediction
        // reader walks the chosen column; both move once per iteration, so they stay on the same
        // row.
        MixedRowReader originalRowReader = Readers.mixedRowReader(testingColumns);
        MixedRowReader predictionReader = Readers.mixedRowReader(Arrays.asList(predictionColumn));

        while (originalRowReader.hasRemaining()) {
            progress.step();

            originalRowReader.move();

            predictionReader.move();
            double originalPrediction = predictionReader.getNumeric(0);

            // A fresh bootstrap of localSampleSize training rows is drawn for each testing row,
            // restricted to the regular column names.
            MixedRowReader bootstrappedTrainingTableReader = PermutationHelper.getBootstrapedTable(trainingTable, names, localSampleSize, randomGenerator, beltContext);

            List<String> permutationNames = new ArrayList<>(names);
            // Indicator columns are all REAL and carry the attribute names, so the fitted weights
            // come back keyed by attribute.
            List<Column.TypeId> indexTypes = permutationNames.stream().map(x -> Column.TypeId.REAL).collect(Collectors.toList());
            MixedRowWriter permutationIndexWriter = Writers.mixedRowWriter(permutationNames, indexTypes, false);

            // Perturbed rows use the training column names and types so the model can score them
            // like training data.
            MixedRowWriter permutatedWriter = Writers.mixedRowWriter(names, types, localSampleSize, false);

            permutateAttributes(originalRowReader, bootstrappedTrainingTableReader, permutatedWriter, permutationIndexWriter);

            // Scoring adds the prediction column that the delta transform below looks up by
            // predictionName.
            Table appliedTable = applyModelToTable(permutatedWriter.create(), concurrencyContext);
            Table permutatedIndexTable = permutationIndexWriter.create();

            // Delta is the original prediction minus the perturbed one, e.g. 0.8 - 0.5 = 0.3.
            NumericBuffer deltaBuffer = appliedTable.transform(predictionName).applyNumericToReal(v -> originalPrediction - v, beltContext);
            // The zero column only reserves the name; replace then puts the delta values in its
            // place, giving the indicator columns plus delta, one row per perturbed sample.
            Table scoringTable = Builders.newTableBuilder(permutatedIndexTable).addReal(DELTA_NAME, v -> 0.0).replace(DELTA_NAME, deltaBuffer.toColumn()).build(beltContext);

            WeightProvider weightProvider = new GLMWeightProvider();
            // Fits delta against the indicators; each returned weight becomes that attribute's
            // importance for the current testing row, stored at the reader's position.
            AttributeWeights dtWeights = weightProvider.calculate(scoringTable, DELTA_NAME);

            for (String name : dtWeights.getAttributeNames()) {
                localWeights.get(originalRowReader.position()).add(new KeyAndValue(name, dtWeights.getWeight(name), false,  true));
            }
        }
    }

    /**
     * Each bootstrapped row yields one perturbed row and one indicator row, so both writers
     * advance with the bootstrap reader while the original reader stays on the current testing
     * row.
     */
    private void permutateAttributes(MixedRowReader originalreader, MixedRowReader bootstrappedTrainingTableReader, MixedRowWriter permutationWriter, MixedRowWriter permutationIndexWriter) {
        while (bootstrappedTrainingTableReader.hasRemaining()) {
            permutationIndexWriter.move();

            bootstrappedTrainingTableReader.move();
            permutationWriter.move();

            // A new subset per sample: a column in it takes the bootstrapped value with indicator
            // 1, any other keeps the testing row's value with 0; for subset {0, 2} over three
            // columns the indicator row is 1, 0, 1.
            Set<Integer> columnsToBeChanged = getRandomColumnIndices();

            for (int columnIndex = 0; columnIndex < names.size(); columnIndex++) {
                MixedRowReader readerToUse = null;
                if (columnsToBeChanged.contains(columnIndex)) {
                    readerToUse = bootstrappedTrainingTableReader;
                    permutationIndexWriter.set(columnIndex, 1d);
                } else {
                    readerToUse = originalreader;
                    permutationIndexWriter.set(columnIndex, 0d);
                }
                // Columns other than REAL and INTEGER_53_BIT are copied as objects.
                if (!types.get(columnIndex).equals(Column.TypeId.REAL) && !types.get(columnIndex).equals(Column.TypeId.INTEGER_53_BIT)) {
                    permutationWriter.set(columnIndex, readerToUse.getObject(columnIndex));
                } else {
                    permutationWriter.set(columnIndex, readerToUse.getNumeric(columnIndex));
                }
            }
        }
    }

    /**
     * Draws a count from nextIntInRange(1, column count), then a set of that many indices from 0
     * up to the column count; being a Set, the indices are distinct.
     */
    private Set<Integer> getRandomColumnIndices() {
        int columnsToDraw = randomGenerator.nextIntInRange(1, trainingColums.size());
        return randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
    }

    /**
     * No checks are made; every model and table is accepted.
     */
    @Override
    public void checkCapability(Operator callingOperator, AbstractModel model, Table table) throws UserError {

    }

    @Override
    public String getName() {
        return "KernelSHAP";
    }
}

/*
 * Estimates per-row feature importances in the KernelSHAP style. For every test row it mixes that
 * row's values with randomly chosen values taken from bootstrapped training rows, records which
 * columns were swapped, and scores the mixed rows with the model. It then fits a GLM of the
 * prediction change on the swap indicators. calculate drives the work per row, permutateAttributes
 * builds the mixed rows, and getRandomColumnIndices picks the swapped columns. The coefficients go
 * into the inherited localWeights list at the row's position.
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
import com.solrevex.extension.interpretation.utility.PermutationHelper;
import com.solrevex.extension.interpretation.utility.weightprovider.GLMWeightProvider;
import com.solrevex.extension.interpretation.utility.weightprovider.WeightProvider;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This explainer uses a variation of permutations and a complex linear regression.
 */
public class KernelSHAP extends LocalInterpretationAlgorithm {

    /**
     * Name of the target column in the scoring table that the GLM is fitted on.
     */
    private String DELTA_NAME = "delta";
    public KernelSHAP(ConcurrencyContext context, Operator callingOperator, Table trainingTable, Table testingTable, PredictionModel model) throws OperatorException{
        super(context, callingOperator, trainingTable, testingTable, model);
    }




    @Override
    public void calculate(Table trainingTable, Table testTable) throws OperatorException {
        // One progress step is made per test row.
        progress.setTotal(testTable.height());
        // The model is applied first only when the test table has no prediction column, so
        // existing predictions are reused.
        if(testTable.select().withMetaData(ColumnRole.PREDICTION).columns().size() == 0){
            testTable = applyModelToTable(model, testTable);
        }
        // A numerical label is explained through its prediction column. Otherwise the first score
        // (confidence) column is used as the numeric value. predictionName is later used to read
        // the same column from the scored perturbations.
        if(model.getLabel().isNumerical()){
            predictionColumn = testTable.select().withMetaData(ColumnRole.PREDICTION).columns().get(0);
            predictionName = testTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
        }else{
            predictionColumn = testTable.select().withMetaData(ColumnRole.SCORE).columns().get(0);
            predictionName = testTable.select().withMetaData(ColumnRole.SCORE).labels().get(0);
        }

        MixedRowReader originalRowReader = Readers.mixedRowReader(testingColumns);
        // Both readers are moved together in the loop, so each original row stays aligned with its
        // own prediction.
        MixedRowReader predictionReader = Readers.mixedRowReader(Arrays.asList(predictionColumn));


        while (originalRowReader.hasRemaining()){
            progress.step();
            originalRowReader.move();
            predictionReader.move();
            double originalPrediction = predictionReader.getNumeric(0);

            WeightProvider weightProvider;
            AttributeWeights dtWeights;

            // A new bootstrap of localSampleSize training rows is drawn for every test row, so
            // each row gets its own perturbations.
            MixedRowReader bootstrappedTrainingTableReader = PermutationHelper.getBootstrapedTable(trainingTable, names, localSampleSize, randomGenerator, beltContext);
            ArrayList<String> permutationNames = new ArrayList<>(names);
            // Each indicator column is REAL and holds 1.0 where that column was taken from the
            // bootstrap row and 0.0 where the original value was kept.
            List<Column.TypeId> indexTypes = permutationNames.stream().map(x -> Column.TypeId.REAL).collect(Collectors.toList());
            MixedRowWriter permutationIndexWriter = Writers.mixedRowWriter(permutationNames, indexTypes, false);
            MixedRowWriter permutatedWriter = Writers.mixedRowWriter(names, types, localSampleSize, false);
            permutateAttributes(originalRowReader, bootstrappedTrainingTableReader, permutatedWriter, permutationIndexWriter);
            Table appliedTable = applyModelToTable(model,permutatedWriter.create());
            Table permutatedIndexTable = permutationIndexWriter.create();
            // Compute the delta column
            NumericBuffer deltaBuffer = appliedTable.transform(predictionName).applyNumericToReal(v -> originalPrediction - v, beltContext);
            // The delta column is added as a placeholder and then replaced by the computed buffer.
            // For example, an original prediction of 0.8 and a perturbed prediction of 0.5 give a
            // delta of 0.3.
            Table scoringTable = Builders.newTableBuilder(permutatedIndexTable)
                    .addReal(DELTA_NAME, v -> 0.0)
                    .replace(DELTA_NAME, deltaBuffer.toColumn())
                    .build(beltContext);

            // The GLM regresses delta on the indicator columns. Each attribute's weight then
            // measures how much swapping that attribute out shifts the prediction.
            weightProvider = new GLMWeightProvider();
            dtWeights = weightProvider.calculate(scoringTable, DELTA_NAME);
            for(String name : dtWeights.getAttributeNames()){
                // The row's position is used as its index in localWeights, so results line up with
                // the test rows.
                localWeights.get((int) originalRowReader.position()).add(new KeyAndValue(name, dtWeights.getWeight(name), false, false));
            }
        }
    }

    /**
     * Writes one mixed row and one indicator row per bootstrap row. Column i is copied from the
     * bootstrap row when its index was drawn, and from the current original row otherwise. The
     * original reader is not moved here, so every mixed row shares the same test row.
     */
    private void permutateAttributes(MixedRowReader originalreader, MixedRowReader bootstrappedTrainingTableReader, MixedRowWriter permutationWriter, MixedRowWriter permutationIndexWriter) {

        while (bootstrappedTrainingTableReader.hasRemaining()){ // runs exactly localSampleSize times
            permutationIndexWriter.move();
            bootstrappedTrainingTableReader.move();
            permutationWriter.move();
            Set<Integer> columnsToBeChanged = getRandomColumnIndices();
            for(int columnIndex=0;columnIndex<names.size();columnIndex++) {
                MixedRowReader readerToUse = null;
                if(columnsToBeChanged.contains(columnIndex)){
                    readerToUse = bootstrappedTrainingTableReader;
                    // This indicator value records that column i came from the bootstrap row.
                    permutationIndexWriter.set(columnIndex, 1.0);
                }else{
                    readerToUse = originalreader;
                    permutationIndexWriter.set(columnIndex, 0.0);
                }
                // Real and 53-bit integer columns are copied as numbers; all other types are read
                // as objects.
                if(types.get(columnIndex).equals(Column.TypeId.REAL) || types.get(columnIndex).equals(Column.TypeId.INTEGER_53_BIT)) {
                    permutationWriter.set(columnIndex, readerToUse.getNumeric(columnIndex));
                }
                else{
                    permutationWriter.set(columnIndex, readerToUse.getObject(columnIndex));
                }
            }
        }
    }

    private Set<Integer> getRandomColumnIndices() {
        // The number of columns to swap is drawn with bounds 1 and Math.max(2, size - 1). For 5
        // columns the bounds are 1 and 4. For 2 columns the max keeps the upper bound at 2.
        int columnsToDraw = randomGenerator.nextIntInRange(1, Math.max(2, trainingColums.size()-1));
        // Distinct column indices in the range 0 to the column count are drawn, one per column to
        // be swapped.
        Set<Integer> results = randomGenerator.nextIntSetWithRange(0, trainingColums.size(), columnsToDraw);
        return results;
    }

    @Override
    public void checkCapability(Operator callingOperator, PredictionModel model, Table table) throws UserError {

    }

    @Override
    public String getName() {
        return "KernelSHAP";
    }
}

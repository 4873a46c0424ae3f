/*
 * Computes accumulated local effect curves for one numeric attribute of a model's training data
 * and appends them as two columns to a caller-supplied table builder. The attribute's range is cut
 * into bins using either quartile-based or equal-width borders. The rows inside each bin are
 * scored twice, once with the attribute set to the bin's lower border and once to its upper
 * border, and the mean prediction difference is added to a running sum. The accumulated sums are
 * then shifted so their mean is zero and written next to each bin's center value.
 */
package com.solrevex.extension.interpretation.algorithm.univariate_depedency;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.reader.NumericRow;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.extension.interpretation.utility.Binner;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

/**
 * Algorithm for Accumulated Local Effect plots
 */
public class ALE extends GenerateUnivariateInterpretation {

	/**
	 * Chooses quartile-based bin borders when true and equal-width borders otherwise.
	 */
	private final boolean useQuartiles;

	/**
	 * Constructor
	 */
	public ALE(AbstractModel model, Integer bins, boolean useQuartiles, Operator executingOperator, ConcurrencyContext concurrencyContext) {
		super(model, bins, executingOperator, concurrencyContext);
		this.useQuartiles = useQuartiles;
	}

	@Override
	protected void addInterpretation(String label, Table trainingTable, @Nullable String positiveClass, TableBuilder builder) throws OperatorException {
		NumericBuffer averageBuffer = Buffers.realBuffer(this.numberOfBins);
		NumericBuffer valueBuffer = Buffers.realBuffer(this.numberOfBins);
		// Integer columns are rebuilt below with addInt53Bit, so the replaced column keeps the
		// training column's type.
		Boolean isInteger = trainingTable.column(label).type().equals(ColumnType.INTEGER_53_BIT);


		// The full training table is scored here only to find the prediction column's name for
		// regression models; for classification the name is built from the positive class instead.
		Table scoredTable = BeltUtilities.applyModelToTable(model, trainingTable, concurrencyContext);

		String predictionName;
		if (BeltUtilities.isRegressionProblem(model, executingOperator)) {
			predictionName = scoredTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
		} else {
			predictionName = "confidence(" + positiveClass + ")";
		}


		double constant = 0.0;
		double currentAccumulatedValue = 0.0;

		double[] binBoarders;
		// The border array must hold numberOfBins + 1 entries, since bin i spans borders i and i +
		// 1.
		if (useQuartiles) binBoarders = Binner.getQuartileBasedBinBoarders(numberOfBins, trainingTable.column(label));
		else binBoarders = Binner.getEqualWidthBasedBinBoarders(numberOfBins, trainingTable.column(label), beltContext);
		for (int binId = 0; binId < numberOfBins; binId++) {
			double minValue = binBoarders[binId];
			double maxValue = binBoarders[binId + 1];
			double centerValue = minValue + (maxValue - minValue) / 2.0;

			// A row is kept when its attribute value is above the lower border and at most the
			// upper border.
			Table currentTable = trainingTable.filterNumeric(label, value -> value > minValue && value <= maxValue, Workload.MEDIUM, beltContext);
			Table lowerTable, upperTable;

			if (!isInteger) {
				lowerTable = Builders.newTableBuilder(currentTable).remove(label).addReal(label,
						index -> minValue).build(beltContext);
				upperTable = Builders.newTableBuilder(currentTable).remove(label).addReal(label,
						index -> maxValue).build(beltContext);
			} else {
				lowerTable = Builders.newTableBuilder(currentTable).remove(label).addInt53Bit(label,
						index -> minValue).build(beltContext);
				upperTable = Builders.newTableBuilder(currentTable).remove(label).addInt53Bit(label,
						index -> maxValue).build(beltContext);
			}

			Column upperLimitPredictions = BeltUtilities.applyModelToTable(model, upperTable, concurrencyContext).column(predictionName);
			Column lowerLimitPredictions = BeltUtilities.applyModelToTable(model, lowerTable, concurrencyContext).column(predictionName);

			TableBuilder tableBuilder = Builders.newTableBuilder(lowerTable.height());
			tableBuilder.add("lower", lowerLimitPredictions).add("upper", upperLimitPredictions);
			Table pairTable = tableBuilder.build(beltContext);

			// Column 1 is upper and column 0 is lower, following the order of the transform list,
			// so a positive delta means predictions rise across the bin.
			ToDoubleFunction<NumericRow> computeDelta = row -> row.get(1) - row.get(0);
			NumericBuffer buffer = pairTable.transform(Arrays.asList("lower", "upper"))
					.applyNumericToReal(computeDelta, beltContext);

			// For an empty bin this loop does not run, so its delta is 0 and the accumulated value
			// carries over unchanged.
			double avgOfDelta = 0.0;
			for (int i = 0; i < buffer.size(); i++) {
				avgOfDelta += buffer.get(i) / buffer.size();

			}

			currentAccumulatedValue += avgOfDelta;
			averageBuffer.set(binId, currentAccumulatedValue);
			valueBuffer.set(binId, centerValue);

			// constant sums every bin's accumulated value so that their mean can be subtracted
			// below.
			constant += currentAccumulatedValue;
		}

		// center the accumulated effects around zero
		for (int i = 0; i < averageBuffer.size(); i++) {
			// Example: accumulated values 1, 3 and 5 give constant 9 and a mean of 3, so the curve
			// becomes -2, 0 and 2.
			averageBuffer.set(i, averageBuffer.get(i) - constant / numberOfBins);
		}

		builder.add(label, valueBuffer.toColumn());
		builder.add("ALE(" + label + ")", averageBuffer.toColumn());


	}

}

/*
 * Computes a partial dependence curve for one numeric attribute over numberOfBins evenly spaced
 * values. For each value, the whole training table is copied with that attribute fixed to the
 * value and scored by the model, and the mean prediction is stored. The grid values and their
 * means are appended as two columns to the caller's table builder.
 */
package com.solrevex.extension.interpretation.algorithm.univariate_depedency;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.utility.BeltUtilities;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

/**
 * Algorithm for Partial Dependence plots
 */
public class PartialDependency extends GenerateUnivariateInterpretation {

	/**
	 * Constructor
	 */
	public PartialDependency(AbstractModel model, int bins, Operator executingOperator, ConcurrencyContext concurrencyContext) {
		super(model, bins, executingOperator, concurrencyContext);
	}


	@Override
	public void addInterpretation(String label, Table trainingTable, String positiveClass, TableBuilder builder)  throws OperatorException {

		// The seeds Double.MAX_VALUE and -Double.MAX_VALUE are replaced by any real value on the
		// first row.
		double min = trainingTable.transform(label).reduceNumeric(Double.MAX_VALUE, Double::min, this.beltContext);
		double max = trainingTable.transform(label).reduceNumeric(-Double.MAX_VALUE, Double::max, this.beltContext);
		double binWidth =  (max - min) / numberOfBins;

		NumericBuffer averageBuffer = Buffers.realBuffer(this.numberOfBins);
		NumericBuffer valueBuffer = Buffers.realBuffer(this.numberOfBins);
		Boolean isInteger = trainingTable.column(label).type().equals(ColumnType.INTEGER_53_BIT);


		for (int binId = 0; binId < numberOfBins; binId++) {
			// Grid points start at min and step by binWidth, so the maximum itself is not
			// evaluated; with min 0, max 10 and 5 bins the values are 0, 2, 4, 6 and 8.
			double value = min + (binId) * binWidth;
			// For integer attributes the rounded value is used both for scoring and in the output
			// column.
			int intValue = (int) Math.round(value);

			Table binTable;

			if (!isInteger) {
				binTable = Builders.newTableBuilder(trainingTable).remove(label).addReal(label,
						index -> value).build(this.beltContext);
			} else {
				 binTable = Builders.newTableBuilder(trainingTable).remove(label).addInt53Bit(label,
						index -> intValue).build(this.beltContext);
			}

			Table scoredTable = BeltUtilities.applyModelToTable(model, binTable, concurrencyContext);

			String predictionName;
			if (BeltUtilities.isRegressionProblem(model, executingOperator)) {
				predictionName = scoredTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
			} else {
				predictionName = "confidence(" + positiveClass + ")";
			}

			// Sums the prediction or positive-class confidence column and divides by the training
			// row count, which equals the scored table's height because binTable keeps every
			// training row.
			double avg = scoredTable.transform(predictionName).reduceNumeric(0.0, Double::sum, this.beltContext) / trainingTable.height();
			averageBuffer.set(binId, avg);
			valueBuffer.set(binId, isInteger ? intValue : value);
		}


		builder.add(label, valueBuffer.toColumn());
		builder.add("PDP(" + label + ")", averageBuffer.toColumn());
	}
}

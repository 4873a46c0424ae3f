/*
 * Builds a partial dependence curve for one feature. The feature's observed range is split into
 * numberOfBins equal steps. For each step, the feature is overwritten with that value in every
 * row, the model scores the changed table, and the scores are averaged. Regression uses the
 * prediction column, and classification uses the positive class confidence. Two columns, the step
 * values and the averages, go into the builder. That builder has numberOfBins rows, so both
 * buffers share that length.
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

public class PartialDependency extends GenerateUnivariateInterpretation {

	public PartialDependency(AbstractModel model, int bins, Operator executingOperator, ConcurrencyContext concurrencyContext) {
		super(model, bins, executingOperator, concurrencyContext);

	}

	/**
	 * This iterates gradually over the range of the possible features
	 * at each point it computes the average prediction if the new fixed value would be set for all data points
	 * @param label
	 * @param trainingTable
	 * @param builder
	 */
	@Override
	public void addInterpretation(String label, Table trainingTable, String positiveClass, TableBuilder builder) throws OperatorException {
		double min = trainingTable.transform(label).reduceNumeric(Double.MAX_VALUE, Double::min, beltContext);
		double max = trainingTable.transform(label).reduceNumeric(-Double.MAX_VALUE, Double::max, beltContext);
		// Steps start at min. For example, min 0, max 10 and 5 bins give width 2 and sample values
		// 0, 2, 4, 6, 8, so max itself is never sampled.
		double binWidth = (max-min)/ numberOfBins;

		NumericBuffer averageBuffer = Buffers.realBuffer(numberOfBins);
		NumericBuffer valueBuffer = Buffers.realBuffer(numberOfBins);

		Boolean isInteger = trainingTable.column(label).type().equals(ColumnType.INTEGER_53_BIT);
		//iterate over the bins
		for(int binId = 0; binId < numberOfBins; binId++)
		{
			double value = min + binId * binWidth;
			// For integer columns the step is rounded, so 2.5 becomes 3, and that rounded value is
			// both written into every row and reported in the value column.
			int intValue = (int) Math.round(value);
			Table t = null;

			if((isInteger)){
				t = Builders.newTableBuilder(trainingTable)
				.remove(label)
				.addInt53Bit(label,i -> intValue)
				.build(beltContext);
			}else{
				t = Builders.newTableBuilder(trainingTable)
				.remove(label)
				.addReal(label,i -> value)
				.build(beltContext);
			}

			Table scoredTable = BeltUtilities.applyModelToTable(model,t,concurrencyContext);

			String predictionName;
			if(BeltUtilities.isRegressionProblem(model,executingOperator))
				predictionName = scoredTable.select().withMetaData(ColumnRole.PREDICTION).labels().get(0);
			else
				predictionName = "confidence(" + positiveClass + ")";

			// The prediction column is summed and divided by the training table's row count. The
			// changed table keeps those rows, so this is the mean prediction at this step.
			double avg = scoredTable
						.transform(predictionName)
						.reduceNumeric( 0.0, Double::sum , beltContext) / trainingTable.height();
			averageBuffer.set(binId,avg);
			valueBuffer.set(binId,isInteger?intValue:value);

		}
		builder.add(label, valueBuffer.toColumn());
		builder.add(" prediction(" + label + ")", averageBuffer.toColumn());
	}
}

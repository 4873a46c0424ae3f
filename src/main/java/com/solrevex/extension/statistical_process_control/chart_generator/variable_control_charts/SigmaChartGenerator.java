package com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class SigmaChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public SigmaChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "Sigma");
	}

	/**
	 * Train to extract upper and lower range limits and set the baseline (target line)
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {

		Column referenceDataColumn = referenceTable.column(columnName);
		//Apply rules over immediate batches of data to extract the standard deviations
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// One standard deviation per window ending at rows windowLength-1..size-1.
		double[] standard_devs = new double[Math.max(0, buffer.size()-windowLength+1)];
		for (int i = windowLength-1; i < buffer.size(); i++){
			double[] values = new double[windowLength];
			for(int lookback = 0; lookback < windowLength; lookback++){
				double value = buffer.get(i-lookback);
				// The values are stored newest first, which the standard deviation does not depend
				// on.
				values[lookback] = value;
			}
			// The commons-math StandardDeviation uses the n-1 (bias-corrected) form by default and
			// returns 0 for a single value. For example, 2, 4, 6 give 2.
			StandardDeviation sd = new StandardDeviation();
			standard_devs[i-windowLength+1] = sd.evaluate(values);
		}
		double meansOfStd = Arrays.stream(standard_devs).sum() / standard_devs.length;
		//Baseline is the average of the standard deviations
		targetLine = meansOfStd;
		// The limits scale the mean standard deviation by B4 and B3 for windowLength, so that size
		// must be covered by Constants.
		UCL = meansOfStd * Constants.getB4(windowLength);
		LCL = meansOfStd * Constants.getB3(windowLength);
	}

	/**
	 * Applies logic for Sigma Chart - computes the standard deviation over a batch of samples
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// The same statistic as train. Rows before windowLength-1 are not written.
		for (int i = windowLength-1; i < resultBuffer.size(); i++) {
			double[] values = new double[windowLength];
			for (int lookback = 0; lookback < windowLength; lookback++) {
				double value = buffer.get(i - lookback);
				values[lookback] = value;
			}
			StandardDeviation sd = new StandardDeviation();
			double std_dev = sd.evaluate(values);
			resultBuffer.set(i, std_dev);
		}
		return resultBuffer;
	}


}

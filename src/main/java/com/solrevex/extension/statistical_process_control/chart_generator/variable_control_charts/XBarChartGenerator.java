package com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

public class XBarChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public XBarChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "X-Bar");
	}

	/**
	 * Train the algorithm on the historical data to extract values for control limits and a baseline over the target line
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		//Apply rules over immediate batches of data to extract average means and ranges
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// Both arrays hold one entry per window ending at rows windowLength-1..size-1.
		double[] means = new double[Math.max(0, buffer.size()-windowLength+1)];
		double[] ranges = new double[Math.max(0, buffer.size()-windowLength+1)];
		for (int i = windowLength-1; i < buffer.size(); i++){
			double sumInWindow = 0;
			//Evaluates minimum value and maximum value and finds the range in the window
			double min = Double.MAX_VALUE;
			// This uses -MAX_VALUE rather than Double.MIN_VALUE, which is positive and would give
			// a wrong max for negative data.
			double max = -Double.MAX_VALUE;
			for(int lookback = 0; lookback < windowLength; lookback++){
				double value = buffer.get(i-lookback);
				sumInWindow += value;
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
			means[i-windowLength+1] = sumInWindow / windowLength;
			ranges[i-windowLength+1] = max - min;
		}
		double meansOfMeans = Arrays.stream(means).sum() / means.length;
		double meansofRanges = Arrays.stream(ranges).sum() / ranges.length;
		//d2 needs to be referenced by constants
		double d2 = Constants.getd2(windowLength);
		// The half-width is 3 * meanRange / (d2 * sqrt(windowLength)). For example, windowLength 4
		// and mean range 4 give 6 / d2 on either side of the mean of means.
		targetLine = meansOfMeans;
		//Full formula is targets + (3 * (mean ranges / d2 / sqrt(window length)))
		UCL = meansOfMeans + (3 / (d2 * Math.sqrt(windowLength)) * meansofRanges);
		// Not clamped, so the LCL may be negative.
		LCL = meansOfMeans - (3 / (d2 * Math.sqrt(windowLength)) * meansofRanges);
	}

	/**
	 * Apply logic for X-Bar charts - plotted on running average of sample set
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		for (int i = windowLength-1; i < resultBuffer.size(); i++) {
			double sumInWindow = 0;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				double value = buffer.get(i - lookback);
				sumInWindow += value;
			}
			// This plots the window mean, the same quantity that train averages into the target
			// line.
			resultBuffer.set(i, sumInWindow / windowLength);
		}
		return resultBuffer;
	}
}

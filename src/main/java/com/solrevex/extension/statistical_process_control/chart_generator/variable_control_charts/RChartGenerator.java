package com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

public class RChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public RChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "Range");
	}

	/**
	 * Train the algorithm to extract the range (max - min) based control limits and baseline (target line) of the historical data
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {

		Column referenceDataColumn = referenceTable.column(columnName);
		//Apply rules over immediate batches of data to extract the average range
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// One range per window ending at rows windowLength-1..size-1. Without a full window the
		// loop never runs and the limits keep their prior values.
		double[] ranges = new double[Math.max(0, buffer.size()-windowLength+1)];
		for (int i = windowLength-1; i < buffer.size(); i++){
			//Evaluates min and max values and computes range over the window
			double min = Double.MAX_VALUE;
			// This uses -MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE is the smallest
			// positive double and would break the max for negative data.
			double max = -Double.MAX_VALUE;
			for(int lookback = 0; lookback < windowLength; lookback++){
				double value = buffer.get(i-lookback);
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
			ranges[i-windowLength+1] = max - min;
			// The mean is recomputed on every pass. Only the last pass, when ranges is fully
			// filled, sets the final limits.
			double meansofRanges = Arrays.stream(ranges).sum() / ranges.length;
			targetLine = meansofRanges;
			// D4 and D3 are looked up for windowLength, so that size must be covered by Constants.
			UCL = Constants.getD4(windowLength) * meansofRanges;
			LCL = Constants.getD3(windowLength) * meansofRanges;
		}
	}

	/**
	 * Applies logic for R-Chart over the data to output the range
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		for (int i = windowLength-1; i < resultBuffer.size(); i++) {
			//Evaluates min and max values and computes range over the window
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				double value = buffer.get(i - lookback);
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
			resultBuffer.set(i, max - min);
		}
		return resultBuffer;
	}
}

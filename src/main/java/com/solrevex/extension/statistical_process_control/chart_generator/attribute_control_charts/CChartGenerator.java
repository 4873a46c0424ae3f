package com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

public class CChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Super Constructor is called to initialize {@link AbstractControlChartGenerator}
	 * @param windowLength
	 * @param columnName
	 */
	public CChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "c");
	}

	/**
	 * Training to extract control limits and baseline for C-Chart
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		//Apply rules over immediate batches of data to extract the average
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// There is one entry per window ending at rows windowLength-1..size-1.
		double[] defects = new double[Math.max(0, buffer.size()-windowLength+1)];
		for (int i = windowLength-1; i < buffer.size(); i++){
			double count = 0;
			for(int lookback = 0; lookback < windowLength; lookback++){
				// Each window covers row i and the windowLength-1 rows before it, as in applyRules.
				count += buffer.get(i-lookback);
			}
			//Average count of defects in the window
			defects[i-windowLength+1] = (count / windowLength);
		}
		//c is the average of defects
		double c = Arrays.stream(defects).sum()/defects.length;
		targetLine = c;
		//Define Control Limits based on Statistics
		UCL = c + 3 * Math.sqrt(c);
		// The LCL is clamped at 0 because a count cannot be negative. For example, c = 4 gives UCL
		// 4 + 3*2 = 10 and LCL max(4 - 6, 0) = 0.
		LCL = Math.max(c - 3 * Math.sqrt(c), 0);
	}

	/**
	 * Application of Rule to achieve Defects over Time
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// Rows before windowLength-1 have no full window and are not written.
		for (int i = windowLength-1; i < buffer.size(); i++) {
			double count = 0;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				count += buffer.get(i - lookback);
			}
			//Average count of defects in the window
			resultBuffer.set(i, (count / windowLength));
		}
		return resultBuffer;
	}
}

package com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.OperatorException;

public class MRChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public MRChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "Moving Range");
	}

	/**
	 * Train the algorithm over the historical data and take the average moving range
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {

		Column referenceDataColumn = referenceTable.column(columnName);
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// Row 0 is read unconditionally. With a single row the loop never runs and averageMR stays
		// 0.
		double lastValue = buffer.get(0);
		double averageMR = 0;
		for (int i = 1; i < buffer.size(); i++){
			double value = buffer.get(i);
			double delta = Math.abs(lastValue - value);
			// Dividing each delta by size-1 yields the mean of the size-1 moving ranges. For
			// example, 3, 5, 4 give (2 + 1) / 2 = 1.5.
			averageMR += delta/(buffer.size() - 1);
			lastValue = value;
		}
		targetLine = averageMR;
		UCL = Constants.getD4(2) * averageMR; //Sample window 2, use d4 from constant list
		// Both limits are multiples of averageMR from the window-2 constants, and windowLength
		// plays no part in this chart.
		LCL = Constants. getD3(2) * averageMR; //Sample windows 2, use d3 from constant list
	}

	/**
	 * Applies logic of Moving Range (Interval over successive samples evaluated)
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		//Set up first value as not applicable (first moving range has no previous)
		resultBuffer.set(0, Double.NaN);
		double lastValue = buffer.get(0);
		for (int i = 1; i < resultBuffer.size(); i++){
			double value = buffer.get(i);
			resultBuffer.set(i, Math.abs(lastValue - value));
			lastValue = value;
		}
		return resultBuffer;
	}
}

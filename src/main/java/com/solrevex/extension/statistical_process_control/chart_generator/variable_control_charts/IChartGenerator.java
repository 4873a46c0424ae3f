package com.solrevex.extension.statistical_process_control.chart_generator.variable_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.OperatorException;

public class IChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public IChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "Individual");
	}

	/**
	 * Training using historical data to extract control limits through the <b>d2</b> value for a sample window of 2
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		double mean = 0;
		double meanOfDeltas = 0;
		// lastValue is only read when i > 0, so its starting value of 0 never enters a delta.
		double lastValue = 0;
		for(int i = 0; i < buffer.size(); i++){
			double value = buffer.get(i);
			// The mean divides by the n rows, the mean of deltas by the n-1 deltas.
			mean += value/buffer.size();
			//Delta is absolute value of differences between values
			if (i > 0) meanOfDeltas += Math.abs(lastValue - value) / (buffer.size() - 1);
			lastValue = value;
		}
		//Mean of values and value differences
		targetLine = mean;
		UCL = mean + 3 * meanOfDeltas / Constants.getd2(2); //Sample window 2, use d2 from constant list
		// Neither limit is clamped, as individual values may be negative.
		LCL = mean - 3 * meanOfDeltas / Constants.getd2(2); //Sample window 2, use d2 from constant list
	}

	/**
	 * No logic to apply as I-Chart plots the raw values
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		// The sized buffer is replaced at once, so the plotted statistic is just the raw column
		// values.
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		resultBuffer = Buffers.realBuffer(referenceDataColumn);
		return resultBuffer;
	}
}

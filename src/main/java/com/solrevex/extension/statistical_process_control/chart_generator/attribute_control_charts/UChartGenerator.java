package com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

/**
 * A u chart over a numeric count column. The plotted value is the mean count per row in the
 * window.
 */
public class UChartGenerator extends AbstractControlChartGenerator {

	/**
	 * Constructor to define which labels appear on the analytical plot
	 * @param windowLength
	 * @param columnName
	 */
	public UChartGenerator(int windowLength, String columnName) {
		super(windowLength, columnName, "u");
	}

	/**
	 * Training over batches of reference data to extract average and control limits
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		// This stores raw window sums, and the single division by windowLength happens in mu
		// below.
		double[] defects = new double[Math.max(0, buffer.size()-windowLength+1)];
		//Average count of defects per Sample
		for (int i = windowLength-1; i < buffer.size(); i++){
			double count = 0;
			for(int lookback = 0; lookback < windowLength; lookback++){
				count += buffer.get(i-lookback);
			}
			//Counts of defects
			defects[i-windowLength+1] = count;
		}
		//Total Defects divided by number of batches to get the average defect per sample
		double mu = Arrays.stream(defects).sum()/defects.length/ windowLength;
		// mu = total / windows / windowLength. For example, window sums 6 and 10 with windowLength
		// 4 give 16 / 2 / 4 = 2.
		targetLine = mu;
		UCL = mu + 3 * Math.sqrt(mu/windowLength);
		// Not clamped at 0, so LCL is negative whenever mu < 9 / windowLength. For example, mu = 2
		// and windowLength 4 give LCL ≈ -0.12.
		LCL = mu - 3 * Math.sqrt(mu/windowLength);
	}

	/**
	 * Computes the average number of defects per sample over each window
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NumericBuffer buffer = Buffers.realBuffer(referenceDataColumn);
		for (int i = windowLength-1; i < buffer.size(); i++) {
			double count = 0;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				count += buffer.get(i - lookback);
			}
			//Average defect per sample
			resultBuffer.set(i, (count / windowLength));
		}
		return resultBuffer;
	}
}

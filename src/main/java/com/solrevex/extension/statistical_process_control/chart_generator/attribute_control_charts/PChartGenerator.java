package com.solrevex.extension.statistical_process_control.chart_generator.attribute_control_charts;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.statistical_process_control.chart_generator.AbstractControlChartGenerator;
import com.solrevex.operator.OperatorException;

import java.util.Arrays;

/**
 * A p chart over a nominal column. The plotted value is the share of rows in the window equal to
 * nioClassName, so it always lies in 0..1.
 */
public class PChartGenerator extends AbstractControlChartGenerator {

	private final String nioClassName;

	/**
	 * Constructor for P-Chart
	 * @param windowLength
	 * @param columnName
	 * @param nioClassName
	 */
	public PChartGenerator(int windowLength, String columnName, String nioClassName) {
		super(windowLength, columnName, "p");
		this.nioClassName = nioClassName;
	}

	/**
	 * Training over historical data to extract control limits and/or baseline over the target line
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		NominalBuffer buffer = Buffers.nominalBuffer(referenceDataColumn);
		// One share per window ending at rows windowLength-1..size-1.
		double[] defectPercentage = new double[Math.max(0, buffer.size()-windowLength+1)];
		for (int i = windowLength-1; i < buffer.size(); i++){
			double count = 0;
			for(int lookback = 0; lookback < windowLength; lookback++){
				String value = buffer.get(i-lookback);
				if (value.equals(nioClassName)) count +=1 ;
			}
			//Defect is the count of values equal to the "NIO" class
			defectPercentage[i-windowLength+1] = (count / windowLength);
		}
		//Defect Percentage = non-conforming samples in batches/batch size
		//p is the average of percentages of defects
		double p = Arrays.stream(defectPercentage).sum() / defectPercentage.length;
		targetLine = p;
		//Statistics based control limits
		UCL = Math.min(1, p + 3 * Math.sqrt((p * (1-p)) / windowLength));
		// Both limits are clamped to [0, 1], the range of a proportion. For example, p = 0.1 and
		// windowLength 25 give sqrt(0.09/25) = 0.06, so UCL = 0.28 and LCL = max(0, -0.08) = 0.
		LCL = Math.max(0, p - 3 * Math.sqrt((p * (1-p)) / windowLength));
	}

	/**
	 * Apply logic for P-Chart computation
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NominalBuffer buffer = Buffers.nominalBuffer(referenceDataColumn);
		// The windows end at rows windowLength-1..size-1, and earlier rows are not written.
		for (int i = windowLength-1; i < buffer.size(); i++) {
			double count = 0;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				String value = buffer.get(i - lookback);
				if (value.equals(nioClassName)) count +=1 ;
			}
			//Defect Percentage = Defect/Total
			resultBuffer.set(i, (count / windowLength));
		}
		return resultBuffer;
	}
}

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
 * An np chart over a nominal column, where a row counts as a defect when its value equals
 * nioClassName exactly.
 */
public class NPChartGenerator extends AbstractControlChartGenerator {

	private final String nioClassName;

	/**
	 * Constructor to call the super constructor of {@link AbstractControlChartGenerator}
	 * @param windowLength
	 * @param columnName
	 * @param nioClassName
	 */
	public NPChartGenerator(int windowLength, String columnName, String nioClassName) {
		super(windowLength, columnName, "np");
		this.nioClassName = nioClassName;
	}

	/**
	 * Train function to extract the control limits and baseline (target line)
	 * @param referenceTable
	 * @throws OperatorException
	 */
	@Override
	public void train(Table referenceTable) throws OperatorException {
		Column referenceDataColumn = referenceTable.column(columnName);
		NominalBuffer buffer = Buffers.nominalBuffer(referenceDataColumn);
		// The window shares are collected here. p is their mean and np_bar = windowLength * p. For
		// example, shares 0.2 and 0.4 with windowLength 5 give p 0.3 and np_bar 1.5, UCL
		// 1.5 + 3*sqrt(1.05) ≈ 4.57, and LCL max(0, -1.57) = 0.
		double[] defects = new double[Math.max(0, buffer.size()-windowLength+1)];
		// The same window layout as the C chart and applyRules: a window ends at row i.
		for (int i = windowLength-1; i < buffer.size(); i++){
			double count = 0;
			for(int lookback = 0; lookback < windowLength; lookback++){
				String value = buffer.get(i-lookback);
				if (value.equals(nioClassName)) count +=1 ;
			}
			//Share of defects over a batch
			defects[i-windowLength+1] = (count / windowLength);
		}
		//p -- average proportion non-conforming
		double p = Arrays.stream(defects).sum() / defects.length;
		//np_bar -- average count of defects per window
		double np_bar = windowLength * p;
		//baseline
		targetLine = np_bar;
		//control limits
		UCL = np_bar + 3 * Math.sqrt(np_bar * (1-p));
		LCL = Math.max(0, np_bar - 3 * Math.sqrt(np_bar * (1-p)));
	}

	/**
	 * Application of rule to achieve np-chart
	 * @param referenceDataColumn
	 * @return
	 */
	@Override
	protected NumericBuffer applyRules(Column referenceDataColumn){
		NumericBuffer resultBuffer = Buffers.realBuffer(referenceDataColumn.size());
		NominalBuffer buffer = Buffers.nominalBuffer(referenceDataColumn);
		// Each plotted value is a raw count in 0..windowLength, on the scale of np_bar.
		for (int i = windowLength-1; i < buffer.size(); i++) {
			double count = 0;
			for (int lookback = 0; lookback < windowLength; lookback++) {
				String value = buffer.get(i - lookback);
				//If value is equal to the set string
				if (value.equals(nioClassName)) count +=1 ;
			}
			//count is the total number of defects over a batch
			resultBuffer.set(i, count);
		}
		//returns the count of total defects for each value
		return resultBuffer;
	}
}

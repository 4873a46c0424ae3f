package com.solrevex.extension.statistical_process_control.chart_generator;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.OperatorException;

/**
 * Subclasses set targetLine, UCL and LCL in train and createChart only reads them. Without a prior
 * train call, all three limits stay 0.
 */
public abstract class AbstractControlChartGenerator {
	protected int windowLength;
	protected double targetLine = 0;
	protected double UCL = 0;
	protected double LCL = 0;
	protected String statisticName = "";
	protected String columnName = "";

	/**
	 * Constructor to initialize Chart Generators
	 * @param windowLength
	 * @param columnName
	 * @param statisticName
	 */
	public AbstractControlChartGenerator(int windowLength, String columnName, String statisticName) {
		this.windowLength = windowLength;
		this.statisticName = statisticName;
		this.columnName = columnName;
	}

	/**
	 * Train function to extract control limits (sigma limits) and baseline (target line)
	 * @param referenceTable
	 * @throws OperatorException
	 */
	public abstract void train(Table referenceTable) throws OperatorException;

	/**
	 * Function to create chart based on defined logic
	 * @param testingTable
	 * @param context
	 * @return
	 */
	public Table createChart(Table testingTable, Context context){

		Column referenceDataColumn = testingTable.column(columnName);
		TableBuilder builder = Builders.newTableBuilder(testingTable);
		// The loop below runs over resultBuffer but writes into this buffer, so applyRules must
		// return a buffer the same length as the tested column.
		NominalBuffer inControlBuffer = Buffers.nominalBuffer(referenceDataColumn.size());

		//Apply rules to create chart based on Attribute/Variables Control Charts
		NumericBuffer resultBuffer = applyRules(referenceDataColumn);

		for (int i = 0; i < resultBuffer.size();i++){
			double x = resultBuffer.get(i);
			// NaN fails both comparisons and would otherwise be labelled out of control, so it
			// gets its own status.
			if (Double.isNaN(x)){
				inControlBuffer.set(i, "Unknown Control Status");
			} else{
				// The bounds are inclusive, so a value exactly on UCL or LCL is in control.
				inControlBuffer.set(i, x <= UCL && x >= LCL ? "In Control Limits" : "Not in Control Limits");
			}
		}

		builder.add(statisticName, resultBuffer.toColumn());
		// The limits are constant per row, so they show as flat lines next to the statistic.
		builder.addReal("Target Line" , row -> targetLine);
		builder.addReal("LCL", row -> LCL);
		builder.addReal("UCL", row -> UCL);
		builder.add("Control Indicator", inControlBuffer.toColumn());
		builder.addMetaData("Control Indicator", ColumnRole.PREDICTION);

		return builder.build(context);
	}

	/**
	 * Application of Rules to achieve Control Charts
	 * @param referenceDataColumn
	 * @return
	 */
	protected abstract NumericBuffer applyRules(Column referenceDataColumn);
}

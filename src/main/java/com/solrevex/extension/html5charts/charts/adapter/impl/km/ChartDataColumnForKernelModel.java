/*
 * Describes one chart column by name, data type and attribute index. Its statistics come from
 * ColumnStatisticsForKernelModel, built from the owning adapter and this column, and
 * ChartDataForKernelModel reads the index back to fetch attribute values.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.km;

import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;
import com.solrevex.extension.html5charts.charts.data.DataType;

/**
 * A column of {@link ChartDataForKernelModel}: an attribute of the support vectors (by its index), the label or the
 * support vector flag (index -1).
 */
class ChartDataColumnForKernelModel implements ChartDataColumn {

	private final String name;
	private final DataType dataType;
	private final int attributeIndex;
	private final ColumnStatistics columnStatistics;

	ChartDataColumnForKernelModel(final ChartDataForKernelModel adapter, final String name, final DataType dataType,
								  final int attributeIndex) {
		this.name = name;
		this.dataType = dataType;
		this.attributeIndex = attributeIndex;
		// The statistics object is built once here, and every getStatistics call returns it.
		this.columnStatistics = new ColumnStatisticsForKernelModel(adapter, this);
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isNominal() {
		return dataType == DataType.NOMINAL;
	}

	@Override
	public boolean isNumerical() {
		return dataType == DataType.NUMERICAL;
	}

	@Override
	public boolean isDateTime() {
		return dataType == DataType.DATE_TIME;
	}

	/**
	 * A negative index marks the label and support vector columns, which are not attribute
	 * columns.
	 */
	@Override
	public boolean isSpecial() {
		return attributeIndex < 0;
	}

	@Override
	public ColumnStatistics getStatistics() {
		return columnStatistics;
	}

	int getAttributeIndex() {
		return attributeIndex;
	}
}

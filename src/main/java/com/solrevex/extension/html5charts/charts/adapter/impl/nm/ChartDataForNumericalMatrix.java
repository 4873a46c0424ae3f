/*
 * Adapts a numerical matrix into simple chart data. The chart gets a nominal column of row names
 * first, then one numerical column per matrix column, and both list the matrix rows from last to
 * first. The columns are built statically before the superclass is constructed, and the matrix
 * name and source are copied afterwards.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.nm;

import com.solrevex.extension.html5charts.charts.data.impl.AbstractChartDataSimple;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimple;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimpleNominal;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimpleNumerical;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class ChartDataForNumericalMatrix extends AbstractChartDataSimple {

	/* Source of the numerical matrix */
	private String source;

	/* the name of the numerical matrix */
	private String name;

	public ChartDataForNumericalMatrix(final NumericalMatrix numericalMatrix) {
		// initAdapter runs inside the super call, so a null matrix throws IllegalArgumentException
		// there before getName below dereferences it.
		super(initAdapter(numericalMatrix), null, null);
		this.name = numericalMatrix.getName();
		this.source = numericalMatrix.getSource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSource() {
		return this.source;
	}

	private static List<ChartDataColumnSimple> initAdapter(final NumericalMatrix numericalMatrix) {

		if (numericalMatrix == null) {
			throw new IllegalArgumentException("numericalMatrix must not be null!");
		}

		final List<ChartDataColumnSimple> columns = new ArrayList<>();

		final int rowCount = numericalMatrix.getNumberOfRows();

		// row names are added in reverse order
		List<String> attributeList = new ArrayList<String>();
		for (int i = rowCount - 1; i >= 0; i--) {
			attributeList.add(numericalMatrix.getRowName(i));
		}
		columns.add(new ChartDataColumnSimpleNominal(
				I18N.getGUILabel("persistent_charts.adapter.numerical_matrix.column.attributes.label"),
				attributeList, false));

		for (int i = 0; i < numericalMatrix.getNumberOfColumns(); i++) {

			// Copy of the loop index, because the lambda below can only capture an effectively
			// final variable.
			final int col = i;
			// Entry row reads matrix row rowCount-1-row, matching the reversed names; with 3 rows,
			// entry 0 reads row 2. NaN passes unchanged, and other values are formatted by
			// Tools.formatNumber and parsed back to double.
			columns.add(new ChartDataColumnSimpleNumerical(numericalMatrix.getColumnName(i), IntStream.range(0, rowCount)
					.mapToObj(row -> numericalMatrix.getValue(Math.abs((rowCount - 1) - row), col))
					.mapToDouble(d -> Double.isNaN(d) ? d : Double.valueOf(Tools.formatNumber(d))).toArray(), false));

		}

		return columns;
	}

}

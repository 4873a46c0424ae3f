package com.solrevex.extension.modelsimulator.ui;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;

import com.solrevex.extension.modelsimulator.tools.ChartTools;


/**
 * Bars of positive values (supporting) in the positive colour, of negative values (contradicting) in the negative one.
 */
public class PositiveNegativeRenderer extends BarRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Paint getItemPaint(int row, int column) {
		CategoryDataset dataset = getPlot() == null ? null : getPlot().getDataset(getPlot().getIndexOf(this));
		Number value = dataset == null ? null : dataset.getValue(row, column);
		return value != null && value.doubleValue() < 0 ? ChartTools.NEGATIVE_COLOR : ChartTools.POSITIVE_COLOR;
	}
}

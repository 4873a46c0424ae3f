package com.solrevex.extension.modelsimulator.ui;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.category.CategoryDataset;

import com.solrevex.tools.Tools;


/**
 * The tool tip of a confidence bar: the class and its confidence as a percentage.
 */
public class ConfidencesTooltipGenerator implements CategoryToolTipGenerator {

	@Override
	public String generateToolTip(CategoryDataset dataset, int row, int column) {
		Number value = dataset.getValue(row, column);
		return dataset.getColumnKey(column) + ": " + (value == null ? "?" : Tools.formatPercent(value.doubleValue()));
	}
}

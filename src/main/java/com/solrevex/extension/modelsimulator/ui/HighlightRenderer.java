package com.solrevex.extension.modelsimulator.ui;

import java.awt.Paint;

import org.jfree.chart.renderer.category.BarRenderer;

import com.solrevex.extension.modelsimulator.tools.ChartTools;


/**
 * Bars in the normal colour, one column (the predicted class, say) in the highlight colour.
 */
public class HighlightRenderer extends BarRenderer {

	private static final long serialVersionUID = 1L;

	private int highlightColumn = -1;

	/** The column to highlight; -1 for none. */
	public void setHighlightColumn(int highlightColumn) {
		this.highlightColumn = highlightColumn;
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		return column == highlightColumn ? ChartTools.HIGHLIGHT_COLOR : ChartTools.NORMAL_COLOR;
	}
}

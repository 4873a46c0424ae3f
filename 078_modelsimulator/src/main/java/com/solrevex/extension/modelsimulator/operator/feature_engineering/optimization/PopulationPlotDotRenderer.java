/*
 * Styles scatter-plot dots by item index: setters record selected, best and original indices,
 * which getItemPaint and getItemShape compare per item. Series is ignored, so an index marks that
 * item in every series.
 */
package com.solrevex.extension.modelsimulator.operator.feature_engineering.optimization;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.renderer.xy.XYShapeRenderer;

public class PopulationPlotDotRenderer extends XYShapeRenderer {

	private static final long serialVersionUID = 5615506215568286043L;
	/**
	 * Shapes are centred on the origin so each sits on its data point; best variants are twice the
	 * size.
	 */
	public static final Shape SHAPE = new Ellipse2D.Double(-5, -5, 10, 10);
	public static final Shape ORIGINAL_SHAPE = new Rectangle2D.Double(-5, -5, 10, 10);
	public static final Shape BEST_SHAPE = new Ellipse2D.Double(-10, -10, 20, 20);
	public static final Shape BEST_ORIGINAL_SHAPE = new Rectangle2D.Double(-10, -10, 20, 20);
	/**
	 * Alpha 175 of 255 keeps overlapping dots partly see-through.
	 */
	public static final Color ORIGINAL_DOT_COLOR = new Color(ChartTools.NORMAL_LIGHT_COLOR.getRed(), ChartTools.NORMAL_LIGHT_COLOR.getGreen(),
			ChartTools.NORMAL_LIGHT_COLOR.getBlue(), 175);
	public static final Color DOT_COLOR = new Color(ChartTools.NORMAL_COLOR.getRed(), ChartTools.NORMAL_COLOR.getGreen(), ChartTools.NORMAL_COLOR.getBlue(), 175);
	public static final Color SELECTED_DOT_COLOR = new Color(ChartTools.HIGHLIGHT_COLOR.getRed(), ChartTools.HIGHLIGHT_COLOR.getGreen(), ChartTools
			.HIGHLIGHT_COLOR.getBlue(), 175);

	/**
	 * -1 matches no item index, so nothing is highlighted until a setter is called.
	 */
	private int selectedIndex = -1;
	private int bestIndex = -1;
	private int originalIndex = -1;

	public PopulationPlotDotRenderer() {
		super();
		this.setDrawOutlines(true);
		this.setDefaultOutlinePaint(ChartTools.NEUTRAL_COLOR);

	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setBestIndex(int bestIndex) {
		this.bestIndex = bestIndex;
	}

	public void setOriginalIndex(int originalIndex) {
		this.originalIndex = originalIndex;
	}

	@Override
	public Paint getItemPaint(int series, int item) {
		// Selection wins over original: an item that is both gets the selected colour.
		if (item == selectedIndex) {
			return SELECTED_DOT_COLOR;
		} else if (item == originalIndex) {
			return ORIGINAL_DOT_COLOR;
		} else {
			return DOT_COLOR;
		}
	}

	@Override
	public Shape getItemShape(int series, int item) {
		// Size and form are chosen independently: size comes from best, form from original, so
		// best equal to original gives a 20-wide square.
		if (item == bestIndex) {
			if (item == originalIndex) {
				return BEST_ORIGINAL_SHAPE;
			} else {
				return BEST_SHAPE;
			}
		} else {
			if (item == originalIndex) {
				return ORIGINAL_SHAPE;
			} else {
				return SHAPE;
			}
		}
	}

}

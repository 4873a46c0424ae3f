package com.solrevex.extension.modelsimulator.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.container.ValueAndCount;


/**
 * The colours, fonts and chart helpers that the model simulator's charts, tables and panels share.
 */
public enum ChartTools {

	;

	public static final Color NEGATIVE_COLOR = new Color(215, 35, 15);
	public static final Color POSITIVE_COLOR = new Color(0, 178, 86);
	public static final Color RED_COLOR = NEGATIVE_COLOR;
	public static final Color YELLOW_COLOR = new Color(255, 194, 30);
	public static final Color GREEN_COLOR = POSITIVE_COLOR;
	public static final Color NORMAL_COLOR = new Color(0, 150, 160);
	public static final Color NORMAL_LIGHT_COLOR = new Color(150, 215, 220);
	public static final Color NORMAL_DIMMED_COLOR = new Color(0, 105, 112);
	public static final Color WARNING_COLOR = new Color(215, 35, 15);
	public static final Color WARNING_COLOR_LIGHT = new Color(250, 215, 210);
	public static final Color HIGHLIGHT_COLOR = new Color(240, 110, 20);
	public static final Color HIGHLIGHT_LIGHT_COLOR = new Color(255, 225, 204);
	public static final Color CONFIDENCE_COLOR = new Color(83, 117, 163);
	public static final Color NEUTRAL_COLOR = new Color(60, 60, 60);
	public static final Color NEUTRAL2_COLOR = new Color(140, 140, 140);
	public static final Color NEUTRAL3_COLOR = new Color(100, 100, 100);
	public static final Color NEUTRAL_LIGHT_COLOR = new Color(200, 200, 200);
	public static final Color NEUTRAL_LIGHTEST_COLOR = new Color(215, 215, 215);
	public static final Color NEUTRAL_LIGHTEST2_COLOR = new Color(230, 230, 230);
	public static final Color TABLE_HEADER_COLOR = new Color(74, 106, 149);
	public static final Color TABLE_HEADER_DISTRIBUTION_COLOR = new Color(160, 180, 205);
	public static final Color TABLE_HIGHLIGHT_COLOR = new Color(200, 90, 10);
	public static final Color TABLE_ALTERNATIVE1_COLOR = new Color(83, 117, 163);
	public static final Color TABLE_ALTERNATIVE1_COLOR_LIGHT = new Color(220, 230, 242);
	public static final Color TABLE_ALTERNATIVE2_COLOR = new Color(90, 160, 110);
	public static final Color TABLE_ALTERNATIVE2_COLOR_LIGHT = new Color(220, 240, 225);
	public static final Color TABLE_ALTERNATIVE3_COLOR = new Color(148, 107, 155);
	public static final Color TABLE_ALTERNATIVE3_COLOR_LIGHT = new Color(236, 225, 238);
	public static final Color HIGHLIGHTED_BACKGROUND_COLOR = new Color(230, 245, 215);
	public static final Color HIGHLIGHTED_BACKGROUND_LIGHT_COLOR = new Color(245, 255, 235);
	public static final Color EXPORT_BACKGROUND_COLOR = Color.WHITE;
	public static final Color COLOR_INVISIBLE = new Color(255, 255, 255, 0);

	/** Below the colours: static fields start in textual order. */
	public static final String NEUTRAL_COLOR_HEX = toHex(NEUTRAL_COLOR);
	public static final String NEUTRAL2_COLOR_HEX = toHex(NEUTRAL2_COLOR);
	public static final String NEUTRAL3_COLOR_HEX = toHex(NEUTRAL3_COLOR);
	public static final String HIGHLIGHT_COLOR_HEX = toHex(HIGHLIGHT_COLOR);

	public static final Font CHART_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	public static final Font CHART_FONT_BOLD = CHART_FONT.deriveFont(Font.BOLD);

	public static final RenderingHints RENDERING_HINTS = new RenderingHints(null);

	static {
		RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	/** The colours that categories and clusters take in turn. */
	private static final Color[] CATEGORY_COLORS = { NORMAL_COLOR, HIGHLIGHT_COLOR, TABLE_ALTERNATIVE1_COLOR,
			TABLE_ALTERNATIVE3_COLOR, YELLOW_COLOR, TABLE_ALTERNATIVE2_COLOR, NEUTRAL2_COLOR, NEGATIVE_COLOR };

	private static final int HISTOGRAM_BINS = 10;

	/** "#rrggbb" of the colour, without its alpha. */
	public static String toHex(Color color) {
		return String.format("#%06x", color.getRGB() & 0xffffff);
	}

	/** The colour of a category of several; past the palette's end it turns darker. */
	public static Color getCategoryColor(int index, int count) {
		Color color = CATEGORY_COLORS[index % CATEGORY_COLORS.length];
		for (int round = index / CATEGORY_COLORS.length; round > 0; round--) {
			color = color.darker();
		}
		return color;
	}

	/** The colour of cluster i of n: hues spread evenly over the circle. */
	public static Color getClusterColor(int i, int n) {
		return Color.getHSBColor((float) i / Math.max(1, n), 0.7f, 0.8f);
	}

	/** The chart's title, legend, axes and their ticks in the chart fonts. */
	public static void setDefaultChartFonts(JFreeChart chart) {
		TextTitle title = chart.getTitle();
		if (title != null) {
			title.setFont(CHART_FONT_BOLD);
		}
		LegendTitle legend = chart.getLegend();
		if (legend != null) {
			legend.setItemFont(CHART_FONT);
		}
		Plot plot = chart.getPlot();
		if (plot instanceof CategoryPlot) {
			setAxisFonts(((CategoryPlot) plot).getDomainAxis());
			setAxisFonts(((CategoryPlot) plot).getRangeAxis());
		} else if (plot instanceof XYPlot) {
			setAxisFonts(((XYPlot) plot).getDomainAxis());
			setAxisFonts(((XYPlot) plot).getRangeAxis());
		}
	}

	private static void setAxisFonts(Axis axis) {
		if (axis != null) {
			axis.setLabelFont(CHART_FONT);
			axis.setTickLabelFont(CHART_FONT);
		}
	}

	public static ChartPanel createChartPanel(JFreeChart chart) {
		return createChartPanel(chart, null);
	}

	public static ChartPanel createChartPanel(JFreeChart chart, Color background) {
		return createChartPanel(chart, background, false, false);
	}

	/**
	 * A chart panel without the pop-up menu and zooming; the chart takes the background (none: the panel's own).
	 */
	public static ChartPanel createChartPanel(JFreeChart chart, Color background, boolean showTooltips,
			boolean showHighlights) {
		ChartPanel panel = new ChartPanel(chart, false, false, false, false, showTooltips);
		panel.setMouseZoomable(false);
		panel.setMinimumDrawWidth(0);
		panel.setMinimumDrawHeight(0);
		panel.setMaximumDrawWidth(4000);
		panel.setMaximumDrawHeight(4000);
		panel.setDisplayToolTips(showTooltips || showHighlights);
		if (background != null) {
			chart.setBackgroundPaint(background);
			panel.setBackground(background);
		}
		return panel;
	}

	/** The non-missing values of the attribute in equal bins (one series named after it). */
	public static HistogramDataset createHistogramDataset(ExampleSet exampleSet, Attribute attribute) {
		double[] values = new double[exampleSet.size()];
		int count = 0;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value) && !Double.isInfinite(value)) {
				values[count++] = value;
			}
		}
		HistogramDataset dataset = new HistogramDataset();
		if (count > 0) {
			double[] present = java.util.Arrays.copyOf(values, count);
			double min = java.util.Arrays.stream(present).min().getAsDouble();
			double max = java.util.Arrays.stream(present).max().getAsDouble();
			dataset.addSeries(attribute.getName(), present, HISTOGRAM_BINS, min, max > min ? max : min + 1);
		}
		return dataset;
	}

	/** The first max values (as the list is sorted), one column each. */
	public static CategoryDataset createDoubleBarDataset(List<KeyAndValue> values, int max) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (KeyAndValue value : values.subList(0, Math.min(max, values.size()))) {
			dataset.addValue(value.getValue(), "values", value.getKey());
		}
		return dataset;
	}

	/** The first max value counts (as the list is sorted), one column each. */
	public static CategoryDataset createBarDataset(List<ValueAndCount> values, int max) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (ValueAndCount value : values.subList(0, Math.min(max, values.size()))) {
			dataset.addValue(value.getCount(), "values", value.getValue());
		}
		return dataset;
	}

	/** A read-only HTML pane with the text in the warning colour, on the parent's background. */
	public static JEditorPane createWarningText(Component parent, String html) {
		JEditorPane pane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		StylesheetProvider.updateStyleSheet(kit.getStyleSheet());
		kit.getStyleSheet().addRule("body {color: " + toHex(WARNING_COLOR) + "}");
		pane.setEditorKit(kit);
		pane.setEditable(false);
		pane.setBackground(parent.getBackground());
		pane.setText(html);
		return pane;
	}
}

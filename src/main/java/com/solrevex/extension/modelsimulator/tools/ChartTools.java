/*
 * Gathers the colours, fonts and rendering hints shared by the simulator's views, together with
 * stateless static helpers. These helpers style JFreeChart charts, wrap them in configured chart
 * panels, and build histogram and bar datasets from an example set or from key/value lists. The
 * only mutable shared state is RENDERING_HINTS, which the static block fills once. The hex strings
 * are computed by field initializers, so they rely on being declared after the colours they
 * convert.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.container.ValueAndCount;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;

/**
 * The colours, fonts and chart helpers that the model simulator's views share.
 */
public final class ChartTools {

	public static final Color NORMAL_COLOR = new Color(59, 128, 191);
	public static final Color NORMAL_LIGHT_COLOR = new Color(157, 192, 223);
	public static final Color NORMAL_DIMMED_COLOR = new Color(110, 150, 186);
	public static final Color HIGHLIGHT_COLOR = new Color(238, 132, 35);
	public static final Color HIGHLIGHT_LIGHT_COLOR = new Color(247, 194, 145);
	public static final Color HIGHLIGHTED_BACKGROUND_COLOR = new Color(253, 235, 218);
	public static final Color HIGHLIGHTED_BACKGROUND_LIGHT_COLOR = new Color(254, 245, 236);
	public static final Color WARNING_COLOR = new Color(204, 51, 51);
	public static final Color WARNING_COLOR_LIGHT = new Color(240, 190, 190);
	public static final Color NEUTRAL_COLOR = new Color(150, 150, 150);
	public static final Color NEUTRAL2_COLOR = new Color(100, 100, 100);
	public static final Color NEUTRAL3_COLOR = new Color(60, 60, 60);
	public static final Color NEUTRAL_LIGHT_COLOR = new Color(210, 210, 210);
	public static final Color NEUTRAL_LIGHTEST_COLOR = new Color(240, 240, 240);
	public static final Color NEUTRAL_LIGHTEST2_COLOR = new Color(248, 248, 248);
	public static final Color POSITIVE_COLOR = new Color(76, 158, 76);
	public static final Color NEGATIVE_COLOR = new Color(204, 51, 51);
	public static final Color RED_COLOR = new Color(204, 51, 51);
	public static final Color YELLOW_COLOR = new Color(230, 190, 40);
	public static final Color GREEN_COLOR = new Color(76, 158, 76);
	public static final Color CONFIDENCE_COLOR = new Color(110, 150, 186);
	public static final Color TABLE_HEADER_COLOR = new Color(230, 230, 230);
	public static final Color TABLE_HEADER_DISTRIBUTION_COLOR = new Color(245, 245, 245);
	public static final Color TABLE_HIGHLIGHT_COLOR = new Color(253, 235, 218);
	public static final Color TABLE_ALTERNATIVE1_COLOR = new Color(235, 242, 249);
	public static final Color TABLE_ALTERNATIVE1_COLOR_LIGHT = new Color(245, 249, 252);
	public static final Color TABLE_ALTERNATIVE2_COLOR = new Color(240, 240, 240);
	public static final Color TABLE_ALTERNATIVE2_COLOR_LIGHT = new Color(248, 248, 248);
	public static final Color TABLE_ALTERNATIVE3_COLOR = new Color(252, 239, 226);
	public static final Color TABLE_ALTERNATIVE3_COLOR_LIGHT = new Color(254, 247, 240);
	public static final Color EXPORT_BACKGROUND_COLOR = new Color(245, 245, 245);
	public static final Color COLOR_INVISIBLE = new Color(255, 255, 255, 0);

	/**
	 * Static initializers run in textual order; moving these above the Color constants would pass
	 * null to toHex and fail class loading.
	 */
	public static final String NEUTRAL_COLOR_HEX = toHex(NEUTRAL_COLOR);
	public static final String NEUTRAL2_COLOR_HEX = toHex(NEUTRAL2_COLOR);
	public static final String NEUTRAL3_COLOR_HEX = toHex(NEUTRAL3_COLOR);
	public static final String HIGHLIGHT_COLOR_HEX = toHex(HIGHLIGHT_COLOR);

	public static final Font CHART_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	/**
	 * Keeps the family and the 11-point size, changing only the weight.
	 */
	public static final Font CHART_FONT_BOLD = CHART_FONT.deriveFont(Font.BOLD);

	/**
	 * A public, mutable map shared by every caller, so any change made through it affects all
	 * users.
	 */
	public static final Map<RenderingHints.Key, Object> RENDERING_HINTS = new HashMap<>();

	static {
		RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		RENDERING_HINTS.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	}

	private ChartTools() {}

	/** The colour as an HTML hex string, e.g. #3b80bf. */
	public static String toHex(Color color) {
		// Each channel becomes two lowercase hex digits and alpha is dropped, so COLOR_INVISIBLE
		// gives the same string as opaque white; for example (150,150,150) gives #969696.
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** The i-th of n colours spread over the hue circle, starting at the normal colour's hue. */
	public static Color getCategoryColor(int i, int n) {
		// Only the hue is varied; every category keeps the normal colour's saturation and
		// brightness.
		float[] hsb = Color.RGBtoHSB(NORMAL_COLOR.getRed(), NORMAL_COLOR.getGreen(), NORMAL_COLOR.getBlue(), null);
		// getHSBColor uses only the fractional part of the hue, so hues past 1 wrap around: with n
		// = 4 the indices 0 to 3 shift the hue by 0, 0.25, 0.5 and 0.75, and i = 4 repeats colour
		// 0. When n is 0 or less, Math.max treats it as 1, so every integer i gives the same
		// colour.
		return Color.getHSBColor(hsb[0] + i / (float) Math.max(1, n), hsb[1], hsb[2]);
	}

	/** The colour of cluster i of n; the same for the charts and the tables. */
	public static Color getClusterColor(int i, int n) {
		return getCategoryColor(i, n);
	}

	/**
	 * The title and legend are styled only when present, and axis fonts only for category and XY
	 * plots; other plot types keep their own axis fonts. Both axes of those two plot types are
	 * expected to be set.
	 */
	public static void setDefaultChartFonts(JFreeChart chart) {
		chart.setAntiAlias(true);
		chart.setTextAntiAlias(true);
		if (chart.getTitle() != null) {
			chart.getTitle().setFont(CHART_FONT_BOLD);
		}
		if (chart.getLegend() != null) {
			chart.getLegend().setItemFont(CHART_FONT);
		}
		Plot plot = chart.getPlot();
		if (plot instanceof CategoryPlot) {
			CategoryPlot categoryPlot = (CategoryPlot) plot;
			categoryPlot.getDomainAxis().setTickLabelFont(CHART_FONT);
			categoryPlot.getDomainAxis().setLabelFont(CHART_FONT_BOLD);
			categoryPlot.getRangeAxis().setTickLabelFont(CHART_FONT);
			categoryPlot.getRangeAxis().setLabelFont(CHART_FONT_BOLD);
		} else if (plot instanceof XYPlot) {
			XYPlot xyPlot = (XYPlot) plot;
			xyPlot.getDomainAxis().setTickLabelFont(CHART_FONT);
			xyPlot.getDomainAxis().setLabelFont(CHART_FONT_BOLD);
			xyPlot.getRangeAxis().setTickLabelFont(CHART_FONT);
			xyPlot.getRangeAxis().setLabelFont(CHART_FONT_BOLD);
		}
	}

	public static ChartPanel createChartPanel(JFreeChart chart) {
		return createChartPanel(chart, Color.WHITE);
	}

	public static ChartPanel createChartPanel(JFreeChart chart, Color background) {
		return createChartPanel(chart, background, true, true);
	}

	/**
	 * A chart panel on the given background; the flags switch the tool tips and the mouse zoom.
	 */
	public static ChartPanel createChartPanel(JFreeChart chart, Color background, boolean tooltips, boolean zoom) {
		chart.setBackgroundPaint(background);
		// The popup menu gets the properties entry but no save or print entries; zoom and tool
		// tips follow the flags.
		ChartPanel panel = new ChartPanel(chart, true, false, false, zoom, tooltips);
		panel.setBackground(background);
		// Wheel zoom stays off whatever the zoom flag says.
		panel.setMouseWheelEnabled(false);
		panel.setDomainZoomable(zoom);
		panel.setRangeZoomable(zoom);
		// With a minimum of 0 and a maximum of 4000, the chart is drawn at the panel's real size
		// for any panel up to 4000 pixels, instead of being scaled from a fixed-size drawing.
		panel.setMinimumDrawWidth(0);
		panel.setMinimumDrawHeight(0);
		panel.setMaximumDrawWidth(4000);
		panel.setMaximumDrawHeight(4000);
		return panel;
	}

	/** A histogram of the attribute's known values, ten bins. */
	public static HistogramDataset createHistogramDataset(ExampleSet exampleSet, Attribute attribute) {
		List<Double> values = new ArrayList<>();
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			// Missing values (NaN) and infinite values are skipped, so only finite values take
			// part in the bin range.
			if (!Double.isNaN(value) && !Double.isInfinite(value)) {
				values.add(value);
			}
		}
		double[] data = new double[values.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = values.get(i);
		}
		HistogramDataset dataset = new HistogramDataset();
		// With no finite values no series is added and an empty dataset is returned; otherwise the
		// series is keyed by the attribute name, and its ten equal-width bins span the smallest to
		// largest kept value.
		if (data.length > 0) {
			dataset.addSeries(attribute.getName(), data, 10);
		}
		return dataset;
	}

	/** A bar dataset of the first max keys and their values, in the list's order. */
	public static CategoryDataset createDoubleBarDataset(List<KeyAndValue> values, int max) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Stops at the shorter of the list length and max, so a max of 0 or less gives an empty
		// dataset. All bars share one row key, and a repeated key overwrites the earlier value.
		for (int i = 0; i < values.size() && i < max; i++) {
			dataset.addValue(values.get(i).getValue(), "value", values.get(i).getKey());
		}
		return dataset;
	}

	/** A bar dataset of the first max values and their counts, in the list's order. */
	public static CategoryDataset createBarDataset(List<ValueAndCount> values, int max) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0; i < values.size() && i < max; i++) {
			// Same pattern as the double bars, with the counts under the single row key "count".
			dataset.addValue(values.get(i).getCount(), "count", values.get(i).getValue());
		}
		return dataset;
	}

	/** A read-only HTML pane showing the text in the warning colour on the parent's background. */
	public static JEditorPane createWarningText(JComponent parent, String html) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setForeground(WARNING_COLOR);
		// Makes the pane use its own foreground and font for unstyled text, so the warning colour
		// reaches the HTML.
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		// The background is copied once; later changes to the parent's background are not
		// followed.
		pane.setBackground(parent.getBackground());
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return pane;
	}
}

/*
 * Builds a transparent pop-up window that shows an attribute's summary text (minimum, maximum,
 * average, weight) above a histogram of its numerical distribution. A vertical marker sits at the
 * attribute's value in the first example of the prediction data. The constructor stores min and
 * max before initGUI builds everything, because updateValue later uses them to choose which side
 * of the marker its label sits on. The window places itself below or above the owner point,
 * clamped to the main application frame, and the bubble border's pointer follows that choice.
 * updateValue only moves and relabels the marker created in initGUI, then repaints the chart
 * panel.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.BubbleBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * A window presenting a histogram over a numerical distribution and the current value.
 */
class NumericalHistogramWindow extends JWindow {

	private static final long serialVersionUID = 8880245387089869837L;
	private static final int WINDOW_WIDTH = 400;
	private static final int WINDOW_HEIGHT = 370;
	/**
	 * Vertical gap in pixels between the owner point and the window, used both when the window
	 * opens below and when it opens above.
	 */
	private static final int EXTRA_HEIGHT = 30;

	/**
	 * Created once in initGUI and moved in place by updateValue, so updateValue must not run
	 * before initGUI.
	 */
	private ValueMarker marker;
	private ChartPanel chartPanel;
	/**
	 * Kept only for updateValue, which places the label using the midpoint of this range.
	 */
	private double min;
	private double max;

	/**
	 * Creates a new histogram pop-up window.
	 *
	 * @param ownerXPos
	 * 		the x position the pop-up window is attached to
	 * @param ownerYPos
	 * 		the y position the pop-up window is attached to
	 * @param statistics
	 * 		the preparation statistics
	 * @param predictionData
	 * 		the prediction data (required for the current selected value)
	 * @param attributeName
	 * 		the attribute name
	 * @param min
	 * 		the minimum value
	 * @param max
	 * 		the maximum value
	 * @param average
	 * 		the average value
	 * @param weight
	 * 		the weight value
	 * @param decimalSlider
	 * 		indicates whether decimal slider should be used
	 */
	NumericalHistogramWindow(int ownerXPos, int ownerYPos, PreparationStatistics statistics, ExampleSet predictionData,
							 String attributeName, double min, double max, double average, double weight, boolean decimalSlider) {
		this.min = min;
		this.max = max;
		initGUI(ownerXPos, ownerYPos, statistics, predictionData, attributeName, min, max, average, weight, decimalSlider);
	}

	private void initGUI(int ownerXPos, int ownerYPos, PreparationStatistics statistics, ExampleSet predictionData,
						 String attributeName, double min, double max, double average, double weight, boolean decimalSlider) {
		// Alpha zero makes the window and panel fully transparent, so only the content and the
		// bubble border drawn later are visible.
		setBackground(new Color(0, 0, 0, 0));
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(new Color(0, 0, 0, 0));

		// top text
		String sb = "<html><h3 style=\"margin-top:0px;margin-bottom:0px;padding-bottom:4px\">" +
				attributeName +
				"</h3><p style=\"margin-bottom:0px;padding-bottom:4px\">" +
				I18N.getGUILabel("model_explorer.simulator.type_numerical.label") +
				"</p><p style=\"margin-bottom:0px;padding-bottom:4px\">" +
				I18N.getGUILabel("model_explorer.simulator.min_value.label", Tools.formatIntegerIfPossible(min)) +
				"<br>" +
				I18N.getGUILabel("model_explorer.simulator.max_value.label", Tools.formatIntegerIfPossible(max)) +
				"<br>" +
				I18N.getGUILabel("model_explorer.simulator.avg_value.label", Tools.formatIntegerIfPossible(average)) +
				"</p><p style=\"margin-bottom:0px;padding-bottom:4px\">" +
				I18N.getGUILabel("model_explorer.simulator.weight_value.label", Tools.formatIntegerIfPossible(weight)) +
				"</p></html>";
		// The editor kit is swapped before the content type and text are set, because setEditorKit
		// installs a fresh document and would drop any text set earlier.
		JEditorPane mainTextPane = new ExtendedHTMLJEditorPane("text/html", "<html></html>");
		mainTextPane.setFont(FontTools.getFont("SansSerif", Font.PLAIN, 12));
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		mainTextPane.setEditorKit(hed);
		mainTextPane.setBackground(new Color(0, 0, 0, 0));
		mainTextPane.setContentType("text/html");
		mainTextPane.setText(sb);
		mainPanel.add(mainTextPane, BorderLayout.NORTH);

		// create chart
		JFreeChart chart = ChartFactory.createHistogram(null, null, null,
				statistics.getDistributionHandler().getNumericalDistribution(attributeName), PlotOrientation.VERTICAL, false, false, false);
		ChartTools.setDefaultChartFonts(chart);
		chart.setBackgroundPaint(null);
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setRangeGridlinesVisible(false);
		plot.setDomainGridlinesVisible(false);
		plot.setOutlineVisible(false);
		plot.setRangeZeroBaselineVisible(false);
		plot.setDomainZeroBaselineVisible(false);
		plot.setBackgroundPaint(Color.WHITE);
		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		renderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setDrawBarOutline(true);
		renderer.setShadowVisible(false);
		// For whole-number sliders the x axis snaps to integer bounds: min 1.3 and max 7.6 give a
		// range of 1 to 8. Decimal sliders keep the automatic range.
		if (!decimalSlider) {
			plot.getDomainAxis().setRange(Math.floor(min), Math.ceil(max));
		}

		// value
		Attribute predictionAttribute = predictionData.getAttributes().get(attributeName);
		// Requires the prediction data to hold at least one example and an attribute with this
		// name. Only the first example's value is shown.
		double value = predictionData.getExample(0).getValue(predictionAttribute);
		marker = new ValueMarker(value);
		marker.setPaint(ChartTools.HIGHLIGHT_COLOR);
		marker.setLabel(Tools.formatIntegerIfPossible(value));
		marker.setStroke(new BasicStroke(2));
		marker.setLabelFont(ChartTools.CHART_FONT_BOLD);
		marker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
		// The initial label always sits left of the marker with a negative horizontal offset,
		// whatever the value. Only updateValue switches it to the right side.
		marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
		marker.setLabelOffset(new RectangleInsets(40,-8,0,0));
		plot.addDomainMarker(marker, Layer.FOREGROUND);

		// standard chart panel
		chartPanel = ChartTools.createChartPanel(chart, Color.WHITE);
		chartPanel.setPreferredSize(new Dimension(300,200));
		mainPanel.add(chartPanel, BorderLayout.CENTER);

		add(mainPanel);
		// A fixed size is used rather than pack, so the positioning below can rely on the 400 by
		// 370 constants.
		setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));

		int xPos;
		int yPos;
		boolean bottomPointer;
		// The test compares the owner's y position with WINDOW_WIDTH (400). With ownerYPos 300 the
		// window opens below at y 330. With ownerYPos 800 it opens above at y 800 - 400 = 400. In
		// both cases y is clamped to at least 0 and to the frame's bottom edge minus the window
		// height.
		if (ownerYPos < WINDOW_WIDTH) {
			// Centers the window horizontally on the owner point: ownerXPos 500 gives x 300. The
			// result is clamped to at least 0 and to the frame's right edge minus 400.
			xPos = Math.min(Math.max(0, ownerXPos - WINDOW_WIDTH / 2), PluginInitModelSimulator.getMainApplicationFrame().getX() + PluginInitModelSimulator.getMainApplicationFrame().getWidth() - WINDOW_WIDTH);
			yPos = Math.min(Math.max(0, ownerYPos + EXTRA_HEIGHT), PluginInitModelSimulator.getMainApplicationFrame().getY() + PluginInitModelSimulator.getMainApplicationFrame().getHeight() - WINDOW_HEIGHT);
			bottomPointer = false;
		} else {
			xPos = Math.min(Math.max(0, ownerXPos - WINDOW_WIDTH / 2), PluginInitModelSimulator.getMainApplicationFrame().getX() + PluginInitModelSimulator.getMainApplicationFrame().getWidth() - WINDOW_WIDTH);
			yPos = Math.min(Math.max(0, ownerYPos - (WINDOW_HEIGHT + EXTRA_HEIGHT)), PluginInitModelSimulator.getMainApplicationFrame().getY() + PluginInitModelSimulator.getMainApplicationFrame().getHeight() - WINDOW_HEIGHT);
			bottomPointer = true;
		}
		setLocation(xPos, yPos);

		// A window opened above the owner points downward, so bottomPointer is true exactly in the
		// else branch.
		mainPanel.setBorder(new BubbleBorder(ChartTools.NEUTRAL_COLOR, bottomPointer));
	}

	/**
	 * Updates the current value marker
	 *
	 * @param value
	 * 		the new value
	 */
	void updateValue(double value) {
		marker.setValue(value);
		marker.setLabel(Tools.formatIntegerIfPossible(value));
		// The label flips to the side with more room: with min 0 and max 10 the center is 5. A
		// value of 7 anchors the label right of the marker with offset 8; a value of 3 keeps it on
		// the left with offset -8.
		double center = min + ((max - min) / 2.0);
		if (value < center) {
			marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
			marker.setLabelOffset(new RectangleInsets(40,-8,0,0));
		} else {
			marker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
			marker.setLabelOffset(new RectangleInsets(40,8,0,0));
		}
		// Repaints the chart panel so the moved marker and its new label show at once.
		chartPanel.repaint();
	}
}

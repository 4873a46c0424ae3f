/*
 * Shows a floating window for one numerical attribute. An HTML summary of its name, min, max,
 * average and weight sits above a histogram of its training values, with a vertical marker at the
 * attribute's current value in the prediction row. The constructor stores the range and builds
 * everything at once, placing the window above or below the owner position. Afterwards,
 * updateValue moves and relabels that marker and repaints only the chart.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.BubbleBorder;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.tools.FontTools;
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
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * A floating mini-window showing a histogram containing a value marker. Used for tracking the
 * change of the current value of a numerical slider to observe what effect the change has on the
 * output table.
 *
 */
class NumericalHistogramWindow extends JWindow {

    private static final long serialVersionUID = 8880245387089869837L;


    private static final int WINDOW_WIDTH = 400;
    private static final int WINDOW_HEIGHT = 2 * 185;
    private static final int EXTRA_HEIGHT = 30;

    /**
     * The marker and chartPanel are set once in initGUI and reused by updateValue. Min and max are
     * kept only so updateValue can find the midpoint of the range.
     */
    private ValueMarker marker;
    private ChartPanel chartPanel;
    private double min, max;

    NumericalHistogramWindow(int ownerXPos, int ownerYPos, ExampleSet trainingData, ExampleSet predictionData,
                             Attribute attribute, double min, double max, double average, double weight, boolean decimalSlider) {
        // The range is stored before initGUI runs, so updateValue works with the same bounds the
        // window was built with.
        this.min = min;
        this.max = max;
        initGUI(ownerXPos, ownerYPos, trainingData, predictionData, attribute, min, max, average, weight, decimalSlider);
    }

    private void initGUI(int ownerXPos, int ownerYPos, ExampleSet trainingData, ExampleSet predictionData,
                         Attribute attribute, double min, double max, double average, double weight, boolean decimalSlider) {

        // The window, panel and text pane use colours with alpha zero, so only the text, the chart
        // and the BubbleBorder set at the end paint visible areas.
        this.setBackground(new Color(0, 0, 0, 0));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(new Color(0, 0, 0, 0));

        String htmlText = "<html>" + //
                "<h3 style=\"margin-top:0px;margin-bottom:0px;padding-bottom:4px\">" + attribute.getName() + "</h3>" + //
                "<p style=\"margin-bottom:0px;padding-bottom:4px\">Type: Numerical</p>" + //
                "<p style=\"margin-bottom:0px;padding-bottom:4px\">Min: " + Tools.formatIntegerIfPossible(min) + "<br>" + //
                "Max: " + Tools.formatIntegerIfPossible(max) + "<br>" + //
                "Avg: " + Tools.formatIntegerIfPossible(average) + "</p>" + //
                "<p style=\"margin-bottom:0px;padding-bottom:4px\">Weight: " + Tools.formatIntegerIfPossible(weight) + "</p>" + //
                "</html>";

        JEditorPane mainTextPane = new ExtendedHTMLJEditorPane("text/html", "<html></html>");
        mainTextPane.setFont(FontTools.getFont("SansSerif", Font.PLAIN, 12));
        ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
        editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
        mainTextPane.setEditorKit(editorKit);
        mainTextPane.setBackground(new Color(0, 0, 0, 0));
        mainTextPane.setContentType("text/html");
        mainTextPane.setText(htmlText);
        mainPanel.add(mainTextPane, BorderLayout.NORTH);

        // The histogram data comes from the training set for this attribute, with legend, tooltips
        // and URLs all turned off.
        JFreeChart chart = ChartFactory.createHistogram(null, null, null,
                ChartTools.createHistogramDataset(trainingData, attribute), PlotOrientation.VERTICAL, false, false, false);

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

        // For integer sliders the axis is widened to whole numbers; for example, min 1.3 and max
        // 7.6 give an axis from 1 to 8. Decimal sliders keep the chart's automatic range.
        if (!decimalSlider) {
            plot.getDomainAxis().setRange(Math.floor(min), Math.ceil(max));
        }
        // The marker starts at the attribute's value in row 0 of the prediction set, found by
        // name, so predictionData must contain an attribute with the same name.
        Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
        double value = predictionData.getExample(0).getValue(predictionAttribute);

        marker = new ValueMarker(value);
        marker.setPaint(ChartTools.HIGHLIGHT_COLOR);
        marker.setLabel(Tools.formatIntegerIfPossible(value));
        marker.setStroke(new BasicStroke(2.0f));
        marker.setLabelFont(ChartTools.CHART_FONT_BOLD);
        marker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
        // The initial label uses the same placement that updateValue uses for values below the
        // midpoint, whatever the starting value is.
        marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        marker.setLabelOffset(new RectangleInsets(40d, -8d, 0d, 0d));
        plot.addDomainMarker(marker, Layer.FOREGROUND);

        chartPanel = ChartTools.createChartPanel(chart, Color.WHITE);
        chartPanel.setPreferredSize(new Dimension(300, 200));
        mainPanel.add(chartPanel, BorderLayout.CENTER);


        this.add(mainPanel);
        this.setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));

        boolean bottomPointer;
        int xPos;
        int yPos;
        // If the owner is nearer the top than window height plus EXTRA_HEIGHT (370 + 30 = 400),
        // the window opens below it; otherwise it opens above. For example, ownerYPos 300 gives y
        // 330 and ownerYPos 600 gives y 200. Both coordinates are clamped to at least 0 and to the
        // main frame's right and bottom edges minus the window size, and x centres the window on
        // ownerXPos where there is room.
        if (ownerYPos < WINDOW_HEIGHT + EXTRA_HEIGHT) {
            xPos = Math.min(Math.max(0, ownerXPos - WINDOW_WIDTH / 2), SolreVexGUI.getMainFrame().getX() + SolreVexGUI.getMainFrame().getWidth() - WINDOW_WIDTH);
            yPos = Math.min(Math.max(0, ownerYPos + EXTRA_HEIGHT), SolreVexGUI.getMainFrame().getY() + SolreVexGUI.getMainFrame().getHeight() - WINDOW_HEIGHT);
            bottomPointer = false;
        } else {
            xPos = Math.min(Math.max(0, ownerXPos - WINDOW_WIDTH / 2), SolreVexGUI.getMainFrame().getX() + SolreVexGUI.getMainFrame().getWidth() - WINDOW_WIDTH);
            yPos = Math.min(Math.max(0, ownerYPos - WINDOW_HEIGHT - EXTRA_HEIGHT), SolreVexGUI.getMainFrame().getY() + SolreVexGUI.getMainFrame().getHeight() - WINDOW_HEIGHT);
            bottomPointer = true;
        }
        this.setLocation(xPos, yPos);

        // bottomPointer tells the BubbleBorder which side gets the pointer, matching the placement
        // chosen above.
        mainPanel.setBorder(new BubbleBorder(ChartTools.NEUTRAL_COLOR, bottomPointer));

    }

    /**
     * The existing marker is moved rather than the chart being rebuilt. With min 0 and max 10 the
     * midpoint is 5: a value of 3 gets a left-anchored label with offset -8, while 5 or more gets
     * a right-anchored label with offset 8, mirroring the label's placement.
     */
    void updateValue(double value) {
        marker.setValue(value);
        marker.setLabel(Tools.formatIntegerIfPossible(value));
        double center = min + (max - min) / 2;
        if (value < center) {
            marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
            marker.setLabelOffset(new RectangleInsets(40d, -8d, 0d, 0d));
        } else {
            marker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
            marker.setLabelOffset(new RectangleInsets(40d, 8d, 0d, 0d));
        }
        // Only the marker changed, so repainting the chart panel alone refreshes the view.
        chartPanel.repaint();
    }

}

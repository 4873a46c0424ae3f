package com.solrevex.extension.modelsimulator.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * JPanel that shows a chart below a header.
 */
public class ChartHeaderPanel extends JPanel {
    private static final long serialVersionUID = 40937222645368291L;
    private JLabel headerLabel;

    /**
     * Initiates a new instance.
     * @param header          the header text.
     * @param chartComponent  the component that holds the chart.
     */
    public ChartHeaderPanel(final String header, final JComponent chartComponent) {
        // Defaults to 12 pixels of space between the header and the chart.
        this(header, chartComponent, 12);
    }

    /**
     * Initiates a new instance.
     * @param header             the header text.
     * @param chartComponent     the component that holds the chart.
     * @param headerBottomBorder the space between the header label and the chart.
     */
    public ChartHeaderPanel(final String header, final JComponent chartComponent, final int headerBottomBorder) {
        super();
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        headerLabel = new JLabel();
        // Must run after the label is created on the line above, because setHeaderText writes into
        // headerLabel.
        setHeaderText(header);
        // Only the bottom inset is set, so the label keeps its left alignment and the gap appears
        // only above the chart.
        headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, headerBottomBorder, 0));

        add(headerLabel, BorderLayout.NORTH);
        add(chartComponent, BorderLayout.CENTER);
    }

    /**
     * Sets a header text to display.
     *
     * @param headerText the header text.
     */
    public void setHeaderText(final String headerText) {
        // Replaces the whole label text on each call; the html wrapper makes JLabel render it as a
        // second-level heading.
        headerLabel.setText("<html><h2>" + headerText + "</h2></html>");
    }

    /**
     * Sets the colour of the header text.
     *
     * @param headerColor the colour.
     */
    public void setHeaderColor(final Color headerColor) {
        headerLabel.setForeground(headerColor);
    }
}

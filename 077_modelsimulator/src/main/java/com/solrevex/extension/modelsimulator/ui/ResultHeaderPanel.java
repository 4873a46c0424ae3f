/*
 * Stacks a large coloured header label above a caller-supplied component, which sits in a white
 * wrapper panel with a thin light border. The outer BorderLayout puts the label in the north slot
 * and the wrapper in the center, so the component fills all remaining space.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * JPanel that shows a component with a border below a large header.
 */
public class ResultHeaderPanel extends JPanel {
	private static final long serialVersionUID = 1504270222274050402L;

	public ResultHeaderPanel(final String header, final JComponent component) {
        super();
        setLayout(new BorderLayout());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel headerLabel = new JLabel();

        // The h1 colour and the 20px font size are set inline, so the header's look does not
        // depend on the label's own font or foreground.
        headerLabel.setText("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX
                + "\" style=\"font-size:20px\">" + header + "</h1></html>");
        headerLabel.setBorder(BorderFactory.createEmptyBorder());

        add(headerLabel, BorderLayout.NORTH);

        JPanel borderPanel = new JPanel(new BorderLayout());
        borderPanel.setBackground(Color.WHITE);
        // The matte insets are top, left, bottom, right, so the line is drawn on three sides and
        // the right edge stays open.
        borderPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, ChartTools.NEUTRAL_LIGHT_COLOR));
        borderPanel.add(component, BorderLayout.CENTER);

        add(borderPanel, BorderLayout.CENTER);
    }
}

/*
 * Builds a white panel that shows a translated heading above the given component, which fills the
 * center. A header key holding " - " is split, each side is translated on its own, and the two are
 * rejoined with " - ".
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.modelwizard.results.ResultTreeRenderer;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ResultHeaderPanel extends JPanel {

	private static final long serialVersionUID = 1504270222274050402L;

	public ResultHeaderPanel(String headerKey, JComponent component) {
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		JPanel headerPanel = new JPanel();
		headerPanel.setBackground(Color.WHITE);
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		headerPanel.setLayout(flowLayout);

		// add header
		JLabel headerLabel = new JLabel();
		String labelFromHeaderKey;
		// For "a - b" the split gives ["a", "b"], which becomes label(a) + " - " + label(b). For
		// "a - b - c", only the first two pieces are used.
		if (headerKey.contains(" - ")) {
			String[] split = headerKey.split(" - ");
			labelFromHeaderKey = ResultTreeRenderer.toI18NLabel(split[0]) + " - " + ResultTreeRenderer.toI18NLabel(split[1]);
		} else {
			labelFromHeaderKey = ResultTreeRenderer.toI18NLabel(headerKey);
		}
		// The heading is rendered as HTML so that the label's h1 can use the chart color and an
		// 18px font.
		headerLabel.setText("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:18px\">" + labelFromHeaderKey + "</h1></html>");
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		add(headerLabel, BorderLayout.NORTH);

		// add component
		add(component, BorderLayout.CENTER);
	}
}

/*
 * Shows a white strip with a one-line HTML summary of an example set (row count, column count and
 * a count per value type) next to up to three colored legend labels. Everything sits in one
 * GridBagLayout row between horizontal glue. The legends start hidden and appear only once
 * setLegendText gives them text; clearLegend hides all three again. updateDataInfo only touches
 * the info label, so it and the legend methods can be called in any order.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Line of text with some info (e.g. number of rows and columns) about examples
 *
 */
public class DataInfoLine extends JPanel {

	private static final long serialVersionUID = -3762013298284671278L;

	/** The maximal length after which the legend text is shortened */
	private static final int MAX_LEGEND_LENGTH = 50;

	/** Possible legends */
	public enum Legend {
		PURPLE,
		BLUE,
		GREEN
	}

	/** The purple legend */
	private JLabel purpleLabel;
	/** The blue legend */
	private JLabel blueLabel;
	/** The green legend */
	private JLabel greenLabel;
	/** The text showing data info */
	private JLabel infoLabel;

	/**
	 * Constructor
	 */
	public DataInfoLine() {
		initGUI();
	}

	/**
	 * Initialize GUI
	 */
	private void initGUI() {
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

		GridBagConstraints infoC = new GridBagConstraints();
		infoC.fill = GridBagConstraints.BOTH;
		infoC.anchor = GridBagConstraints.NORTHWEST;
		infoC.weighty = 0;

		infoC.insets = new Insets(0, 0, 0, 0);
		add(Box.createHorizontalGlue(), infoC);

		// Legends are added blue, green, purple from left to right, so this is their on-screen
		// order, not the order of the Legend constants.
		blueLabel = new JLabel(new LegendColorIcon(ChartTools.TABLE_ALTERNATIVE1_COLOR));
		blueLabel.setFont(blueLabel.getFont().deriveFont(11f));
		blueLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
		infoC.insets = new Insets(0, 0, 0, 10);
		add(blueLabel, infoC);

		greenLabel = new JLabel(new LegendColorIcon(ChartTools.TABLE_ALTERNATIVE2_COLOR));
		greenLabel.setFont(greenLabel.getFont().deriveFont(11f));
		greenLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
		infoC.insets = new Insets(0, 0, 0, 10);
		add(greenLabel, infoC);

		purpleLabel = new JLabel(new LegendColorIcon(ChartTools.TABLE_ALTERNATIVE3_COLOR));
		purpleLabel.setFont(purpleLabel.getFont().deriveFont(11f));
		purpleLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
		infoC.insets = new Insets(0, 0, 0, 10);
		add(purpleLabel, infoC);

		// A single space rather than an empty string, so the label keeps the height of a line of
		// text before any data is shown.
		infoLabel = new JLabel(" ");
		infoLabel.setFont(infoLabel.getFont().deriveFont(11f));
		infoLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
		infoC.insets = new Insets(0, 10, 0, 0);
		add(infoLabel, infoC);

		infoC.insets = new Insets(0, 0, 0, 0);
		add(Box.createHorizontalGlue(), infoC);

		// All legends start hidden, so at first only the info label shows.
		purpleLabel.setVisible(false);
		blueLabel.setVisible(false);
		greenLabel.setVisible(false);
	}

	/**
	 * Sets the legend text for the given legend. If {@code null}, the legend is made invisible.
	 *
	 * @param legend
	 * 		the legend to set the text for
	 * @param text
	 * 		the text to set
	 */
	public void setLegendText(Legend legend, String text) {
		JLabel legendComponent = null;
		switch (legend) {
			case PURPLE:
				legendComponent = purpleLabel;
				break;
			case BLUE:
				legendComponent = blueLabel;
				break;
			case GREEN:
				legendComponent = greenLabel;
				break;
			default:
				legendComponent = null;
		}

		if (legendComponent != null) {
			if (text == null) {
				// The text and tooltip are cleared and the label is hidden; a hidden component
				// takes no room in the GridBagLayout, so the remaining labels close the gap.
				legendComponent.setText(null);
				legendComponent.setToolTipText(null);
				legendComponent.setVisible(false);
			} else {
				// For example, a 60-character text shows its first 50 characters plus "...", while
				// the tooltip below still carries all 60; a text of exactly 50 characters is shown
				// unchanged.
				if (text.length() > MAX_LEGEND_LENGTH) {
					String shortenedText = text.substring(0, MAX_LEGEND_LENGTH);
					legendComponent.setText("<html>" + shortenedText + "...</html>");
				} else {
					legendComponent.setText(text);
				}
				legendComponent.setToolTipText(text);
				legendComponent.setVisible(true);
			}
		}
	}

	/**
	 * Clears all legends
	 */
	public void clearLegend() {
		setLegendText(Legend.PURPLE, null);
		setLegendText(Legend.BLUE, null);
		setLegendText(Legend.GREEN, null);
	}

	/**
	 * Updates the example set info
	 *
	 * @param exampleSet
	 * 		the example set
	 */
	public void updateDataInfo(ExampleSet exampleSet) {
		if (exampleSet != null) {
			StringBuilder text = new StringBuilder("<html>");
			text.append(HTMLStringUtils.bold(FormatTools.formatInt(exampleSet.size()))).append(" ").append(I18N.getGUILabel("model_explorer.rows")).append(" - ")
				.append(HTMLStringUtils.bold(FormatTools.formatInt(exampleSet.getAttributes().allSize()))).append(" ").append(I18N.getGUILabel("model_explorer.columns"));
			// The breakdown in parentheses is added only when the example set has at least one
			// attribute.
			if (exampleSet.getAttributes().allSize() > 0) {
				text.append(" (");
				int noDate = 0;
				int noNominal = 0;
				int noNumerical = 0;
				for (Attribute attribute : exampleSet.getAttributes()) {
					// The else-if chain counts each attribute under its first matching type:
					// nominal, then numerical, then date-time. Attributes of any other type are
					// not counted, so the three counts can add up to less than the column total.
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NOMINAL)) {
						noNominal++;
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
						noNumerical++;
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
						noDate++;
					}
				}
				// first stays true until some count has been written, so a comma goes only between
				// two parts. For example, 3 nominal, 0 numerical and 2 date-time attributes give
				// "3 nominal, 2 date" with the localized labels. If all three counts are zero, the
				// parentheses are left empty.
				boolean first = true;
				if (noNominal > 0) {
					first = false;
					text.append(FormatTools.formatInt(noNominal)).append(" ").append(I18N.getGUILabel("model_explorer.nominal"));
				}
				if (noNumerical > 0) {
					if (!first) {
						text.append(", ");
					}
					first = false;
					text.append(FormatTools.formatInt(noNumerical)).append(" ").append(I18N.getGUILabel("model_explorer.numerical"));
				}
				if (noDate > 0) {
					if (!first) {
						text.append(", ");
					}
					text.append(FormatTools.formatInt(noDate)).append(" ").append(I18N.getGUILabel("model_explorer.date"));
				}

				text.append(")");
			}
			text.append("</html>");
			infoLabel.setText(text.toString());
			infoLabel.setToolTipText(text.toString());
		} else {
			// Null resets the text to a space and clears the previous tooltip.
			infoLabel.setText(" ");
			infoLabel.setToolTipText(null);
		}
	}
}

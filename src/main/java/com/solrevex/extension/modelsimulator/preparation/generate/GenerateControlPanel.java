/*
 * Lays out a title, a fixed 86-pixel gap and the column list in one GridBagLayout column, handing
 * the view's transfer handler to the column list so its columns can be dragged out.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.extension.modelsimulator.preparation.TitleComponent;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNamePanel;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 * The left bar of the generate view: the data set's columns, which are dragged into the expression.
 */
public class GenerateControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ColumnNamePanel columnNamePanel;

	GenerateControlPanel(ColumnNameTransferHandler transferHandler) {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		// REMAINDER puts each added component on a row of its own.
		c.gridwidth = GridBagConstraints.REMAINDER;
		TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, getBackground());
		titleLabel.setTitle(I18N.getGUILabel("turbo_prep.generate.title"));
		add(titleLabel, c);
		// weighty is still 0, so the title and the gap keep their preferred height.
		add(Box.createVerticalStrut(86), c);
		columnNamePanel = new ColumnNamePanel(transferHandler);
		// Only the column list gets vertical weight, so it takes all leftover height.
		c.weighty = 1;
		add(columnNamePanel, c);
	}

	ColumnNamePanel getColumnNamePanel() {
		return columnNamePanel;
	}

	/**
	 * Only the column list is switched; the title stays as it is.
	 */
	void setAllEnabled(boolean enabled) {
		columnNamePanel.setAllEnabled(enabled);
	}
}

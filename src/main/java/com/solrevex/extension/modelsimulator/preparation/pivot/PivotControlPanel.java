/*
 * Builds the pivot control panel as a single GridBagLayout column containing a title, a fixed
 * 86-pixel vertical gap and a ColumnNamePanel that uses the given transfer handler. Each component
 * fills the full width, and only the column name panel takes extra vertical space. Data path
 * updates and the enabled state are forwarded to that panel, which the constructor creates through
 * initGUI.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.extension.modelsimulator.preparation.DataPath;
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
 * The pivot control panel
 *
 */
class PivotControlPanel extends JPanel {

	private static final long serialVersionUID = -8600999055513499911L;
	private static final String PIVOT_TITLE = I18N.getGUILabel("turbo_prep.pivot.title");

	private ColumnNamePanel columnNamePanel;

	/**
	 * Constructs the panel
	 */
	PivotControlPanel(ColumnNameTransferHandler transferHandler) {
		initGUI(transferHandler);
	}

	private void initGUI(ColumnNameTransferHandler transferHandler) {
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		// REMAINDER ends the row after each added component, so the title, the strut and the
		// column name panel stack vertically.
		c.gridwidth = GridBagConstraints.REMAINDER;

		// The title uses a neutral chart color drawn against this panel's own background.
		TitleComponent titleLabel = new TitleComponent(ChartTools.NEUTRAL3_COLOR, getBackground());
		titleLabel.setTitle(PIVOT_TITLE);
		add(titleLabel, c);

		add(Box.createVerticalStrut(86), c);

		columnNamePanel = new ColumnNamePanel(transferHandler);
		// Only the last component gets vertical weight, so it absorbs all extra height while the
		// title and the strut keep their preferred size.
		c.weighty = 1;
		add(columnNamePanel, c);
	}

	/**
	 * See {@link ColumnNamePanel#updateDataPath(DataPath)}
	 *
	 * @param selectedDataPath
	 * 		the new {@link DataPath}
	 */
	void updateDataPath(DataPath selectedDataPath) {
		columnNamePanel.updateDataPath(selectedDataPath);
	}

	/**
	 * Enables or disables the components
	 *
	 * @param enabled
	 * 		the new enabled state
	 */
	void setAllEnabled(boolean enabled) {
		// Only the column name panel changes state; the title and the strut are unaffected.
		columnNamePanel.setAllEnabled(enabled);
	}


}

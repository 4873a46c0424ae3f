/*
 * Displays a one-line summary of a table in a small grey label placed between two horizontal glue
 * components. updateDataInfo pulls a table from the given supplier and writes its row count,
 * column count and the counts of nominal, numeric and date-time columns as HTML. The same text is
 * also set as the tooltip. When the supplier returns null, the label is blanked.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DataInfoLine extends JPanel {

	/**
	 * Created in initGUI, which the constructor calls, so this label is non-null once the panel
	 * exists.
	 */
	private JLabel infoLabel;

	public DataInfoLine() {
		initGUI();
	}

	/**
	 * Shows row, column and column type counts of the supplied table, or a blank line if there is no table.
	 */
	public void updateDataInfo(Supplier<Table> tableSupplier) {
		// The supplier is queried once per call and may return null.
		Table table = tableSupplier.get();
		if (table != null) {
			StringBuilder text = new StringBuilder("<html>");
			text.append("<b>").append(table.height()).append("</b> ")
					.append(WizardTools.createGUILabel("data_info.rows.label")).append(" - ");
			text.append("<b>").append(table.width()).append("</b> ")
					.append(WizardTools.createGUILabel("data_info.columns.label")).append(" - ");
			if (table.width() > 0) {
				text.append(" (");
				// Nominal and date-time columns are counted by exact type id, numeric columns by
				// category. Columns of other types are not counted, so the parts can sum to less
				// than the width. For example, 2 nominal, 2 real and 1 text column give "(2 … 2
				// …)".
				int noDate = table.select().ofTypeId(ColumnType.DATETIME.id()).labels().size();
				int noNominal = table.select().ofTypeId(ColumnType.NOMINAL.id()).labels().size();
				int noNumerical = table.select().ofCategory(Column.Category.NUMERIC).labels().size();
				// The first flag ensures ", " is written only between parts that are present.
				boolean first = true;
				if (noNominal > 0) {
					first = false;
					text.append(noNominal).append(" ")
							.append(WizardTools.createGUILabel("data_info.nominal.label"));
				}
				if (noNumerical > 0) {
					if (!first) {
						text.append(", ");
					}
					first = false;
					text.append(noNumerical).append(" ")
							.append(WizardTools.createGUILabel("data_info.numerical.label"));
				}
				if (noDate > 0) {
					if (!first) {
						text.append(", ");
					}
					text.append(noDate).append(" ")
							.append(WizardTools.createGUILabel("data_info.date_time.label"));
				}
				text.append(")");
			}
			text.append("</html>");
			infoLabel.setText(text.toString());
			infoLabel.setToolTipText(text.toString());
		} else {
			// A single space instead of empty text keeps the label at one line of height.
			infoLabel.setText(" ");
			infoLabel.setToolTipText(null);
		}

	}

	/**
	 * Initializes the GUI.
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

		infoLabel = new JLabel(" ");
		infoLabel.setFont(infoLabel.getFont().deriveFont(11.0f));
		infoLabel.setForeground(WizardTools.NEUTRAL2_COLOR);
		// Only the label is indented 10 pixels from the leading glue. The insets are reset
		// afterwards, so the trailing glue gets none.
		infoC.insets = new Insets(0, 10, 0, 0);
		add(infoLabel, infoC);
		infoC.insets = new Insets(0, 0, 0, 0);
		add(Box.createHorizontalGlue(), infoC);
	}
}

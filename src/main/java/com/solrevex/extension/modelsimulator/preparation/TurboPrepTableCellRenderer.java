package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.interactivity.gui.wizard.components.SortingIndicator;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Abstract class implementing all basic methods for the table headers of Prepare Data tables.
 *
 * @see #getAttributeName(Object, int)
 * @see #getTypeOrFunctionToolTipText(Object, int)
 */
public abstract class TurboPrepTableCellRenderer extends DefaultTableCellRenderer {

	/** parent table of the header */
	private final ModelSimulatorJTable dataTable;
    /**
     * The same panel instance is returned for every header cell, so any state set on it in one
     * call stays until the next call overwrites it.
     */
    protected JPanel mainPanel;
    protected JPanel headerPanel;

	/** Label displaying the name/header of the column. */
	private JLabel nameLabel;

	/**
	 * The label used for the type or function value and icon.
	 */
	protected JLabel typeOrFunctionLabel;

	/** The sorting indicator displayed for the header. */
	private SortingIndicator sortingIndicator;


	/**
	 * Initializes the GUI, creates the basic components.
	 *
	 * @param dataTable
	 * 		the table of the header
	 */
	protected TurboPrepTableCellRenderer(ModelSimulatorJTable dataTable) {
		this.dataTable = dataTable;
		// The components are built once here and shared by all columns. The render method must
		// therefore reset every label, border and indicator on each call.
		initGUI();
	}

	/**
	 * Initializes the GUI components and creates the layout.
	 */
	private void initGUI() {
		mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(Color.WHITE);
		GridBagConstraints mainC = new GridBagConstraints();
		mainC.fill = GridBagConstraints.BOTH;
		mainC.weightx = 1.0;
		mainC.weighty = 0.0;
		mainC.anchor = GridBagConstraints.NORTHWEST;
		mainC.gridwidth = GridBagConstraints.REMAINDER;
		mainC.insets = new Insets(0, 6, 0, 6);

		headerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints headerC = new GridBagConstraints();
		headerC.fill = GridBagConstraints.BOTH;
		headerC.weightx = 1.0;
		headerC.weighty = 0.0;
		headerC.anchor = GridBagConstraints.NORTHWEST;
		headerC.gridwidth = GridBagConstraints.REMAINDER;
		headerC.insets = new Insets(0, 3, 0, 3);

		// A 1-pixel strut on its own row acts as top padding above the name row.
		headerPanel.add(Box.createVerticalStrut(1), headerC);

		nameLabel = new JLabel();
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize() + 1f));
		nameLabel.setForeground(Color.WHITE);
		nameLabel.setOpaque(false);
		headerC.weightx = 1.0;
		// RELATIVE gives the name label every cell of the row except the last one, which the
		// sorting indicator takes. With weightx 1 against 0, the name absorbs all extra width and
		// the indicator keeps its preferred size.
		headerC.gridwidth = GridBagConstraints.RELATIVE;
		headerPanel.add(nameLabel, headerC);

		sortingIndicator = new SortingIndicator();
		headerC.weightx = 0.0;
		headerC.gridwidth = GridBagConstraints.REMAINDER;
		headerPanel.add(sortingIndicator, headerC);


		typeOrFunctionLabel = new JLabel();
		// The type line is italic and 2 points smaller than the default font. The name is bold and
		// 1 point larger.
		typeOrFunctionLabel.setFont(typeOrFunctionLabel.getFont().deriveFont(Font.ITALIC, typeOrFunctionLabel.getFont().getSize() - 2f));
		typeOrFunctionLabel.setForeground(Color.WHITE);
		typeOrFunctionLabel.setOpaque(false);
		headerC.weightx = 1.0;
		headerC.gridwidth = GridBagConstraints.REMAINDER;
		headerPanel.add(typeOrFunctionLabel, headerC);
		// This reuses the REMAINDER constraints, so the 4-pixel strut sits on its own last row as
		// bottom padding.
		headerPanel.add(Box.createVerticalStrut(4), headerC);


		mainC.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(headerPanel, mainC);

	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		// borders should only be painted between cells
		if (column == dataTable.getColumnCount() - 1) {
			headerPanel.setBorder(null);
		} else {
			headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
		}


		String attributeName = getAttributeName(value, column);
		nameLabel.setText(attributeName);


		StringBuilder toolTipText = new StringBuilder("<html>");
		toolTipText.append(HTMLStringUtils.bold(attributeName));

		// The subclass text is appended directly after the bold name with no separator, so it must
		// supply its own line break if it wants one.
		toolTipText.append(getTypeOrFunctionToolTipText(value, column));

		if (dataTable.getTableSorter() != null) {
			int sortingStatus = dataTable.getTableSorter().getSortingStatus(column);
			// Status 1 means ascending, -1 descending and 0 unsorted. Any other value leaves the
			// indicator showing whatever the previously rendered column set.
			switch (sortingStatus) {
				case 1:
					sortingIndicator.setSortingDirection(SortingIndicator.Direction.ASCENDING);
					toolTipText.append(HTMLStringUtils.brTag()).append(I18N.getGUILabel("model_explorer.table.cell_renderer.sorting.ascending"));
					break;
				case -1:
					sortingIndicator.setSortingDirection(SortingIndicator.Direction.DESCENDING);
					toolTipText.append(HTMLStringUtils.brTag()).append(I18N.getGUILabel("model_explorer.table.cell_renderer.sorting.descending"));
					break;
				case 0:
					sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
					break;
				default:
					break;
			}
		} else {
			// Without a sorter, the direction is reset so a stale arrow from another column is not
			// shown.
			sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
		}

        toolTipText.append("</html>");
        // The same tooltip goes on every component, so hovering anywhere in the header shows it.
        nameLabel.setToolTipText(toolTipText.toString());
        typeOrFunctionLabel.setToolTipText(toolTipText.toString());
        sortingIndicator.setToolTipText(toolTipText.toString());
        headerPanel.setToolTipText(toolTipText.toString());
        mainPanel.setToolTipText(toolTipText.toString());
        return mainPanel;
	}

	/**
	 * Returns the attribute name for the given column and value.
	 *
	 * @param value
	 * 		the attribute value associated with the header
	 * @param column
	 * 		the column of the header
	 * @return the name of the attribute
	 */
	protected abstract String getAttributeName(Object value, int column);

	/**
	 * Returns the type or function tool tip text for the given column and value.
	 *
	 * @param value
	 * 		the attribute value associated with the header
	 * @param column
	 * 		the column of the header
	 * @return the tool tip for the type or function
	 */
	protected abstract String getTypeOrFunctionToolTipText(Object value, int column);
}

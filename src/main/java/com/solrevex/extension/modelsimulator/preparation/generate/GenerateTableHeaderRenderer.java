package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepTableCellRenderer;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.OntologyDisplayNames;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTable;

/**
 * Renderer for headers with the value type
 *
 */
class GenerateTableHeaderRenderer extends TurboPrepTableCellRenderer {

	private static final long serialVersionUID = -6077462107234093671L;
	private final GenerateTable dataTable;
	private String generatedColumn;
	private Set<String> usedColumns;

	/**
	 * Sets up a new renderer
	 */
	GenerateTableHeaderRenderer(GenerateTable dataTable) {
		super(dataTable);
		this.dataTable = dataTable;
	}

	/**
	 * Marks the columns that were used as base and the one that's currently being generated.
	 *
	 * @param generatedColumn the generated column or {@code null} if not set
	 * @param usedColumns     the set of used columns or {@code null}
	 */
	void setGenerateColumns(String generatedColumn, Set<String> usedColumns) {
		this.generatedColumn = generatedColumn;
		this.usedColumns = usedColumns;
	}

	/**
	 * Colors the header depending on whether its column is the generated one, a used one or neither, and shows the
	 * value type of the attribute.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// Runs first so that the background and label text set below are the final values for this
		// header.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		String attributeName = value.toString();
		// The generated column wins over the used set if a name is in both. Null fields mean no
		// highlight, so the header falls through to the plain color.
		if (generatedColumn != null && generatedColumn.equals(attributeName)) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE3_COLOR));
		} else if (usedColumns != null && usedColumns.contains(attributeName)) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE2_COLOR));
		} else {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE1_COLOR));
		}

		// The header name may match no attribute of the example set; then the lookup gives null
		// and no type is shown.
		Attribute attribute = dataTable.getExampleSet().getAttributes().get(attributeName);
		if (attribute != null) {
			String valueTypeText = OntologyDisplayNames.getDisplayName(attribute.getValueType());
			typeOrFunctionLabel.setText(valueTypeText);
		} else {
			// A single space rather than an empty string, so the label keeps one line of text
			// height.
			typeOrFunctionLabel.setText(" ");
		}

		return mainPanel;
	}

	@Override
	protected String getAttributeName(Object value, int column) {
		return value.toString();
	}

	@Override
	protected String getTypeOrFunctionToolTipText(Object value, int column) {

		Attribute attribute = dataTable.getExampleSet().getAttributes().get(value.toString());

		if (attribute != null) {
			String valueTypeText = OntologyDisplayNames.getDisplayName(attribute.getValueType());
			// The leading line break puts the type on its own line after whatever precedes it in
			// the tooltip.
			return HTMLStringUtils.brTag() + I18N.getGUILabel("model_explorer.table.type", valueTypeText);
		} else {
			// Empty means no type line is added to the tooltip.
			return "";
		}
	}

}

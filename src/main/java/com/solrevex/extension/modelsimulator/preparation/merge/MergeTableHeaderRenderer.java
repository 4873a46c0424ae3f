/*
 * Renders header cells of MergeTable. The base renderer prepares the cell first. This class then
 * colors the header panel by membership in the join-key and first-set name sets, and writes the
 * display name of the attribute's value type, looked up in the table's current example set. Both
 * sets come from setJoinAttributeSets; when both are null, headers get the plain header color.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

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
 * Header renderer for the {@link MergeTable} with colors highlighting the results of the join
 *
 */
class MergeTableHeaderRenderer extends TurboPrepTableCellRenderer {

	private static final long serialVersionUID = 7198206297079253287L;
	private final MergeTable dataTable;

	/**
	 * Null means no join-key highlighting.
	 */
	private Set<String> joinKeys;

	/**
	 * Null means no first-set versus second-set coloring.
	 */
	private Set<String> firstSetAttributes;

	/**
	 * Constructor with reference to the merge table
	 *
	 * @param dataTable the merge table
	 */
	MergeTableHeaderRenderer(MergeTable dataTable) {
		super(dataTable);
		this.dataTable = dataTable;
	}

	/**
	 * Sets the join attributes to highlight
	 * @param joinKeys the keys
	 * @param firstSetAttributes first example set attributes
	 */
	void setJoinAttributeSets(Set<String> joinKeys, Set<String> firstSetAttributes) {
		this.joinKeys = joinKeys;
		this.firstSetAttributes = firstSetAttributes;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The header value's text is matched as the attribute name. Join keys win over first-set
		// membership. For example, with joinKeys {id} and first set {id, age}: id gets
		// ALTERNATIVE3, age gets ALTERNATIVE1, and any other column is dimmed.
		String attributeName = value.toString();
		// setting colors
		if (joinKeys != null && joinKeys.contains(attributeName)) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE3_COLOR));
		} else if (firstSetAttributes != null && firstSetAttributes.contains(attributeName)) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE1_COLOR));
		} else if (firstSetAttributes != null) {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.NORMAL_DIMMED_COLOR));
		} else {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_HEADER_COLOR));
		}

		// The lookup uses the table's current example set, so setExampleSet must have run before
		// headers are painted. An unknown name yields a single space rather than a type.
		Attribute attribute = dataTable.getExampleSet().getAttributes().get(attributeName);
		if (attribute != null) {
			String valueTypeText = OntologyDisplayNames.getDisplayName(attribute.getValueType());
			typeOrFunctionLabel.setText(valueTypeText);
		} else {
			typeOrFunctionLabel.setText(" ");
		}

		// Returns mainPanel, the composite built by the base class, rather than the default
		// component.
		return mainPanel;
	}

	@Override
	protected String getAttributeName(Object value, int column) {
		return value.toString();
	}

	@Override
	protected String getTypeOrFunctionToolTipText(Object value, int column) {
		// The tooltip is a line break followed by the localized type text, or an empty string when
		// the attribute is not found.
		Attribute attribute = dataTable.getExampleSet().getAttributes().get(value.toString());
		if (attribute != null) {
			String valueTypeText = OntologyDisplayNames.getDisplayName(attribute.getValueType());
			return HTMLStringUtils.brTag() + I18N.getGUILabel("model_explorer.table.type", new Object[]{valueTypeText});
		}
		return "";
	}
}

// Stand-in for the SolreVex Studio core: the editor (and renderer) of one parameter value in a property panel.
package com.solrevex.gui.properties.celleditors.value;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.solrevex.operator.Operator;

public interface PropertyValueCellEditor extends TableCellEditor, TableCellRenderer {

	/** The operator whose parameter is edited; editors that need none ignore it. */
	default void setOperator(Operator operator) {}

	/** Whether the editor's component also shows the value when not editing. */
	default boolean useEditorAsRenderer() {
		return true;
	}

	/** Whether the editor shows the parameter's label itself. */
	default boolean rendersLabel() {
		return false;
	}

	/** Shows the value in the editor's own component. */
	@Override
	default java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}

// Stand-in for the SolreVex Studio core: the editor (and renderer) of one parameter value in a property panel.
package com.solrevex.gui.properties.celleditors.value;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import com.solrevex.operator.Operator;

public interface PropertyValueCellEditor extends TableCellEditor, TableCellRenderer {

	/** The operator whose parameter is edited. */
	void setOperator(Operator operator);

	/** Whether the editor's component also shows the value when not editing. */
	boolean useEditorAsRenderer();

	/** Whether the editor shows the parameter's label itself. */
	boolean rendersLabel();
}

// Stand-in for the SolreVex Studio core: the editor of a colour parameter: a button showing the colour, choosing another.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;

import com.solrevex.parameter.ParameterTypeColor;

public class ColorValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JButton button = new JButton(" ");
	private Color color;

	public ColorValueCellEditor(ParameterTypeColor type) {
		setEditorColor(ParameterTypeColor.string2Color(type.getDefaultValueAsString()));
		button.addActionListener(e -> {
			Color chosen = JColorChooser.showDialog(button, type.getKey(), color);
			if (chosen != null) {
				setEditorColor(chosen);
				fireEditingStopped();
			}
		});
	}

	/** Shows and keeps the colour. */
	public void setEditorColor(Color color) {
		this.color = color;
		button.setBackground(color);
	}

	/** The colour as the parameter's text "red,green,blue". */
	@Override
	public Object getCellEditorValue() {
		return ParameterTypeColor.color2String(color);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value != null) {
			setEditorColor(ParameterTypeColor.string2Color(value.toString()));
		}
		return button;
	}
}

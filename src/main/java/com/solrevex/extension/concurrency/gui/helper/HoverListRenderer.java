package com.solrevex.extension.concurrency.gui.helper;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer that also knows whether the mouse is over the cell (the row the list's
 * {@link ListMouseAdapter} keeps).
 */
public abstract class HoverListRenderer extends JLabel implements ListCellRenderer<Object> {

	private static final long serialVersionUID = 1L;

	/** The list's client property holding the row under the mouse. */
	public static final String HOVERED_INDEX = "background_executions.hovered_index";

	public abstract Component getListCellRendererComponentHighlighted(JList<? extends Object> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus, boolean isHovered);

	@Override
	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Object hovered = list.getClientProperty(HOVERED_INDEX);
		boolean isHovered = hovered instanceof Integer && (Integer) hovered == index;
		setOpaque(true);
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setIcon(null);
		return getListCellRendererComponentHighlighted(list, value, index, isSelected, cellHasFocus, isHovered);
	}
}

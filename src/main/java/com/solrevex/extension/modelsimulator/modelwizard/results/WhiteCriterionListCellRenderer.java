/*
 * Renders list cells with the default text, then forces the colours: a white background for
 * unselected cells and the chart highlight colours for the selected one.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Lists the performance criteria on white, the selected one in the highlight colour.
 */
class WhiteCriterionListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The superclass fills in the text and its own selection colours first; the two setters
		// below then replace those colours whether or not the cell has focus.
		Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		component.setBackground(isSelected ? ChartTools.HIGHLIGHTED_BACKGROUND_COLOR : Color.WHITE);
		component.setForeground(isSelected ? ChartTools.HIGHLIGHT_COLOR : ChartTools.NEUTRAL3_COLOR);
		return component;
	}
}

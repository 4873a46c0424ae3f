/*
 * Draws each step of a history list as a numbered note on one white panel and label, which are
 * reused for every row. Only the text, its color and the border change per call. The color of the
 * left stripe shows selection, else the hover index that the HistoryPanel reports, else neither.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * A step of a history list: its number and note, marked where it is selected or the pointer is over it.
 */
public class HistoryListRenderer extends JPanel implements ListCellRenderer<DataPathOperator> {

	private static final long serialVersionUID = 1L;

	/**
	 * All three borders share a 6-pixel left stripe and the same padding, so a row keeps its size
	 * in every state.
	 */
	private static final Border SELECTION_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.HIGHLIGHT_COLOR), BorderFactory.createEmptyBorder(4, 5, 4, 5));
	private static final Border HOVERED_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.NORMAL_COLOR), BorderFactory.createEmptyBorder(4, 5, 4, 5));
	private static final Border NORMAL_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.TABLE_ALTERNATIVE1_COLOR), BorderFactory.createEmptyBorder(4, 5, 4, 5));

	private final HistoryPanel historyPanel;
	private final JLabel label = new JLabel();

	HistoryListRenderer(HistoryPanel historyPanel) {
		super(new BorderLayout());
		this.historyPanel = historyPanel;
		setBackground(Color.WHITE);
		add(label, BorderLayout.CENTER);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends DataPathOperator> list, DataPathOperator value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Numbering starts at one: the entry at index 0 shows as "1. " followed by its note.
		label.setText((index + 1) + ". " + value.getAnnotation());
		label.setForeground(isSelected ? ChartTools.HIGHLIGHT_COLOR : ChartTools.NEUTRAL3_COLOR);
		// Selection wins over hover, so a selected row under the pointer keeps the selection
		// stripe.
		setBorder(isSelected ? SELECTION_BORDER : historyPanel.getHoveredIndex() == index ? HOVERED_BORDER : NORMAL_BORDER);
		return this;
	}
}

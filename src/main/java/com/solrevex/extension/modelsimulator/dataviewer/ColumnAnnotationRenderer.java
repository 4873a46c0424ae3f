package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Shows a column's annotation in its header: the text in the warning colour, on the header's
 * background or the highlight colour when the column is highlighted.
 */
public class ColumnAnnotationRenderer extends JLabel {

	private static final long serialVersionUID = 1L;

	public ColumnAnnotationRenderer() {
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		setFont(getFont().deriveFont(10f));
	}

	public void setColumnAnnotation(ColumnAnnotation annotation, Color background, boolean highlighted) {
		setText(annotation == null ? " " : annotation.getText());
		setForeground(annotation != null && annotation.getStyle() == ColumnAnnotation.Style.ERROR ? ChartTools.WARNING_COLOR
				: ChartTools.NEUTRAL3_COLOR);
		setBackground(highlighted ? ChartTools.HIGHLIGHTED_BACKGROUND_COLOR : background);
	}
}

/*
 * One constant entry of the generate view: a click inserts its name into the expression through
 * the viewer, and a drag is exported through the transfer handler given at construction, with
 * getInputName as the dropped text.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * A constant of the generate view: a click adds its name to the expression, and it can be dragged there.
 */
public class GenerateFunctionInputPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String inputName;

	GenerateFunctionInputPanel(String inputName, String toolTip, GenerateViewer generateViewer,
			ColumnNameTransferHandler transferHandler) {
		super(new BorderLayout());
		this.inputName = inputName;
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		JLabel label = new JLabel(inputName);
		label.setForeground(ChartTools.NEUTRAL3_COLOR);
		add(label, BorderLayout.CENTER);
		// The tooltip is whatever the caller passes; GenerateConstantsPanel gives the constant's
		// annotation.
		setToolTipText(toolTip);
		setTransferHandler(transferHandler);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Registered as both mouse and motion listener so it sees both clicks and drags.
		MouseAdapter mouse = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				generateViewer.addToExpression(inputName);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Uses the handler set in the constructor; COPY keeps the entry in place.
				getTransferHandler().exportAsDrag((JComponent) e.getSource(), e, TransferHandler.COPY);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** What a drop of the constant inserts into the expression. */
	public String getInputName() {
		return inputName;
	}
}

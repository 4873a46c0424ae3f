/*
 * One function entry of the generate view: a click passes its FunctionDescription to the observers
 * registered through registerObserver, and a drag is exported through whatever transfer handler
 * setColumnNameTransferHandler installed. The display name serves both as the label and, through
 * getFunctionDisplayName, as the dropped text.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.AbstractObservable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.expression.FunctionDescription;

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
 * A function of the generate view: a click adds it to the expression (its observers are told), and it can be
 * dragged there.
 */
public class GenerateFunctionDescriptionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final FunctionDescription function;
	/**
	 * Each panel has its own observable, so observers register per function entry.
	 */
	private final FunctionObservable observable = new FunctionObservable();

	/** Tells its observers the chosen function. */
	private static class FunctionObservable extends AbstractObservable<FunctionDescription> {

		void fire(FunctionDescription function) {
			fireUpdate(function);
		}
	}

	GenerateFunctionDescriptionPanel(FunctionDescription function) {
		super(new BorderLayout());
		this.function = function;
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		JLabel label = new JLabel(function.getDisplayName());
		label.setForeground(ChartTools.NEUTRAL3_COLOR);
		add(label, BorderLayout.CENTER);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// One adapter is registered as both mouse and motion listener: clicks arrive through the
		// first, drags through the second.
		MouseAdapter mouse = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				observable.fire(function);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A JComponent has no transfer handler until one is set, so drags before
				// setColumnNameTransferHandler do nothing.
				TransferHandler handler = getTransferHandler();
				if (handler != null) {
					// COPY leaves the entry in place after a drop.
					handler.exportAsDrag((JComponent) e.getSource(), e, TransferHandler.COPY);
				}
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	void registerObserver(Observer<FunctionDescription> observer) {
		observable.addObserver(observer, false);
	}

	void setColumnNameTransferHandler(ColumnNameTransferHandler transferHandler) {
		// Set after construction, unlike the constant entries, which get their handler in their
		// constructor.
		setTransferHandler(transferHandler);
	}

	/** What a drop of the function inserts into the expression. */
	public String getFunctionDisplayName() {
		return function.getDisplayName();
	}
}

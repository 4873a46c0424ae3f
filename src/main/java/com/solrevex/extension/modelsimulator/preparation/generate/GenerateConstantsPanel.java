/*
 * Lists the visible constants of an expression parser under a title in a scroll pane. Each entry
 * is a GenerateFunctionInputPanel that shares the viewer and transfer handler, so a click inserts
 * through the viewer and a drag uses the same handler as the columns; updateExpressionParser
 * replaces all entries on each call.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.I18N;
import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExpressionParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The constants the expression of the generate view may use, each added to it by a click or a drag.
 */
public class GenerateConstantsPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final GenerateViewer generateViewer;
	private final ColumnNameTransferHandler transferHandler;
	/**
	 * One column with any number of rows; it sits at the top of a BorderLayout so entries keep
	 * their own height instead of stretching over the scroll pane.
	 */
	private final JPanel constantsPanel = new JPanel(new GridLayout(0, 1));

	GenerateConstantsPanel(GenerateViewer generateViewer, ColumnNameTransferHandler transferHandler) {
		super(new BorderLayout());
		this.generateViewer = generateViewer;
		this.transferHandler = transferHandler;
		setBackground(Color.WHITE);
		JLabel title = new JLabel(I18N.getGUILabel("turbo_prep.generate.constants.title"));
		title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		add(title, BorderLayout.NORTH);
		constantsPanel.setBackground(Color.WHITE);
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(Color.WHITE);
		top.add(constantsPanel, BorderLayout.NORTH);
		add(new ExtendedJScrollPane(top), BorderLayout.CENTER);
	}

	/** Lists the constants of the parser. */
	void updateExpressionParser(ExpressionParser parser) {
		// Clears the old entries first so repeated calls don't stack constants from earlier
		// parsers.
		constantsPanel.removeAll();
		for (Constant constant : parser.getExpressionContext().getConstants()) {
			if (!constant.isInvisible()) {
				constantsPanel.add(new GenerateFunctionInputPanel(constant.getName(), constant.getAnnotation(),
						generateViewer, transferHandler));
			}
		}
		// Needed because the children changed while the panel may already be shown.
		revalidate();
		repaint();
	}
}

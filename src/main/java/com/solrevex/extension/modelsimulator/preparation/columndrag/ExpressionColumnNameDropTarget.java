package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.tools.expression.ExpressionParser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTextArea;
import javax.swing.TransferHandler;

/**
 * The text area of an expression: columns of every kind can be dropped on it (its column drop listeners insert
 * them), and text is added at the caret. While a column is dragged, it is framed in the highlight colour and shows
 * the plus icon (the highlighted one while the pointer is over it).
 */
public class ExpressionColumnNameDropTarget extends JTextArea implements ColumnNameDropTarget {

	private static final long serialVersionUID = 1L;

	private final Color highlightColor;
	private final Icon plusIcon;
	private final Icon plusHighlightIcon;
	private final List<BiConsumer<SelectedColumn, TransferHandler.DropLocation>> columnDropListeners = new CopyOnWriteArrayList<>();
	private boolean highlighting;
	private ExpressionParser expressionParser;

	public ExpressionColumnNameDropTarget(int rows, int columns, Color highlightColor, Icon plusIcon,
			Icon plusHighlightIcon) {
		super(rows, columns);
		this.highlightColor = highlightColor;
		this.plusIcon = plusIcon;
		this.plusHighlightIcon = plusHighlightIcon;
		setLineWrap(true);
		setHighlighting(false);
	}

	/** Told the column and the place where it was dropped. */
	public void addColumnDropListener(BiConsumer<SelectedColumn, TransferHandler.DropLocation> listener) {
		columnDropListeners.add(listener);
	}

	public void setExpressionParser(ExpressionParser expressionParser) {
		this.expressionParser = expressionParser;
	}

	public ExpressionParser getExpressionParser() {
		return expressionParser;
	}

	/** Inserts the text at the caret; the caret then stands before a closing bracket it ends with, else after it. */
	public void addToExpression(String text) {
		int position = getCaretPosition();
		insert(text, position);
		int end = position + text.length();
		setCaretPosition(text.endsWith(")") ? end - 1 : end);
		requestFocusInWindow();
	}

	@Override
	public boolean isAcceptingDataFlavors(DataFlavor[] flavors) {
		for (DataFlavor flavor : flavors) {
			if (NOMINAL_COLUMN_FLAVOR.equals(flavor) || NUMERICAL_COLUMN_FLAVOR.equals(flavor)
					|| DATE_COLUMN_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setHighlighting(boolean highlighting) {
		this.highlighting = highlighting;
		setBorder(BorderFactory.createLineBorder(highlighting ? highlightColor : getBackground(), 2));
		repaint();
	}

	@Override
	public void acceptColumn(SelectedColumn column, TransferHandler.DropLocation dropLocation) {
		columnDropListeners.forEach(listener -> listener.accept(column, dropLocation));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Icon icon = getMousePosition() != null ? plusHighlightIcon : plusIcon;
		if (highlighting && icon != null) {
			icon.paintIcon(this, g, getWidth() - icon.getIconWidth() - 4, 4);
		}
	}
}

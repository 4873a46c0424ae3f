// Stand-in for the SolreVex Studio core: the studio's table; sortable through its sorter model, one renderer for all cells.
package com.solrevex.gui.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ExtendedJTable extends JTable implements MouseListener {

	private static final long serialVersionUID = 1L;

	/** Gives the background of a cell, or null for the default. */
	public interface CellColorProvider {

		Color getCellColor(int row, int column);
	}

	private final boolean sortable;
	private ExtendedJTableSorterModel tableSorter;
	private TableCellRenderer cellRenderer;
	private CellColorProvider cellColorProvider;
	private boolean rowHighlighting;
	private boolean cutOnLineBreak;
	private int maximalTextLength = Integer.MAX_VALUE;

	public ExtendedJTable() {
		this(true, true, true);
	}

	public ExtendedJTable(boolean sortable, boolean columnMovable, boolean autoResize) {
		this(new DefaultTableModel(), sortable, columnMovable, autoResize);
	}

	public ExtendedJTable(TableModel model, boolean sortable, boolean columnMovable) {
		this(model, sortable, columnMovable, true);
	}

	public ExtendedJTable(TableModel model, boolean sortable, boolean columnMovable, boolean autoResize,
			boolean useColoredCellRenderer, boolean fixFirstColumn) {
		this(model, sortable, columnMovable, autoResize);
	}

	public ExtendedJTable(TableModel model, boolean sortable, boolean columnMovable, boolean autoResize) {
		this.sortable = sortable;
		getTableHeader().setReorderingAllowed(columnMovable);
		setAutoResizeMode(autoResize ? AUTO_RESIZE_SUBSEQUENT_COLUMNS : AUTO_RESIZE_OFF);
		setModel(model);
		addMouseListener(this);
	}

	@Override
	public void setModel(TableModel model) {
		if (model instanceof ExtendedJTableSorterModel) {
			tableSorter = (ExtendedJTableSorterModel) model;
		} else {
			// no model yet: an empty one
			tableSorter = new ExtendedJTableSorterModel(model == null ? new DefaultTableModel() : model);
		}
		super.setModel(tableSorter);
	}

	public ExtendedJTableSorterModel getTableSorter() {
		return tableSorter;
	}

	/** The row of the model shown at the view row. */
	public int getModelIndex(int viewRow) {
		return tableSorter.modelIndex(convertRowIndexToModel(viewRow));
	}

	/** Cells show only the first line of their text. */
	public void setCutOnLineBreak(boolean cutOnLineBreak) {
		this.cutOnLineBreak = cutOnLineBreak;
	}

	public void setMaximalTextLength(int maximalTextLength) {
		this.maximalTextLength = maximalTextLength;
	}

	@Override
	public Object getValueAt(int row, int column) {
		Object value = super.getValueAt(row, column);
		if (value instanceof String) {
			String text = (String) value;
			if (cutOnLineBreak && text.indexOf('\n') >= 0) {
				text = text.substring(0, text.indexOf('\n'));
			}
			return text.length() > maximalTextLength ? text.substring(0, maximalTextLength) + "..." : text;
		}
		return value;
	}

	/** Gives every column its default width again. */
	public void unpack() {
		for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
			getColumnModel().getColumn(i).setPreferredWidth(75);
		}
	}

	/** The tool tip of the cell: its value. */
	protected String getToolTipText(int column, int row) {
		Object value = getValueAt(row, column);
		return value == null ? null : value.toString();
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		int row = rowAtPoint(event.getPoint());
		int column = columnAtPoint(event.getPoint());
		return row < 0 || column < 0 ? null : getToolTipText(column, row);
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setColoredTableCellRenderer(TableCellRenderer renderer) {
		this.cellRenderer = renderer;
	}

	public void setRowHighlighting(boolean rowHighlighting) {
		this.rowHighlighting = rowHighlighting;
	}

	public boolean isRowHighlighting() {
		return rowHighlighting;
	}

	public void setCellColorProvider(CellColorProvider cellColorProvider) {
		this.cellColorProvider = cellColorProvider;
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return cellRenderer != null ? cellRenderer : super.getCellRenderer(row, column);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		Color color = cellColorProvider == null ? null : cellColorProvider.getCellColor(row, column);
		if (color != null && !isCellSelected(row, column)) {
			component.setBackground(color);
		}
		return component;
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	private boolean showPopupMenu = true;

	/** Whether the table's context menu is shown (the stand-in's table has none). */
	public void setShowPopupMenu(boolean showPopupMenu) {
		this.showPopupMenu = showPopupMenu;
	}

	/** The number of columns shown. */
	public int getColumnNumber() {
		return getColumnCount();
	}
}

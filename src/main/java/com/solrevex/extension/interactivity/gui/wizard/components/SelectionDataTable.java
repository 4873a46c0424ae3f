/*
 * A Swing table over a lazily supplied Belt table that lets the user pick one column by clicking
 * it and sort rows through a popup menu. setDataTable is expected before mouse input, because the
 * press and release handlers read tableSupplier and the cell colors are installed there. Hover
 * tracking works in two halves: the mouse listeners store the column under the pointer in
 * columnHighlight, and the cell color provider darkens that column while painting and records it
 * in lastColoredHighlightedColumn, so a mouse move only repaints when the hovered column changes.
 * The selection is a column name, and every change made by a click is pushed to the registered
 * listeners.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.interactivity.gui.wizard.WebButton;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ExtendedJTableSorterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumn;

/**
 * A modified version of {@link com.solrevex.gui.tools.ExtendedJTable} adapted for dataset selection.
 */
public class SelectionDataTable extends ExtendedJTable {

	private static final int MAXIMAL_CONTENT_LENGTH = 200;

	public static final int MIN_COLUMN_WIDTH = 110;

	private class HighlightMotionListener extends MouseMotionAdapter {

		@Override
		public void mouseMoved(MouseEvent e) {
			// columnAtPoint gives -1 off any column. Moving inside column 3 after it was painted
			// darkened gives 3 == 3, so nothing is repainted.
			columnHighlight = SelectionDataTable.this.columnAtPoint(e.getPoint());
			if (columnHighlight != lastColoredHighlightedColumn) {
				repaintCompleteTable();
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// A drag clears the hover without repainting, so the darkening disappears at the next
			// repaint.
			columnHighlight = -1;
		}

	}

	private class HighlightListener extends MouseAdapter {

		@Override
		public void mouseEntered(MouseEvent e) {
			columnHighlight = SelectionDataTable.this.columnAtPoint(e.getPoint());
			if (columnHighlight != lastColoredHighlightedColumn) {
				repaintCompleteTable();
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// -1 matches no view column, so nothing is darkened on the repaint below.
			columnHighlight = -1;
			lastColoredHighlightedColumn = -2;  // that value is illegal, so everything gets repainted

			repaintCompleteTable();
		}
	}

	/**
	 * View column index under the pointer, or -1 for none.
	 */
	private int columnHighlight = -1;
	/**
	 * Set from getHighlightedColor while cells are painted, not by the listeners.
	 */
	private int lastColoredHighlightedColumn = -1;

	private static final int MAX_SORTING_ROWS = 100_000;
	private Supplier<Table> tableSupplier;

	@Override
	public ExtendedJTableSorterModel getTableSorter() {
		return super.getTableSorter();
	}

	/**
	 * Per model column code filled by setDataTable: 2 for DATE_TIME, 1 for TIME and -1 for any
	 * other type.
	 */
	private int[] dateColumns;

	/**
	 * The row is ignored; column must be below the width of the table read in the last
	 * setDataTable call.
	 */
	public int getDateFormat(int row, int column) {
		return dateColumns[column];
	}

	/**
	 * Registered on the header as well, so the header text is taken as the column name. The popup
	 * trigger is checked on both press and release because platforms differ on which event reports
	 * it.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		Point p = e.getPoint();
		int c = columnAtPoint(p);
		if (c >= 0 && c < getColumnCount()) {
			{
				TableColumn column = columnModel.getColumn(c);
				String colName = (String) column.getHeaderValue();
				Table table = tableSupplier.get();
				if (table != null) {
					// Keeps only columns whose label equals the header text; when none match, the
					// click is ignored.
					List<Column> columns = table.select().matchesPredicate((col, label) -> label.equals(colName)).columns();
					if (columns.isEmpty()) {
						return;
					}
					potentiallyShowPopup(e, colName, c);
				}
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// don't do anything for now
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Point p = e.getPoint();
		int c = columnAtPoint(p);
		if (c >= 0 && c < getColumnCount()) {
			TableColumn column = columnModel.getColumn(c);
			String colName = (String) column.getHeaderValue();
			Table table = tableSupplier.get();
			if (table != null) {
				List<Column> columns = table.select().matchesPredicate((col, label) -> label.equals(colName)).columns();
				if (columns.isEmpty()) {
					return;
				}
				// A popup trigger ends handling here; any other release selects the column.
				// Clicking the already selected column keeps it selected, since there is no
				// toggle.
				boolean wasPopup = potentiallyShowPopup(e, colName, c);
				if (wasPopup) {
					return;
				}
				setColumnSelection(colName);
				notifyColumnSelectionListeners();
				repaintCompleteTable();
			}
		}
	}

	/**
	 * Name of the selected column, or null for none.
	 */
	private String selectedColumn = null;

	private final List<ColumnSelectionListener> columnSelectionListeners = new LinkedList<>();


	/**
	 * Creates the table with the given header background color.
	 */
	public SelectionDataTable(Color tableHeaderBackground) {
		super(null, true, false);

		// setup
		setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
		setRowHighlighting(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(false);
		setColumnSelectionAllowed(false);
		setShowPopupMenu(false);
		setRowHeight(32);

		// Header listeners whose class name contains "MouseHandler" are dropped, and the table
		// itself is added, so header presses and releases reach mousePressed and mouseReleased.
		MouseListener[] mouseListeners = this.getTableHeader().getMouseListeners();
		for (MouseListener listener : mouseListeners) {
			if (listener.getClass().getName().contains("MouseHandler")) {
				this.getTableHeader().removeMouseListener(listener);
			}
		}
		this.getTableHeader().addMouseListener(this);
		this.getTableHeader().setDefaultRenderer(new DataTableHeaderRenderer(this, tableHeaderBackground));

		// One listener pair is shared by body and header, so hovering either marks the same
		// column.
		HighlightMotionListener highlightMotionListener = new HighlightMotionListener();
		HighlightListener highlightListener = new HighlightListener();
		this.addMouseMotionListener(highlightMotionListener);
		this.addMouseListener(highlightListener);
		this.getTableHeader().addMouseMotionListener(highlightMotionListener);
		this.getTableHeader().addMouseListener(highlightListener);

	}

	public Supplier<Table> getDataTableSupplier() {
		return tableSupplier;
	}

	public void addColumnSelectionListener(ColumnSelectionListener listener) {
		columnSelectionListeners.add(listener);
	}

	/**
	 * clears selection of the column
	 */
	public void clearSelection() {
		// Repaints only when a selection actually existed.
		if (selectedColumn != null) {
			selectedColumn = null;
			repaintCompleteTable();
		}
	}

	/**
	 * Sets the column name for a column selection
	 *
	 * @param colName
	 * 		the column name
	 */
	public void setColumnSelection(String colName) {
		// Neither repaints nor notifies listeners; mouseReleased does both afterwards, and
		// InteractiveDataViewer.updateTarget repaints itself.
		selectedColumn = colName;
	}

	/**
	 * Sets the data table for data display.
	 *
	 * @param tableSupplier
	 *        the table, to be read lazily
	 */
	public void setDataTable(Supplier<Table> tableSupplier) {
		this.tableSupplier = tableSupplier;
		// The supplier is read once here for the width and column types, so it must return a
		// non-null table at this point.
		Table table = tableSupplier.get();
		BeltTableDataViewerTableModel dvTableModel = new BeltTableDataViewerTableModel(tableSupplier);
		setModel(dvTableModel);

		// initialize date columns
		dateColumns = new int[table.width()];
		int index = 0;
		// The index follows columnList order: columns DATE_TIME, NOMINAL, TIME give {2, -1, 1}.
		for (Column column : table.columnList()) {
			if (column.type().id() == Column.TypeId.DATE_TIME) {
				dateColumns[index] = 2;
			} else if (column.type().id() == Column.TypeId.TIME) {
				dateColumns[index] = 1;
			} else {
				dateColumns[index] = -1;
			}
			index++;
		}

		// cell colors
		setCellColorProvider((row, viewColumn) -> {
			// Colors are looked up by model column name, so they follow the column when the view
			// order changes. The selected column gets the light highlight color and others get
			// white, and either is darkened to 95 % while hovered.
			int col = convertColumnIndexToModel(viewColumn);
			String colName = dvTableModel.getColumnName(col);
			if (colName != null) {
				if (checkIfSelected(colName)) {
					return getHighlightedColor(viewColumn, WizardTools.HIGHLIGHT_LIGHT_COLOR);
				} else {
					return getHighlightedColor(viewColumn, Colors.WHITE);
				}
			}
			return getHighlightedColor(viewColumn, Colors.WHITE);
		});
		setGridColor(Colors.TABLE_CELL_BORDER);
		setCutOnLineBreak(true);

		setMaximalTextLength(MAXIMAL_CONTENT_LENGTH);

		// Repeats the constructor's removal after the model has been replaced.
		MouseListener[] mouseListeners = this.getTableHeader().getMouseListeners();
		for (MouseListener listener : mouseListeners) {
			if (listener.getClass().getName().contains("MouseHandler")) {
				this.getTableHeader().removeMouseListener(listener);
			}
		}

		// Each column starts at 110 pixels; AUTO_RESIZE_ALL_COLUMNS can still stretch or shrink
		// them to fit the viewport.
		for (int i = 0; i < this.getColumnNumber(); i++) {
			TableColumn column = this.getColumnModel().getColumn(i);
			column.setPreferredWidth(MIN_COLUMN_WIDTH);
		}

		// A new table drops the old selection so a stale column name is not carried over.
		clearSelection();
		revalidate();
	}

	/**
	 * Called during painting; recording the painted hover column is what lets the motion listeners
	 * skip repaints.
	 */
	Color getHighlightedColor(int column, Color color) {
		if (isColumnHighlighted(column)) {
			setLastHighlightedColumn(column);
			return SwingTools.darkenColor(color, 0.95F);
		}
		return color;
	}

	/**
	 * checks if the column is selected
	 */
	boolean checkIfSelected(String colName) {
		return Objects.equals(colName, selectedColumn);
	}

	private boolean potentiallyShowPopup(MouseEvent e, String selectedColName, int c) {
		// Selects the clicked column and notifies listeners before the menu opens; consuming the
		// event stops a second menu when both press and release report the trigger.
		if (e.isPopupTrigger() && !e.isConsumed()) {
			// ok, we deselect first
			selectedColumn = null;
			setColumnSelection(selectedColName);
			notifyColumnSelectionListeners();
			repaintCompleteTable();
			if (checkIfSelected(selectedColName)) {
				createPopupMenuForSelection(e, c);
				e.consume();
			}
			return true;
		} else {
			return false;
		}

	}

	private void sortTable(int column, int status) {
		// Status 1 sorts ascending, -1 descending and 0 removes the sorting; selectedColumn is
		// saved first and restored after the sorter calls.
		if (column != -1) {
			String selectionCopy = selectedColumn;
			// cancel first to avoid faulty sortings
			getTableSorter().cancelSorting();
			getTableSorter().setSortingStatus(column, status);
			selectedColumn = selectionCopy;
		}
	}

	/**
	 * Creates the sorting PopupMenu
	 */
	private void createPopupMenuForSelection(final MouseEvent e, int columnNumber) {
		// columnNumber is the view index from columnAtPoint. All three items are disabled for
		// tables above the row limit, and cancel also needs an active sort; each item hides the
		// menu once chosen.
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.setBackground(Color.WHITE);
		ResourceAction sortAscendingAction = new ResourceAction("interactive_wizard.data_table.sort_asc") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// 1 = ascending
				sortTable(columnNumber, 1);
			}
		};
		JMenuItem sortAscendingItem = new JMenuItem(sortAscendingAction);
		sortAscendingItem.setForeground(WebButton.NORMAL_FONT_COLOR);
		sortAscendingItem.addActionListener(action -> popupMenu.setVisible(false));
		sortAscendingItem.setEnabled(checkIfSortable());
		popupMenu.add(sortAscendingItem);

		ResourceAction sortDescendingAction = new ResourceAction("interactive_wizard.data_table.sort_desc") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// -1 = descending
				sortTable(columnNumber, -1);
			}
		};
		JMenuItem sortDescendingItem = new JMenuItem(sortDescendingAction);
		sortDescendingItem.setForeground(WebButton.NORMAL_FONT_COLOR);
		sortDescendingItem.addActionListener(action -> popupMenu.setVisible(false));
		sortDescendingItem.setEnabled(checkIfSortable());
		popupMenu.add(sortDescendingItem);

		ResourceAction cancelSortingAction = new ResourceAction("interactive_wizard.data_table.sort_cancel") {

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// 0 = not sorted
				sortTable(columnNumber, 0);
			}
		};
		JMenuItem cancelSortingItem = new JMenuItem(cancelSortingAction);
		cancelSortingItem.setForeground(WebButton.NORMAL_FONT_COLOR);
		cancelSortingItem.addActionListener(action -> popupMenu.setVisible(false));
		cancelSortingItem.setEnabled(checkIfSortable() && getTableSorter().isSorting());
		popupMenu.add(cancelSortingItem);

		Component invoker = (Component) e.getSource();
		popupMenu.show(invoker, e.getX(), e.getY());
	}

	/**
	 * The row limit comes from "solrevex.gui.max_sortable_rows" and falls back to 100000 when
	 * unset or not an integer. With that default, 100000 rows are sortable and 100001 are not.
	 */
	private boolean checkIfSortable() {
		int maxSortableRows = MAX_SORTING_ROWS;
		String maxString = ParameterService.getParameterValue("solrevex.gui.max_sortable_rows");
		if (maxString != null) {
			try {
				// The parsed value is used without a range check, so "0" makes every non-empty
				// table unsortable.
				maxSortableRows = Integer.parseInt(maxString);
			} catch (NumberFormatException e) {
				// it is ok to fall back on the default
			}
		}
		return getModel().getRowCount() <= maxSortableRows;
	}

	private void repaintCompleteTable() {
		// The header is a separate component, so it is revalidated and repainted on its own.
		revalidate();
		repaint();
		getTableHeader().revalidate();
		getTableHeader().repaint();
	}

	private boolean isColumnHighlighted(int column) {
		return column == columnHighlight;
	}

	private void setLastHighlightedColumn(int column) {
		lastColoredHighlightedColumn = column;
	}

	private void notifyColumnSelectionListeners() {
		for (ColumnSelectionListener listener : columnSelectionListeners) {
			// Each listener gets the current selectedColumn; an exception from one is logged as a
			// warning and the remaining listeners are still called.
			try {
				listener.columnSelectionChanged(selectedColumn);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to notify column selection listener", e);
			}
		}
	}

}

/*
 * Shows an example set in a table whose columns the user selects with the mouse, and keeps that
 * selection as a list of attribute names with value types. Mouse releases on cells or header go
 * through mouseReleased, which tells a drag from a click, handles the popup first, and then picks
 * plain, Ctrl-toggle, Alt-by-type or Shift-range selection. Each change to the selection notifies
 * the registered listeners and repaints. Cell colours and the popup menu both read the same
 * selection list. setExampleSet must be called before any mouse handling, because the handlers
 * look up attributes in the example set.
 */
package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.columninfo.ColumnInfoDialog;
import com.solrevex.extension.modelsimulator.columninfo.TableColumnModelAttributeNameProvider;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * DataTable that allows for selection of columns.
 */
public class SelectionDataTable extends ModelSimulatorJTable {

	private static final long serialVersionUID = 2390906091863962423L;
	/**
	 * Pointer movement in pixels, measured as straight-line distance, that a press-to-release
	 * gesture must exceed to count as a drag rather than a click.
	 */
	private static final int MAX_DISTANCE_BEFORE_CONSIDERED_DRAGGING = 3;

	private ExampleSet exampleSet;
	private PreparationStatistics statistics;

	private boolean columnHighlightingEnabled = true;
	/**
	 * Kept in the order columns were added; a name can be added twice only through callers that
	 * skip checkIfSelected.
	 */
	private final List<SelectedColumn> selectedColumns = new LinkedList<>();
	private final List<ColumnSelectionListener> columnSelectionListeners = new LinkedList<>();

	/**
	 * First drag event since the pointer last moved without a button held; mouseReleased measures
	 * the gesture from here.
	 */
	private MouseEvent dragStart;

	private boolean columnSelectionEnabled = true;
	private boolean multiColumnSelection = false;
	/**
	 * View index of the anchor for Shift-range selection, or -1 when there is no anchor.
	 */
	private int lastSelectedColumn = -1;
	/**
	 * View index where the last Shift-range ended, so that range can be undone before a new one is
	 * applied.
	 */
	private int lastShiftSelectedColumn = -1;

	private boolean showQualityBars = true;
	private boolean showDistributions = true;
	private boolean showColumnAnnotations = false;
	/**
	 * Keyed by attribute name, so annotations outlive model rebuilds as long as the names stay the
	 * same.
	 */
	private final Map<String, ColumnAnnotation> columnAnnotations = new HashMap<>();

	private class DragListener extends MouseMotionAdapter {

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragStart == null) {
				// Only the first drag event is kept, so the distance is measured from where the
				// drag began.
				dragStart = e;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// A plain move means no button is held, so any earlier drag is over.
			dragStart = null;
		}
	};

	/**
	 * Creates a new data table.
	 *
	 * @param tableHeaderBackground
	 * 		the background for the table headers
	 */
	public SelectionDataTable(Color tableHeaderBackground) {
		super(null, true, false);
		// The same listener goes on both the body and the header, so a drag is detected wherever
		// the gesture starts.
		getTableHeader().setDefaultRenderer(new DataTableHeaderRenderer(this, tableHeaderBackground));
		DragListener dragListener = new DragListener();
		addMouseMotionListener(dragListener);
		getTableHeader().addMouseMotionListener(dragListener);
	}

	/**
	 * Sets the example set to display.
	 * @param exampleSet
	 * 		the example set
	 * @param statistics
	 * 		the statistics of the data
	 */
	public void setExampleSet(ExampleSet exampleSet, PreparationStatistics statistics) {
		this.exampleSet = exampleSet;
		this.statistics = statistics;

		// The header renderer is refreshed only when it is still the one installed in the
		// constructor.
		TableCellRenderer defaultRenderer = getTableHeader().getDefaultRenderer();
		if (defaultRenderer instanceof DataTableHeaderRenderer) {
			((DataTableHeaderRenderer) defaultRenderer).updateBiasDisplay();
		}

		SimpleExampleSetTableModel dvTableModel = new SimpleExampleSetTableModel(exampleSet);
		this.setModel(dvTableModel);
		Attributes attributes = exampleSet.getAttributes();


		setDateColumns(attributes, attributes.allSize());
		setCellColorProvider((row, column) -> {
			// The renderer passes a view column, but the model needs a model index, so the two
			// differ once columns are moved.
			int col = convertColumnIndexToModel(column);
			Attribute colAttribute = dvTableModel.getColumnAttribute(col);
			if (colAttribute != null) {
				// Selected columns get the light highlight colour and all other columns get white;
				// either colour is then passed through getHighlightedColor, which leaves it
				// unchanged when highlighting is off.
				if (checkIfSelected(colAttribute.getName())) {
					return getHighlightedColor(column, ChartTools.HIGHLIGHT_LIGHT_COLOR);
				} else {
					return getHighlightedColor(column, Colors.WHITE);
				}
			} else {
				return getHighlightedColor(column, Colors.WHITE);
			}
		});

		setGridColor(Colors.TABLE_CELL_BORDER);
		// Drops the old selection and anchors, because they point to columns of the previous
		// example set.
		clearSelection();
		finalizeSet();
	}

	/**
	 * @return
	 * 		the current example set
	 */
	public ExampleSet getExampleSet() {
		return exampleSet;
	}


	/**
	 * Returns column widths from the column model. Key will be the name of the data column.
	 *
	 * @return the map of column widths.
	 */
	@Override
	public Map<String, Integer> getColumnWidths() {
		return super.getColumnWidths();
	}

	/**
	 * Sets the column widths from the given map. Key must be the name of the data column.
	 *
	 * @param widths
	 * 		the column widths to set
	 */
	public void setColumnWidths(Map<String, Integer> widths) {
		// A null map is treated the same as an empty one.
		if (widths == null) {
			return;
		}
		for (Map.Entry<String, Integer> widthEntry : widths.entrySet()) {
			try {
				// JTable.getColumn throws IllegalArgumentException for an unknown identifier, so
				// widths for absent columns are skipped one by one without stopping the loop.
				TableColumn column = getColumn(widthEntry.getKey());
				column.setPreferredWidth(widthEntry.getValue());
			} catch (IllegalArgumentException e) {
				// column not present in this table, ignore
			}
		}

	}

	public void setColumnSelectionEnabled(boolean enabled) {
		this.columnSelectionEnabled = enabled;
	}

	public void setMultiColumnSelection(boolean multiColumnSelection) {
		this.multiColumnSelection = multiColumnSelection;
	}

	public void setShowQualityBars(boolean showQualityBars) {
		this.showQualityBars = showQualityBars;
		repaintCompleteTable();
	}

	boolean isShowQualityBars() {
		return showQualityBars;
	}

	public void setShowDistributions(boolean showDistributions) {
		this.showDistributions = showDistributions;
		repaintCompleteTable();
	}

	boolean isShowDistributions() {
		return showDistributions;
	}

	public void setShowColumnAnnotations(boolean showColumnAnnotations) {
		this.showColumnAnnotations = showColumnAnnotations;
		repaintCompleteTable();
	}

	boolean isShowColumnAnnotations() {
		return showColumnAnnotations;
	}

	ColumnAnnotation getColumnAnnotation(Attribute attribute) {
		return getColumnAnnotation(attribute.getName());
	}

	ColumnAnnotation getColumnAnnotation(String columnName) {
		return columnAnnotations.get(columnName);
	}

	public void addColumnAnnotation(String attributeName, ColumnAnnotation annotation) {
		columnAnnotations.put(attributeName, annotation);
		repaintCompleteTable();
	}

	public void addColumnAnnotation(Attribute attribute, ColumnAnnotation annotation) {
		addColumnAnnotation(attribute.getName(), annotation);
	}

	public void removeColumnAnnotation(Attribute attribute) {
		removeColumnAnnotation(attribute.getName());
	}

	public void removeColumnAnnotation(String columnName) {
		columnAnnotations.remove(columnName);
		repaintCompleteTable();
	}

	public void clearColumnAnnotations() {
		columnAnnotations.clear();
		repaintCompleteTable();
	}


	public void setColumnHighlightingEnabled(boolean enabled) {
		this.columnHighlightingEnabled = enabled;
	}

	boolean isColumnHighlightingEnabled() {
		return columnHighlightingEnabled;
	}

	@Override
	protected boolean isColumnHighlighted(int column) {
		return super.isColumnHighlighted(column);
	}

	public void addColumnSelectionListener(ColumnSelectionListener listener) {
		this.columnSelectionListeners.add(listener);
	}

	void notifyColumnSelectionListeners() {
		for (ColumnSelectionListener listener : columnSelectionListeners) {
			listener.columnSelectionChanged(selectedColumns);
		}
	}

	public List<SelectedColumn> getCurrentSelection(){
		// This is the internal list itself, not a copy, so changing it changes the selection
		// without a repaint or a notification.
		return selectedColumns;
	}

	public void setCurrentSelection(List<SelectedColumn> newSelection){
		selectedColumns.clear();
		// The new list's entries are copied in, so later changes to newSelection do not affect the
		// table.
		selectedColumns.addAll(newSelection);
		repaintCompleteTable();
	}

	@Override
	public void clearSelection(){
		// selectedColumns is final and set in its field initializer, so it can only be null here
		// if this runs from a superclass constructor before the initializers.
		if (selectedColumns != null) {
			this.selectedColumns.clear();
			repaintCompleteTable();
		}
		lastSelectedColumn = -1;
		lastShiftSelectedColumn = 1;
	}

	private void removeFromSelection(String attributeName) {
		Iterator<SelectedColumn> selectionIterator = selectedColumns.iterator();
		while (selectionIterator.hasNext()) {
			SelectedColumn selectedColumn = selectionIterator.next();
			// Only the first entry with this name is removed.
			if (selectedColumn.getAttributeName().equals(attributeName)) {
				selectionIterator.remove();
				break;
			}
		}
	}

	public void addToSelection(Attribute attribute) {
		// Does not check for duplicates, repaint or notify; callers do all three when needed.
		selectedColumns.add(new SelectedColumn(attribute.getName(), attribute.getValueType()));
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press starts a new gesture, so any leftover drag is dropped.
		dragStart = null;

		Point p = e.getPoint();
		int c = columnAtPoint(p);

		if (c < 0 || c >= getColumnCount()) {
			return;
		}

		TableColumn column = columnModel.getColumn(c);
		// The header value is used as the attribute name; clicks on columns that are not
		// attributes of the example set are ignored.
		String attributeName = (String) column.getHeaderValue();
		Attribute selectedAttribute = exampleSet.getAttributes().get(attributeName);

		if (selectedAttribute == null) {
			return;
		}

		potentiallyShowPopup(e, selectedAttribute, attributeName, c);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		dragStart = null;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		Point p = e.getPoint();
		int c = columnAtPoint(p);
		boolean releaseAfterDrag = false;
		if (dragStart != null) {
			// Straight-line distance; for example, a drag from (10,10) to (12,12) is about 2.83
			// pixels, which is not above 3, so the release still counts as a click.
			double distance = Math.sqrt((dragStart.getX() - p.getX()) * (dragStart.getX() - p.getX())
										+ (dragStart.getY() - p.getY()) * (dragStart.getY() - p.getY()));
			if (distance > MAX_DISTANCE_BEFORE_CONSIDERED_DRAGGING) {
				releaseAfterDrag = true;
			}
		}

		dragStart = null;

		if (c < 0 || c >= getColumnCount()) {
			return;
		}

		TableColumn column = columnModel.getColumn(c);
		String attributeName = (String) column.getHeaderValue();
		Attribute selectedAttribute = exampleSet.getAttributes().get(attributeName);

		if (selectedAttribute == null) {
			return;
		}

		// A popup release uses up the gesture, so the selection is not also changed below.
		boolean wasPopup = potentiallyShowPopup(e, selectedAttribute, attributeName, c);
		if (wasPopup) {
			return;
		}

		// Check for Multi-Selection of Columns
		if (columnSelectionEnabled && multiColumnSelection) {

			// CTRL-Key down
			if (e.isControlDown()){
				// Toggle Selection of single Column
				if (checkIfSelected(attributeName)) {
					removeFromSelection(attributeName);
				} else {
					addToSelection(selectedAttribute);
				}

				// After a toggle, the clicked column becomes the new Shift anchor, and any earlier
				// Shift range is forgotten.
				notifyColumnSelectionListeners();
				repaintCompleteTable();
				lastSelectedColumn = c;
				lastShiftSelectedColumn = -1;
				return;

			// ALT-Key down
			}else if (e.isAltDown()){
				// Select all Columns of selection type
				selectedColumns.clear();
				// Replaces the selection with every attribute of the example set whose value type
				// equals that of the clicked column; the anchors are cleared afterwards.
				Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
				while (attributeIterator.hasNext()) {
					Attribute attribute = attributeIterator.next();
					if (attribute.getValueType() == selectedAttribute.getValueType()) {
						addToSelection(attribute);
					}
				}

				notifyColumnSelectionListeners();
				repaintCompleteTable();
				lastSelectedColumn = -1;
				lastShiftSelectedColumn = -1;
				return;
			// SHIFT-Key down
			}else if (e.isShiftDown()){
				// With no valid anchor, Shift falls through to the plain single-column selection
				// below.
				if(lastSelectedColumn < 0 || lastSelectedColumn >= getColumnCount()){
					// no starting point
				}else{
					// clear previously shift-selected columns
					if(lastShiftSelectedColumn >= 0){
						// Example: anchor 2 and previous Shift end 5 remove columns 2 to 5; a
						// click on 0 then adds 0 to 2. The anchor itself is removed here but added
						// back, because every new range includes it.
						int prevMin = Math.min(lastShiftSelectedColumn, lastSelectedColumn);
						int prevMax = Math.max(lastShiftSelectedColumn, lastSelectedColumn);
						for (int i = prevMin; i <= prevMax; i++) {
							TableColumn shiftColumn = getColumnModel().getColumn(i);
							String shiftName = (String) shiftColumn.getHeaderValue();
							removeFromSelection(shiftName);
						}
					}

					int min = Math.min(lastSelectedColumn, c);
					int max = Math.max(lastSelectedColumn, c);


					// add to selection
					for (int i = min; i <= max; i++) {
						TableColumn shiftColumn = getColumnModel().getColumn(i);
						String shiftName = (String) shiftColumn.getHeaderValue();
						Attribute shiftAttribute = exampleSet.getAttributes().get(shiftName);

						// The checkIfSelected test keeps columns that were already selected by
						// Ctrl from being added twice.
						if (shiftAttribute != null && !checkIfSelected(shiftName)) {
							addToSelection(shiftAttribute);
						}
					}
					notifyColumnSelectionListeners();
					repaintCompleteTable();
					// The anchor stays where it was, so repeated Shift-clicks move only the
					// range's other end.
					lastShiftSelectedColumn = c;
					return;
				}
			}
		}

		// Reached with no modifier, with Shift but no anchor, or when multi-selection is off. A
		// release after a drag leaves the selection as it was.
		if (columnSelectionEnabled && !releaseAfterDrag) {
			selectedColumns.clear();
			addToSelection(selectedAttribute);
			notifyColumnSelectionListeners();
			repaintCompleteTable();
			lastSelectedColumn = c;
			lastShiftSelectedColumn = -1;
		}

	}

	/**
	 * Returns true on any popup trigger, even when no menu is shown. In multi-selection mode an
	 * existing selection is kept, and if it does not contain the clicked column, no menu appears.
	 * In single mode the clicked column always replaces the selection first.
	 */
	protected boolean potentiallyShowPopup(MouseEvent e, Attribute selectedAttribute, String attributeName, int c) {
		if (e.isPopupTrigger()  && !e.isConsumed()) {
			if (multiColumnSelection) {
				if (selectedColumns.isEmpty()) {
					addToSelection(selectedAttribute);
					notifyColumnSelectionListeners();
					repaintCompleteTable();
				}
			} else {
				selectedColumns.clear();
				addToSelection(selectedAttribute);
				notifyColumnSelectionListeners();
				repaintCompleteTable();
			}

			if (checkIfSelected(attributeName)) {
				createPopupMenuForSelection(e, exampleSet, statistics, columnModel, c);
				// Marks the event consumed, so a later call with the same event skips the popup.
				e.consume();
			}
			return true;
		}
		return false;
	}

	PreparationStatistics getStatistics() {
		return statistics;
	}

	@Override
	protected void sortTable(int column, int status) {
		// A column of -1 is ignored. Otherwise the selection is copied before sorting and restored
		// after, so the column selection is the same before and after the sort, whatever the
		// sorter's calls did to it.
		if (column != -1) {
			List<SelectedColumn> selectionCopy = new ArrayList<>(selectedColumns);
			getTableSorter().cancelSorting();
			getTableSorter().setSortingStatus(column, status);
			selectedColumns.clear();
			selectedColumns.addAll(selectionCopy);
		}
	}

	protected void createPopupMenuForSelection(MouseEvent e, ExampleSet exampleSet, PreparationStatistics statistics, TableColumnModel tableColumnModel, int columnNumber) {

		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.setBackground(Color.WHITE);

		// The details entry exists only when statistics are present, and it is enabled only for a
		// single selected column.
		if (statistics != null) {

			class ShowInfoAction extends AbstractAction {

				private static final long serialVersionUID = -7475385510523557301L;

				private ShowInfoAction() {
					super(I18N.getGUILabel("model_explorer.dataviewer.show_details.label"));
					putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.dataviewer.show_details.tip"));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog receives a name provider built on the table's column model,
					// together with the clicked column index.
					ColumnInfoDialog infoDialog = new ColumnInfoDialog(PluginInitModelSimulator.getMainApplicationFrame(), statistics, new TableColumnModelAttributeNameProvider(columnModel), columnNumber);
					infoDialog.setVisible(true);
				}
			};

			ShowInfoAction showInfoAction = new ShowInfoAction();
			JMenuItem showInfoItem = new JMenuItem(showInfoAction);
			showInfoItem.setForeground(WebButton.NORMAL_FONT_COLOR);
			showInfoItem.addActionListener(e1 -> popupMenu.setVisible(false));
			showInfoItem.setEnabled(selectedColumns.size() == 1);
			popupMenu.add(showInfoItem);
			popupMenu.addSeparator();
		}

		boolean isSortable = checkIfSortable();
		// Sorting by a column makes sense only for one selected column; cancelling needs only an
		// active sort.
		addActionToPopupMenu(getSortViewAscAction(columnNumber), popupMenu, isSortable && selectedColumns.size() == 1);
		addActionToPopupMenu(getSortViewDescAction(columnNumber), popupMenu, isSortable && selectedColumns.size() == 1);
		addActionToPopupMenu(getCancelSortingAction(columnNumber), popupMenu, isSortable && getTableSorter().isSorting());

		// The menu opens at the event position, relative to whichever component received the
		// event, whether body or header.
		Component invoker = (Component) e.getSource();
		popupMenu.show(invoker, e.getX(), e.getY());
	}

	@Override
	protected Color getHighlightedColor(int column, Color color) {
		// When highlighting is disabled, the base colour is returned unchanged, so selected
		// columns still show their own colour but get no extra highlight.
		if (columnHighlightingEnabled) {
			return super.getHighlightedColor(column, color);
		} else {
			return color;
		}
	}

	public static Color getHighlightedColor(Color color) {
		// Darkens the colour by a factor of 0.95.
		return SwingTools.darkenColor(color, 0.95f);
	}

	boolean checkIfSelected(String attributeName) {
		for (SelectedColumn selectedColumn : selectedColumns) {
			if (selectedColumn.getAttributeName().equals(attributeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void repaintCompleteTable() {
		// Revalidating both the table and the header before repainting lets layout changes from
		// the toggled display options take effect.
		this.revalidate();
		this.getTableHeader().revalidate();
		super.repaintCompleteTable();

	}


}

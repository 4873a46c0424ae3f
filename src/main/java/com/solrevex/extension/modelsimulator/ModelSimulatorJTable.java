package com.solrevex.extension.modelsimulator;

import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ExtendedJTableSorterModel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Special JTable for a ModelSimulatorResult
 */
public abstract class ModelSimulatorJTable extends ExtendedJTable {

    public static final int MIN_COLUMN_WIDTH = 110;
    protected static final int MAXIMAL_CONTENT_LENGTH = 200;

    /**
     * Repaints only when the hovered column differs from the last painted one. This avoids a full
     * repaint on every mouse move inside the same column.
     */
    private class HighlightMotionListener extends MouseMotionAdapter {

        @Override
        public void mouseMoved(MouseEvent e) {
            columnHighlight = columnAtPoint(e.getPoint());
            if (columnHighlight != lastColoredHighlightedColumn) {
                repaintCompleteTable();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Dragging clears the hover column but does not repaint.
            columnHighlight = -1;
        }
    }

    private class HighlightListener extends MouseAdapter {

        @Override
        public void mouseEntered(MouseEvent e) {
            columnHighlight = columnAtPoint(e.getPoint());
            if (columnHighlight != lastColoredHighlightedColumn) {
                repaintCompleteTable();
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            columnHighlight = -1;
            // -2 matches no column index and also differs from -1, so the next enter or move
            // always repaints, even when it lands on the same column.
            lastColoredHighlightedColumn = -2;
            repaintCompleteTable();
        }
    }

    /**
     * Default row limit for sorting. It is replaced by the "solrevex.gui.max_sortable_rows"
     * parameter when that holds an integer.
     */
    private static final int MAX_SORTING_ROWS = 100000;
    private int[] dateColumns;

    /**
     * Current column that the mouse is hovering over. Set to -1 if no hovering is going on
     */
    private int columnHighlight = -1;

    /**
     * Last column that was painted highlighted. Set to -2 when the mouse leaves the table.
     */
    private int lastColoredHighlightedColumn = -1;

    protected ModelSimulatorJTable(TableModel model, boolean sortable, boolean columnMovable) {
        super(model, sortable, columnMovable);

        setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        setRowHighlighting(false);

        setCellSelectionEnabled(false);
        setRowSelectionAllowed(false);
        setColumnSelectionAllowed(false);

        setShowPopupMenu(false);
        setRowHeight(32);
        // Header listeners are matched by class name, so only classes whose name contains
        // "MouseHandler" are removed.
        removeMouseListeners();

        // The table itself listens on the header, so its mousePressed, mouseClicked and
        // mouseReleased overrides also handle header clicks.
        getTableHeader().addMouseListener(this);

        // for highlighting
        HighlightMotionListener highlightMotionListener = new HighlightMotionListener();
        HighlightListener highlightListener = new HighlightListener();

        addMouseMotionListener(highlightMotionListener);
        addMouseListener(highlightListener);
        // The same listeners go on the header, so hovering a header also highlights its column.
        getTableHeader().addMouseMotionListener(highlightMotionListener);
        getTableHeader().addMouseListener(highlightListener);

        setBorder(null);
    }

    protected void removeMouseListeners() {
        MouseListener[] mouseListeners = getTableHeader().getMouseListeners();
        for (MouseListener listener : mouseListeners) {
            if (listener.getClass().getName().contains("MouseHandler")) {
                getTableHeader().removeMouseListener(listener);
            }
        }
    }

    @Override
    public ExtendedJTableSorterModel getTableSorter() {
        return super.getTableSorter();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // override from super class, as we don't want sorting when clicking the header
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // override from super class, as we don't want sorting when clicking the header
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // override from super class, as we want our own Popup-Menu
        Point p = e.getPoint();
        final int c = columnAtPoint(p);

        if (c < 0 || c >= getColumnCount()) {
            // A click below the last row on the table header would return the number of columns
            // This would result in an exception and just displaying no popup.
            return;
        }

        createPopupMenuForColumn(e, c);
        e.consume();
    }

    /**
     * setting the date columns for format the dates in renderer
     * 
     * @param attributes
     */
    protected int[] setDateColumns(Iterable<Attribute> attributes, int size) {
        // The array is sized by size, not by the number of attributes. More attributes than size
        // throws ArrayIndexOutOfBoundsException. Fewer leaves trailing entries at 0, which reads
        // as DATE.
        dateColumns = new int[size];

        int index = 0;
        for (Attribute attribute : attributes) {
            // Codes: DATE 0, TIME 1, DATE_TIME 2, anything else -1. The first matching check wins,
            // so the order matters for a type that is several of these.
            if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(),
                    Ontology.DATE)) {
                dateColumns[index] = 0;
            } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(),
                    Ontology.TIME)) {
                dateColumns[index] = 1;
            } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(),
                    Ontology.DATE_TIME)) {
                dateColumns[index] = 2;
            } else {
                dateColumns[index] = -1;
            }
            index++;
        }
        return dateColumns;
    }

    protected Map<String, Integer> getColumnWidths() {
        Map<String, Integer> result = new HashMap<>();
        for (int i = 0; i < getColumnNumber(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            // Duplicate header names overwrite each other, so the last column with a name decides
            // its width.
            String name = (String) column.getHeaderValue();
            int width = column.getWidth();
            result.put(name, width);
        }
        return result;
    }

    /**
     * The row is ignored. setDateColumns must have run first, and column must be below its size.
     */
    public int getDateFormat(int row, int column) {
        return dateColumns[column];
    }

    /**
     * Repaints the complete table, both cells and header.
     */
    protected void repaintCompleteTable() {
        repaint();
        getTableHeader().repaint();
    }

    protected void sortTable(int column, int state) {
        if (column != -1) {
            // Cancel first so that only this column is the sort key. A state of 1 means ascending,
            // -1 descending and 0 unsorted.
            getTableSorter().cancelSorting();
            getTableSorter().setSortingStatus(column, state);
        }
    }

    /**
     * Checks if the table can be sorted. I.e. that the maximum sortable rows limit has not been reached.
     * 
     * @return if the table can be sorted
     */
    protected boolean checkIfSortable() {
        int maxSortableRows = MAX_SORTING_ROWS;
        String maxString = ParameterService.getParameterValue("solrevex.gui.max_sortable_rows");
        if (maxString != null) {
            try {
                // A non-numeric value keeps the default, for example "abc" gives 100000. A
                // negative value disables sorting for every table.
                maxSortableRows = Integer.parseInt(maxString);
            } catch (NumberFormatException e) {
                // nothing to do here
            }
        }
        return this.getModel().getRowCount() <= maxSortableRows;
    }

    protected Color getHighlightedColor(int column, Color color) {
        if (isColumnHighlighted(column)) {
            // Remembers the painted column so the hover listeners can skip needless repaints. The
            // color is darkened by a factor of 0.95.
            setLastHighlightedColumn(column);
            return SwingTools.darkenColor(color, 0.95f);
        }
        return color;
    }

    protected void addSortingActionsToPopupMenu(JPopupMenu popupMenu, int columnNumber) {
        // checkIfSortable reads the parameter again for each item.
        addActionToPopupMenu(getSortViewAscAction(columnNumber), popupMenu, checkIfSortable());
        addActionToPopupMenu(getSortViewDescAction(columnNumber), popupMenu, checkIfSortable());
        addActionToPopupMenu(getCancelSortingAction(columnNumber), popupMenu,
                (checkIfSortable() && this.getTableSorter().isSorting()));
    }

    protected JMenuItem addActionToPopupMenu(final AbstractAction action, final JPopupMenu popupMenu, boolean enabled) {
        JMenuItem item = new JMenuItem(action);
        item.setForeground(WebButton.NORMAL_FONT_COLOR);
        // Hides the menu once the item's action has fired.
        item.addActionListener(e -> popupMenu.setVisible(false));
        item.setEnabled(enabled);
        popupMenu.add(item);
        return item;
    }

    /**
     * Returns an action sorting the view's rows on basis of a given column's values (ascending).
     *
     * @param columnNumber
     * 		the sorting column
     * @return the action
     */
    protected AbstractAction getSortViewAscAction(int columnNumber) {
        class SortAscendingAction extends AbstractAction {

            private SortAscendingAction() {
                super(I18N.getGUILabel("model_explorer.table.action.sort.asc.label"));
                putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.table.action.sort.asc.tip"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                sortTable(columnNumber, 1);
            }

        }
        return new SortAscendingAction();
    }

    /**
     * Returns an action sorting the view's rows on basis of a given column's values (descending).
     *
     * @param columnNumber
     * 		the sorting column
     * @return the action
     */
    protected AbstractAction getSortViewDescAction(int columnNumber) {
        class SortDescendingAction extends AbstractAction {

            private SortDescendingAction() {
                super(I18N.getGUILabel("model_explorer.table.action.sort.desc.label"));
                putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.table.action.sort.desc.tip"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                sortTable(columnNumber, -1);
            }

        }
        return new SortDescendingAction();
    }

    /**
     * Returns an action sorting cancel the sort order.
     *
     * @param columnNumber
     * 		the sorting column
     * @return the action
     */
    protected AbstractAction getCancelSortingAction(int columnNumber) {
        class CancelSortingAction extends AbstractAction {

            private CancelSortingAction() {
                super(I18N.getGUILabel("model_explorer.table.action.sort.cancel.label"));
                putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.table.action.sort.cancel.tip"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                sortTable(columnNumber, 0);
            }

        }
        return new CancelSortingAction();
    }

    protected void createPopupMenuForColumn(MouseEvent e, int columnNumber) {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setBackground(Color.WHITE);
        addItemsToPopupMenu(popupMenu, columnNumber);
        addSortingActionsToPopupMenu(popupMenu, columnNumber);
        Component invoker = (Component) e.getSource();
        popupMenu.show(invoker, e.getX(), e.getY());
    }

    /**
     * Finalize the modelSimulatorJtable. Call this as the last thing in the result view building.
     */
    protected void finalizeSet() {
        setCutOnLineBreak(true);
        setMaximalTextLength(MAXIMAL_CONTENT_LENGTH);
        // Runs the header listener removal again, which also catches any "MouseHandler" listener
        // added since construction.
        removeMouseListeners();
        for (int i = 0; i < getColumnNumber(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            // Every column gets the same preferred width. AUTO_RESIZE_ALL_COLUMNS then spreads the
            // available width across them.
            column.setPreferredWidth(MIN_COLUMN_WIDTH);
        }
        this.revalidate();
    }

    /**
     * Hook that is empty by default. Items added here appear above the sorting actions.
     */
    protected void addItemsToPopupMenu(JPopupMenu menu, int column) {

    }

    protected boolean isColumnHighlighted(int column) {
        return column == columnHighlight;
    }

    private void setLastHighlightedColumn(int column) {
        lastColoredHighlightedColumn = column;
    }

}

package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.AttributeGuiTools;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.viewer.DataViewerTableModel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.table.TableColumn;

/**
 * JTable used in the {@link InteractiveDataViewer}.  This supports the selection of a label using a click on a column.
 */
public class InteractiveDataViewerTable extends ExtendedJTable {
    /**
     * Clicking any column makes it the label. The hovered column is darkened and the label column
     * uses the label role colour.
     */
    private static final long serialVersionUID = 5736219926644137473L;

    private static final int  MAXIMAL_CONTENT_LENGTH = 200;

    private DefineTaskStep defineTaskStep;

    /** Name of the current label.  Used for highlighting */
    private String labelName;

    /** Index of the column that the mouse is hovering over */
    private int columnHighlight = -1;

    /** Remember what the last colored column's index is so that we can {@link #repaint()} when the hover target changes */
    private int lastColoredHighlightedColumn = -1;


    /**
     * columnHighlight -1 means no column is hovered. columnAtPoint also returns -1 outside any
     * column.
     */
    InteractiveDataViewerTable() {
        setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
        setRowHighlighting(false);

        // Provide hover support
        addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseMoved(MouseEvent e) {
                // highlight the hovered over column...
                columnHighlight = columnAtPoint(e.getPoint());
                // lastColoredHighlightedColumn is only updated during painting. This repaints once
                // when the hover moves to a new column and not on every mouse move.
                if (columnHighlight != lastColoredHighlightedColumn) {
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging clears the hover without a repaint, so the old highlight stays until
                // the next repaint.
                columnHighlight = -1;
            }
        });
    }

    public void setExampleSet(ExampleSet exampleSet) {
        DataViewerTableModel dvTableModel = new DataViewerTableModel(exampleSet);
        setModel(dvTableModel);

        // calculates column colors
        setCellColorProvider((row, column) -> {
            // Need to map to the model so we can look up the attributes by index.
            int col = convertColumnIndexToModel(column);
            // The provider receives view indices and converts them first, because the row column
            // is missing from the view.
            Attribute colAttribute = dvTableModel.getColumnAttribute(col);
            if (colAttribute != null) {
                // highlight label column with role color,
                if (colAttribute.getName().equals(labelName)) {
                    // A null labelName never equals a name, so no column gets the label colour.
                    return getHighlightedColor(column, AttributeGuiTools.getColorForAttributeRole("label"));
                }
                return getHighlightedColor(column, Colors.WHITE);
            }
            return getHighlightedColor(column, Colors.WHITE);
        });

        // Common look and feel settings
        setGridColor(Colors.TABLE_CELL_BORDER);
        setCutOnLineBreak(true);
        setMaximalTextLength(MAXIMAL_CONTENT_LENGTH);
    }

    /* (non-Javadoc)
     * @see com.solrevex.gui.tools.ExtendedJTable#mouseReleased(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        Point p = e.getPoint();
        int c = columnAtPoint(p);
        // Guards against -1 when the release is outside every column.
        if ((c >= 0) && (c < getColumnCount())) {
            TableColumn column = columnModel.getColumn(c);
            // Assumes the header text equals the attribute name. handleLabelSelection ignores
            // names it cannot find.
            String attributeName = (String)column.getHeaderValue();
            if (defineTaskStep != null) {
                defineTaskStep.handleLabelSelection(attributeName);
            }
        }
    }

    void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    void setDefineTaskStep(DefineTaskStep defineTaskStep) {
        this.defineTaskStep = defineTaskStep;
    }

    /**
     * Checks if the given column is hovered over, if so highlights it, otherwise returns just the color.  This facilitates
     * generating a styled column (background) and pairs with {@link #setCellColorProvider(CellColorProvider)} and the
     * hover logic.
     *
     * @param column
     *            the column
     * @param color
     *            the base color to use
     * @return the darkened color if the column is hovered over, the given color otherwise
     */
    private Color getHighlightedColor(final int column, final Color color) {
        // darken if over
        if (isColumnHighlighted(column)) {
            // Painting has a side effect here: it records which column carries the highlight so
            // that mouseMoved can detect when the hover moves. The colour is darkened by a factor
            // of 0.95.
            setLastHighlightedColumn(column);
            return SwingTools.darkenColor(color, 0.95f);
        }
        return color;
    }

    /**
     * Looks for a mouse match on the current column
     */
    private boolean isColumnHighlighted(int column) {
        return column == columnHighlight;
    }

    /**
     * Sets the last column that was colored the highlight for {@link #repaint()} logic.  This is how we "reset"
     * the styling when the hover selection moves.
     */

    private void setLastHighlightedColumn(int column) {
        this.lastColoredHighlightedColumn = column;
    }
}

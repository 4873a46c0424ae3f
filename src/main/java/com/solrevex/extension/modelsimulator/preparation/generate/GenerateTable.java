/*
 * Shows an ExampleSet as a table for the generate view and highlights the new column and the
 * columns used by the expression, both in the header and in the cells. setExampleSet replaces the
 * data model, tells the header renderer which columns to mark, and installs a cell color provider
 * that reads the same column names.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.ModelSimulatorJTable;
import com.solrevex.extension.modelsimulator.dataviewer.SimpleExampleSetTableModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.Colors;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Set;

/**
 * A table showing an {@link ExampleSet} for use inside the data viewer.
 */
public class GenerateTable extends ModelSimulatorJTable {

    private static final long serialVersionUID = -9137744987436526929L;

    /**
     * Installed once as the header renderer; each call to setExampleSet updates the columns it
     * marks.
     */
    private final GenerateTableHeaderRenderer tableHeaderRenderer = new GenerateTableHeaderRenderer(this);

    private ExampleSet exampleSet;

    GenerateTable() {
        super(null, true, false);
        getTableHeader().setDefaultRenderer(tableHeaderRenderer);
    }

    ExampleSet getExampleSet() {
        return exampleSet;
    }

    /**
     * generatedColumn and usedColumns may be null, meaning no highlight of that kind. The
     * exampleSet must not be null, since its attributes are read.
     */
    void setExampleSet(final ExampleSet exampleSet, String generatedColumn, Set<String> usedColumns) {

        this.exampleSet = exampleSet;

        tableHeaderRenderer.setGenerateColumns(generatedColumn, usedColumns);

        SimpleExampleSetTableModel dvTableModel = new SimpleExampleSetTableModel(exampleSet);

        this.setModel(dvTableModel);


        Attributes attributes = exampleSet.getAttributes();
        setDateColumns(attributes, attributes.allSize());
        // handle column colors
        setCellColorProvider((row, column) -> {
            String columnHeaderName = getColumnName(column);
            if (generatedColumn != null && generatedColumn.equals(columnHeaderName)) {
                return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE3_COLOR_LIGHT);
            } else if (usedColumns != null && usedColumns.contains(columnHeaderName)) {
                return getHighlightedColor(column, ChartTools.TABLE_ALTERNATIVE2_COLOR_LIGHT);
            }
            return getHighlightedColor(column, Color.WHITE);
        });


        setGridColor(Colors.TABLE_CELL_BORDER);

        finalizeSet();
    }

    @Override
    protected void createPopupMenuForColumn(final MouseEvent e, final int columnNumber) {
        if (!checkIfSortable()) {
            // not sortable because too large
            return;
        }

        super.createPopupMenuForColumn(e, columnNumber);
    }

    /**
     * Delegates unchanged to the superclass; the cell color provider above routes every color
     * choice through it.
     */
    @Override
    protected Color getHighlightedColor(final int columnNumber, final Color cellColor) {
        return super.getHighlightedColor(columnNumber, cellColor);
    }

}

/*
 * Streams every row of a Belt Table into a Tableau Hyper Inserter, one add call per cell followed
 * by endRow. The method first collects each column's label, type id and Column in table order,
 * then moves a MixedRowReader row by row and picks an Inserter add overload from the column's type
 * id. Missing values become addNull: null objects for non-numeric columns, NaN for REAL and
 * INTEGER_53_BIT. The inserter's table must have the same columns in the same order, with types
 * such as those from Mapping.getTableauSqlType.
 */
package com.solrevex.extension.tableau.api;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.tableau.hyperapi.Inserter;

import java.time.Instant;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BeltUtil {
    public static void toTableauData(Table table, Inserter inserter) {
        int width = table.width();
        int nColumns = width;
        // Identity index map 0..width-1, so the labels, types and columns arrays below hold every
        // table column in its original order.
        int[] columnIndices = new int [nColumns];

        for (int i = 0; i < columnIndices.length; i++) {
            columnIndices[i] = i;
        }

        String[] allLabels = table.labels().toArray(new String[0]);
        String[] labels = new String[nColumns];

        for (int i = 0; i < labels.length; i++) {
            labels[i] = allLabels[columnIndices[i]];
        }

        List<Column> allColumns = table.columnList();
        Column.TypeId[] types = new Column.TypeId[labels.length];

        for (int i = 0; i < types.length; i++) {
            types[i] = allColumns.get(columnIndices[i]).type().id();
        }

        Column[] columns = new Column[labels.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = allColumns.get(columnIndices[i]);
        }
        MixedRowReader reader = Readers.mixedRowReader(table);

        int position = 0;
        // Position -1 sits before the first row, so the first move() lands on row 0; an empty
        // table never enters the loop.
        reader.setPosition(position-1);
        while (reader.hasRemaining()) {
            Map<String, String> row = new HashMap<>();
            reader.move();
            for (int colInd = 0; colInd < columns.length; colInd++) {
                Column.TypeId type = types[colInd];
                // For numeric columns the null check is skipped, because their missing values are
                // detected as NaN inside the switch instead.
                if((reader.getObject(colInd) == null) && !type.name().equals(Column.TypeId.REAL.name()) && !type.name().equals( Column.TypeId.INTEGER_53_BIT.name()) ) {
                    inserter.addNull();
                } else {
                    switch(type) {
                        case REAL:
                            if(!Double.isNaN(reader.getNumeric(colInd))) {
                                inserter.add(Double.valueOf(reader.getNumeric(colInd)).doubleValue());
                            } else {
                                inserter.addNull();
                            }
                            break;
                        case INTEGER_53_BIT:
                            if(!Double.isNaN(reader.getNumeric(colInd))) {
                                // Rounds the double to a whole number through "%.0f", then parses
                                // it as a long, e.g. 42.0 gives "42" and 2.5 gives "3" (half-up);
                                // the English locale keeps the digits ASCII so parseLong accepts
                                // them.
                                inserter.add(Long.parseLong(String.format(Locale.ENGLISH, "%.0f", Double.valueOf(reader.getNumeric(colInd)))));
                            } else {
                                inserter.addNull();
                            }
                            break;
                        case DATE_TIME:
                            inserter.add(reader.getObject(colInd, Instant.class));
                            break;
                        case TIME:
                            inserter.add(reader.getObject(colInd, LocalTime.class));
                            break;
                        case NOMINAL:
                        case TEXT:
                            inserter.add(reader.getObject(colInd, String.class));
                    }
                }
            }
            // Called once per row after one value per column, so each row in the inserter gets
            // exactly as many values as the table has columns.
            inserter.endRow();
        }
    }
}

/*
 * Holds a list of string-to-string maps, one map per row, and turns it into a table or one
 * concatenated string. toTable builds its header from the first row's keys, typing every column as
 * nominal, then fills each row by finding each of its keys' positions in that header.
 */
package com.solrevex.extension.admin.rest.responses.rtsa;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.admin.rest.responses.GenericSolreVexResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Generic webservice response
 */
public class GenericWebserviceResponse implements GenericSolreVexResponse {

    ArrayList<HashMap<String, String>> data;
    public static List<String> columnLabels =  Arrays.asList("att_1", "att_2", "att_3");
    public static List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

    /**
     * Create table from responses
     * @return Table with entries from responses
     */
    @Override
    public Table toTable() {
        // header is taken from the keys of the first row
        ArrayList<String> columnLabels = new ArrayList<>();
        List<Column.TypeId> columnTypes = new ArrayList<>();
        // The list must hold at least one row, since get(0) throws on an empty list. Column order
        // follows the first map's key iteration order, which for a HashMap is neither sorted nor
        // insertion order.
        HashMap<String, String> firstRow = data.get(0);
        for(String name : firstRow.keySet()) {
            columnLabels.add(name);
            columnTypes.add(Column.TypeId.NOMINAL);
        }
        MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);
        for(HashMap<String, String> row : data) {
            writer.move();
            for(String label : row.keySet()) {
                // Each key is looked up in the header, so rows may hold their keys in any order. A
                // key missing from the first row gives -1 here, and a key missing from a later row
                // leaves that cell unset by this loop.
                int index = columnLabels.indexOf(label);
                writer.set(index, row.get(label));
            }
        }
        return writer.create();
    }

    /**
     * Concatenates all rows as text
     * @return Rows as text
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Rows are joined with no separator, each in HashMap's {key=value, ...} form.
        for(HashMap<String, String> row : data) {
            buffer.append(row.toString());
        }
        return buffer.toString();
    }
}

/*
 * Flattens parsed JSON values into typed column buffers and then builds a table from those
 * buffers. flattenAndBuffer walks nested objects and joins keys with dots into a path. It writes
 * each leaf through createOrFillBuffer into a buffer map that callers share across calls, keyed by
 * path. createTable runs after the buffers are filled: it turns numeric and nominal buffers into
 * columns and adds them in name order. The row count comes from one column, so every buffer is
 * expected to have the same size.
 */
package com.solrevex.extension.navops.utils;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeltUtils {

    public static Table createTable(Context CTX, Map<String, Object> columnBuffers) {
        Set<String> columnNames = new HashSet<>(); // keep records of columns with a supported buffer type
        Map<String, Column> cols = new HashMap<>();
        for (Map.Entry<String, Object> entry : columnBuffers.entrySet()) {
            String name = entry.getKey();
            Object buffer = entry.getValue();
            columnNames.add(name);
            Column col;
            if (buffer instanceof NumericBuffer) {
                col = ((NumericBuffer) buffer).toColumn();
            } else if (buffer instanceof NominalBuffer) {
                col = ((NominalBuffer) buffer).toColumn();
            } else {
                // Entries of any other type are dropped, so they produce no column.
                columnNames.remove(name);
                continue;
            }
            cols.put(name, col);
        }

        // The row count is taken from whichever column the HashMap iterator yields first. With no
        // supported buffers, next() throws NoSuchElementException.
        int rowCount = cols.values().iterator().next().size();
        TableBuilder tablebuilder = Builders.newTableBuilder(rowCount);
        // Sorting gives a fixed column order no matter how the HashMap orders its keys.
        List<String> sortedColumnNames = new ArrayList<>(columnNames);
        Collections.sort(sortedColumnNames);
        for (String colName : sortedColumnNames) {
            tablebuilder.add(colName, cols.get(colName));
        }
        return tablebuilder.build(CTX);
    }

    public static void flattenAndBuffer(Object value, String path, int rowIndex, int rowCount, Map<String, Object> buffers, Map<String, String> keyAliases, List<String> keyIgnoreRE) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (String key : obj.keySet()) {
                // For example, key "b" inside key "a" gives the path "a.b".
                String newPath = path.isEmpty() ? key : path + "." + key;
                flattenAndBuffer(obj.get(key), newPath, rowIndex, rowCount, buffers, keyAliases, keyIgnoreRE);
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            // Elements go to successive rows starting at rowIndex under the same path, so [1,2] at
            // row 0 fills rows 0 and 1. rowIndex is a local copy, so the caller's index is not
            // advanced.
            for (int i = 0; i < arr.length(); i++) {
                flattenAndBuffer(arr.get(i), path, rowIndex, rowCount, buffers, keyAliases, keyIgnoreRE);
                rowIndex++;
            }
        } else {
            // An aliased path is buffered under its alias even if it is listed in keyIgnoreRE.
            // That list is matched by exact string equality.
            if (keyAliases.containsKey(path)) {
                path = keyAliases.get(path);
                createOrFillBuffer(path, value, rowIndex, rowCount, buffers);
            } else if (!keyIgnoreRE.contains(path)) {
                createOrFillBuffer(path, value, rowIndex, rowCount, buffers);
            }
        }
    }

    public static void createOrFillBuffer(String path, Object value, int rowIndex, int rowCount, Map<String, Object> buffers) {
        // The first value seen for a path fixes the buffer type. Later non-numbers in a numeric
        // buffer become NaN.
        if (!buffers.containsKey(path)) {
            buffers.put(path, createBufferForType(value, rowCount));
        }
        Object buffer = buffers.get(path);
        if (buffer instanceof NumericBuffer) {
            NumericBuffer nb = (NumericBuffer) buffer;
            if (value instanceof Number) {
                nb.set(rowIndex, ((Number) value).doubleValue());
            } else {
                nb.set(rowIndex, Double.NaN);
            }
        } else if (buffer instanceof NominalBuffer) {
            NominalBuffer nb = (NominalBuffer) buffer;
            // A null is stored as the text "null".
            if (value == null) { nb.set(rowIndex, "null"); } else {
                nb.set(rowIndex, value.toString());
            }
        }
    }

    public static Object createBufferForType(Object value, int rowCount) {
        // Only Numbers get a real buffer. Booleans, strings, null and anything else get a nominal
        // buffer.
        if (value instanceof Number) {
            return Buffers.realBuffer(rowCount);
        } else if (value instanceof Boolean || value instanceof String || value == null) {
            return Buffers.nominalBuffer(rowCount);
        } else {
            return Buffers.nominalBuffer(rowCount);
        }
    }

}

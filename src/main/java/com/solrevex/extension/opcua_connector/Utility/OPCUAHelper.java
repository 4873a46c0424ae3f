package com.solrevex.extension.opcua_connector.Utility;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Columns;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

/**
 * Converts the values that the OPC UA operators collect as text to the column type of the node's
 * built-in data type.
 */
public final class OPCUAHelper {

    // OPC UA built-in type ids (namespace 0)
    private static final int BOOLEAN = 1;
    private static final int UINT64 = 9;
    private static final int FLOAT = 10;
    private static final int DOUBLE = 11;
    private static final int DATE_TIME = 13;

    // the text of a Milo DateTime holds its 100 ns ticks since 1601
    private static final Pattern UTC_TIME = Pattern.compile("utcTime=(-?\\d+)");

    private OPCUAHelper() {
    }

    /**
     * Converts the nominal column at the index to the type of the OPC UA built-in type id: Boolean to
     * a boolean column, the integer types (SByte to UInt64) to integers, Float and Double to reals,
     * DateTime to date-times. String and other types stay nominal.
     */
    public static Table parseOPCUATypes(Table table, double opcTypeIdentifier, int columnIndex, Context context) {
        int type = (int) opcTypeIdentifier;
        String label = table.label(columnIndex);
        Column column = table.column(columnIndex);
        Column converted;
        if (type == BOOLEAN) {
            converted = Columns.toBoolean(column,
                    column.getDictionary().createInverse().containsKey("true") ? "true" : null);
        } else if (type > BOOLEAN && type <= DOUBLE) {
            NumericBuffer buffer = type <= UINT64 ? Buffers.integer53BitBuffer(table.height())
                    : Buffers.realBuffer(table.height());
            ObjectReader<String> reader = Readers.objectReader(column, String.class);
            for (int i = 0; i < table.height(); i++) {
                String value = reader.read();
                buffer.set(i, value == null ? Double.NaN : Double.parseDouble(value));
            }
            converted = buffer.toColumn();
        } else if (type == DATE_TIME) {
            DateTimeBuffer buffer = Buffers.dateTimeBuffer(table.height(), true);
            ObjectReader<String> reader = Readers.objectReader(column, String.class);
            for (int i = 0; i < table.height(); i++) {
                buffer.set(i, toInstant(reader.read()));
            }
            converted = buffer.toColumn();
        } else {
            // String (12) and every other type: the text is the value
            return table;
        }
        return Builders.newTableBuilder(table).replace(label, converted).build(context);
    }

    private static Instant toInstant(String value) {
        if (value == null) {
            return null;
        }
        Matcher matcher = UTC_TIME.matcher(value);
        return matcher.find() ? new DateTime(Long.parseLong(matcher.group(1))).getJavaInstant() : Instant.parse(value);
    }
}

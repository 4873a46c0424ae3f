// Stand-in for com.tableau.hyperapi, which no registry serves: the entry points of the native Hyper library, as plain Java over JNA memory. A handle is a
// small block of native memory standing for a Java object; data chunks and result values are native memory in the
// layout the inserter and the result read. An error is returned as a handle to a HyperException.
package com.tableau.hyperapi;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything here runs inside the JVM and keeps its objects in the two maps below; the real class
 * calls into the native Hyper library.
 */
final class HyperAPI {

    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static final Map<Long, Memory> HANDLES = new ConcurrentHashMap<>();
    private static final long CHUNK_HEADER_SIZE = 8;
    private static final long CHUNK_SIZE = 64 * 1024;
    private static final int ROWS_PER_CHUNK = 1024;

    private HyperAPI() {
    }

    static Pointer handle(Object object) {
        Memory handle = new Memory(1);
        HANDLES.put(Pointer.nativeValue(handle), handle);
        OBJECTS.put(Pointer.nativeValue(handle), object);
        return handle;
    }

    static <T> T object(Pointer handle, Class<T> type) {
        Object object = handle == null ? null : OBJECTS.get(Pointer.nativeValue(handle));
        if (!type.isInstance(object)) {
            throw new InternalError("Invalid " + type.getSimpleName() + " handle");
        }
        return type.cast(object);
    }

    static void release(Pointer handle) {
        if (handle != null) {
            OBJECTS.remove(Pointer.nativeValue(handle));
            HANDLES.remove(Pointer.nativeValue(handle));
        }
    }

    /** The folder where the library would unpack its native parts. */
    static Path getTempDir() {
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }

    private static final class Inserter {
        final Connection connection;
        final HyperFile.Table table;
        TableDefinition stream;
        final List<byte[][]> rows = new ArrayList<>();

        Inserter(Connection connection, HyperFile.Table table, TableDefinition stream) {
            this.connection = connection;
            this.table = table;
            this.stream = stream;
        }
    }

    static final class Rowset {
        final TableDefinition definition;
        final List<byte[][]> rows;
        int next;

        Rowset(HyperFile.Table table) {
            definition = table.definition;
            rows = new ArrayList<>(table.rows);
        }
    }

    private static final class RowsetChunk {
        final int rows;
        final int columns;
        final Memory values;
        final Memory sizes;
        final List<Memory> data = new ArrayList<>();

        RowsetChunk(List<byte[][]> rows, int columns) {
            this.rows = rows.size();
            this.columns = columns;
            int count = this.rows * columns;
            values = count == 0 ? null : new Memory((long) count * Native.POINTER_SIZE);
            sizes = count == 0 ? null : new Memory(count * 8L);
            for (int i = 0; i < count; i++) {
                byte[] value = rows.get(i / columns)[i % columns];
                Memory memory = null;
                if (value != null) {
                    memory = new Memory(Math.max(1, value.length));
                    memory.write(0, value, 0, value.length);
                    data.add(memory);
                }
                values.setPointer((long) i * Native.POINTER_SIZE, memory);
                sizes.setLong(i * 8L, value == null ? 0 : value.length);
            }
        }
    }

    static Pointer hyper_create_inserter(Pointer connection, Pointer tableDefinition, PointerByReference inserter) {
        TableDefinition definition = object(tableDefinition, TableDefinition.class);
        try {
            Connection c = object(connection, Connection.class);
            inserter.setValue(handle(new Inserter(c, c.database().table(definition.getTableName()), definition)));
            return null;
        } catch (HyperException e) {
            return handle(e);
        }
    }

    static Pointer hyper_init_bulk_insert(Pointer inserter, Pointer streamDefinition, String selectList) {
        // The select list is ignored here, while the real library hands it to the server.
        object(inserter, Inserter.class).stream = object(streamDefinition, TableDefinition.class);
        return null;
    }

    static Pointer hyper_insert_computed_expressions(Pointer inserter, String selectList) {
        // This always fails here, while the real library evaluates computed expressions during
        // insertion.
        return handle(new HyperException("0A000", "Computed expressions are not supported here: " + selectList));
    }

    /** Reads the rows of a chunk: per column an indicator byte where it is nullable, then its value. */
    static Pointer hyper_inserter_insert_chunk(Pointer inserter, Pointer chunkData, long bytes) {
        Inserter state = object(inserter, Inserter.class);
        ByteBuffer buffer = chunkData.getByteBuffer(CHUNK_HEADER_SIZE, bytes - CHUNK_HEADER_SIZE);
        List<TableDefinition.Column> columns = state.stream.getColumns();
        while (buffer.hasRemaining() && !columns.isEmpty()) {
            byte[][] row = new byte[columns.size()][];
            for (int i = 0; i < row.length; i++) {
                TableDefinition.Column column = columns.get(i);
                if (column.getNullability() == Nullability.NULLABLE && buffer.get() == 1) {
                    continue;
                }
                row[i] = new byte[size(column.getType(), buffer)];
                buffer.get(row[i]);
            }
            state.rows.add(row);
        }
        return null;
    }

    private static int size(SqlType type, ByteBuffer buffer) {
        switch (type.getTag()) {
            case BOOL:
                return 1;
            case SMALL_INT:
                return 2;
            case INT:
            case OID:
            case DATE:
                return 4;
            case BIG_INT:
            case DOUBLE:
            case TIME:
            case TIMESTAMP:
            case TIMESTAMP_TZ:
                return 8;
            case INTERVAL:
                return 16;
            case NUMERIC:
                return type.getPrecision().orElse(18) <= 18 ? 8 : 16;
            default:
                return buffer.getInt();
        }
    }

    /** Adds the inserted rows to the table (their columns found by name) or drops them. */
    static Pointer hyper_close_inserter(Pointer inserter, boolean insertData) {
        Inserter state = object(inserter, Inserter.class);
        release(inserter);
        if (insertData) {
            TableDefinition target = state.table.definition;
            int[] positions = new int[state.stream.getColumnCount()];
            for (int i = 0; i < positions.length; i++) {
                Name name = state.stream.getColumn(i).getName();
                positions[i] = target.getColumnPositionByName(name).orElse(-1);
                if (positions[i] < 0) {
                    return handle(new HyperException("42703", "column " + name + " does not exist"));
                }
            }
            for (byte[][] row : state.rows) {
                byte[][] full = new byte[target.getColumnCount()][];
                for (int i = 0; i < positions.length; i++) {
                    full[positions[i]] = row[i];
                }
                state.table.rows.add(full);
            }
            state.connection.database().modified = true;
        }
        return null;
    }

    static Pointer hyper_create_data_chunk() {
        return handle(new Memory[] {new Memory(CHUNK_SIZE)});
    }

    static Pointer hyper_get_chunk_data(Pointer chunk) {
        return object(chunk, Memory[].class)[0];
    }

    static long hyper_get_chunk_header_size(Pointer chunk) {
        return CHUNK_HEADER_SIZE;
    }

    static long hyper_get_chunk_data_size(Pointer chunk) {
        return object(chunk, Memory[].class)[0].size();
    }

    static Pointer hyper_resize_data_chunk(Pointer chunk, long size) {
        Memory[] memory = object(chunk, Memory[].class);
        Memory resized = new Memory(size);
        resized.write(0, memory[0].getByteArray(0, (int) Math.min(size, memory[0].size())), 0, (int) Math.min(size, memory[0].size()));
        memory[0] = resized;
        return null;
    }

    static void hyper_destroy_data_chunk(Pointer chunk) {
        release(chunk);
    }

    static void hyper_destroy_table_definition(Pointer tableDefinition) {
        release(tableDefinition);
    }

    static void hyper_error_destroy(Pointer error) {
        release(error);
    }

    static Pointer hyper_rowset_get_table_definition(Pointer rowset) {
        return handle(object(rowset, Rowset.class).definition);
    }

    static long hyper_rowset_get_affected_row_count(Pointer rowset) {
        return -1;
    }

    static Pointer hyper_rowset_get_next_chunk(Pointer rowset, PointerByReference chunk) {
        Rowset state = object(rowset, Rowset.class);
        if (state.next >= state.rows.size()) {
            chunk.setValue(null);
        } else {
            int end = Math.min(state.rows.size(), state.next + ROWS_PER_CHUNK);
            chunk.setValue(handle(new RowsetChunk(state.rows.subList(state.next, end), state.definition.getColumnCount())));
            state.next = end;
        }
        return null;
    }

    static void hyper_rowset_chunk_field_values(Pointer chunk, LongByReference columnCount, LongByReference rowCount,
                                                PointerByReference values, PointerByReference sizes) {
        RowsetChunk state = object(chunk, RowsetChunk.class);
        columnCount.setValue(state.columns);
        rowCount.setValue(state.rows);
        values.setValue(state.values);
        sizes.setValue(state.sizes);
    }

    static void hyper_destroy_rowset_chunk(Pointer chunk) {
        release(chunk);
    }

    static void hyper_close_rowset(Pointer rowset) {
        release(rowset);
    }
}

package com.tableau.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.tableau.hyperapi.TableDefinition.Column;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Helper class to insert binary data into a HyperDatabase.
 */
public final class Inserter implements AutoCloseable {
    /**
     * Represents a mapping of a column name to a corresponding
     * expression returning the data to insert.
     */
    public static final class ColumnMapping {
        private Name columnName;
        private String expression;

        /**
         * Creates a ColumnMapping that associates the data returned
         * by the expression with the column.
         *
         * @param columnName     The name of the column
         * @param expression     The expression to calculate the data for the column, or
         *                       null, if the data has already been inserted into the inserter
         */
        public ColumnMapping(Name columnName, String expression) {
            this.columnName = columnName;
            this.expression = expression;
        }

        /**
         * Creates a ColumnMapping that associates the previously inserted data with the column
         *
         * @param columnName     The name of the column that is associated with the data
         */
        public ColumnMapping(Name columnName) {
            this(columnName, null);
        }

        /**
         * Creates a ColumnMapping that associates the data returned
         * by the expression with the column.
         *
         * @param columnName     The name of the column.
         * @param expression     The expression to calculate the data for the column, or
         *                       null, if the data has already been inserted into the inserter
         */
        public ColumnMapping(String columnName, String expression) {
            this(new Name(columnName), expression);
        }

        /**
         * Creates a ColumnMapping that associates the previously inserted data with the column
         *
         * @param columnName     The name of the column that is associated with the data
         */
        public ColumnMapping(String columnName) {
            this(new Name(columnName), null);
        }

        /**
         * Returns the name of the column.
         */
        public Name getColumnName() {
            return columnName;
        }

        /**
         * Returns the expression that returns the data for the inserter column, or empty if
         * the data has already been inserted into the inserter.
         */
        public Optional<String> getExpression() {
            return Optional.ofNullable(expression);
        }

        /**
         * Converts a ColumnMapping to a valid "select list" expression, e.g., "expression AS "column_name"".
         */
        private String asSelectListExpression() {
            // Without an expression, the bare column name is used, so the value comes from the
            // inserter column of that name.
            if (expression != null) {
                return expression + " AS " + columnName.toString();
            } else {
                return columnName.toString();
            }
        }
    }

    private TableDefinition tableDefinition;
    private TableDefinition streamDefinition;
    private Pointer tableDefHandle;
    private Pointer streamDefHandle;
    private Pointer inserterHandle;
    private Pointer chunkHandle;
    private Pointer chunkData;
    private long chunkHeaderSize;
    private ByteBuffer chunkBuffer;
    /**
     * currentColumn is the index of the next value in the row, from 0 up to the column count.
     * currentRowOffset is the buffer position after the last finished row. chunkRows counts the
     * rows finished since the last send.
     */
    private int currentColumn = 0;
    private int currentRowOffset = 0;
    private int chunkRows = 0;
    private String selectList;

    /**
     * One static UTC zone is shared by all timestamp conversions.
     */
    private static ZoneId utcTimeZone = ZoneId.of("UTC");

    /**
     * Constructs a new inserter for a given connection and table.
     *
     * The inserter includes all columns defined in the table
     * definition. Use `addNull` in subsequent calls to begin inserting
     * the value for the next column.
     *
     * @param connection The connection to insert data into.
     * @param name       The fully-qualified name of the table to insert data into.
     *                   The tuples in this table must match the order that tuples
     *                   will be inserted as defined by the TableDefinition provided.
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableName name) {
        this(connection, connection.getCatalog().getTableDefinition(name));
    }

    /**
     * Constructs a new inserter for a subset of columns in the given table of the given connection.
     *
     * Use `addNull` in subsequent calls to begin inserting data
     * for the next column defined in the insert statement.
     *
     * @param connection     The connection to insert data into.
     * @param name           The fully-qualified name of the table to insert into.
     * @param columns        The names of the columns to be inserted.
     *                       The data added must match the order and types of the columns
     *                       as defined by the TableDefinition provided.
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableName name, String[] columns) {
        this(connection, connection.getCatalog().getTableDefinition(name), columns);
    }

    /**
     * Constructs a new inserter for the given table definition of the given connection.
     *
     * The inserter includes all columns defined in the table
     * definition. Use `addNull` in subsequent calls to begin inserting
     * the value for the next column
     *
     * @param connection      The connection to insert data into.
     * @param tableDefinition A table definition for the given table.
     *                        The tuples in this table must match the order that tuples
     *                        will be inserted as defined by the TableDefinition provided.
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableDefinition tableDefinition) {
        this.tableDefinition = tableDefinition;
        // The stream is the table itself here. Two separate native definitions are still made:
        // tableDefHandle creates the inserter, and streamDefHandle is passed with the select list
        // for bulk inserts.
        this.streamDefinition = tableDefinition;
        this.tableDefHandle = tableDefinition.createNativeTableDefinition();
        this.streamDefHandle = streamDefinition.createNativeTableDefinition();
        createNativeInserterAndChunk(connection);
        // The select list names every column in definition order, matching the order in which
        // values are added to a row.
        this.selectList = streamDefinition.getColumns()
                .stream()
                .map(i -> i.getName().toString())
                .collect(Collectors.joining(", "));
    }

    /**
     * Constructs a new inserter for the given subset of columns in the given table definition of the given connection
     *
     * Use `addNull` in subsequent calls to begin inserting data
     * for the next column defined in the insert statement.
     *
     * @param connection         The connection to insert data into.
     * @param tableDefinition    A table definition for the given table.
     *                           The tuples in this table must match the order that tuples
     *                           will be inserted as defined by the TableDefinition provided.
     * @param columns            The names of the columns to be inserted
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableDefinition tableDefinition, String[] columns) {
        this(connection,
                tableDefinition.getSubset(columns));
    }

    /**
     * Constructs a new inserter for a set of columns with their new values derived from expressions.
     *
     * `columnMappings` provides the mapping from column names to the expressions providing the new values.
     *  The order and types of these expressions must match that which is defined in `inserterDefinition`.
     *
     * Use `addNull` in subsequent calls to begin inserting data for
     * the next value defined by `inserterDefinition`.
     *
     * @param connection            The connection to insert data into.
     * @param tableName             The fully-qualified name of the table to insert into.
     *                              The tuples in this table must match the order that tuples
     *                              will be inserted as defined by the TableDefinition provided.
     * @param columnMappings        The mapping from column name to expression for this inserter.
     * @param inserterDefinition    The definition of the data being inserted into the inserter.
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableName tableName, List<ColumnMapping> columnMappings, List<Column> inserterDefinition) {
        this(connection, connection.getCatalog().getTableDefinition(tableName), columnMappings, inserterDefinition);
    }

    /**
     * Constructs a new inserter for a set of columns with their new values derived from expressions.
     *
     * `columnMappings` provides the mapping from column names to the expressions providing the new values.
     *  The order and types of these expressions must match that which is defined in `inserterDefinition`.
     *
     * Use `addNull` in subsequent calls to begin inserting data for
     * the next value defined by `inserterDefinition`.
     *
     * @param connection            The connection to insert data into.
     * @param tableDefinition       The definition of the table being inserted into.
     * @param columnMappings        The mapping from column name to expression for this inserter.
     * @param inserterDefinition    The definition of the data being inserted into the inserter.
     *
     * @throws HyperException   if creating the inserter fails because the table does not exist
     */
    public Inserter(Connection connection, TableDefinition tableDefinition, List<ColumnMapping> columnMappings, List<Column> inserterDefinition) {
        // The check throws before any native handle is created, so nothing has to be released.
        if (columnMappings.isEmpty()) {
            throw new IllegalArgumentException("ColumnMappings cannot be empty");
        }

        // Rows are encoded and checked against the inserter definition (streamDefinition), not the
        // table. All add and endRow checks use it, while tableDefinition holds only the mapped
        // target columns.
        this.streamDefinition = new TableDefinition(tableDefinition.getTableName(), inserterDefinition, tableDefinition.getPersistence());
        this.tableDefinition = tableDefinition.getSubset(columnMappings);
        // i walks columnMappings and this.tableDefinition in step, so position i of the subset
        // must be the target of mapping i. A mapping without an expression takes its value from
        // the inserter column of the same name. That column's type tag and nullability must equal
        // those of the target column.
        int i = 0;
        for (ColumnMapping columnMapping : columnMappings) {
            if (!columnMapping.getExpression().isPresent()) {
                Column inserterColumn =
                    streamDefinition.getColumnByName(columnMapping.getColumnName())
                    .orElseThrow(() ->
                        new IllegalArgumentException("ColumnMapping " + columnMapping.getColumnName()
                        + " must contain an expression or defined in the inserter definition"));

                Column targetColumn = this.tableDefinition.getColumn(i);
                if (!targetColumn.getType().getTag().equals(inserterColumn.getType().getTag()) ||
                    !targetColumn.getNullability().equals(inserterColumn.getNullability())) {
                    throw new IllegalArgumentException("Column definition for " + columnMapping.getColumnName()
                                + " does not match the definition provided in the inserter definition");
                }
            }
            ++i;
        }
        this.streamDefHandle = streamDefinition.createNativeTableDefinition();
        this.tableDefHandle = this.tableDefinition.createNativeTableDefinition();
        createNativeInserterAndChunk(connection);
        this.selectList = columnMappings
               .stream()
               .map(c -> c.asSelectListExpression())
               .collect(Collectors.joining(", "));
        // The select list built from the mappings is registered together with the stream
        // definition before any value is added. If registration fails, the inserter is closed and
        // a HyperException is thrown.
        Pointer expressionInserterError = HyperAPI.hyper_init_bulk_insert(inserterHandle, streamDefHandle, selectList);
        throwNativeErrorAndClose(expressionInserterError);
    }

    /**
     * Creates the native inserter object and the inserter chunk.
     */
    private void createNativeInserterAndChunk(Connection connection) {
        PointerByReference inserterByRef = new PointerByReference();
        // tableDefHandle must already be set. Both constructors that call this assign it first.
        Pointer error = HyperAPI.hyper_create_inserter(connection.handle(), tableDefHandle, inserterByRef);
        if (error != null) {
            destroySchema();
        }
        NativeHandleHelpers.throwHyperExceptionOnError(error);
        inserterHandle = inserterByRef.getValue();
        // The assertion runs only when the JVM has assertions enabled.
        assert inserterHandle != null;
        chunkHandle = HyperAPI.hyper_create_data_chunk();
        chunkData = HyperAPI.hyper_get_chunk_data(chunkHandle);
        chunkHeaderSize = HyperAPI.hyper_get_chunk_header_size(chunkHandle);
        long chunkDataSize = HyperAPI.hyper_get_chunk_data_size(chunkHandle);
        // chunkBuffer covers only the data area after the header, so position 0 is the first value
        // byte. With a data size of 1000 and a header of 16, 984 bytes are usable, and the header
        // is added back when a chunk is sent.
        chunkBuffer = chunkData.getByteBuffer(chunkHeaderSize, chunkDataSize - chunkHeaderSize);
    }

    /**
     * This method returns a human-readable representation of the function needed to insert
     * values for the given SQL type tag.
     * It is used in the error messages of the exception thrown
     * when a client tries to write a value with the wrong type.
     */
    static String getMatchingAddMethodName(TypeTag type) {
        // INT and OID share add(int), and the four text types share add(String). Tags without an
        // add method give an empty name.
        switch (type) {
            case BOOL:
                return "add(boolean)";
            case BIG_INT:
                return "add(long)";
            case SMALL_INT:
                return "add(short)";
            case INT:  // fall through
            case OID:
                return "add(int)";
            case NUMERIC:
                return "add(BigDecimal)";
            case DOUBLE:
                return "add(double)";
            case BYTES:
                return "add(byte[])";
            case TEXT: // fall through
            case VARCHAR: // fall through
            case CHAR: // fall through
            case JSON:
                return "add(String)";
            case DATE:
                return "add(LocalDate)";
            case INTERVAL:
                return "add(Interval)";
            case TIME:
                return "add(LocalTime)";
            case TIMESTAMP:
                return "add(LocalDateTime)";
            case TIMESTAMP_TZ:
                return "add(OffsetDateTime)";
            case GEOGRAPHY:
                return "addGeography";
            default:
                return "";
        }
    }

    /**
     * Helper method for destroying the current chunk handle and associated resources.
     */
    private void destroyChunk() {
        if (chunkHandle != null) {
            chunkBuffer = null;
            HyperAPI.hyper_destroy_data_chunk(chunkHandle);
            chunkHandle = null;
        }
    }

    /**
     * Helper method for destroying the current table definition handles and associated resources.
     */
    private void destroySchema() {
        if (tableDefHandle != null) {
            HyperAPI.hyper_destroy_table_definition(tableDefHandle);
            tableDefHandle = null;
        }
        if (streamDefHandle != null) {
            HyperAPI.hyper_destroy_table_definition(streamDefHandle);
            streamDefHandle = null;
        }
    }

    /**
     * Helper method for the actual close operation. Releases the chunk
     * and all other resources. If `insertData` is set to false,
     * any data that was previously sent to the server for insertion
     * will be rolled back.
     */
    private void close(boolean insertData, boolean throwOnError) {
        // The isOpen guard makes repeated close calls a no-op.
        if (isOpen()) {
            // The chunk and the table definition are released before the native inserter is
            // closed.
            destroyChunk();
            destroySchema();
            Pointer error = HyperAPI.hyper_close_inserter(inserterHandle, insertData);
            // The handle is cleared before the error is checked, so the inserter counts as closed
            // even when the native close reports a failure.
            inserterHandle = null;
            if (throwOnError) {
                NativeHandleHelpers.throwHyperExceptionOnError(error);
            } else {
                // With throwOnError false, the native error is released here instead of being
                // wrapped in an exception.
                if (error != null) {
                    HyperAPI.hyper_error_destroy(error);
                }
            }
        }
    }

    /**
     * Flushes and inserts the remaining buffered data.
     *
     * @throws IllegalStateException        If the current row is not empty
     * @throws HyperException               If the data could not be sent to the server.
     */
    public void execute() {
        throwIfClosed();
        // A partly filled row closes the inserter without inserting before the exception is
        // thrown, so a failed execute never commits.
        if (currentColumn > 0) {
            close();
            throw new IllegalStateException(
                    "At execute(), the current row was not previously inserted: " +
                            "Always call endRow() on remaining rows before executing the inserter.");
        }
        // With no inserter columns, only expressions can supply values and the chunk holds
        // nothing. The expressions are inserted through hyper_insert_computed_expressions instead
        // of sending a chunk.
        if (streamDefinition.getColumnCount() == 0 && !selectList.isEmpty()) {
            Pointer error = HyperAPI.hyper_insert_computed_expressions(inserterHandle, selectList);
            throwNativeErrorAndClose(error);
        } else {
            // This sends the rows finished since the last send. A chunk holding only the header is
            // still sent when no rows remain.
            sendChunk(false);
        }
        // This is the only path that closes with insertData set to true, and it is the only close
        // whose native error is thrown.
        close(true, true);
    }

    /**
     * Closes the inserter handle and associated memory structures
     * without inserting the current buffer.
     */
    public void close() {
        // This discards instead of inserting and ignores native errors. Every failing check in
        // this class calls it before throwing, so after any IllegalStateException or
        // HyperException from here the inserter is closed and further calls raise InternalError.
        close(false, false);
    }

    /**
     * Returns true if this Inserter is open, or false if it has been closed.
     */
    public boolean isOpen() {
        return inserterHandle != null;
    }

    /**
     * Returns the TableDefinition associated with this inserter instance.
     */
    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }

    /**
     * Validates that the inserter is open and that there are more columns
     * to insert values for.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the current row is complete
     */
    private void checkCurrentColumnBeforeAdd(String methodName) {
        throwIfClosed();
        throwIfRowComplete(methodName);
    }

    /**
     * Inserts a `null` value for the next column of the current row.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if addNull() is called for a complete row,
     *                               or for a non-nullable column
     */
    public Inserter addNull() {
        checkCurrentColumnBeforeAdd("addNull");
        if (streamDefinition.getColumn(currentColumn).getNullability() == Nullability.NOT_NULLABLE) {
            close();
            throw new IllegalStateException(
                    "Failed to insert into table " + streamDefinition.getTableName() + ": " +
                            "`Inserter.addNull()` was called for a non-nullable column: " +
                            "Column \"" + streamDefinition.getColumn(currentColumn).getName().getUnescaped() +
                            "\" is defined as NOT NULL");
        }
        ensureChunkSize(1);
        // NULL is the indicator byte 1 with no value bytes after it. Only nullable columns get
        // here, because the NOT NULL check above closes the inserter first.
        chunkBuffer.put((byte) 1);
        ++currentColumn;
        return this;
    }

    /**
     * Add a value for the given boolean expression.
     *
     * If the current column is not a boolean column, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(boolean value) {
        checkCurrentColumnBeforeAdd("add(boolean)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BOOL:
                ensureChunkSize(1);
                // ensureChunkSize runs before the null byte and the value are written, because it
                // may send the chunk and move the unfinished row. Every add helper keeps this
                // order.
                addNullByteIfNecessary();
                chunkBuffer.put((byte) (value?1:0));
                currentColumn += 1;
                return this;
            default:
                throwTypeMismatch("add(boolean)");
                return this;
        }
    }

    /**
     * Add a value for the given 64-bit expression.
     *
     * If the current column is not a 64-bit or data type with higher precision column,
     * an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(long value) {
        // The long is converted exactly to NUMERIC through BigDecimal. Conversion to DOUBLE is
        // Java widening, which rounds magnitudes beyond 2^53.
        checkCurrentColumnBeforeAdd("add(long)");
        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BIG_INT:
                return addBigIntInternal(value);
            case NUMERIC:
                return addNumericInternal(new BigDecimal(value));
            case DOUBLE:
                return addDoubleInternal(value);
            default:
                throwTypeMismatch("add(long)");
                return this;

        }
    }

    /**
     * Add a value for the given 16-bit expression.
     *
     * If the current column is not a small_int or data type with higher precision, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(short value) {
        checkCurrentColumnBeforeAdd("add(short)");

        // A short widens exactly into every integer width, NUMERIC and DOUBLE, so all of them are
        // accepted.
        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BIG_INT:
                return addBigIntInternal(value);
            case SMALL_INT:
                return addSmallIntInternal(value);
            case INT:
            case OID:
                return addIntInternal(value);
            case NUMERIC:
                return addNumericInternal(new BigDecimal(value));
            case DOUBLE:
                return addDoubleInternal(value);
            default:
                throwTypeMismatch("add(short)");
                return this;

        }
    }

    /**
     * Add a value for the given 32-bit expression.
     *
     * If the current column is not an int, oid or data type with higher precision, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(int value) {
        checkCurrentColumnBeforeAdd("add(int)");
        // SMALL_INT is not accepted, because an int may not fit in 16 bits.
        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BIG_INT:
                return addBigIntInternal(value);
            case INT:
            case OID:
                return addIntInternal(value);
            case NUMERIC:
                return addNumericInternal(new BigDecimal(value));
            case DOUBLE:
                return addDoubleInternal(value);
            default:
                throwTypeMismatch("add(int)");
                return this;

        }
    }

    /**
     * Add a value for the given 64-bit float expression.
     *
     * If the current column is not a 64-bit float column, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(double value) {
        checkCurrentColumnBeforeAdd("add(double)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case DOUBLE:
                return addDoubleInternal(value);
            default:
                throwTypeMismatch("add(double)");
                return this;
        }
    }

    /**
     * Add a value for the given numeric expression.
     *
     * If the current column is not a numeric, decimal or double column, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(BigDecimal value) {
        checkCurrentColumnBeforeAdd("add(BigDecimal)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case NUMERIC:
                return addNumericInternal(value);
            case DOUBLE:
                // doubleValue gives the nearest double, so digits beyond double precision are
                // lost.
                return addDoubleInternal(value.doubleValue());
            default:
                throwTypeMismatch("add(BigDecimal)");
                return this;
        }
    }

    /**
     * Add a value for the given byte array.
     *
     * If the current column is not a bytes, geography, text, varchar, char or json column,
     * an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(byte[] value) {
        checkCurrentColumnBeforeAdd("add(byte[])");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BYTES:
            case GEOGRAPHY:
                return addBytesInternal(value, 0, value.length);
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                // For the text types the bytes are taken as UTF-8 and stored unchanged.
                return addUTF8Internal(value);
            default:
                throwTypeMismatch("add(byte[])");
                return this;
        }
    }

    /**
     * Add a value for the given UTF-8 string.
     *
     * If the current column is not a text, varchar, char or json column,
     * an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(String value) {
        checkCurrentColumnBeforeAdd("add(String)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                // The length prefix counts encoded bytes, not characters: "é" is two bytes.
                return addUTF8Internal(value.getBytes(StandardCharsets.UTF_8));
            default:
                throwTypeMismatch("add(String)");
                return this;
        }
    }

    /**
     * Add a Java 8 Instant to a column with a SQL type of `timestamp` or `timestamp with time zone`.
     * The Instant value is converted to a UTC Java LocalDateTime, which is then added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(Instant value) {
        checkCurrentColumnBeforeAdd("add(Instant)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP:
            case TIMESTAMP_TZ:
                // The Instant is turned into UTC wall-clock time. A TIMESTAMP column without a
                // time zone therefore receives the UTC time, not the local time.
                LocalDateTime timestamp = LocalDateTime.ofInstant(value, utcTimeZone);
                return addTimestampInternal(HyperBinary.getRawTimestamp(timestamp));
            default:
                throwTypeMismatch("add(Instant)");
                return this;
        }
    }

    /**
     * Add a Java 8 LocalDate to a column with a SQL type of `date`.
     * The LocalDate value is added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(LocalDate value) {
        checkCurrentColumnBeforeAdd("add(LocalDate)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case DATE:
                return addDateInternal(HyperBinary.getRawDate(value));
            default:
                throwTypeMismatch("add(LocalDate)");
                return this;
        }
    }

    /**
     * Add a Date to a column with a SQL type of `timestamp` or `timestamp with time zone`.
     * The Date value is converted to a UTC Java LocalDateTime, which is then added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(Date value) {
        checkCurrentColumnBeforeAdd("add(Date)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP:
            case TIMESTAMP_TZ:
                // As with Instant, the Date becomes UTC wall-clock time for both timestamp kinds.
                LocalDateTime timestamp = LocalDateTime.ofInstant(value.toInstant(), utcTimeZone);
                return addTimestampInternal(HyperBinary.getRawTimestamp(timestamp));
            default:
                throwTypeMismatch("add(Date)");
                return this;
        }
    }

    /**
     * Add a Java 8 LocalDateTime to a column with a SQL type of `timestamp`.
     * The LocalDateTime value is added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(LocalDateTime value) {
        checkCurrentColumnBeforeAdd("add(LocalDateTime)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP:
                // The value is stored as given. Only TIMESTAMP is accepted, because a
                // LocalDateTime carries no offset to convert.
                return addTimestampInternal(HyperBinary.getRawTimestamp(value));
            default:
                throwTypeMismatch("add(LocalDateTime)");
                return this;
        }
    }

    /**
     * Add a Java 8 OffsetDateTime to a column with a SQL type of `timestamp with time zone`.
     * The OffsetDateTime value is converted to a UTC Java LocalDateTime, which is then added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(OffsetDateTime value) {
        checkCurrentColumnBeforeAdd("add(OffsetDateTime)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP_TZ:
                // The value is shifted to UTC before storing: 10:00 at offset +02:00 is stored as
                // 08:00.
                LocalDateTime convertedValue = value.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                return addTimestampInternal(HyperBinary.getRawTimestamp(convertedValue));
            default:
                throwTypeMismatch("add(OffsetDateTime)");
                return this;
        }
    }

    /**
     * Add a Java 8 ZonedDateTime to a column with a SQL type of `timestamp with time zone`.
     * The ZonedDateTime value is converted to a UTC Java LocalDateTime, which is then added to the next available column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(ZonedDateTime value) {
        checkCurrentColumnBeforeAdd("add(ZonedDateTime)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP_TZ:
                // The zone's offset at that instant is removed, as for OffsetDateTime.
                LocalDateTime convertedValue = value.withZoneSameInstant(utcTimeZone).toLocalDateTime();
                return addTimestampInternal(HyperBinary.getRawTimestamp(convertedValue));
            default:
                throwTypeMismatch("add(ZonedDateTime)");
                return this;
        }
    }

    /**
     * Add a Java 8 LocalTime to a column with a SQL type of `time`.
     * The LocalTime value is added to the next available column.
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(LocalTime value) {
        checkCurrentColumnBeforeAdd("add(LocalTime)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIME:
                return addTimeInternal(HyperBinary.getRawTime(value));
            default:
                throwTypeMismatch("add(LocalTime)");
                return this;
        }
    }

    /**
     * Add a value for the given Interval expression.
     *
     * If the current column is not an interval column, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(Interval value) {
        checkCurrentColumnBeforeAdd("add(Interval)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case INTERVAL:
                return addIntervalInternal(value.getRaw());
            default:
                throwTypeMismatch("add(Interval)");
                return this;
        }
    }

    /**
     * Add a value for the given byte array slice.
     *
     * If the current column is not a bytes or geography column, an IllegalStateException is thrown.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter add(byte[] value, int offset, int length) {
        checkCurrentColumnBeforeAdd("add(byte[], offset, length)");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case BYTES:
            case GEOGRAPHY:
                return addBytesInternal(value, offset, length);
            default:
                throwTypeMismatch("add(byte[], offset, length)");
                return this;
        }
    }

    /** Internal helper method to add a SMALL_INT.
     * It is assumed all required validation has been done.
     */
    private Inserter addSmallIntInternal(short value) {
        ensureChunkSize(2);
        addNullByteIfNecessary();
        chunkBuffer.putShort(value);
        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add an INT.
     * It is assumed all required validation has been done.
     */
    private Inserter addIntInternal(int value) {
        ensureChunkSize(4);
        addNullByteIfNecessary();
        chunkBuffer.putInt(value);
        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add a BIG_INT.
     * It is assumed all required validation has been done.
     */
    private Inserter addBigIntInternal(long value) {
        ensureChunkSize(8);
        addNullByteIfNecessary();
        chunkBuffer.putLong(value);
        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add a DOUBLE.
     * It is assumed all required validation has been done.
     */
    private Inserter addDoubleInternal(double value) {
        ensureChunkSize(8);
        addNullByteIfNecessary();
        chunkBuffer.putDouble(value);
        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add a NUMERIC.
     * It is assumed all required validation has been done.
     */
    private Inserter addNumericInternal(BigDecimal value) {
        SqlType type = streamDefinition.getColumn(currentColumn).getType();
        // A NUMERIC column without precision or scale raises InternalError. Unlike the usage
        // checks, this does not close the inserter.
        int precision = type.getPrecision().orElseThrow(() -> new InternalError("Numeric column without precision."));
        int scale = type.getScale().orElseThrow(() -> new InternalError("Numeric column without scale."));

        // The value is rounded to the column scale before the scale is dropped. With scale 2,
        // 12.345 becomes 12.35 and is stored as the unscaled 1235, and −0.005 becomes −0.01, since
        // ties round away from zero.
        BigDecimal correctScale = value.setScale(scale, BigDecimal.ROUND_HALF_UP);

        // A precision of up to 18 digits always fits a long. The largest unscaled value, 10^18 −
        // 1, is below 2^63 − 1 (about 9.22·10^18). Wider numerics take 16 bytes.
        if (precision <= 18) {
            ensureChunkSize(8);
            addNullByteIfNecessary();
            chunkBuffer.putLong(correctScale.unscaledValue().longValue());
        } else {
            ensureChunkSize(16);
            addNullByteIfNecessary();
            byte[] bytes = correctScale.unscaledValue().toByteArray();
            if (bytes.length > 16)
                throw new IllegalArgumentException("Numerical value too large.");

            // bytes are in big-endian order, the server expects little-endian
            for (int i = bytes.length - 1; i >= 0; --i) {
                chunkBuffer.put(bytes[i]);
            }

            // The 16 bytes form a two's-complement number, so the bytes past toByteArray's minimal
            // length are filled with the sign. For −1 that is one 0xFF byte followed by fifteen
            // more 0xFF. For 255 it is 0xFF, 0x00 and then fourteen 0x00.
            byte signByte = correctScale.signum() < 0 ? (byte)-1 : (byte)0;
            for (int i = bytes.length; i < 16; ++i) {
                chunkBuffer.put(signByte);
            }
        }

        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add a BYTES in a chunk-specific binary format.
     */
    private Inserter addBytesInternal(byte[] value, int offset, int length) {
        ensureChunkSize(4 + length);
        addNullByteIfNecessary();
        // Byte and text values are a 4-byte length followed by the bytes; an empty value is only
        // the prefix. Here the bytes are the slice from offset to offset + length.
        chunkBuffer.putInt(length);
        chunkBuffer.put(value, offset, length);
        currentColumn += 1;
        return this;
    }

    /**
     * Internal helper method to add a SQL type of TEXT.
     * It is assumed that the value is UTF-8 encoded.
     */
    private Inserter addUTF8Internal(byte[] value) {
        ensureChunkSize(4 + value.length);
        addNullByteIfNecessary();
        chunkBuffer.putInt(value.length);
        chunkBuffer.put(value);
        currentColumn += 1;
        return this;
    }

    /**
     * Inserts a value for the SQL 'date' column type of the current column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter addDate(int year, int month, int day) {
        checkCurrentColumnBeforeAdd("addDate");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case DATE:
                return addDateInternal(HyperBinary.getRawDate(year, month, day));
            default:
                throwTypeMismatch("addDate");
                return this;
        }
    }

    /**
     * Internal helper method to add a raw DATE value.
     */
    private Inserter addDateInternal(int rawDate) {
        ensureChunkSize(4);
        addNullByteIfNecessary();
        chunkBuffer.putInt(rawDate);
        currentColumn += 1;
        return this;
    }

    /**
     * Inserts a value for the SQL 'interval' column type of the current column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter addInterval(int years, int months, int days, int hours, int minutes, int seconds, int microseconds) {
        checkCurrentColumnBeforeAdd("addInterval");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case INTERVAL:
                return addIntervalInternal(Interval.getRawInterval(years, months, days, hours, minutes, seconds, microseconds));
            default:
                throwTypeMismatch("addInterval");
                return this;
        }
    }

    /**
     * Internal helper method to add a raw INTERVAL value.
     */
    private Inserter addIntervalInternal(Interval.RawInterval rawInterval) {
        ensureChunkSize(16);
        addNullByteIfNecessary();
        // An interval occupies 16 bytes, data1 followed by data2.
        chunkBuffer.putLong(rawInterval.data1);
        chunkBuffer.putLong(rawInterval.data2);
        currentColumn += 1;
        return this;
    }

    /**
     * Inserts a value for the SQL 'time' column type of the current column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter addTime(int hour, int minute, int second, int microsecond) {
        checkCurrentColumnBeforeAdd("addTime");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIME:
                return addTimeInternal(HyperBinary.getRawTime(hour, minute, second, microsecond));
            default:
                throwTypeMismatch("addTime");
                return this;
        }
    }

    /**
     * Inserts a value for the SQL 'time' column type of the current column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter addTime(int hour, int minute, int second) {
        // The microseconds are 0.
        return addTime(hour, minute, second, 0);
    }

    /**
     * Internal helper method to add a raw TIME value.
     */
    private Inserter addTimeInternal(long rawTime) {
        ensureChunkSize(8);
        addNullByteIfNecessary();
        chunkBuffer.putLong(rawTime);
        currentColumn += 1;
        return this;
    }

    /**
     * Inserts a value for the SQL 'timestamp' column type of the current column.
     *
     * @throws InternalError         if the inserter is closed
     * @throws IllegalStateException if the method call does not match the current SQL type
     *                               or the current row is complete
     */
    public Inserter addTimestamp(int year, int month, int day, int hour, int minute, int second, int microsecond) {
        checkCurrentColumnBeforeAdd("addTimestamp");

        switch (streamDefinition.getColumn(currentColumn).getType().getTag()) {
            case TIMESTAMP: // fall through
            // The components are stored unchanged for both kinds; no offset conversion happens
            // here, unlike in add(OffsetDateTime).
            case TIMESTAMP_TZ:
                return addTimestampInternal(
                        HyperBinary.getRawTimestamp(year, month, day, hour, minute, second, microsecond)
                );
            default:
                throwTypeMismatch("addTimestamp");
                return this;
        }
    }

    /**
     * Internal helper method to add a raw TIMESTAMP value.
     */
    private Inserter addTimestampInternal(long rawTimestamp) {
        ensureChunkSize(8);
        addNullByteIfNecessary();
        chunkBuffer.putLong(rawTimestamp);
        currentColumn += 1;
        return this;
    }

    /**
     * Terminates the current row.
     *
     * If the current row is not complete, an IllegalStateException is thrown and
     * the inserter is closed, discarding all data.
     *
     * @throws InternalError    If the inserter is closed.
     */
    public Inserter endRow() {
        throwIfClosed();

        // A wrong value count closes the inserter, which discards the whole insert, not only this
        // row.
        if (currentColumn != streamDefinition.getColumnCount()) {
            close();
            throw new IllegalStateException(
                    "Failed to insert into table " + streamDefinition.getTableName() + ": " +
                            "`Inserter.endRow()` was called for an incomplete row with " +
                            currentColumn + " values: Table " + streamDefinition.getTableName() +
                            " has " + streamDefinition.getColumnCount() + " columns.");
        } else {
            currentColumn = 0;
            chunkRows += 1;
            // From here on, currentRowOffset marks the end of the last finished row. Everything
            // after it belongs to the row in progress and stays behind when the chunk is sent.
            currentRowOffset = chunkBuffer.position();
        }

        return this;
    }

    /**
     * This only reports a handle that was never closed. It does not close the inserter or release
     * any native resource.
     */
    @Override
    protected void finalize() {
        if (inserterHandle != null) {
            System.err.println("ERROR: Inserter.finalize called with an existing inserter handle. " +
                    "Call close() or use try-with-resources.");
        }
    }

    /**
     * Sends the current chunk for processing and resets the chunk buffer.
     *
     * @param bulkInsert If true, a bulk insert to insert the rows from this chunk into the table will first be triggered.
     *
     * @throws HyperException    If the chunk could not be sent to the server.
     */
    private void sendChunk(boolean bulkInsert) {
        throwIfClosed();

        if (bulkInsert) {
            Pointer error = HyperAPI.hyper_init_bulk_insert(inserterHandle, streamDefHandle, selectList);
            throwNativeErrorAndClose(error);
        }

        // Only the bytes up to the end of the last row closed by endRow() are sent, so a
        // half-built row never reaches the server in pieces. With a 16-byte header and finished
        // rows ending at offset 120, this sends 136 bytes.
        long chunkBytes = chunkHeaderSize + currentRowOffset;
        Pointer error = HyperAPI.hyper_inserter_insert_chunk(inserterHandle, chunkData, chunkBytes);
        throwNativeErrorAndClose(error);

        // Move all bytes that were added after the last endRow() to the beginning of the chunk.
        chunkBuffer.limit(chunkBuffer.position());
        // With the limit set above, compact() copies the bytes between currentRowOffset and the
        // old position to index 0. It leaves the position just after them, so the values already
        // added for the unfinished row carry on in the emptied chunk.
        chunkBuffer.position(currentRowOffset);
        chunkBuffer.compact();
        currentRowOffset = 0;
        chunkRows = 0;
    }

    /**
     * Adds a null indicator byte to the chunk if the current column is nullable.
     */
    private void addNullByteIfNecessary() {
        // Chunk layout rule: each value of a NULLABLE column is preceded by an indicator byte, 0
        // for a value and 1 for NULL. NOT NULL columns carry no indicator.
        if (streamDefinition.getColumn(currentColumn).getNullability() == Nullability.NULLABLE) {
            chunkBuffer.put((byte) 0);
        }
    }

    /**
     * Ensures that the current chunk has sufficient space to append `bytes` bytes, inserting
     * the previous chunk first if necessary.
     */
    private void ensureChunkSize(int bytes) {
        // Add 1 byte for null indicator.
        bytes += 1;
        // The null-indicator byte is reserved for every value, even for NOT NULL columns that
        // write none. The extra byte can only make a send or resize happen one byte earlier.
        if (chunkBuffer.remaining() >= bytes) {
            return;
        }

        // A chunk with no finished row holds only the row being built, and nothing of it can be
        // sent, so the chunk is grown instead. The request is header plus current capacity plus
        // the needed bytes: with a header of 16, capacity 984 and 2001 bytes needed, 3001 bytes
        // are requested.
        if (chunkRows == 0) {
            Pointer error = HyperAPI.hyper_resize_data_chunk(chunkHandle, chunkHeaderSize + chunkBuffer.capacity() + bytes);
            throwNativeErrorAndClose(error);
            long chunkDataSize = HyperAPI.hyper_get_chunk_data_size(chunkHandle);
            int position = chunkBuffer.position();
            // After the resize, both the data pointer and the buffer view are fetched again
            // instead of reused. The write position is carried over from the old view.
            chunkData = HyperAPI.hyper_get_chunk_data(chunkHandle);
            chunkBuffer = chunkData.getByteBuffer(chunkHeaderSize, chunkDataSize - chunkHeaderSize);
            // Restore the current buffer position after the reallocation of the chunk.
            chunkBuffer.position(position);
        } else {
            // At least one row is finished here, so those rows are sent and the unfinished row
            // moves to the front. The retry below then runs with chunkRows at 0, so it either
            // returns or grows the chunk, and the recursion ends one level down. It passes bytes -
            // 1 because bytes already includes the null byte that the call adds again.
            sendChunk(true);
            // The emptied chunk may still be too small for the value; grow it if needed.
            ensureChunkSize(bytes - 1);
        }
    }

    /**
     * InternalError is an Error, so a catch (Exception) block does not catch use after close.
     */
    private void throwIfClosed() {
        if (!isOpen()) {
            throw new InternalError("The inserter is closed.");
        }
    }

    private void throwIfRowComplete(String methodName) {
        // currentColumn equals the column count once every value of the row is given. Any further
        // add before endRow() closes the inserter.
        if (currentColumn == streamDefinition.getColumnCount()) {
            close();
            throw new IllegalStateException(
                    "Failed to insert into table " + streamDefinition.getTableName() + ": " +
                            "`Inserter." + methodName + "` was called for a complete row: Table " +
                            streamDefinition.getTableName() + " has " + streamDefinition.getColumnCount() +
                            " columns.");
        }
    }

    private void throwTypeMismatch(String methodName) {
        Column column = streamDefinition.getColumn(currentColumn);
        TypeTag actualType = column.getType().getTag();
        // A type mismatch closes the inserter, so the whole insert is discarded, not just this
        // value.
        close();
        throw new IllegalStateException(
                methodName + " cannot be used for column \"" + column.getName().getUnescaped() +
                "\", which is of type " + actualType +
                ": Use " + getMatchingAddMethodName(actualType) + ".");
    }

    /**
     * Every native failure closes the inserter first. The native error becomes the cause of the
     * thrown exception.
     */
    private void throwNativeErrorAndClose(Pointer nativeError) {
        if (nativeError != null) {
            close();
            HyperException cause = new HyperException(nativeError);
            HyperException error = new HyperException(
                    "Failed to insert into table " + streamDefinition.getTableName() + ":" + cause.getMessage(),
                    "Check that the table exists and the added values match the table definition.",
                    cause,
                    new HyperException.ContextId(-2007893453));
            throw error;
        }
    }
}

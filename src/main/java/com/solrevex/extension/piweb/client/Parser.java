package com.solrevex.extension.piweb.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Appender;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Writers;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.belt.util.Order;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JSON parser for the PI Web API responses.
 */
@SuppressWarnings("squid:S3776")  // Parsing functions will have a high cognitive
// complexity by nature due to the data tables and columns.
public class Parser {
    /**
     * JSON field names in PI Web API responses. FIELD_TS and LABEL_TIMESTAMP share a value, but
     * one names a JSON field and the other a table column.
     */
    private static final String FIELD_TS = "Timestamp";
    private static final String FIELD_VALUE = "Value";
    private static final String FIELD_ITEMS = "Items";

    /**
     * Column labels of the produced tables. The timestamp column always comes first and carries
     * the ID role.
     */
    static final String LABEL_TIMESTAMP = "Timestamp";
    /**
     * Used by appendTables for long-format rows tagged with the point name.
     */
    public static final String LABEL_DATA_ITEM = "Data Item";
    public static final String LABEL_TEXTUAL_VALUE = "Textual Value";
    public static final String LABEL_NUMERIC_VALUE = "Numeric Value";
    public static final String LABEL_TIMESTAMP_VALUE = "Date Time Value";

    private static final String ERROR_MISSING_TS_OR_VALUE = "Timestamp or value field missing.";
    private static final String ERROR_MISMATCHING_STREAMS = "Mismatching number of data streams.";

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Throwing stops even reflective instantiation from succeeding.
     */
    private Parser() { throw new AssertionError("Initializing static utility class."); }

    /**
     * Reads and converts a width 2 data table from the given input stream of an integer stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readIntegerStream(final InputStream stream, final DataPoint point,
                                          final Context context) throws IOException {
        // Expects a root object whose Items field is an array of objects with Timestamp and Value
        // fields.
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        // Values are read as doubles into a 53-bit integer column, so integers above 2^53 lose
        // precision.
        return readNumericItems(items, point, Column.TypeId.INTEGER_53_BIT, context);
    }

    /**
     * Reads and converts a width 2 data table from the given input stream of an real stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readRealStream(final InputStream stream, final DataPoint point,
                                       final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        return readNumericItems(items, point, Column.TypeId.REAL, context);
    }

    /**
     * Reads and converts a width 2 data table from the given input stream of an real summary stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readRealSummaryStream(final InputStream stream, final DataPoint point,
            final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        // Summary items wrap their timestamp and value one level deeper than recorded items.
        return readNumericSummaryItems(items, point, context);
    }

    /**
     * Reads and converts a width 2 data table from the given input stream of an string stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readStringStream(final InputStream stream, final DataPoint point,
                                         final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        return readStringItems(items, point, context);
    }

    /**
     * Reads and converts a width 2 data table from the given input stream of an date-time stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readDateTimeStream(final InputStream stream, final DataPoint point,
                                         final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        return readDateTimeItems(items, point, context);
    }

    /**
     * Reads and converts a width 2 data table from the given input stream of an digital stream source.
     *
     * @param stream Input stream to read from.
     * @param point The data point the RecordedValues endpoint of which the stream was obtained from.
     * @param context The Belt context for execution.
     * @return The converted table.
     * @throws IOException when converting the stream fails.
     */
    public static Table readDigitalStream(final InputStream stream, final DataPoint point,
                                          final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode items = (ArrayNode) root.get(FIELD_ITEMS);
        return readDigitalItems(items, point, context);
    }

    /**
     * Reads and converts a data table from the given input stream of a stream set with Interpolated interpolation mode.
     *
     * @param stream Input stream to read from.
     * @param points List of points that the requested values are for.
     * @param context The Belt context for execution.
     * @return The join converted data set.
     * @throws IOException when converting the stream fails.
     */
    public static Table readInterpolatedStreamSet(final InputStream stream,
                                                  final List<DataPoint> points,
                                                  final Context context) throws IOException {
        // Items must hold one entry per requested point, in the same order as points. The i-th
        // entry is read with the i-th point's type.
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode seriesItems = (ArrayNode) root.get(FIELD_ITEMS);
        if (seriesItems.size() != points.size()) {
            throw new IOException(ERROR_MISMATCHING_STREAMS);
        }
        TableBuilder builder = null;
        for (int i = 0; i < points.size(); i++) {
            final DataPoint meta = points.get(i);
            final JsonNode item = seriesItems.get(i);
            // An entry either has its own Items array or a single Value object. The single value
            // is wrapped in a one-element array so that both shapes go through readItems.
            final ArrayNode items = item.has(FIELD_ITEMS)
                    ? (ArrayNode) item.get(FIELD_ITEMS)
                    : JSON_MAPPER.createArrayNode().add(item.get(FIELD_VALUE));
            final Table partialTable = readItems(items, meta, context);
            if (builder == null) {
                // The first stream supplies the timestamp column. Later streams contribute only
                // their value column, aligned to those timestamps by row position.
                builder = Builders.newTableBuilder(partialTable);
            } else {
                builder.add(meta.getName(), partialTable.column(meta.getName()));
            }
        }
        return builder.build(context);
    }

    /**
     * Reads and converts a data table from the given input stream of a stream set with either Recorded or InterpolatedAtTimes interpolation mode.
     *
     * @param stream Input stream to read from.
     * @param points List of points that the requested values are for.
     * @param context The Belt context for execution.
     * @return The joined/appended converted data set.
     * @throws IOException when converting the stream fails.
     */
    public static Table readRecordedStreamSet(final InputStream stream, final List<DataPoint> points, final boolean join,
                                              final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode seriesItems = (ArrayNode) root.get(FIELD_ITEMS);
        if (seriesItems.size() != points.size()) {
            throw new IOException(ERROR_MISMATCHING_STREAMS);
        }
        final List<Table> tables = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            final DataPoint meta = points.get(i);
            final JsonNode item = seriesItems.get(i);
            // Accepts the same two entry shapes as readInterpolatedStreamSet.
            final ArrayNode items = item.has(FIELD_ITEMS)
                    ? (ArrayNode) item.get(FIELD_ITEMS)
                    : JSON_MAPPER.createArrayNode().add(item.get(FIELD_VALUE));
            final Table table = readItems(items, meta, context);
            tables.add(table);
        }
        // With join there is one column per point over the union of all timestamps. Without it,
        // the rows of all points are stacked in long format.
        return join ? joinTables(tables, context) : appendTables(tables, context);
    }

    private static Table readItems(final ArrayNode items, final DataPoint point,
                                   final Context context) throws IOException {
        // BLOB and UNKNOWN points have no reader and fail the whole request.
        switch (point.getType()) {
            case INTEGER:
                return readNumericItems(items, point, Column.TypeId.INTEGER_53_BIT, context);
            case FLOAT:
                return readNumericItems(items, point, Column.TypeId.REAL, context);
            case STRING:
                return readStringItems(items, point, context);
            case DIGITAL:
                return readDigitalItems(items, point, context);
            case TIMESTAMP:
                return readDateTimeItems(items, point, context);
            default:
                throw new IOException("Unsupported data type.");
        }
    }

    /**
     * Reads and converts a data table from the given input stream of a stream set with Summary interpolation mode.
     *
     * @param stream Input stream to read from.
     * @param points List of points that the requested values are for.
     * @param context The Belt context for execution.
     * @return The join converted data set.
     * @throws IOException when converting the stream fails.
     */
    public static Table readSummaryStreamSet(final InputStream stream,
                                             final List<DataPoint> points,
                                             final Context context) throws IOException {
        final JsonNode root = JSON_MAPPER.readTree(stream);
        final ArrayNode seriesItems = (ArrayNode) root.get(FIELD_ITEMS);
        if (seriesItems.size() != points.size()) {
            throw new IOException(ERROR_MISMATCHING_STREAMS);
        }
        TableBuilder builder = null;
        int height = -1;
        for (int i = 0; i < points.size(); i++) {
            final DataPoint meta = points.get(i);
            final JsonNode item = seriesItems.get(i);
            // Summary entries are always read from an Items array.
            final ArrayNode items = (ArrayNode) item.get(FIELD_ITEMS);
            final Table partialTable = readNumericSummaryItems(items, meta, context);
            if (builder == null) {
                builder = Builders.newTableBuilder(partialTable);
                // Only the row count is compared. Values are aligned to the first stream's
                // timestamps by position.
                height = partialTable.height();
            } else {
                if (partialTable.height() != height) {
                    throw new ConversionException("The data set contains columns of different lengths. This is often caused by a calculation mode incompatible with one of the data items.");
                }
                builder.add(meta.getName(), partialTable.column(meta.getName()));
            }
        }
        return builder.build(context);
    }

    private static Table readNumericItems(final ArrayNode items, final DataPoint point,
                                          final Column.TypeId type, final Context context) throws IOException {
        // Two columns: the timestamp, then the value labelled with the point name. appendTables
        // and joinTables rely on the value being at index 1.
        final MixedRowWriter writer = Writers.mixedRowWriter(
                Arrays.asList(LABEL_TIMESTAMP, point.getName()),
                Arrays.asList(Column.TypeId.DATE_TIME, type), items.size(), false);
        for (final JsonNode item : items) {
            final JsonNode timestamp = item.get(FIELD_TS);
            final JsonNode value = item.get(FIELD_VALUE);
            // A missing field fails the whole table. A present but non-numeric value, such as a
            // JSON string or object, becomes NaN instead.
            if (timestamp == null || value == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final Instant instant = parseTimestamp(timestamp);
            final double numericValue = value.isNumber() ? value.doubleValue() : Double.NaN;
            // Each item adds one row, and move() starts that row before its cells are set.
            writer.move();
            writer.set(0, instant);
            writer.set(1, numericValue);
        }
        // The ID role marks the timestamp as the row key rather than a regular attribute.
        return Builders.newTableBuilder(writer.create())
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .build(context);
    }

    private static Table readNumericSummaryItems(final ArrayNode items, final DataPoint point,
            final Context context) throws IOException {
        final MixedRowWriter writer = Writers.mixedRowWriter(
                Arrays.asList(LABEL_TIMESTAMP, point.getName()),
                Arrays.asList(Column.TypeId.DATE_TIME, Column.TypeId.REAL), items.size(), false);
        for (final JsonNode item : items) {
            // Each summary item holds a Value object with its own Timestamp and Value. No
            // timestamp is read from the outer item.
            final JsonNode summaryValue = item.get(FIELD_VALUE);
            if (summaryValue == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final JsonNode timestamp = summaryValue.get(FIELD_TS);
            final JsonNode value = summaryValue.get(FIELD_VALUE);
            if (timestamp == null || value == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final Instant instant = parseTimestamp(timestamp);
            final double numericValue = value.isNumber() ? value.doubleValue() : Double.NaN;
            writer.move();
            writer.set(0, instant);
            writer.set(1, numericValue);
        }
        return Builders.newTableBuilder(writer.create())
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .build(context);
    }

    private static Table readStringItems(final ArrayNode items, final DataPoint point,
                                          final Context context) throws IOException {
        final MixedRowWriter writer = Writers.mixedRowWriter(
                Arrays.asList(LABEL_TIMESTAMP, point.getName()),
                Arrays.asList(Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL),
                items.size(), false);
        for (final JsonNode item : items) {
            final JsonNode timestamp = item.get(FIELD_TS);
            final JsonNode value = item.get(FIELD_VALUE);
            if (timestamp == null || value == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final Instant instant = parseTimestamp(timestamp);
            // Non-text values, including numbers and JSON null, become missing instead of being
            // converted to text.
            final String stringValue = value.isTextual() ? value.textValue() : null;
            writer.move();
            writer.set(0, instant);
            writer.set(1, stringValue);
        }
        return Builders.newTableBuilder(writer.create())
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .build(context);
    }

    private static Table readDateTimeItems(final ArrayNode items, final DataPoint point,
                                           final Context context) throws IOException {
        final MixedRowWriter writer = Writers.mixedRowWriter(
                Arrays.asList(LABEL_TIMESTAMP, point.getName()),
                Arrays.asList(Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME), items.size(), false);
        for (final JsonNode item : items) {
            final JsonNode timestamp = item.get(FIELD_TS);
            final JsonNode value = item.get(FIELD_VALUE);
            if (timestamp == null || value == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final Instant instant = parseTimestamp(timestamp);
            Instant instantValue = null;
            // An unparsable value becomes a missing cell, but an unparsable row timestamp still
            // fails the table.
            try {
                instantValue = parseTimestamp(value);
            } catch (IOException ex) {
                //Ignore, fallback value is null
            }
            writer.move();
            writer.set(0, instant);
            writer.set(1, instantValue);
        }
        return Builders.newTableBuilder(writer.create())
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .build(context);
    }

    private static Table readDigitalItems(final ArrayNode items, final DataPoint point,
                                          final Context context) throws IOException {
        final MixedRowWriter writer = Writers.mixedRowWriter(
                Arrays.asList(LABEL_TIMESTAMP, point.getName()),
                Arrays.asList(Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL),
                items.size(), false);
        for (final JsonNode item : items) {
            final JsonNode timestamp = item.get(FIELD_TS);
            final JsonNode value = item.get(FIELD_VALUE);
            if (timestamp == null || value == null) {
                throw new IOException(ERROR_MISSING_TS_OR_VALUE);
            }
            final Instant instant = parseTimestamp(timestamp);
            String stringValue = null;
            // A digital value is an object whose Name field holds the state label. JSON null, a
            // missing Name or a non-text Name gives a missing cell.
            if (!value.isNull()) {
                final JsonNode digitalValue = value.get("Name");
                if (digitalValue != null && digitalValue.isTextual()) {
                    stringValue = digitalValue.textValue();
                }
            }
            writer.move();
            writer.set(0, instant);
            writer.set(1, stringValue);
        }
        return Builders.newTableBuilder(writer.create())
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .build(context);
    }

    private static Instant parseTimestamp(final JsonNode node) throws IOException {
        try {
            // Accepts ISO-8601 text with an offset or zone and converts it to an Instant. Non-text
            // nodes are parsed from their text form, so numeric timestamps fail.
            final ZonedDateTime time = ZonedDateTime.parse(node.asText());
            return time.toInstant();
        } catch (DateTimeParseException e) {
            // Wrapped in an IOException so callers handle malformed timestamps like other
            // conversion errors.
            throw new IOException("Failed to parse timestamp.", e);
        }
    }

    /**
     * Widens each two-column table to the same five columns so Appender can stack them. Columns
     * that do not apply are filled with missing values.
     */
    static Table appendTables(final List<Table> tables, final Context context) {
        final List<Table> expandedTables = new ArrayList<>(tables.size());
        for (final Table table : tables) {
            final String label = table.label(1);
            final Column.TypeId type = table.column(1).type().id();
            final TableBuilder builder = Builders.newTableBuilder(table)
                    .addNominal(LABEL_DATA_ITEM, i -> label);
            // NOMINAL covers string and digital points, and the last branch covers integer and
            // real ones. Example: a real point "p" with 3 rows gives 3 rows with Data Item "p",
            // its values under Numeric Value, and missing text and date-time cells.
            if (type == Column.TypeId.NOMINAL) {
                builder.rename(label, LABEL_TEXTUAL_VALUE)
                        .addReal(LABEL_NUMERIC_VALUE, i -> Double.NaN)
                        .addDateTime(LABEL_TIMESTAMP_VALUE, i -> null);
            } else if (type == Column.TypeId.DATE_TIME) {
                builder.rename(label, LABEL_TIMESTAMP_VALUE)
                        .addReal(LABEL_NUMERIC_VALUE, i -> Double.NaN)
                        .addNominal(LABEL_TEXTUAL_VALUE, i -> null);
            } else {
                builder.rename(label, LABEL_NUMERIC_VALUE)
                        .addNominal(LABEL_TEXTUAL_VALUE, i -> null)
                        .addDateTime(LABEL_TIMESTAMP_VALUE, i -> null);
            }
            expandedTables.add(builder.build(context));
        }
        // The appended result is rebuilt so that the columns come in a fixed order, with the ID
        // role on the timestamp.
        final Table appended = Appender.append(expandedTables, null, context);
        return Builders.newTableBuilder(appended.height())
                .add(LABEL_TIMESTAMP, appended.column(LABEL_TIMESTAMP))
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID)
                .add(LABEL_DATA_ITEM, appended.column(LABEL_DATA_ITEM))
                .add(LABEL_NUMERIC_VALUE, appended.column(LABEL_NUMERIC_VALUE))
                .add(LABEL_TEXTUAL_VALUE, appended.column(LABEL_TEXTUAL_VALUE))
                .add(LABEL_TIMESTAMP_VALUE, appended.column(LABEL_TIMESTAMP_VALUE))
                .build(context);
    }

    static Table joinTables(final List<Table> tables, final Context context) throws ConversionException {
        // The reference column holds every timestamp of every table once, sorted.
        final Column referenceTimestamps = extractTimestamps(tables);
        final TableBuilder builder = Builders.newTableBuilder(referenceTimestamps.size())
                .add(LABEL_TIMESTAMP, referenceTimestamps)
                .addMetaData(LABEL_TIMESTAMP, ColumnRole.ID);
        for (final Table table : tables) {
            final String label = table.label(1);
            final Column timestamps = table.column(0);
            final Column values = table.column(1);
            // A table without duplicates that is as long as the union must contain every reference
            // timestamp, so its values are used as they are.
            if (values.size() == referenceTimestamps.size()) {
                // No missing timestamps
                builder.add(label, values);
                continue;
            }
            // Otherwise the column is padded with missing values where this table has no reading.
            builder.add(label, insertMissingValues(referenceTimestamps, timestamps, values));
        }
        return builder.build(context);
    }

    /**
     * Inserts missing values into foreign column based on the differences between the reference column and the timestamp column.
     */
    private static Column insertMissingValues(final Column reference, final Column timestamps, final Column source) {
        final ObjectReader<Instant> refTsReader = Readers.objectReader(reference, Instant.class);
        final ObjectReader<Instant> tsReader = Readers.objectReader(timestamps, Instant.class);

        // Maps reference rows to source rows: entry i is the source row for reference row i, or -1
        // where the source has no value. Source timestamps must appear in the reference in the
        // same order. Example: reference t1,t2,t3,t4 and source t2,t4 give [-1, 0, -1, 1].
        final int[] indices = new int[reference.size()];
        int sourceIndex = 0;
        int resizeIndex = 0;
        while (tsReader.hasRemaining()) {
            Instant instant = tsReader.read();
            // Fill indices with -1 for missing timestamps from the source
            while (!refTsReader.read().equals(instant)) {
                indices[resizeIndex++] = -1;
            }
            indices[resizeIndex++] = sourceIndex++;
        }
        // Reference rows after the last source timestamp have no source value.
        Arrays.fill(indices, resizeIndex, indices.length, -1);

        // The -1 entries become missing cells in the result.
        return source.rows(indices, false);
    }

    static Column extractTimestamps(final List<Table> tables) throws ConversionException {
        // The first pass sizes one buffer for all timestamps of all tables, including those
        // repeated across tables.
        int nTimestamps = 0;
        for (final Table table : tables) {
            nTimestamps += table.height();
        }
        final DateTimeBuffer timestamps = Buffers.dateTimeBuffer(nTimestamps, true);
        Order order = null;
        int count = 0;
        for (final Table table : tables) {
            final Column column = table.column(LABEL_TIMESTAMP);
            final ObjectReader<Instant> reader = Readers.objectReader(column, Instant.class);
            Instant previousTimestamp = Instant.MIN;
            while (reader.hasRemaining()) {
                final Instant timestamp = reader.read();
                timestamps.set(count++, timestamp);
                // The sort direction comes from the first pair of consecutive timestamps seen.
                // Instant.MIN marks that the current table has no previous timestamp yet.
                if (order == null && previousTimestamp.isAfter(Instant.MIN)) {
                    order = previousTimestamp.isBefore(timestamp) ? Order.ASCENDING : Order.DESCENDING;
                }
                // Only consecutive duplicates within one table are rejected. Equal timestamps in
                // different tables are expected and are merged below.
                if (previousTimestamp.equals(timestamp)) {
                    throw new ConversionException(String.format(
                            "Failed to join data set: the data for '%s' contains duplicate timestamps.",
                            table.label(1)));
                }
                previousTimestamp = timestamp;
            }
        }
        final DateTimeColumn column = timestamps.toColumn();
        // Ascending is used when there is no pair to judge from, for example when every table has
        // at most one row.
        final int[] sortedIndices = column.sort(order == null ? Order.ASCENDING : order);

        // Example: tables with timestamps 1,2,3 and 2,4 give 5 entries, sorted to 1,2,2,3,4, of
        // which 1,2,3,4 are kept.
        final int[] uniqueIndices = new int[nTimestamps];
        int nUniqueIndices = 0;
        Instant previousTimestamp = Instant.MIN;
        for (final int index : sortedIndices) {
            final Instant timestamp = timestamps.get(index);
            if (!timestamp.equals(previousTimestamp)) {
                uniqueIndices[nUniqueIndices++] = index;
            }
            previousTimestamp = timestamp;
        }

        // Trimmed to the unique count, in the detected order.
        return column.rows(Arrays.copyOf(uniqueIndices, nUniqueIndices), false);
    }
}

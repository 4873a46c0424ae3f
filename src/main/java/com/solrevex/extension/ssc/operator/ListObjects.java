/*
 * Lists objects in one bucket, under an optional prefix and optionally recursively, as a table of
 * size, modification time and name. Two flags add columns: one splits each name at its last
 * delimiter into prefix and key, the other adds owner and version id. doRequest fills up to three
 * row writers side by side, one row per listed entry in each, and then joins their columns. The
 * writers must therefore stay row-aligned. The metadata rule builds the same column order from the
 * current flags.
 */
package com.solrevex.extension.ssc.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeChar;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.errors.MinioException;
import io.minio.messages.Item;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

/**
 * An Operator to list objects in a bucket.
 */
public class ListObjects extends SimpleStorageClient {

    private static final String PARAMETER_BUCKET = "bucket";
    private static final String PARAMETER_DELIMITER = "delimiter";
    private static final String PARAMETER_PREFIX = "prefix";
    private static final String PARAMETER_RECURSIVE = "recursive";
    private static final String PARAMETER_VERSIONS = "include_versions";
    private static final String PARAMETER_SPLIT = "split_names";

    /**
     * Base columns, always present and always first; the indexes used in writeBaseColumns follow
     * this order.
     */
    private static final List<String> LABELS = List.of("Size", "Last Modified", "Name");
    private static final List<Column.TypeId> TYPES =
            List.of(Column.TypeId.INTEGER_53_BIT, Column.TypeId.DATE_TIME, Column.TypeId.NOMINAL);
    /**
     * Optional column groups; their labels differ from each other and from the base labels, which
     * matters because mergeTables adds columns by label.
     */
    private static final List<String> SPLIT_LABELS = List.of("Prefix", "Key");
    private static final List<Column.TypeId> SPLIT_TYPES = List.of(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);
    private static final List<String> VERSION_LABELS = List.of("Owner", "Version");
    private static final List<Column.TypeId> VERSION_TYPES = List.of(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

    private final OutputPort out = getOutputPorts().createPort("out");

    /**
     * Constructor.
     *
     * @param description
     *         as provided by the platform
     */
    public ListObjects(OperatorDescription description) {
        super(description);
        // A rule rather than fixed metadata, because the column set changes when the split or
        // versions flag is toggled.
        getTransformer().addRule(this::updateMetaData);
    }

    /**
     * Update the meta data at all times. It only depends on the split and versioning parameters and is cheap to
     * create.
     */
    private void updateMetaData() {
        TableMetaDataBuilder builder = new TableMetaDataBuilder(MDInteger.newUnknown());
        addColumnMetaData(builder, LABELS, TYPES);
        // Groups are added in the same order as doRequest merges them: base, then split, then
        // versions.
        if (getParameterAsBoolean(PARAMETER_SPLIT)) {
            addColumnMetaData(builder, SPLIT_LABELS, SPLIT_TYPES);
        }
        if (getParameterAsBoolean(PARAMETER_VERSIONS)) {
            addColumnMetaData(builder, VERSION_LABELS, VERSION_TYPES);
        }
        out.deliverMD(builder.build());
    }

    /**
     * Add columnMetaData for a subset of columns to the builder.
     *
     * @param builder builder, to which the columns are added.
     * @param labels column labels
     * @param types column types, corresponding to labels
     */
    private void addColumnMetaData(TableMetaDataBuilder builder, List<String> labels, List<Column.TypeId> types) {
        Iterator<String> labelIterator = labels.iterator();
        Iterator<Column.TypeId> typeIterator = types.iterator();
        // Labels and types are paired by position, and iteration stops at the shorter list.
        while (labelIterator.hasNext() && typeIterator.hasNext()) {
            builder.add(labelIterator.next(),
                        new ColumnInfoBuilder(typeIterator.next()).setMissings(0).build());
        }
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        boolean split = getParameterAsBoolean(PARAMETER_SPLIT);
        boolean versions = getParameterAsBoolean(PARAMETER_VERSIONS);
        // The delimiter is read as a string for the listing request, while writeSplitColumns reads
        // the same parameter as a char.
        ListObjectsArgs args = ListObjectsArgs.builder()
                                              .bucket(getParameterAsString(PARAMETER_BUCKET))
                                              .delimiter(getParameterAsString(PARAMETER_DELIMITER))
                                              .prefix(getParameterAsString(PARAMETER_PREFIX))
                                              .recursive(getParameterAsBoolean(PARAMETER_RECURSIVE))
                                              .includeVersions(versions)
                                              .build();
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, TYPES, false);
        // Writers for disabled groups stay null and are only used under the same flags.
        MixedRowWriter splitWriter = split ? Writers.mixedRowWriter(SPLIT_LABELS, SPLIT_TYPES, false) : null;
        MixedRowWriter versionWriter = versions ? Writers.mixedRowWriter(VERSION_LABELS, VERSION_TYPES, false) : null;
        // Every entry moves each active writer by exactly one row, so row i of all writers
        // describes the same object. An exception from entry.get() aborts the whole listing.
        for (Result<Item> entry : client.listObjects(args)) {
            Item item = entry.get();
            writeBaseColumns(writer, item);
            if (split) {
                writeSplitColumns(splitWriter, item);
            }
            if (versions) {
                writeVersionColumns(versionWriter, item);
            }
        }
        // Merging waits until after the loop so each writer is complete before its columns are
        // joined.
        Table table = writer.create();
        if (split) {
            table = mergeTables(table, splitWriter.create());
        }
        if (versions) {
            table = mergeTables(table, versionWriter.create());
        }
        out.deliver(new IOTable(table));
    }

    /**
     * Write the base columns.
     *
     * @param writer
     *         used
     * @param item
     *         the object currently looked at
     */
    private void writeBaseColumns(MixedRowWriter writer, Item item) {
        writer.move();
        writer.set(0, item.size());
        // Directory entries get a missing date instead of a modification time.
        writer.set(1, item.isDir() ? null : item.lastModified().toInstant());
        writer.set(2, item.objectName());
    }

    /**
     * Write the prefix column and the object column for the optional split.
     *
     * @param writer
     *         used
     * @param item
     *         the object currently looked at
     */
    private void writeSplitColumns(MixedRowWriter writer, Item item) throws UndefinedParameterError {
        writer.move();
        String name = item.objectName();
        // Example: with delimiter '/', "data/raw/a.csv" gives last = 8, so the prefix is
        // "data/raw/", with the delimiter kept, and the key is "a.csv".
        int last = name.lastIndexOf(getParameterAsChar(PARAMETER_DELIMITER));
        // A name without the delimiter gets an empty prefix and the whole name as key.
        if (last > -1) {
            writer.set(0, name.substring(0, last + 1));
            writer.set(1, name.substring(last + 1));
        } else {
            writer.set(0, "");
            writer.set(1, name);
        }
    }

    /**
     * Write the owner and the version columns for the optional versioning.
     *
     * @param writer
     *         used
     * @param item
     *         the object currently looked at
     */
    private void writeVersionColumns(MixedRowWriter writer, Item item) {
        writer.move();
        // A missing owner gives a missing value instead of a NullPointerException.
        writer.set(0, item.owner() == null ? null : item.owner().displayName());
        writer.set(1, item.versionId());
    }

    /**
     * Merge the second table into the first one. This only works sensibly if the tables have the same number of rows.
     *
     * @param left
     *         base table
     * @param right
     *         table to be added
     * @return the merged table
     */
    private Table mergeTables(Table left, Table right) {
        // The result starts from all left columns and appends the right ones by label, so both
        // tables need equal row counts, which the aligned writers provide.
        TableBuilder builder = Builders.newTableBuilder(left);
        for (String label : right.labels()) {
            builder.add(label, right.column(label));
        }
        return builder.build(new SequentialContext());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_BUCKET, "The name of the bucket or container", false));
        types.add(new ParameterTypeChar(PARAMETER_DELIMITER, "The path separator", '/', false));
        // Prefix is optional, and the delimiter defaults to '/'.
        types.add(new ParameterTypeString(PARAMETER_PREFIX, "The path or prefix to the object or folder", true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_RECURSIVE, "Return objects from sub-folders", false, false));
        // Split and versions both default to false, so by default the table has only the three
        // base columns.
        types.add(new ParameterTypeBoolean(PARAMETER_SPLIT, "Split object path into prefix and filename",
                                           false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_VERSIONS, "Include versioning information",
                                           false, false));
        return types;
    }
}

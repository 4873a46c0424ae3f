/*
 * Lists every bucket the connection's credentials can see as a table with one row per bucket,
 * holding its name and creation time. The column layout never changes, so its metadata is built
 * once in the constructor and delivered unchanged by a transformer rule. doRequest fills rows in
 * the same label and type order.
 */
package com.solrevex.extension.ssc.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;

import io.minio.MinioClient;
import io.minio.errors.MinioException;
import io.minio.messages.Bucket;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

/**
 * An Operator to list all buckets accessible with the given credentials.
 */
public class ListBuckets extends SimpleStorageClient {

    private static final List<String> LABELS = List.of("Name", "Creation Time");
    private static final List<Column.TypeId> TYPES = List.of(Column.TypeId.NOMINAL, Column.TypeId.DATE_TIME);

    private final OutputPort out = getOutputPorts().createPort("out");

    /**
     * Constructor
     *
     * @param description
     *         as provided by the platform
     */
    public ListBuckets(OperatorDescription description) {
        super(description);
        TableMetaData metaData = createMetaData();
        getTransformer().addRule(() -> out.deliverMD(metaData));
    }

    /**
     * Create the meta data for this operator's output.
     *
     * @return the meta data for the table
     */
    private TableMetaData createMetaData() {
        // The row count is unknown until the server is asked, so only the columns are described,
        // each declared free of missing values.
        TableMetaDataBuilder builder = new TableMetaDataBuilder(MDInteger.newUnknown());
        Iterator<String> labels = LABELS.iterator();
        Iterator<Column.TypeId> types = TYPES.iterator();
        // Labels and types are paired by position; if the two lists ever differed in length, the
        // extra entries would be dropped silently.
        while (labels.hasNext() && types.hasNext()) {
            builder.add(labels.next(), new ColumnInfoBuilder(types.next()).setMissings(0).build());
        }
        return builder.build();
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, TYPES, false);
        for (Bucket bucket : client.listBuckets()) {
            // move() opens a new row before the set calls, and indexes 0 and 1 follow the order of
            // LABELS. With no buckets the table has its columns but zero rows.
            writer.move();
            writer.set(0, bucket.name());
            writer.set(1, bucket.creationDate().toInstant());
        }
        out.deliver(new IOTable(writer.create()));
    }
}

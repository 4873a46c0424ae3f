/*
 * Copies one S3 object, optionally a specific version, to a new name in the same or another
 * bucket, then forwards whatever arrived on the "through" ports. The superclass doWork builds the
 * client and calls doRequest. doRequest reads the parameters and stats the destination only to log
 * the modification time of anything it will replace. It then issues the copy request.
 */
package com.solrevex.extension.ssc.operator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;

import io.minio.CopyObjectArgs;
import io.minio.CopySource;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Operator to copy an object within or between S3 buckets.
 *
 */
public class CopyObject extends SimpleStorageClient {

    private static final String PARAMETER_SRC_BUCKET = "source";
    private static final String PARAMETER_OBJECT = "object";
    private static final String PARAMETER_VERSION = "version_id";
    private static final String PARAMETER_DST_BUCKET = "destination";
    private static final String PARAMETER_COPY = "copy";

    /**
     * Extendable input/output port pairs let this operator sit in a chain; their data is handed on
     * only after the copy returns without throwing.
     */
    private final PortPairExtender extender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

    /**
     * Constructor
     *
     * @param description
     *         as provided by the platform
     */
    public CopyObject(OperatorDescription description) {
        super(description);
        extender.start();
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        String src = getParameterAsString(PARAMETER_SRC_BUCKET);
        String obj = getParameterAsString(PARAMETER_OBJECT);
        String dst = getParameterAsString(PARAMETER_DST_BUCKET);
        String copy = getParameterAsString(PARAMETER_COPY);
        // When the optional destination is unset and reads as null, the copy stays in the source
        // bucket, e.g. source "raw" with no destination writes the copy into "raw".
        if (dst == null) {
            dst = src;
        }
        CopySource source = CopySource.builder()
                                      .bucket(src)
                                      .object(obj)
                                      .versionId(getParameterAsString(PARAMETER_VERSION))
                                      .build();
        // The stat targets the destination bucket and copy name, not the source, so it tells
        // whether the copy will replace an existing object.
        StatObjectArgs statArgs = StatObjectArgs.builder().bucket(dst).object(copy).build();
        // Any MinioException from the stat, such as a missing object, is taken as nothing to
        // overwrite and the copy goes ahead; IO and security errors still propagate to doWork.
        try {
            StatObjectResponse stats = client.statObject(statArgs);
            LogService.getRoot().info("Overwriting object last modified on: " + stats.lastModified());
        } catch (MinioException e) {
            // no existing object at the destination
        }
        CopyObjectArgs copyArgs = CopyObjectArgs.builder()
                                                .bucket(dst)
                                                .object(copy)
                                                .source(source)
                                                .build();
        // Errors from the copy itself are not caught here; doWork turns them into a UserError, so
        // the pass-through below is skipped.
        client.copyObject(copyArgs);
        extender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_SRC_BUCKET, "The name of the source bucket or container", false));
        types.add(new ParameterTypeString(PARAMETER_OBJECT, "The object to copy", false));
        types.add(new ParameterTypeString(PARAMETER_VERSION, "The object version id (optional)", true, true));
        types.add(new ParameterTypeString(PARAMETER_DST_BUCKET, "The name of the destination bucket or container " +
                "(optional)", true, false));
        // Used verbatim as the destination object name, so any prefix must be part of it.
        types.add(new ParameterTypeString(PARAMETER_COPY, "The full name of the copy (incl. prefix)", false));
        return types;
    }
}

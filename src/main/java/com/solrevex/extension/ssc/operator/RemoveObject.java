/*
 * Deletes one object from a bucket, or one version of it when a version id is given. It then
 * forwards whatever arrived on the "through" ports. The removal runs in doRequest, which the
 * superclass doWork calls with a client built from the selected connection.
 */
package com.solrevex.extension.ssc.operator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import io.minio.MinioClient;
import io.minio.RemoveObjectArgs;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Operator to remove an object from S3 storage.
 *
 */
public class RemoveObject extends SimpleStorageClient {

    private static final String PARAMETER_BUCKET = "bucket";
    private static final String PARAMETER_OBJECT = "object";
    private static final String PARAMETER_VERSION = "version_id";

    /**
     * Input data reaches the matching outputs only after removeObject returns, so a failed
     * deletion delivers nothing downstream.
     */
    private final PortPairExtender extender = new PortPairExtender("through", getInputPorts(), getOutputPorts());

    /**
     * Constructor
     *
     * @param description
     *         as provided by the platform
     */
    public RemoveObject(OperatorDescription description) {
        super(description);
        extender.start();
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        RemoveObjectArgs args = RemoveObjectArgs.builder()
                                                .bucket(getParameterAsString(PARAMETER_BUCKET))
                                                .object(getParameterAsString(PARAMETER_OBJECT))
                                                .versionId(getParameterAsString(PARAMETER_VERSION))
                                                .build();
        // Exceptions are not caught here; doWork converts IO, security and S3 errors into a
        // UserError.
        client.removeObject(args);
        extender.passDataThrough();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_BUCKET, "The name of the bucket or container", false));
        types.add(new ParameterTypeString(PARAMETER_OBJECT, "The full name of the object (incl. prefix)", false));
        // The version id is optional; when unset, the request names only the bucket and the
        // object.
        types.add(new ParameterTypeString(PARAMETER_VERSION, "The object version id (optional)", true));
        return types;
    }
}

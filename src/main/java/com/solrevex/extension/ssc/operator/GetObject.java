package com.solrevex.extension.ssc.operator;

import com.solrevex.extension.ssc.io.TempFile;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.ParameterService;

import io.minio.DownloadObjectArgs;
import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.MinioClient;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * An Operator to download an object from an S3 bucket.
 *
 * <p>
 * Objects larger than the in-memory limit are downloaded to a temporary file, smaller ones are buffered in memory.
 * The transfer and the deliverance of the file both happen in doRequest.
 */
public class GetObject extends SimpleStorageClient {

    private static final String PARAMETER_BUCKET = "bucket";
    private static final String PARAMETER_OBJECT = "object";
    private static final String PARAMETER_VERSION = "version_id";

    private final OutputPort file = getOutputPorts().createPort("file");

    /**
     * Constructor.
     *
     * @param description
     *         as provided by the kernel
     */
    public GetObject(OperatorDescription description) {
        super(description);
        // Declares a FileObject on the output so downstream meta data is known before execution.
        getTransformer().addGenerationRule(file, FileObject.class);
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        StatObjectArgs statArgs = StatObjectArgs.builder()
                                                .bucket(getParameterAsString(PARAMETER_BUCKET))
                                                .object(getParameterAsString(PARAMETER_OBJECT))
                                                .versionId(getParameterAsString(PARAMETER_VERSION))
                                                .build();
        // The stat is needed to learn the size before choosing how to fetch. A missing object or
        // version fails here with a MinioException, which the base class turns into a UserError.
        StatObjectResponse stats = client.statObject(statArgs);
        FileObject object;
        // The comparison is strict, so an object exactly at the limit is buffered. With the
        // default, an 8,388,608-byte object stays in memory and 8,388,609 bytes go to a temporary
        // file.
        if (stats.size() > getInMemoryLimit()) {
            object = downloadObject(client);
        } else {
            object = bufferObject(client);
        }
        file.deliver(object);
    }

    /**
     * Download the object to a local file.
     *
     * @param client
     *         to connect
     * @return a {@link TempFile} containing the object
     */
    private FileObject downloadObject(MinioClient client) throws IOException, GeneralSecurityException, MinioException,
            UserError {
        TempFile tmp = new TempFile();
        DownloadObjectArgs args =
                DownloadObjectArgs.builder()
                                  .bucket(getParameterAsString(PARAMETER_BUCKET))
                                  .object(getParameterAsString(PARAMETER_OBJECT))
                                  .versionId(getParameterAsString(PARAMETER_VERSION))
                                  .filename(tmp.getPath().toString())
                                  .overwrite(true)
                                  .build();
        client.downloadObject(args);
        return tmp;
    }

    /**
     * Download the object into memory (note that in {@link #doRequest(MinioClient)} the object size is checked
     * against the in-memory limit).
     *
     * @param client
     *         to connect
     * @return a {@link BufferedFileObject} containing the object
     */
    private FileObject bufferObject(MinioClient client) throws IOException, GeneralSecurityException, MinioException,
            UserError {
        GetObjectArgs args = GetObjectArgs.builder()
                                          .bucket(getParameterAsString(PARAMETER_BUCKET))
                                          .object(getParameterAsString(PARAMETER_OBJECT))
                                          .versionId(getParameterAsString(PARAMETER_VERSION))
                                          .build();
        // Closing the response releases the HTTP connection. readAllBytes holds the whole object
        // in memory, which is bounded only by the size check in doRequest.
        try (GetObjectResponse stream = client.getObject(args)) {
            return new BufferedFileObject(stream.readAllBytes());
        }
    }

    /**
     * Retrieve the in-memory limit (in MB, at most 1024) from the parameterService. If unavailable or incorrect
     * default to 8 MB.
     *
     * @return the maximum size in memory
     */
    private long getInMemoryLimit() {
        try {
            String value = ParameterService.getParameterValue("solrevex.ssc.max_in_memory");
            // Capped at 1024 MB: "2048" gives 1,073,741,824 bytes and "16" gives 16,777,216. There
            // is no lower bound, so a negative value sends every object, even an empty one, to a
            // temporary file.
            return Long.min(Long.parseLong(value), 1024) * 1024 * 1024;
        } catch (NullPointerException | NumberFormatException e) {
            // An unset or non-numeric value falls back to 8,388,608 bytes.
            return 8 * 1024 * 1024;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_BUCKET, "The name of the bucket or container", false));
        types.add(new ParameterTypeString(PARAMETER_OBJECT, "The full object name (incl. prefix)", false));
        types.add(new ParameterTypeString(PARAMETER_VERSION, "The object version id (optional)", true));
        return types;
    }
}

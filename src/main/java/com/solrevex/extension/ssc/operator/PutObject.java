package com.solrevex.extension.ssc.operator;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * An Operator to upload a single {@link FileObject} to an S3 Bucket.
 *
 * <p>
 * The upload and the deliverance of the file both happen in doRequest, so that cancellation still works properly.
 */
public class PutObject extends SimpleStorageClient {

    private static final String PARAMETER_BUCKET = "bucket";
    private static final String PARAMETER_OBJECT = "object";

    /**
     * The same FileObject is delivered unchanged after the upload.
     */
    private final InputPort fileInput = getInputPorts().createPort("file", FileObject.class);
    private final OutputPort fileOutput = getOutputPorts().createPort("file");

    /**
     * Constructor.
     *
     * @param description
     *         as provided by the kernel
     */
    public PutObject(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(fileInput, fileOutput);
    }

    @Override
    void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException, IOException, MinioException {
        FileObject input = fileInput.getData(FileObject.class);
        // A length of zero or below becomes -1, which the MinIO client treats as unknown size. It
        // then uploads in parts of getPartSize.
        long length = input.getLength() > 0 ? input.getLength() : -1;
        String bucket = getParameterAsString(PARAMETER_BUCKET);
        String object = getParameterAsString(PARAMETER_OBJECT);
        // Stat the target only to log an overwrite. A MinioException, such as a missing key, is
        // swallowed. An IOException still aborts.
        StatObjectArgs statArgs = StatObjectArgs.builder().bucket(bucket).object(object).build();
        try {
            StatObjectResponse stats = client.statObject(statArgs);
            LogService.getRoot().info("Overwriting object last modified on: " + stats.lastModified());
        } catch (MinioException e) {
            // no existing object to overwrite
        }

        // The stream is closed whether or not the upload succeeds.
        try (InputStream stream = input.openStream()) {
            PutObjectArgs putArgs = PutObjectArgs.builder()
                                                 .bucket(bucket)
                                                 .object(object)
                                                 .stream(stream, length, getPartSize())
                                                 .build();
            client.putObject(putArgs);
        }
        // Reached only after a successful upload, since any failure throws first.
        fileOutput.deliver(input);
    }

    /**
     * Retrieve the part size (in MB, between 8 and 4096) from the parameterService. If unavailable or incorrect
     * default to 32 MB.
     *
     * @return the default part size in bytes
     */
    private long getPartSize() {
        try {
            String value = ParameterService.getParameterValue("solrevex.ssc.part_size");
            // Clamped to 8–4096 MB: "4" gives 8,388,608 bytes and "10000" gives 4,294,967,296. The
            // multiplication runs in long, so the upper bound does not overflow.
            return Long.min(Long.max(8, Long.parseLong(value)), 4*1024) * 1024 * 1024;
        } catch (NullPointerException | NumberFormatException e) {
            // An unset or non-numeric value falls back to 33,554,432 bytes.
            return 32 * 1024 * 1024;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_BUCKET, "The name of the bucket or container", false));
        types.add(new ParameterTypeString(PARAMETER_OBJECT, "The full name of the object (incl. prefix)", false));
        return types;
    }
}

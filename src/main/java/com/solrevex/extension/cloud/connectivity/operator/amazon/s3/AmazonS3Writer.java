/*
 * Uploads the incoming file object to S3 and passes the same object on to its output. doWork
 * resolves an AmazonS3Connection through ConnectionAdapterHandler and splits the "file" parameter
 * into a bucket and a key. It rejects keys that contain a doubled delimiter, then builds a put
 * request with content encoding, an optional content type and optional KMS server-side encryption.
 * Service errors are mapped by HTTP status to specific user errors, and client errors become a
 * connection failure.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.io.Encoding;

import java.util.List;

/**
 *
 * Implements an Operator which writes a file into an Amazon S3 bucket. The file name must contain the
 * S3 bucket name, as in 'bucket_a/FileToWrite.txt'
 *
 */
public class AmazonS3Writer extends Operator {

    static {
        PluginInitCloudConnectivity.verifyInstallation();
    }
    public static final String PARAMETER_CONNECTION = "connection";
    public static final String PARAMETER_FILE = "file";
    public static final String PARAMETER_CONTENT_TYPE = "content_type";

    /**
     * Accepts only FileObject data; the pass-through rule added in the constructor makes the
     * output's metadata mirror this input.
     */
    private InputPort fileInputPort = getInputPorts().createPort("file", FileObject.class);
    private OutputPort fileOutputPort = getOutputPorts().createPort("file");

    public AmazonS3Writer(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
    }

    /**
     * Operator execution: parameter is read, connection made, file written
     */
    @Override
    public void doWork() throws OperatorException {
        FileObject fileObject = fileInputPort.getData(FileObject.class);
        AmazonS3Connection connection = null;
        String filePath = getParameterAsString(PARAMETER_FILE);
        String contentType = getParameterAsString(PARAMETER_CONTENT_TYPE);
        try {
            connection = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "cloud-amazon-s3");
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "amazon.configuration_read");
        }

        String bucketName = connection.getBucketName(filePath);
        String fileName = connection.getFileName(filePath);



        // Two delimiters in a row mean an empty path segment; such a key is refused before any
        // client is created.
        if (fileName.contains(connection.getDelimiter() + connection.getDelimiter())) {
            throw new UserError(this, "amazon.path_delimiter", new Object[]{ fileName });
        }



        try {
            AmazonS3 client = connection.createConnection();
            ObjectMetadata fileMD = new ObjectMetadata();
            // The encoding always comes from the process root's encoding setting; the content type
            // is set only when it is not blank.
            fileMD.setContentEncoding(Encoding.getEncoding(getRoot()).name());
            if (contentType != null && !"".equals(contentType.trim())) {
                fileMD.setContentType(contentType);
            }
            // The input stream is opened here and consumed by putObject.
            PutObjectRequest putRequest = new PutObjectRequest(bucketName, fileName, fileObject.openStream(), fileMD);
            String kmsKey = connection.getKMSKey();
            // KMS encryption is requested only when the connection holds a non-blank key.
            if (kmsKey != null && !kmsKey.trim().isEmpty()) {
                putRequest.withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsKey));
            }
            client.putObject(putRequest);
        } catch (AmazonServiceException ase) {
            // A 401, 403 or 404 gets its own message: a 403 names both key and bucket, and a 404
            // names only the bucket. Any other status reports the message, status and error code.
            if (ase.getStatusCode() == 401) {
                throw new UserError(this, ase, "amazon.request_reject.unauthorized");
            } else if (ase.getStatusCode() == 403) {
                throw new UserError(this, ase, "amazon.request_reject.forbidden", new Object[]{ fileName, bucketName });
            } else if (ase.getStatusCode() == 404) {
                throw new UserError(this, ase, "amazon.request_reject.bucket_not_found", new Object[]{ bucketName });
            } else {
                throw new UserError(this, ase, "amazon.request_reject", new Object[]{ ase.getMessage(), ase.getStatusCode(), ase.getErrorCode() });
            }
        } catch (AmazonClientException ace) {
            // AmazonServiceException extends AmazonClientException and is caught first, so this
            // branch sees only failures that have no service response.
            throw new UserError(this, ace, "amazon.connection_failed", new Object[] { ace.getMessage()});
        }
        // Reached only after a successful upload, since every failure path throws.
        fileOutputPort.deliver(fileObject);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The superclass parameters come first, then the connection parameters built around the
        // configurable selector.
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // The selector that lets users choose which of their configured Amazon S3 connections will be used.
        parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "cloud-amazon-s3",
                new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Amazon S3 connection.", "cloud-amazon-s3")));
        ParameterType type;
        type = new ParameterTypeRemoteFile(PARAMETER_FILE, "The filename for the file on Amazon S3.", new AmazonS3FileSystemView(this));
        type.setOptional(false);
        type.setExpert(false);
        parameterTypes.add(type);
        // A blank value leaves the content type unset in doWork.
        type = new ParameterTypeString(PARAMETER_CONTENT_TYPE, "The content-type for the file, e.g. 'text/plain'", true, true);
        parameterTypes.add(type);
        return parameterTypes;
    }
}

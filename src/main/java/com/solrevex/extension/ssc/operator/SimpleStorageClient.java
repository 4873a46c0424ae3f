package com.solrevex.extension.ssc.operator;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.ssc.connection.SimpleStorageHandler;
import com.solrevex.extension.ssc.io.CancellationMonitor;
import com.solrevex.extension.ssc.io.HttpClientPool;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.MinioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * An abstract class from which all S3 operator extend. Its purpose is to (a) create {@link MinioClient} from the
 * connection setting, (b) monitor cancellations, and (c) provide a basic error handling.
 *
 */
abstract class SimpleStorageClient extends Operator {

    /**
     * This type id must match the handler lookup in doWork, or the cast there fails.
     */
    private final ConnectionInformationSelector selector = new ConnectionInformationSelector(this, "ssc:s3api");

    /**
     * A constructor that sets up basic functionality. To be called by subclasses.
     *
     * @param description
     *         as provided by the platform
     */
    protected SimpleStorageClient(final OperatorDescription description) {
        super(description);
        // Passes the connection input through to its output port.
        selector.makeDefaultPortTransformation();
    }

    @Override
    public final void doWork() throws OperatorException {
        Map<String, String> connection = ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(),
                                                                             this, false);
        // The handler registered under this type is expected to be a SimpleStorageHandler. It
        // supplies the shared HTTP client pool.
        SimpleStorageHandler handler = (SimpleStorageHandler) ConnectionHandlerRegistry.getInstance()
                .getHandler("ssc:s3api");


        HttpClientPool pool = handler.getHttpClientPool();
        // Resources close in reverse order: the cancellation monitor stops before the client goes
        // back to the pool.
        try (HttpClientPool.BorrowedClient borrow = pool.borrow();
             CancellationMonitor ignored = new CancellationMonitor(borrow.getClient(), this::isCancelled)) {
            MinioClient client = getMinioClient(borrow.getClient(), connection);
            // OperatorExceptions from subclasses are not caught here and propagate unchanged.
            doRequest(client);
        } catch (GeneralSecurityException | IOException | MinioException e) {
            // Checked first, so a failure caused by cancelling surfaces as a stop rather than an
            // I/O error.
            checkForStop();
            String message = e.getMessage();
            // S3 error responses can lack a message. The S3 error code is used instead.
            if (message == null && e instanceof ErrorResponseException) {
                message = ((ErrorResponseException) e).errorResponse().code();
            }
            throw new UserError(this, e, "ssc.io_error", message);
        }
        // The connection is passed on only after the request succeeded.
        selector.passDataThrough();
    }

    /**
     * To be implemented by actual S3 operators.
     *
     * @throws OperatorException
     *         when something fails in the operator
     * @throws GeneralSecurityException
     *         if there is a security issue (this is usually caught and converted into a UserError)
     * @throws IOException
     *         if there is an IO error (this is usually caught and converted into a UserError)
     * @throws MinioException
     *         if the S3 API is not behaving (this is usually caught and converted into a UserError)
     */
    abstract void doRequest(MinioClient client) throws OperatorException, GeneralSecurityException,
            IOException, MinioException;

    /**
     * Create a new {@link MinioClient}.
     *
     * @return the client
     */
    private MinioClient getMinioClient(OkHttpClient client, Map<String, String> connection) {
        // Values are looked up by the handler's key names. An absent entry yields null.
        String endpoint = connection.get(SimpleStorageHandler.getKey("endpoint"));
        String region = connection.get(SimpleStorageHandler.getKey("region"));
        String accessKey = connection.get(SimpleStorageHandler.getKey("access_key"));
        String secretKey = connection.get(SimpleStorageHandler.getKey("secret_key"));
        return MinioClient.builder()
                          .httpClient(client)
                          .endpoint(endpoint)
                          .region(region)
                          .credentials(accessKey, secretKey)
                          .build();
    }

    /**
     * Monitor cancellations.
     *
     * @return true if the operator was cancelled.
     */
    private boolean isCancelled() {
        // Turns the stop exception into a boolean for the cancellation monitor.
        try {
            checkForStop();
            return false;
        } catch (ProcessStoppedException e) {
            return true;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Copied into a mutable list because subclasses append their own parameters to it.
        return new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));
    }
}

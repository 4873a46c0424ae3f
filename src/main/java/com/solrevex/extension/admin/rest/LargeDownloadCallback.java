/*
 * Receives the asynchronous result of an OkHttp call and streams a successful response body into a
 * target file, exposing the outcome through flags that another thread can poll. A caller builds an
 * instance with the target path and hands it to OkHttp, which later invokes onFailure or
 * onResponse on its own thread. Those handlers store the error or success first and set ready
 * last, so a poller that observes ready can then read the outcome.
 */
package com.solrevex.extension.admin.rest;

import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;

/**
 * Callback class supposed to be used with large file downloads, allowing to check the progress of the download as the file
 * sizes are not previously known.
 * The callback should be used with the similarly named enqueue methods, in the following way:
 * <pre>
 * Path path = ...
 * LargeDownloadCallback callback = LargeDownloadCallback.builder().target(path).build();
 * api.enqueue(callback, apiClient.getHttpClient());
 * while (!callback.isReady()) {
 *     LOGGER.fine(() -> String.format("File size: %s", path.toFile().length()));
 *     try {
 *         Thread.sleep(1000);
 *     } catch (InterruptedException e) {
 *         // do nothing
 *     }
 * }
 * if (!callback.isSuccess() && callback.getError() != null) {
 *     // error occurred, handle
 * }
 * </pre>
 *
 */
public class LargeDownloadCallback implements Callback {

    /**
     * Filled with the status code, request URL and HTTP method, in that order, once a response
     * arrives.
     */
    private static final String LOG_INVOKE_REST_RESPONSE_STATUS = "Response code '%s' retrieved from REST request to '%s' and method '%s'";
    private static final String LOG_INVOKE_REST_REQUEST = "Invoking REST request to '%s' and method '%s'";

    private static final Logger LOGGER = LogService.getRoot();

    /**
     * File that onResponse writes the body into; it is set once through the builder and used only
     * by onResponse.
     */
    private Path target;
    /**
     * These three are volatile because OkHttp writes them on its callback thread while the caller
     * reads them from its own polling loop.
     */
    private volatile boolean ready;
    private volatile boolean success;
    private volatile Exception error;

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        // Reached when no response exists, for example on connection problems or cancellation;
        // success is cleared explicitly because the builder can preset it to true.
        LOGGER.severe(() -> String.format("An error occurred during download. Reason: %s", e.getMessage()));
        this.success = false;
        this.error = e;
        // Assigned after the error so a thread that sees ready also sees the exception stored
        // above.
        this.ready = true;
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        LOGGER.fine(() -> String.format(LOG_INVOKE_REST_RESPONSE_STATUS, response.code(), call.request().url(), call.request().method()));
        // unsuccessful responses are turned into errors, so the user of this callback does not need to check the response
        if (!response.isSuccessful() && response.body() != null) {
            // Any non-2xx response with a body becomes an error carrying the server's parsed
            // message, and it is rethrown once the flags are set; an error response without a body
            // skips this block and ends at the empty-body check, so a bodiless 500 reports
            // "Received an empty body".
            try {
                IOException invalidResponse = new IOException("Invalid response " + RestUtility.parseErrorFromResponse(response));
                this.error = invalidResponse;
                this.ready = true;
                throw invalidResponse;
            } catch (AdminToolsException e) {
                IOException adminException = new IOException("Cannot parse response", e);
                this.error = adminException;
                this.ready = true;
                throw adminException;
            }
        }

        // isSuccessful is true for 204, so it passes the block above and is rejected here, since a
        // No Content reply leaves nothing to write to the target.
        if (response.code() == 204) {
            LOGGER.fine(() -> String.format("Received 204 from %s", call.request().url()));
            IOException invalidStatus = new IOException("Retrieved status code 204 from " + call.request().url());
            this.error = invalidStatus;
            this.ready = true;
            throw invalidStatus;
        }

        if (response.body() == null) {
            IOException invalidBody = new IOException("Received an empty body");
            this.error = invalidBody;
            this.ready = true;
            throw invalidBody;
        }
        // Streams the body to disk without holding it in memory; closing the sink through
        // try-with-resources flushes the buffered bytes, so the file is complete before success is
        // set.
        try (BufferedSink sink = Okio.buffer(Okio.sink(target))) {
            sink.writeAll(response.body().source());
        }

        // error is cleared in case the builder preset one, and ready is assigned last so pollers
        // see the final success and error values first.
        this.success = true;
        this.error = null;
        this.ready = true;
    }

    /**
     * Package-private so that instances come from the builder, which normally leaves the flags at
     * false and null.
     */
    LargeDownloadCallback(Path target, boolean ready, boolean success, Exception error) {
        this.target = target;
        this.ready = ready;
        this.success = success;
        this.error = error;
    }

    public static LargeDownloadCallbackBuilder builder() {
        return new LargeDownloadCallbackBuilder();
    }

    public Path getTarget() {
        return target;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSuccess() {
        return success;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Any field left unset keeps its default of null or false, so builder().target(path).build()
     * yields a callback that is not ready, not successful and has no error.
     */
    public static class LargeDownloadCallbackBuilder {
        private Path target;
        private boolean ready;
        private boolean success;
        private Exception error;

        LargeDownloadCallbackBuilder() {
        }

        public LargeDownloadCallbackBuilder target(Path target) {
            this.target = target;
            return this;
        }

        public LargeDownloadCallbackBuilder ready(boolean ready) {
            this.ready = ready;
            return this;
        }

        public LargeDownloadCallbackBuilder success(boolean success) {
            this.success = success;
            return this;
        }

        public LargeDownloadCallbackBuilder error(Exception error) {
            this.error = error;
            return this;
        }

        public LargeDownloadCallback build() {
            return new LargeDownloadCallback(target, ready, success, error);
        }

        @Override
        public String toString() {
            return "LargeDownloadCallback.LargeDownloadCallbackBuilder(target=" + this.target + ", ready=" + this.ready + ", success=" + this.success + ", error=" + this.error + ")";
        }
    }
}

package com.solrevex.extension.piweb.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Represents a request to the execute "Calculation" call. This is a stream source since the
 * response body has to be read in streaming mode.
 *
 */
public class CalculationRequest implements AutoCloseable, StreamSource {

    /**
     * URL path.
     */
    private static final String PATH = "/calculation/%s";

    /**
     * Mandatory parameters when the calculation is a non-summary call.
     */
    private static final List<WebApiClient.Parameter> SINGLE_VALUE_FIELDS =
            Collections.singletonList(new WebApiClient.Parameter("selectedFields", "Items.Timestamp;Items.Value"));

    /**
     * Mandatory parameters when the calculation is a summary call.
     */
    private static final List<WebApiClient.Parameter> SUMMARY_FIELDS =
            Collections.singletonList(new WebApiClient.Parameter("selectedFields",
                    "Items.Value.Timestamp;Items.Value.Value"));

    /**
     * Calculation methods.
     */
    public enum Method {
        RECORDED,
        INTERVALS,
        SUMMARY;

        @Override
        public String toString() {
            // The lowercase name fills the URL path, e.g. SUMMARY gives "/calculation/summary".
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Client to use.
     */
    private final WebApiClient client;

    /**
     * Web ID of the source item.
     */
    private final String webId;

    /**
     * Calculation expression.
     */
    private final String expression;

    /**
     * Calculation method.
     */
    private final Method method;

    /**
     * Other calculation parameters
     */
    private final Map<String, String> parameters;

    /**
     * Ongoing HTTP response.
     */
    private CloseableHttpResponse response = null;

    /**
     * Stream parser for the response.
     */
    private StreamParser parser = null;

    /**
     * Creates a new calculation request.
     *
     * @param client     the client to use for the connection
     * @param webId      the web id of the source item
     * @param expression the expression to execute
     * @param method     the calculation method
     * @param parameters other calculation parameters
     */
    public CalculationRequest(final WebApiClient client, final String webId, final String expression,
                              final Method method,
                              final Map<String, String> parameters) {
        this.client = client;
        this.webId = webId;
        this.expression = expression;
        this.method = method;
        this.parameters = parameters;
    }

    /**
     * Opens the connection and fetches the response.
     *
     * @throws IOException if opening the connection fails or there is an error response
     */
    private void open() throws IOException {
        // Query parameters go in this order: selectedFields, then caller parameters, then webId
        // and expression. A caller key that repeats one of these is sent twice, not replaced.
        List<WebApiClient.Parameter> fullParameters = new ArrayList<>();
        // Summary items nest timestamp and value under Items.Value, so the selected fields must
        // match what readNumericSummaryStream expects.
        if (method == Method.SUMMARY) {
            fullParameters.addAll(SUMMARY_FIELDS);
        } else {
            fullParameters.addAll(SINGLE_VALUE_FIELDS);
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            fullParameters.add(new WebApiClient.Parameter(entry.getKey(), entry.getValue()));
        }
        fullParameters.add(new WebApiClient.Parameter("webId", webId));
        fullParameters.add(new WebApiClient.Parameter("expression", expression));

        response = client.executeHttpGet(String.format(PATH, method), fullParameters);
        // An error response throws here before the parser is created; close() then only releases
        // the response.
        client.handleErrors(response);

        HttpEntity entity = response.getEntity();
        parser = new StreamParser(new BufferedInputStream(entity.getContent()));
    }

    @Override
    public void readNumeric(final NumericConsumer consumer) throws IOException {
        // open() has no guard, so every read sends a new request and replaces response and parser;
        // use one read per instance.
        open();
        if (method == Method.SUMMARY) {
            parser.readNumericSummaryStream(consumer);
        } else {
            parser.readNumericStream(consumer);
        }
    }

    @Override
    public void readDigital(final DigitalConsumer consumer) throws IOException {
        open();
        parser.readDigitalStream(consumer);
    }

    @Override
    public void close() throws IOException {
        // Either field may still be null when open() was never called or failed early.
        if (parser != null) {
            parser.close();
        }
        if (response != null) {
            // Consuming the remaining entity before closing lets the HTTP client release the
            // connection for reuse.
            EntityUtils.consume(response.getEntity());
            response.close();
        }
    }

}

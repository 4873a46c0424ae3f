package com.solrevex.extension.piweb.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Represents a request to the execute "Streamset" call. This is a stream source since the response
 * body has to be read in streaming mode.
 *
 */
public class StreamSetRequest implements AutoCloseable, StreamSource {

    /**
     * URL path.
     */
    private static final String PATH = "/streamsets/%s";

    /**
     * Mandatory parameters when the stream set method is a non-summary and non-end call.
     */
    private static final List<WebApiClient.Parameter> SINGLE_VALUE_FIELDS =
            Collections.singletonList(new WebApiClient.Parameter("selectedFields",
                    "Items.Items.Timestamp;Items.Items.Value"));

    /**
     * Mandatory parameters when the stream set method is summary.
     */
    private static final List<WebApiClient.Parameter> SUMMARY_FIELDS =
            Collections.singletonList(new WebApiClient.Parameter("selectedFields",
                    "Items.Items.Value.Timestamp;Items.Items.Value.Value"));

    /**
     * Mandatory parameters when the stream set method is end.
     */
    private static final List<WebApiClient.Parameter> END_FIELDS =
            Collections.singletonList(new WebApiClient.Parameter("selectedFields", "Items.Value"));


    /**
     * Stream set methods.
     */
    public enum Method {
        RECORDED,
        END,
        INTERPOLATED,
        SUMMARY;

        @Override
        public String toString() {
            // The lowercase name fills the URL path, e.g. INTERPOLATED gives
            // "/streamsets/interpolated".
            return super.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * JSON factory instance.
     */
    private static final JsonFactory JSON = new JsonFactory();

    static {
        JSON.setCodec(new ObjectMapper());
    }

    /**
     * Client to use.
     */
    private final WebApiClient client;

    /**
     * Web IDs of the source items.
     */
    private final List<String> webIds;

    /**
     * Stream set method.
     */
    private final Method method;

    /**
     * Other stream set parameters.
     */
    private final Map<String, String> parameters;

    /**
     * Ongoing HTTP response.
     */
    private CloseableHttpResponse response = null;

    /**
     * Current stream parser.
     */
    private StreamParser streamParser = null;

    /**
     * Creates a new stream set request.
     *
     * @param client the client to use for the connection
     * @param ids    the web ids of the source items
     * @param method the stream set method
     * @param params other stream set parameters
     */
    public StreamSetRequest(final WebApiClient client, final List<String> ids, final Method method,
                            final Map<String, String> params) {
        this.client = client;
        // Ids and parameters are kept by reference, so they are read only when the first read
        // opens the request.
        this.webIds = ids;
        this.method = method;
        this.parameters = params;
    }

    /**
     * Opens the connection and fetches the response.
     *
     * @throws IOException if opening the connection fails or there is an error response
     */
    private void open() throws IOException {
        // Only the first read opens the request; later reads continue in the same response at the
        // next entry of the outer Items array.
        if (response == null) {
            List<WebApiClient.Parameter> fullParameters = new ArrayList<>();
            switch (method) {
                case SUMMARY:
                    fullParameters.addAll(SUMMARY_FIELDS);
                    break;
                case END:
                    fullParameters.addAll(END_FIELDS);
                    break;
                default:
                    fullParameters.addAll(SINGLE_VALUE_FIELDS);
            }
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                fullParameters.add(new WebApiClient.Parameter(entry.getKey(), entry.getValue()));
            }
            // One webId parameter per id, in list order, under the repeated key.
            for (String id : webIds) {
                fullParameters.add(new WebApiClient.Parameter("webId", id));
            }

            response = client.executeHttpGet(String.format(PATH, method), fullParameters);
            // An error response throws before the parser exists, leaving streamParser null for
            // close().
            client.handleErrors(response);

            HttpEntity entity = response.getEntity();
            streamParser = new StreamParser(new BufferedInputStream(entity.getContent()));

            // Positions the parser inside the outer array, so every read starts with one entry
            // object holding its own Items array.
            streamParser.next(JsonToken.START_OBJECT);
            streamParser.skipToField(StreamParser.FIELD_ITEMS);
            streamParser.next(JsonToken.START_ARRAY);
        }
    }

    @Override
    public void readNumeric(final NumericConsumer consumer) throws IOException {
        // Each call consumes exactly one entry; calling more often than there are entries fails,
        // since the next token is then END_ARRAY.
        open();
        // Summary entries nest each point under Value, which only readNumericSummaryStream parses;
        // end entries hold their one point in Value, without an Items array.
        if (method == Method.SUMMARY) {
            streamParser.readNumericSummaryStream(consumer);
        } else if (method == Method.END) {
            streamParser.readNumericEndValue(consumer);
        } else {
            streamParser.readNumericStream(consumer);
        }
    }

    @Override
    public void readDigital(final DigitalConsumer consumer) throws IOException {
        open();
        if (method == Method.END) {
            streamParser.readDigitalEndValue(consumer);
        } else {
            streamParser.readDigitalStream(consumer);
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the parser also closes the response content stream, as StreamParser documents.
        if (streamParser != null) {
            streamParser.close();
        }
    }

}

/*
 * Connects to a server's REST Web API through Apache HttpClient to look up item metadata, read
 * recorded, interpolated, summary and calculated values into tables, and write recorded values
 * back. The nested Builder sets up TLS trust, hostname checking, authentication and request
 * logging, then hands the finished HTTP client to the private constructor. Read methods first
 * fetch the name and data type of every web id in one batch request, then request the values and
 * pass the JSON stream to Parser for the matching shape or type. Batched variants resolve the
 * start and end time strings to instants, split each item's range into requests of bounded size
 * and stitch the pieces together. Every request built here goes into a shared list, so a sentinel
 * polled on a background thread can abort all of them; close cancels that sentinel and closes the
 * HTTP client.
 */
package com.solrevex.extension.piweb.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Appender;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.tools.LogService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.auth.AuthSchemeFactory;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsStore;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.SystemDefaultCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.win.WinHttpClients;
import org.apache.hc.client5.http.impl.win.WindowsNTLMSchemeFactory;
import org.apache.hc.client5.http.impl.win.WindowsNegotiateSchemeFactory;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.client5.http.ssl.TrustSelfSignedStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContextBuilder;

/**
 * Lightweight connector for the REST Web API of PI servers.
 */
public class WebApiClient implements AutoCloseable {

    private static final JsonFactory JSON_FACTORY = new JsonFactory();
    /**
     * Period in milliseconds between sentinel checks, so a sentinel is polled four times per
     * second.
     */
    private static final int SENTINEL_PERIOD = 250;
    /**
     * One scheduler thread shared by every client instance runs all sentinel checks, so a slow
     * sentinel delays the checks of other clients.
     */
    private static final ScheduledExecutorService SENTINEL_SERVICE = Executors.newSingleThreadScheduledExecutor();

    /**
     * NONE takes the default branch in build and registers no credentials; BASIC requires a user
     * and password; WINDOWS_SSO uses the native Windows login when it is available.
     */
    public enum Authentication {
        NONE,
        BASIC,
        WINDOWS_SSO
    }

    /**
     * SYSTEM keeps the default trust material of SSLContextBuilder, SELF_SIGNED also accepts
     * self-signed certificate chains, and ALL accepts any server certificate.
     */
    public enum Trust {
        SYSTEM,
        SELF_SIGNED,
        ALL
    }

    private static final String PARAMETER_WEBID = "webId";
    private static final String PARAMETER_EXPRESSION = "expression";
    private static final String PARAMETER_START_TIME = "startTime";
    private static final String PARAMETER_END_TIME = "endTime";
    private static final String PARAMETER_TIME_ZONE = "timeZone";
    private static final String PARAMETER_FIELDS = "selectedFields";

    /**
     * selectedFields cuts each response down to timestamps and values; the nesting depth differs
     * by endpoint, with one Items level for a single stream and two for a stream set.
     */
    private static final Parameter STREAM_FIELDS = new Parameter(PARAMETER_FIELDS, "Items.Timestamp;Items.Value");
    private static final Parameter STREAM_SET_FIELDS = new Parameter(PARAMETER_FIELDS, "Items.Items.Timestamp;Items.Items.Value");
    /**
     * The end-of-stream endpoint returns one Value object per stream instead of an Items list,
     * hence the Items.Value path.
     */
    private static final Parameter STREAM_SET_END_FIELDS = new Parameter(PARAMETER_FIELDS, "Items.Value.Timestamp;Items.Value.Value");
    private static final Parameter SUMMARY_STREAM_FIELDS = new Parameter(PARAMETER_FIELDS, "Items.Timestamp;Items.Value");
    private static final Parameter SUMMARY_STREAM_SET_FIELDS = new Parameter(PARAMETER_FIELDS, "Items.Items.Value.Timestamp;Items.Items.Value.Value");
    private static final String HEADER_ACCEPT = "Accept";
    private static final String REQUESTED_WITH = "X-Requested-With";
    private static final String VALUE_REQUESTED_WITH = "message/http";
    private static final String USER_AGENT = "SolreVex PI Web Connector";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_VALUE = "Value";
    private static final String KEY_TIMESTAMP = "Timestamp";
    private static final String KEY_WEBID = "WebId";
    private static final String KEY_SUBSTATUS = "Substatus";
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_NAME = "Name";
    private static final String KEY_POINT_TYPE = "PointType";
    /**
     * Used in two ways: as maxCount for recorded batches, and as the number of intervals per
     * computed batch, so a 1h interval gives requests spanning at most 100000 hours.
     */
    private static final int BATCH_SIZE = 100000;
    /**
     * Resource URLs inside batch requests are built on this host rather than on the configured
     * base URL.
     */
    private static final String WEB_API_LOCAL_HOST = "http://localhost/piwebapi";
    /**
     * The first placeholder takes the web id, the second the semicolon-separated field list.
     */
    private static final String POINT_LOOKUP = "/points/%s?selectedFields=%s";
    private static final String LOOKUP_FIELDS = "WebId;Name;Path;Descriptor;PointClass;PointType";

    /**
     * Key/value pair for one query parameter. Lists of these keep their order in the URL and may
     * repeat a key, as webId is repeated once per item. Only the value is URL-encoded when the
     * query string is built.
     */
    static class Parameter {

        private final String key;
        private final String value;

        Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String getKey() {
            return key;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Collects connection settings and creates a client; only the Authentication mode is fixed at
     * construction, and the other settings keep their defaults unless set.
     */
    public static class Builder {

        private final Authentication auth;
        /**
         * Without a call to trust, only certificates accepted by the default trust material are
         * allowed.
         */
        private Trust trust = Trust.SYSTEM;
        /**
         * Hostname verification stays on unless verifyHost(false) is called.
         */
        private boolean verifyHostname = true;
        private String baseUrl;
        private String user;
        private char[] password;
        private Logger logger;
        /**
         * Polled on the shared scheduler; returning false aborts every request of the client, and
         * null disables polling.
         */
        private BooleanSupplier sentinel;

        public Builder(Authentication auth) {
            this.auth = auth;
        }

        public Builder baseUrl(String url) {
            this.baseUrl = url;
            return this;
        }

        public Builder trust(Trust trust) {
            this.trust = trust;
            return this;
        }

        public Builder verifyHost(boolean verify) {
            this.verifyHostname = verify;
            return this;
        }

        public Builder credentials(String user, char[] password) {
            this.user = user;
            this.password = password;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder sentinel(BooleanSupplier sentinel) {
            this.sentinel = sentinel;
            return this;
        }

        /**
         * Fails with IllegalStateException when no base URL is set, or when BASIC is chosen
         * without both user and password, and with IOException when the base URL cannot be parsed.
         */
        public WebApiClient build() throws IOException {
            if (baseUrl == null) {
                throw new IllegalStateException("No base URL specified");
            }
            HttpHost host;
            try {
                // The host, scheme and port taken from the base URL become the AuthScope for basic
                // credentials, so those credentials are tied to that host.
                host = HttpHost.create(new URI(baseUrl));
            } catch (URISyntaxException e) {
                throw new IOException("Provided endpoint does not represent a valid URL: " + baseUrl, e);
            }
            SSLConnectionSocketFactory sslFactory;
            try {
                SSLContextBuilder contextBuilder = SSLContextBuilder.create();
                // SYSTEM needs no trust material of its own, so it falls through to the empty
                // default branch.
                switch (trust) {
                    case SELF_SIGNED:
                        contextBuilder.loadTrustMaterial(new TrustSelfSignedStrategy());
                        break;
                    case ALL:
                        contextBuilder.loadTrustMaterial(new TrustAllStrategy());
                        break;
                    default:
                        // do nothing
                }
                // With verification off, NoopHostnameVerifier accepts a certificate whose name
                // does not match the requested host.
                sslFactory = verifyHostname
                        ? new SSLConnectionSocketFactory(contextBuilder.build())
                        : new SSLConnectionSocketFactory(contextBuilder.build(), new NoopHostnameVerifier());
            } catch (GeneralSecurityException e) {
                // A GeneralSecurityException from building the SSL context is turned into an
                // unchecked AssertionError rather than an IOException.
                throw new AssertionError("SSL configuration not supported.", e);
            }
            HttpClientBuilder clientBuilder;
            switch (auth) {
                case BASIC: {
                    if (user == null || password == null) {
                        throw new IllegalStateException("No credentials specified");
                    }
                    CredentialsStore basicAuth = new BasicCredentialsProvider();
                    basicAuth.setCredentials(new AuthScope(host), new UsernamePasswordCredentials(user, password));
                    clientBuilder = HttpClients.custom().setDefaultCredentialsProvider(basicAuth);
                    break;
                }
                case WINDOWS_SSO:
                    // When native Windows authentication is unavailable, the plain builder below
                    // registers no credentials provider, so requests are sent without
                    // authentication.
                    if (isWinAuthAvailable()) {
                        Registry<AuthSchemeFactory> authSchemeRegistry = RegistryBuilder.<AuthSchemeFactory>create()
                                .register("NTLM", WindowsNTLMSchemeFactory.DEFAULT)
                                .register("Negotiate", WindowsNegotiateSchemeFactory.DEFAULT)
                                .build();

                        clientBuilder = HttpClientBuilder.create()
                                .setDefaultCredentialsProvider(new SystemDefaultCredentialsProvider())
                                .setDefaultAuthSchemeRegistry(authSchemeRegistry);
                    } else {
                        clientBuilder = HttpClientBuilder.create();
                    }
                    break;
                default:
                    clientBuilder = HttpClients.custom();
            }
            // The pooling connection manager carries the TLS socket factory, so every https
            // connection uses the trust and hostname settings chosen above.
            HttpClientConnectionManager manager = PoolingHttpClientConnectionManagerBuilder.create()
                    .setSSLSocketFactory(sslFactory)
                    .build();
            // useSystemProperties lets standard JVM networking properties, such as proxy settings,
            // apply to this client.
            clientBuilder.useSystemProperties().setConnectionManager(manager)
                    .setUserAgent(USER_AGENT);
            if (logger != null) {
                // Added first among request interceptors, so each request's method and path are
                // logged before any other interceptor runs.
                clientBuilder.addRequestInterceptorFirst((request, entity, context) ->
                        logger.log(Level.INFO, "{0} {1}", new Object[]{request.getMethod(), request.getPath()}));
                clientBuilder.addResponseInterceptorFirst((response, entity, context) -> {
                    int status = response.getCode();
                    // Status codes of 400 and above are logged as SEVERE, all others as INFO.
                    Level level = status < 400 ? Level.INFO : Level.SEVERE;
                    logger.log(level, "HTTP {0}", status);
                });
            }
            return new WebApiClient(clientBuilder.build(), baseUrl, sentinel, logger);
        }
    }

    private final String host;
    private final CloseableHttpClient client;
    private final Logger logger;
    /**
     * Every request created by this client; guarded by its own monitor because abort iterates it
     * on the sentinel thread while request methods add to it.
     */
    private final List<HttpUriRequest> requests;
    /**
     * Null when no sentinel was given; close cancels it.
     */
    private final Future<?> scheduledSentinel;

    /**
     * Scheduling starts here, so the sentinel is polled from the moment the client exists.
     */
    private WebApiClient(CloseableHttpClient client, String url, BooleanSupplier sentinel, Logger logger) {
        this.client = client;
        this.host = url;
        this.logger = logger;
        this.requests = new ArrayList<>();
        this.scheduledSentinel = scheduleSentinel(sentinel);
    }

    /**
     * Sends GET /system and formats the ProductTitle and ProductVersion entries of the JSON reply;
     * a missing entry is printed as null by String.format.
     */
    public String getApiVersion() throws IOException {
        HttpGet get = createHttpGet(host + "/system");
        try (CloseableHttpResponse response = client.execute(get)) {
            handleErrors(response);
            HttpEntity entity = response.getEntity();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> map = mapper.readValue(entity.getContent(), new TypeReference<Map<String, Object>>() { });
            // Consuming the entity after parsing lets the pooled connection be reused.
            EntityUtils.consume(entity);
            return String.format("%s (version %s)", map.get("ProductTitle"), map.get("ProductVersion"));
        } catch (IOException e) {
            logIOException(e);
            throw e;
        }
    }

    /**
     * Sends one batch POST holding a point lookup per id and returns a DataPoint for each id in
     * the order of the input list, because the loop walks ids rather than the response.
     */
    public List<DataPoint> getMetaData(List<String> ids) throws IOException {
        HttpPost post = createHttpPost(host + "/batch");
        post.setEntity(new ByteArrayEntity(writePointLookupJson(ids), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = client.execute(post)) {
            handleErrors(response);
            HttpEntity entity = response.getEntity();
            ObjectMapper mapper = new ObjectMapper();
            // The batch response is an object keyed by the same ids that named the sub-requests in
            // writePointLookupJson, which is how each result is found again.
            ObjectNode root = (ObjectNode) mapper.readTree(entity.getContent());
            List<DataPoint> types = new ArrayList<>();
            for (String id : ids) {
                ObjectNode node = (ObjectNode) root.get(id);
                int status = node.get("Status").asInt();
                if (status >= 400) {
                    // A sub-request status of 400 or more ends the whole lookup, and the error
                    // message shows the decoded form of the failing id.
                    throw new WebApiException(status, String.format("Failed to lookup data item '%s'.", WebApiUtils.decodeWebId(id)));
                }
                String name = node.get(KEY_CONTENT).get(KEY_NAME).asText();
                DataType type = DataType.of(node.get(KEY_CONTENT).get(KEY_POINT_TYPE).asText());
                types.add(new DataPoint(id, name, type));
            }
            return types;
        } catch (IOException e) {
            logIOException(e);
            throw e;
        }
    }

    /**
     * Has the server resolve time expressions, such as the default "-1d", into absolute instants
     * by asking the given stream for interpolated values at each time; the result maps each input
     * string to its instant.
     */
    public Map<String, Instant> getTimestamps(String webId, List<String> timeStrings, String timeZone) throws IOException {
        HttpPost post = createHttpPost(host + "/batch");
        // Duplicate time strings are merged in the request body, yet the loop below still handles
        // each input, since repeated keys read the same response node.
        post.setEntity(new ByteArrayEntity(writeTimestampLookupJson(webId, timeStrings, timeZone), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = client.execute(post)) {
            handleErrors(response);
            HttpEntity entity = response.getEntity();
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = (ObjectNode) mapper.readTree(entity.getContent());
            Map<String, Instant> timestamps = new HashMap<>();
            for (String timeString : timeStrings) {
                ObjectNode node = (ObjectNode) root.get(timeString);
                int status = node.get("Status").asInt();
                if (status >= 400) {
                    throw new WebApiException(status, String.format("Failed to lookup timestamp for: '%s'.", timeString));
                }
                // Exactly one time is requested per sub-request, so the first item's timestamp is
                // the resolved instant.
                JsonNode timestamp = node.get(KEY_CONTENT).get(KEY_ITEMS).get(0).get(KEY_TIMESTAMP);
                timestamps.put(timeString, Instant.parse(timestamp.asText()));
            }
            return timestamps;
        } catch (IOException e) {
            logIOException(e);
            throw e;
        }
    }

    /**
     * Metadata is fetched first so the parser knows each column's name and type; any invalid id
     * fails there with a WebApiException before the values request is sent.
     */
    public Table getCurrentValues(List<String> webIds, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        List<Parameter> queryParameters = new ArrayList<>();
        // The field selection comes first, then one webId parameter per input id.
        queryParameters.add(STREAM_SET_END_FIELDS);
        webIds.forEach(webId -> queryParameters.add(new Parameter(PARAMETER_WEBID, webId)));
        String url = host + "/streamsets/end" + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            // End values are parsed as a joined recorded stream set.
            return Parser.readRecordedStreamSet(stream, points, true, context);
        }
    }

    /**
     * The query carries the caller's parameters first, then the field selection, then one webId
     * per item in metadata order; join is passed on to the parser.
     */
    public Table getRecordedValues(List<String> webIds, Map<String, String> parameters, boolean join, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        List<Parameter> queryParameters = buildParameterList(parameters);
        queryParameters.add(STREAM_SET_FIELDS);
        points.forEach(point -> queryParameters.add(new Parameter(PARAMETER_WEBID, point.getWebId())));
        String url = host + "/streamsets/recorded" + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            return Parser.readRecordedStreamSet(stream, points, join, context);
        }
    }

    /**
     * Same request shape as getRecordedValues against the interpolated endpoint, parsed with the
     * interpolated stream-set reader.
     */
    public Table getInterpolatedValues(List<String> webIds, Map<String, String> parameters, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        List<Parameter> queryParameters = buildParameterList(parameters);
        queryParameters.add(STREAM_SET_FIELDS);
        points.forEach(point -> queryParameters.add(new Parameter(PARAMETER_WEBID, point.getWebId())));
        String url = host + "/streamsets/interpolated" + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            return Parser.readInterpolatedStreamSet(stream, points, context);
        }
    }

    /**
     * Uses the deeper summary field path, since each summary item nests its own Value object
     * holding the timestamp and value.
     */
    public Table getSummaryValues(List<String> webIds, Map<String, String> parameters, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        List<Parameter> queryParameters = buildParameterList(parameters);
        queryParameters.add(SUMMARY_STREAM_SET_FIELDS);
        points.forEach(point -> queryParameters.add(new Parameter(PARAMETER_WEBID, point.getWebId())));
        String url = host + "/streamsets/summary" + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            return Parser.readSummaryStreamSet(stream, points, context);
        }
    }

    /**
     * Reads each item's recorded values separately through readRecordedColumnInBatches, then joins
     * or appends the per-item tables. Progress is reported as a fraction from 0 to 1.
     */
    public Table getRecordedValuesInBatches(List<String> webIds, Map<String, String> parameters, boolean join, DoubleConsumer progress, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        // Missing parameters default to a start of "-1d", an end of "*" and the UTC time zone.
        String startTimeString = parameters.getOrDefault(PARAMETER_START_TIME, "-1d");
        String endTimeString = parameters.getOrDefault(PARAMETER_END_TIME, "*");
        String timeZone = parameters.getOrDefault(PARAMETER_TIME_ZONE, "UTC");
        // Both time strings are resolved against the first item's stream in one batch call, so at
        // least one web id is required; an empty list fails at points.get(0).
        Map<String, Instant> timestamps = getTimestamps(points.get(0).getWebId(), Arrays.asList(startTimeString, endTimeString), timeZone);
        Instant startTime = timestamps.get(startTimeString);
        Instant endTime = timestamps.get(endTimeString);
        List<Table> tables = new ArrayList<>();
        // Each item owns an equal slice of the progress range; with 4 items the slice is 0.25.
        double stepSize = 1.0 / points.size();
        double[] status = {0};
        for (DataPoint point : points) {
            // Maps the item's own progress p into its slice: for the second of 4 items, p = 0.5
            // reports 0.25 + 0.5 * 0.25 = 0.375.
            Table table = readRecordedColumnInBatches(point, parameters, startTime, endTime, p -> progress.accept(status[0] + p * stepSize), context);
            tables.add(table);
            status[0] += stepSize;
            progress.accept(status[0]);
        }
        // join hands the tables to Parser.joinTables, otherwise they are appended with
        // Parser.appendTables.
        return join ? Parser.joinTables(tables, context) : Parser.appendTables(tables, context);
    }

    /**
     * Interpolated batches use the "interval" parameter to size each request.
     */
    public Table getInterpolatedValuesInBatches(List<String> webIds, Map<String, String> parameters, DoubleConsumer progress, Context context) throws IOException {
        return getComputedValuesInBatches(webIds, false, parameters, progress, context);
    }

    /**
     * Summary batches use the "summaryDuration" parameter to size each request.
     */
    public Table getSummaryValuesInBatches(List<String> webIds, Map<String, String> parameters, DoubleConsumer progress, Context context) throws IOException {
        return getComputedValuesInBatches(webIds, true, parameters, progress, context);
    }

    /**
     * The server evaluates the expression in the context of the given web id; the result is read
     * as one column named "Value" of the given type.
     */
    public Table calculateRecordedValues(String webId, String expression, Map<String, String> parameters, DataType type, Context context) throws IOException {
        return calculateStreamSet("/calculation/recorded", webId, expression, parameters, type, context);
    }

    /**
     * Same as calculateRecordedValues but against the intervals calculation endpoint.
     */
    public Table calculateInterpolatedValues(String webId, String expression, Map<String, String> parameters, DataType type, Context context) throws IOException {
        return calculateStreamSet("/calculation/intervals", webId, expression, parameters, type, context);
    }

    /**
     * The result is always read as FLOAT summary values named "Value"; webId and expression are
     * placed after the caller's parameters.
     */
    public Table calculateSummaryValues(String webId, String expression, Map<String, String> parameters, Context context) throws IOException {
        List<Parameter> queryParameters = new ArrayList<>();
        queryParameters.add(SUMMARY_STREAM_FIELDS);
        parameters.forEach((key, value) -> queryParameters.add(new Parameter(key, value)));
        queryParameters.add(new Parameter(PARAMETER_WEBID, webId));
        queryParameters.add(new Parameter(PARAMETER_EXPRESSION, expression));
        String url = host + "/calculation/summary" + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            return Parser.readRealSummaryStream(stream, new DataPoint(null, KEY_VALUE, DataType.FLOAT), context);
        }
    }

    /**
     * Posts every series in one request, with the caller's parameters as the query string; a null
     * or empty update list returns without contacting the server.
     */
    public void pushPoints(List<Series> updates, Map<String, String> parameters) throws IOException {
        if (updates == null || updates.isEmpty()) {
            return;
        }
        List<Parameter> queryParameters = new ArrayList<>();
        parameters.forEach((key, value) -> queryParameters.add(new Parameter(key, value)));
        String url = host + "/streamsets/recorded" + buildQueryParameters(queryParameters);
        HttpPost post = createHttpPost(url);
        post.setEntity(new ByteArrayEntity(writeUpdateJson(updates), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = client.execute(post)) {
            handleErrors(response);
            int code = response.getCode();
            // 207 (Multi-Status) passes handleErrors because it is below 400, so per-item failures
            // are checked here; other success codes return without reading the body.
            if (code == 207) {
                HttpEntity entity = response.getEntity();
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode root = (ObjectNode) mapper.readTree(entity.getContent());
                // The returned indices point into updates, since writeUpdateJson writes the series
                // array in the same order.
                List<Integer> failedUpdates = checkMultiStatusStreamUpdate(root);
                if (!failedUpdates.isEmpty()) {
                    StringJoiner joiner = new StringJoiner(", ");
                    for (int index : failedUpdates) {
                        String id = updates.get(index).getId();
                        joiner.add(String.format("'%s'", WebApiUtils.decodeWebId(id)));
                    }
                    String error = String.format("Failed to update item(s): %s.", joiner.toString());
                    throw new WebApiException(code, error);
                }
            }
        } catch (IOException e) {
            logIOException(e);
            throw e;
        }
    }

    /**
     * Cancels the sentinel first, interrupting a running check, then closes the HTTP client; a
     * failure while closing is only logged, never thrown.
     */
    @Override
    public void close() {
        if (scheduledSentinel != null) {
            scheduledSentinel.cancel(true);
        }
        try {
            client.close();
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to close HTTP client.", e);
        }
    }

    /**
     * Delegates to WinHttpClients; build consults it for WINDOWS_SSO.
     */
    public static boolean isWinAuthAvailable() {
        return WinHttpClients.isWinAuthAvailable();
    }

    /**
     * The first check runs one period after scheduling. Once the supplier returns false, every
     * later tick aborts again, so requests created afterwards are aborted as well, until close
     * cancels the task.
     */
    private Future<?> scheduleSentinel(BooleanSupplier sentinel) {
        if (sentinel == null) {
            return null;
        }
        return SENTINEL_SERVICE.scheduleAtFixedRate(() -> {
            if (!sentinel.getAsBoolean()) {
                abort();
            }
        }, SENTINEL_PERIOD, SENTINEL_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * WebApiException is skipped because HTTP error statuses are already logged by the response
     * interceptor and by handleErrors; for other exceptions only the class name is logged.
     */
    private void logIOException(IOException e) {
        if (logger != null && !(e instanceof WebApiException)) {
            logger.log(Level.SEVERE, "{0} (see solrevex-studio.log for details)", e.getClass().getSimpleName());
        }
    }

    /**
     * Builds the batch body as {"<id>": {"Method": "GET", "Resource":
     * "<host>/points/<id>?selectedFields=..."}, ...}, where each id names its own sub-request.
     */
    private byte[] writePointLookupJson(List<String> ids) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = JSON_FACTORY.createGenerator(out)) {
            generator.writeStartObject();
            for (String id : ids) {
                String url = String.format(POINT_LOOKUP, id, LOOKUP_FIELDS);
                generator.writeObjectFieldStart(id);
                generator.writeStringField("Method", "GET");
                generator.writeStringField("Resource", WEB_API_LOCAL_HOST + url);
                generator.writeEndObject();
            }
            generator.writeEndObject();
        }
        return out.toByteArray();
    }

    /**
     * Builds one interpolatedattimes sub-request per distinct time string, keyed by that string
     * and carrying the time zone, all aimed at the same stream.
     */
    private byte[] writeTimestampLookupJson(String webId, List<String> timeStrings, String timeZone) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<String> timeStringSet = new HashSet<>();
        try (JsonGenerator generator = JSON_FACTORY.createGenerator(out)) {
            generator.writeStartObject();
            for (String timeString : timeStrings) {
                // Keys of the JSON object must be unique, so ["*", "*"] yields a single
                // sub-request.
                if (!timeStringSet.add(timeString)) {
                    continue;
                }
                String path = "/streams/" + webId + "/interpolatedattimes";
                String queryParameters = buildQueryParameters(Arrays.asList(
                        new Parameter("time", timeString),
                        new Parameter(PARAMETER_TIME_ZONE, timeZone)));
                generator.writeObjectFieldStart(timeString);
                generator.writeStringField("Method", "GET");
                generator.writeStringField("Resource", WEB_API_LOCAL_HOST + path + queryParameters);
                generator.writeEndObject();
            }
            generator.writeEndObject();
        }
        return out.toByteArray();
    }

    /**
     * Reads one stream between two absolute instants. The caller's map is copied so it stays
     * unchanged.
     */
    private Table getRecordedValues(DataPoint point, Map<String, String> parameters, Instant startTime, Instant endTime, Context context) throws IOException {
        String path = "/streams/" + point.getWebId() + "/recorded";
        Map<String, String> queryParameters = new HashMap<>(parameters);
        queryParameters.put(PARAMETER_START_TIME, formatInstance(startTime));
        queryParameters.put(PARAMETER_END_TIME, formatInstance(endTime));
        // The time zone is dropped because both times are now ISO instants in UTC.
        queryParameters.remove(PARAMETER_TIME_ZONE);
        return getValues(path, queryParameters, point, context);
    }

    private Table getInterpolatedValues(DataPoint point, Map<String, String> parameters, Instant startTime, Instant endTime, Context context) throws IOException {
        String path = "/streams/" + point.getWebId() + "/interpolated";
        Map<String, String> queryParameters = new HashMap<>(parameters);
        queryParameters.put(PARAMETER_START_TIME, formatInstance(startTime));
        queryParameters.put(PARAMETER_END_TIME, formatInstance(endTime));
        queryParameters.remove(PARAMETER_TIME_ZONE);
        return getValues(path, queryParameters, point, context);
    }

    /**
     * Shared by the single-stream and calculation reads. The query is built from the map, whose
     * HashMap order is unspecified, with the field selection last; the parser is chosen by the
     * data type, and any other type throws IllegalArgumentException.
     */
    private Table getValues(String path, Map<String, String> parameters, DataPoint point, Context context) throws IOException {
        List<Parameter> queryParameters = new ArrayList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            queryParameters.add(new Parameter(entry.getKey(), entry.getValue()));
        }
        queryParameters.add(STREAM_FIELDS);
        String url = host + path + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            switch (point.getType()) {
                case INTEGER:
                    return Parser.readIntegerStream(stream, point, context);
                case FLOAT:
                    return Parser.readRealStream(stream, point, context);
                case STRING:
                    return Parser.readStringStream(stream, point, context);
                case DIGITAL:
                    return Parser.readDigitalStream(stream, point, context);
                case TIMESTAMP:
                    return Parser.readDateTimeStream(stream, point, context);
                default:
                    throw new IllegalArgumentException("Unsupported data type.");
            }
        }
    }

    /**
     * Like the recorded and interpolated single-stream reads, but builds its own query with the
     * summary field selection first and parses real-valued summaries.
     */
    private Table getSummaryValues(DataPoint point, Map<String, String> parameters, Instant startTime, Instant endTime, Context context) throws IOException {
        String path = "/streams/" + point.getWebId() + "/summary";
        HashMap<String, String> parametersCopy = new HashMap<>(parameters);
        parametersCopy.put(PARAMETER_START_TIME, formatInstance(startTime));
        parametersCopy.put(PARAMETER_END_TIME, formatInstance(endTime));
        parametersCopy.remove(PARAMETER_TIME_ZONE);
        List<Parameter> queryParameters = new ArrayList<>();
        queryParameters.add(SUMMARY_STREAM_FIELDS);
        parametersCopy.forEach((key, value) -> queryParameters.add(new Parameter(key, value)));
        String url = host + path + buildQueryParameters(queryParameters);
        HttpGet streamRequest = createHttpGet(url);
        try (CloseableHttpResponse response = client.execute(streamRequest)) {
            handleErrors(response);
            InputStream stream = response.getEntity().getContent();
            return Parser.readRealSummaryStream(stream, point, context);
        }
    }

    /**
     * Fetches each item's computed column in batches and places the columns side by side. The
     * first item's table becomes the builder's base, and later items add only their named column,
     * so all items must yield the same number of rows.
     */
    private Table getComputedValuesInBatches(List<String> webIds, boolean summary, Map<String, String> parameters, DoubleConsumer progress, Context context) throws IOException {
        List<DataPoint> points = getMetaData(webIds);
        String startTimeString = parameters.getOrDefault(PARAMETER_START_TIME, "-1d");
        String endTimeString = parameters.getOrDefault(PARAMETER_END_TIME, "*");
        String timeZone = parameters.getOrDefault(PARAMETER_TIME_ZONE, "UTC");
        // The summary mode sizes requests by "summaryDuration", the interpolated mode by
        // "interval"; both default to "1h".
        String interval = summary ? parameters.getOrDefault("summaryDuration", "1h") : parameters.getOrDefault("interval", "1h");
        Duration intervalDuration = WebApiUtils.parseInterval(interval);
        Map<String, Instant> timestamps = getTimestamps(points.get(0).getWebId(), Arrays.asList(startTimeString, endTimeString), timeZone);
        Instant startTime = timestamps.get(startTimeString);
        Instant endTime = timestamps.get(endTimeString);
        TableBuilder builder = null;
        int height = -1;
        double stepSize = 1.0 / points.size();
        double[] status = {0};
        for (DataPoint point : points) {
            Table table = readComputedColumnInBatches(point, summary, parameters, startTime, endTime, intervalDuration, p -> progress.accept(status[0] + p * stepSize), context);
            if (builder == null) {
                builder = Builders.newTableBuilder(table);
                height = table.height();
            } else {
                // Columns of different heights cannot be combined; for example 24 rows for one
                // item against 23 for another throws ConversionException.
                if (table.height() != height) {
                    throw new ConversionException("The data set contains columns of different lengths. "
                            + "This is often caused by a calculation mode incompatible with one of the data items.");
                }
                builder.add(point.getName(), table.column(point.getName()));
            }
            status[0] += stepSize;
            progress.accept(status[0]);
        }
        return builder.build(context);
    }

    /**
     * Walks from startTime to endTime in windows of at most BATCH_SIZE intervals, and stops once
     * nextStep returns exactly endTime; when startTime already equals endTime, no request is made.
     */
    private Table readComputedColumnInBatches(DataPoint point, boolean summary, Map<String, String> parameters, Instant startTime, Instant endTime, Duration interval, DoubleConsumer progress, Context context) throws IOException {
        Duration stepSize = interval.multipliedBy(BATCH_SIZE);
        List<Table> batches = new ArrayList<>();
        Instant batchStartTime = startTime;
        Instant batchEndTime = startTime;
        while (!batchEndTime.equals(endTime)) {
            batchEndTime = WebApiUtils.nextStep(batchStartTime, endTime, stepSize);
            Table batchTable = summary
                    ? getSummaryValues(point, parameters, batchStartTime, batchEndTime, context)
                    : getInterpolatedValues(point, parameters, batchStartTime, batchEndTime, context);
            // The first batch is kept whole.
            if (batches.isEmpty()) {
                batches.add(batchTable);
            } else if (batchTable.height() > 1) {
                // Later batches drop their first row, since it lies at a start time taken from the
                // previous batch; a batch of one row adds nothing.
                batches.add(batchTable.rows(1, batchTable.height(), context));
            }
            ObjectReader<Instant> reader = Readers.objectReader(batchTable.column(0), Instant.class);
            // The timestamp read here becomes the next batch's start, so consecutive windows
            // overlap instead of leaving a gap.
            reader.setPosition(batchTable.height() - 2);
            batchStartTime = reader.read();
            progress.accept(WebApiUtils.computeProgress(startTime, batchStartTime, endTime));
        }

        return Appender.append(batches, null, context);
    }

    /**
     * Pages through recorded values using maxCount = BATCH_SIZE. A full batch means more data may
     * follow, so the next request starts at a timestamp taken from the current batch. Values at
     * that timestamp come back again in the next batch, so they are removed afterwards from the
     * earlier one.
     */
    private Table readRecordedColumnInBatches(DataPoint point, Map<String, String> parameters, Instant startTime, Instant endTime, DoubleConsumer progress, Context context) throws IOException {
        Map<String, String> batchParameters = new HashMap<>(parameters);
        batchParameters.put("maxCount", String.valueOf(BATCH_SIZE));
        List<Table> batches = new ArrayList<>();
        List<Instant> lastTimestamps = new ArrayList<>();
        // Starting at MAX_VALUE makes the loop run at least once; any batch shorter than
        // BATCH_SIZE is the last.
        int lastBatchSize = Integer.MAX_VALUE;
        Instant batchStartTime = startTime;
        while (lastBatchSize >= BATCH_SIZE) {
            Table batchTable = getRecordedValues(point, batchParameters, batchStartTime, endTime, context);
            batches.add(batchTable);
            lastBatchSize = batchTable.height();
            if (lastBatchSize >= BATCH_SIZE) {
                ObjectReader<Instant> reader = Readers.objectReader(batchTable.column(0), Instant.class);
                reader.setPosition(batchTable.height() - 2);
                Instant lastTimestamp = reader.read();
                lastTimestamps.add(lastTimestamp);
                // If the start time does not advance, more than BATCH_SIZE values share one
                // timestamp and the same request would repeat forever, so the read fails instead.
                if (batchStartTime.equals(lastTimestamp)) {
                    throw new ConversionException("The data set contains too many duplicate values per timestamp.");
                }
                batchStartTime = lastTimestamp;
            }
            progress.accept(WebApiUtils.computeProgress(startTime, batchStartTime, endTime));
        }
        // Every batch except the last has its rows at its recorded boundary timestamp removed,
        // because the next batch starts at that timestamp and fetches them again; the last batch
        // has no successor.
        for (int i = 0; i < batches.size() - 1; i++) {
            Table batch = batches.get(i);
            Instant lastTimestamp = lastTimestamps.get(i);
            Table filtered = batch.filterObjects(0, Instant.class, t -> !lastTimestamp.equals(t), Workload.MEDIUM, context);
            batches.set(i, filtered);
        }
        return Appender.append(batches, null, context);
    }

    /**
     * webId and expression travel as query parameters; the DataPoint has no web id and names the
     * single result column "Value".
     */
    private Table calculateStreamSet(String path, String webId, String expression, Map<String, String> parameters, DataType type, Context context) throws IOException {
        Map<String, String> queryParameters = new HashMap<>(parameters);
        queryParameters.put(PARAMETER_WEBID, webId);
        queryParameters.put(PARAMETER_EXPRESSION, expression);
        return getValues(path, queryParameters, new DataPoint(null, KEY_VALUE, type), context);
    }

    /**
     * Keeps the map's iteration order.
     */
    private List<Parameter> buildParameterList(Map<String, String> parameters) {
        List<Parameter> list = new ArrayList<>();
        parameters.forEach((key, value) -> list.add(new Parameter(key, value)));
        return list;
    }

    /**
     * ISO_INSTANT always writes UTC with a trailing Z, which is why callers can drop the time zone
     * parameter.
     */
    private String formatInstance(Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    /**
     * Every GET asks for JSON and is registered so that an abort from the sentinel can reach it.
     */
    private HttpGet createHttpGet(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader(HEADER_ACCEPT, ContentType.APPLICATION_JSON);
        synchronized (requests) {
            requests.add(get);
        }
        return get;
    }

    private HttpPost createHttpPost(String url) {
        HttpPost post = new HttpPost(url);
        post.setHeader(HEADER_ACCEPT, ContentType.APPLICATION_JSON);
        post.setHeader(REQUESTED_WITH, VALUE_REQUESTED_WITH);
        synchronized (requests) {
            requests.add(post);
        }
        return post;
    }

    /**
     * Writes [{"WebId": id, "Items": [{"Timestamp": t, "Value": v}, ...]}, ...] with one object
     * per series, in list order.
     */
    private byte[] writeUpdateJson(List<Series> updates) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = JSON_FACTORY.createGenerator(out)) {
            generator.writeStartArray();
            for (Series series : updates) {
                generator.writeStartObject();
                generator.writeStringField(KEY_WEBID, series.getId());
                generator.writeArrayFieldStart(KEY_ITEMS);
                for (Series.Point point : series.getPoints()) {
                    generator.writeStartObject();
                    String timestamp = point.getTimestamp();
                    // A null timestamp leaves the Timestamp field out of the item.
                    if (timestamp != null) {
                        generator.writeStringField(KEY_TIMESTAMP, timestamp);
                    }
                    switch (series.getType()) {
                        case INTEGER:
                            // INTEGER values are cast to long, which drops any fraction: 3.9 is
                            // written as 3.
                            generator.writeNumberField(KEY_VALUE, (long) point.getNumericValue());
                            break;
                        case STRING:
                        case DIGITAL:
                            generator.writeStringField(KEY_VALUE, point.getStringValue());
                            break;
                        default:
                            generator.writeNumberField(KEY_VALUE, point.getNumericValue());
                            break;
                    }
                    generator.writeEndObject();
                }
                generator.writeEndArray();
                generator.writeEndObject();
            }
            generator.writeEndArray();
        }
        return out.toByteArray();
    }

    /**
     * Returns the index of every stream with at least one item whose Substatus is 400 or more. The
     * break records each stream at most once, and a Substatus that is not numeric falls back to
     * 400, so it counts as failed.
     */
    private List<Integer> checkMultiStatusStreamUpdate(ObjectNode response) {
        List<Integer> failedUpdates = new ArrayList<>();
        ArrayNode streams = (ArrayNode) response.get(KEY_ITEMS);
        for (int s = 0; s < streams.size(); s++) {
            ObjectNode stream = (ObjectNode) streams.get(s);
            ArrayNode items = (ArrayNode) stream.get(KEY_ITEMS);
            for (int i = 0; i < items.size(); i++) {
                ObjectNode item = (ObjectNode) items.get(i);
                int status = item.get(KEY_SUBSTATUS).asInt(400);
                if (status >= 400) {
                    failedUpdates.add(s);
                    break;
                }
            }
        }
        return failedUpdates;
    }

    /**
     * Values are URL-encoded as UTF-8 and keys are not: [("time", "-1d"), ("timeZone", "UTC")]
     * becomes "?time=-1d&timeZone=UTC".
     */
    private String buildQueryParameters(List<Parameter> parameters) throws IOException {
        // With an empty list the joiner still returns the bare prefix "?".
        StringJoiner joiner = new StringJoiner("&", "?", "");
        for (Parameter parameter : parameters) {
            String encoded = URLEncoder.encode(parameter.getValue(), "utf-8");
            joiner.add(parameter.getKey() + "=" + encoded);
        }
        return joiner.toString();
    }

    /**
     * Runs on the sentinel thread and holds the requests lock so no request is added during the
     * sweep. Already aborted requests are skipped, and a request that cannot be aborted is only
     * logged.
     */
    private void abort() {
        synchronized (requests) {
            for (HttpUriRequest request : requests) {
                if (!request.isAborted()) {
                    try {
                        request.abort();
                    } catch (UnsupportedOperationException e) {
                        LogService.getRoot().log(Level.WARNING, "Failed to abort request: {0}", request);
                    }
                }
            }
        }
    }

    /**
     * Turns any status of 400 or more into a WebApiException carrying that code. The body is read
     * only for logging, and a failure while reading it is ignored, so the status exception is what
     * the caller sees.
     */
    private void handleErrors(CloseableHttpResponse response) throws IOException {
        int code = response.getCode();
        if (code >= 400) {
            if (logger != null) {
                try {
                    HttpEntity entity = response.getEntity();
                    String error = EntityUtils.toString(entity);
                    logger.log(Level.SEVERE, "HTTP BODY:\n{0}", error);
                } catch (IOException | ParseException e) {
                    // ignore
                }
            }
            throw new WebApiException(code);
        }
    }
}

/*
 * Implements the remote client for one server API level, covering projects, queues, vault
 * connections, job schedules, the file blacklist, global search and the extension listing over
 * HTTP. Most request methods follow the same sequence: build a connection with the inherited
 * getHTTPConnection, attach a bearer token through loadAndSetJwtAuth, optionally write a JSON body
 * with the shared MAPPER, then either parse a success status or pass the connection to
 * handleFailedExecutionsRequest, which turns the error body into a RepositoryException. Tokens
 * come either from inherited state or from the token service endpoint, and getClaimFromJwtToken
 * decodes the claim from the token's middle part. The only mutable state kept here is the
 * extension pair cache, filled lazily under the instance lock.
 */
package com.solrevex.extension.remote.repository.remote.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.solrevex.extension.remote.keycloak.jwt.KCJwtClaim;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.model.ServerExecutionBackendError;
import com.solrevex.extension.remote.repository.remote.model.VaultEntry;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.repository.RepositoryDeletionFailedException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.ExtensionInformation;
import com.solrevex.repository.internal.remote.JobScheduleInformation;
import com.solrevex.repository.internal.remote.JobScheduleRequest;
import com.solrevex.repository.internal.remote.RemoteCreateVaultInformation;
import com.solrevex.repository.internal.remote.RemoteVaultEntry;
import com.solrevex.repository.internal.remote.ResponseContainer;
import com.solrevex.repository.internal.remote.ServerQueueInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryList;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.repository.internal.remote.VersionedRepositoryShortInformation;
import com.solrevex.repository.internal.remote.exception.DeprecatedServiceException;
import com.solrevex.repository.internal.remote.exception.QuietException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.WebServiceTools;
import com.solrevex.tools.config.jwt.JwtClaim;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The remote client for AI Hub 10.0.0.
 */
public class ServerClient_10_0_0 extends ServerClient {

    /**
     * Binding target for the token service reply; unknown JSON fields are ignored, so only the
     * idToken property is read and the rest of the reply may change freely.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class JwtWrapper {

        /**
         * Raw JWT without any "Bearer " prefix; callers add the prefix themselves when building an
         * Authorization header.
         */
        private String idToken;

        String getIdToken() {
            return idToken;
        }

        public void setIdToken(final String idToken) {
            this.idToken = idToken;
        }
    }

    /**
     * Base path for project CRUD calls; CHECK_PROJECT_PROCESS and the per-name paths are built by
     * appending to it.
     */
    protected static final String EXECUTIONS_REPOSITORIES = EXECUTION_BACKEND_PATH + "repositories";
    protected static final int JWT_HEADER = 0;
    protected static final int JWT_PAYLOAD = 1;
    protected static final int JWT_SIGNATURE = 2;
    /**
     * Only its length (three) is used, as the expected number of dot-separated parts when a token
     * is split.
     */
    protected static final int[] JWT_STRUCTURE = new int[]{JWT_HEADER, JWT_PAYLOAD, JWT_SIGNATURE};
    protected static final String JWT_SEPARATOR_REGEX = "\\.";
    protected static final String API_REST_REPOSITORY_FILE_BLACKLIST = "api/rest/repository/fileBlacklist";
    protected static final String API_REST_REMOTE_REPO_DETAILS = "api/rest/globalsearch/repo/details";
    protected static final String API_REST_REMOTE_REPO_SUMMARY = "api/rest/globalsearch/repo/summary";
    protected static final String API_REST_EXTENSION_LOADING = "api/v1/core/extensions";
    protected static final String TOKENSERVICE_RELATIVE_URL = "internal/jaxrest/tokenservice";
    private static final String AIHUB_X_LANDING_PAGE = "/aihub/fe/";
    /**
     * Two placeholders, filled in order with the Git repository name and the branch, neither of
     * which is URL-encoded by the format call.
     */
    private static final String CHECK_PROJECT_PROCESS = EXECUTIONS_REPOSITORIES + "/%s/checkProcess/%s";
    private static final String EXECUTIONS_QUEUES = EXECUTION_BACKEND_PATH + "queues";
    private static final String EXECUTIONS_CONNECTIONS = EXECUTION_BACKEND_PATH + "connections/";
    private static final String EXECUTIONS_CONNECTIONS_VAULT = EXECUTIONS_CONNECTIONS + "vault";
    private static final String EXECUTIONS_CONNECTIONS_DETAILS = EXECUTIONS_CONNECTIONS + "detail";
    private static final String EXECUTIONS_SCHEDULES = EXECUTION_BACKEND_PATH + "schedules";
    private static final String CONTENT_TYPE = "Content-Type";
    public static final String APPLICATION_JSON = "application/json";

    /**
     * First holds the loaded extensions, second the failed ones; stays null until a fetch succeeds
     * and is assigned in one place only, so once set it is never refreshed for the life of this
     * client.
     */
    private Pair<Set<ExtensionInformation>, Set<ExtensionInformation>> loadedFailedExtensions;

    ServerClient_10_0_0(SolreVexServerConfiguration configuration) {
        super(configuration);
    }

    @Override
    public JwtClaim getJwtClaim() throws RepositoryException, IOException {
        return getClaimFromJwtToken(KCJwtClaim.class);
    }

    /**
     * Always throws; callers must use checkProcessCompatibilityInProject, which needs a project
     * repository and branch.
     */
    @Override
    public List<String> checkProcessCompatibility(String location) throws IOException, RepositoryException {
        throw new DeprecatedServiceException("Process checking only allowed in projects");
    }

    @Override
    public void checkPasswordOnce() throws IOException, RepositoryException {
        // Always throws, because this server API level offers no password check.
        throw new DeprecatedServiceException("Basic auth no longer available on AI Hub");
    }

    @Override
    public URI getWebInterfaceURI() {
        try {
            // The landing path begins with a slash, so resolve replaces the whole path of the
            // front-end URL and keeps only its scheme, host and port: a front-end URL ending in
            // /x/y yields a URI ending in /aihub/fe/.
            return configuration.getFrontEndUrl()
                    .toURI()
                    .resolve(AIHUB_X_LANDING_PAGE);
        } catch (URISyntaxException e) {
            // The method declares no checked exceptions, so the syntax error is rethrown wrapped
            // in an unchecked exception.
            throw new QuietException(e);
        }
    }

    @Override
    public List<String> checkProcessCompatibilityInProject(String fullRepoPath, String relativePath, String branch)
            throws IOException, RepositoryException {
        // convert local repo path to Git repo name
        String repositoryName = VersionedRepositoryUtils.INSTANCE.getGitRepoName(fullRepoPath, true);
        // create parameters
        Map<String, String> finalQueryParams = new HashMap<>();
        // The value is URL-encoded by prepareParams, but the key is not, so it must stay a plain
        // token.
        finalQueryParams.put("processLocation", relativePath);
        String query = prepareParams(finalQueryParams);

        // The repository name and branch go into the path as they are, while the process location
        // travels as the query built above.
        HttpURLConnection connection = getHTTPConnection(String.format(CHECK_PROJECT_PROCESS, repositoryName, branch),
                query, true);
        loadAndSetJwtAuth(connection);
        // A 204 reply means nothing was reported, so an empty list is returned without reading a
        // body.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            return Collections.emptyList();
        }
        String response = ClientUtil.readResponse(connection);
        // Expects a JSON object whose unsupportedOperators field is an array; each element's text
        // value is copied in order, for example ["a","b"] gives a list of "a" then "b".
        JsonNode unsupportedOperators = MAPPER.reader().readTree(response).get("unsupportedOperators");
        List<String> result = new ArrayList<>();
        unsupportedOperators.elements().forEachRemaining(el -> result.add(el.textValue()));
        return result;
    }

    /**
     * Prefers the token string already held by the inherited client and only contacts the token
     * service when that string is null or blank.
     */
    @Override
    public String getJwtToken() throws IOException, RepositoryException {
        String jwtToken = getJwtTokenString();
        // stripToNull turns null, "" and whitespace-only strings into null, so all three trigger a
        // fresh fetch.
        if (StringUtils.stripToNull(jwtToken) == null) {
            JwtWrapper jwtWrapper = loadJwtWrapper(configuration);
            if (jwtWrapper == null) {
                throw new RepositoryException("Could not query JWT token, was null!");
            }
            // A freshly fetched token gets the "Bearer " prefix, so the result is always in header
            // form when it comes from the service, while a held token is returned in whatever form
            // it was stored.
            jwtToken = "Bearer " + jwtWrapper.getIdToken();
        }
        return jwtToken;
    }

    /**
     * Returns the parsed queue list on 200; any other status is handed to the failure handler
     * before the empty list fallback.
     */
    @Override
    public List<ServerQueueInformation> getAvailableQueues() throws IOException, RepositoryException {
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_QUEUES, true);
        // set the Authorization header
        loadAndSetJwtAuth(connection);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                // A CollectionType is built because the element type of List is erased at runtime,
                // and without it Jackson would produce maps instead of ServerQueueInformation
                // objects.
                CollectionType listJavaType = MAPPER.getTypeFactory()
                        .constructCollectionType(List.class, ServerQueueInformation.class);
                return MAPPER.readValue(inputStream, listJavaType);
            }
        }
        handleFailedExecutionsRequest(connection);
        return Collections.emptyList();
    }

    @Override
    public VersionedRepositoryInformation createProject(final String name, final String displayName,
                                                        final String description,
                                                        final VersionedRepositoryRequest.RepositorySecret secret,
                                                        final List<VersionedRepositoryRequest.RepositoryPermission> permissions,
                                                        final boolean lfsEnabled)
            throws IOException, RepositoryException {
        // Headers, method and output mode are set before getOutputStream is called, because
        // HttpURLConnection rejects those changes once the request is connected.
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_REPOSITORIES, true);
        loadAndSetJwtAuth(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
        VersionedRepositoryRequest request = new VersionedRepositoryRequest();
        // Name and display name go through the validator; description, permissions and secret are
        // sent as given, including null.
        request.setName(ValidationUtilV2.requireNonNull(name, "name"));
        request.setDisplayName(ValidationUtilV2.requireNonNull(displayName, "displayName"));
        request.setDescription(description);
        request.setPermissions(permissions);
        request.setSecret(secret);
        request.setLfsEnabled(lfsEnabled);
        // Closing the stream finishes the request body; the response code read afterwards is the
        // server's answer to this POST.
        try (OutputStream outputStream = connection.getOutputStream()) {
            MAPPER.writeValue(outputStream, request);
        }
        // Only 200 counts as success; even another 2xx status is routed to the failure handler.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                return MAPPER.readValue(inputStream, VersionedRepositoryInformation.class);
            }
        }
        handleFailedExecutionsRequest(connection);
        // to ensure this method returns
        return new VersionedRepositoryInformation();
    }

    /**
     * Unlike deleteProject, the name is appended to the path without URL encoding, so a name
     * containing reserved characters changes the request path.
     */
    @Override
    public VersionedRepositoryInformation getProject(String name) throws IOException, RepositoryException {
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_REPOSITORIES + "/" + ValidationUtilV2.requireNonNull(name, "name"),
                true);
        loadAndSetJwtAuth(connection);
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                return MAPPER.readValue(inputStream, VersionedRepositoryInformation.class);
            }
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 maps to null so callers can tell a missing project apart from a server
            // failure, which raises an exception instead.
            return null;
        } else {
            handleFailedExecutionsRequest(connection);
            // to ensure this method returns
            return new VersionedRepositoryInformation();
        }
    }

    @Override
    public void deleteProject(String name) throws RepositoryException, IOException {
        // The name is URL-encoded with UTF-8 before joining the path, so "a b" becomes "a+b" and
        // "x/y" becomes "x%2Fy".
        HttpURLConnection connection = getHTTPConnection(
                EXECUTIONS_REPOSITORIES + "/" + ValidationUtilV2.requireNonNull(URLEncoder.encode(name, StandardCharsets.UTF_8), "name"),
                true);
        loadAndSetJwtAuth(connection);
        connection.setRequestMethod("DELETE");
        int responseCode = connection.getResponseCode();
        // Only 204 is accepted; any other code, including 200, raises a deletion failure carrying
        // the HTTP status message and code.
        if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
            throw new RepositoryDeletionFailedException(connection.getResponseMessage(), responseCode);
        }
    }

    /**
     * Returns the content array of the paged list wrapper; 404 yields null just as a handled
     * failure does.
     */
    @Override
    public VersionedRepositoryShortInformation[] listProjects() throws RepositoryException, IOException {
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_REPOSITORIES, true);
        loadAndSetJwtAuth(connection);
        connection.setRequestMethod("GET");
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                final VersionedRepositoryList versionedRepositoryList = MAPPER.readValue(inputStream, VersionedRepositoryList.class);
                return versionedRepositoryList.getContent();
            }
        } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        } else {
            handleFailedExecutionsRequest(connection);
            return null;
        }
    }

    /**
     * Checked IOExceptions from connecting, encoding or parsing are rewrapped, so this method only
     * declares RepositoryException to its callers.
     */
    @Override
    public RemoteVaultEntry[] loadVaultInfo(String repoLocation) throws RepositoryException {
        try {
            // The query string carries its own leading question mark, and the third argument here
            // is false, unlike most other calls in this class.
            HttpURLConnection connection = getHTTPConnection(EXECUTIONS_CONNECTIONS_VAULT, "?location=" + URLEncoder.encode(repoLocation, StandardCharsets.UTF_8.name()), false);

            loadAndSetJwtAuth(connection);
            // A non-200 reply is reported directly with its code and message instead of going
            // through handleFailedExecutionsRequest, so the error body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RepositoryException("Received " + connection.getResponseCode() + " when trying to read the Vault for " + repoLocation +
                        ". Message: " + connection.getResponseMessage());
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return MAPPER.readValue(inputStream, RemoteVaultEntry[].class);
            }
        } catch (IOException e) {
            throw new RepositoryException("Loading from the Vault failed for " + repoLocation, e);
        }
    }

    /**
     * Sends one POST holding the location and every entry; path and entries must be non-null and
     * fail fast with a NullPointerException before any connection is made.
     */
    @Override
    public void createVaultEntry(String path, List<RemoteCreateVaultInformation> entries) throws IOException, RepositoryException {
        Objects.requireNonNull(path);
        Objects.requireNonNull(entries);
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_CONNECTIONS_VAULT, true);
        loadAndSetJwtAuth(connection);
        connection.setRequestMethod("POST");
        connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        final VaultEntry requestData = new VaultEntry();
        requestData.setLocation(path);
        requestData.setEntries(entries);

        try (OutputStream outputStream = connection.getOutputStream()) {
            MAPPER.writeValue(outputStream, requestData);
        }
        // Both 200 and 204 are accepted as success, since the call returns no body that is used.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
            handleFailedExecutionsRequest(connection);
        }
    }

    /**
     * Has no result; it only completes normally when the server answers 200 for the given
     * location, and otherwise the failure handler raises the server's error.
     */
    @Override
    public void checkConnectionAvailable(String path) throws IOException, RepositoryException {
        Objects.requireNonNull(path);
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_CONNECTIONS_DETAILS, "?location=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name()), true);
        loadAndSetJwtAuth(connection);

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            handleFailedExecutionsRequest(connection);
        }
    }

    @Override
    public boolean supportsConnections() {
        return true;
    }

    /**
     * Accesses an endpoint on the configured SolreVex Server URL. This is required by extensions using the remote
     * repository.
     *
     * @param api
     *                     The api method called. There is no API to access the whole AI Hub and thus this needs to be
     *                     restricted.
     * @param authenticate
     *                     tells the client to authenticate on AI Hub using the repository credentials
     * @return the {@link HttpURLConnection} for which the response should be checked.
     * @throws RepositoryException
     *                                          if the request is forbidden, the URL is malformed, or an i/o error
     *                                          happened
     * @throws IOException
     *                                          if the request could not be accessed
     */
    @Override
    public HttpURLConnection accessRestEndpoint(final String api, final boolean authenticate)
            throws RepositoryException, IOException {
        // The internal permission check runs first, so callers without it fail before any request
        // is built.
        SecurityTools.requireInternalPermission();
        return accessUrl(configuration, api, authenticate);
    }

    /**
     * Schedules a job for an existing process
     *
     * @return scheduled job details
     */
    @Override
    public JobScheduleInformation scheduleJob(String repositoryLocation, String queueName,
                                              String cronExpression, Map<String, String> contextMacros,
                                              List<String> inputLocations, List<String> outputLocations,
                                              Long startAt, Long endAt, Long maxTTL)
            throws IOException, RepositoryException {
        HttpURLConnection connection = getHTTPConnection(EXECUTIONS_SCHEDULES, true);
        loadAndSetJwtAuth(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
        // Only the repository location is required; queue, cron expression, macros, locations and
        // the boxed time limits may be null and are serialized as given.
        JobScheduleRequest schedule = new JobScheduleRequest();
        schedule.setLocation(ValidationUtilV2.requireNonNull(repositoryLocation, "repositoryLocation"));
        schedule.setQueueName(queueName);
        schedule.setCronExpression(cronExpression);
        schedule.setMacros(contextMacros);
        schedule.setInputLocations(inputLocations);
        schedule.setOutputLocations(outputLocations);
        schedule.setStartAt(startAt);
        schedule.setEndAt(endAt);
        schedule.setMaxTTL(maxTTL);
        try (OutputStream outputStream = connection.getOutputStream()) {
            MAPPER.writeValue(outputStream, schedule);
        }

        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                return MAPPER.readValue(inputStream, JobScheduleInformation.class);
            }
        }
        handleFailedExecutionsRequest(connection);
        // to ensure this method returns
        return new JobScheduleInformation();
    }

    @Override
    public boolean isFileExtensionBlacklisted(String originalFilename) throws IOException, RepositoryException {
        // A null name is reported as not blacklisted without contacting the server.
        if (originalFilename == null) {
            return false;
        }
        final String query = "?name=" + URLEncoder.encode(originalFilename, StandardCharsets.UTF_8.name());
        final HttpURLConnection conn = getHTTPConnection(API_REST_REPOSITORY_FILE_BLACKLIST, query, true);
        // The body is read before the status is checked, so the status check has the response text
        // available.
        final String response = ClientUtil.readResponse(conn);
        ClientUtil.requireResponseCode(conn, response, HttpURLConnection.HTTP_OK);

        // parseBoolean is true only for the text "true" in any letter case; any other reply, such
        // as a quoted "\"true\"" or an empty body, yields false.
        return Boolean.parseBoolean(response);
    }

    /**
     * Details and summary share one request path that differs only in the endpoint string.
     */
    @Override
    public ResponseContainer getGlobalSearchItemDetails(String path) throws RepositoryException, IOException {
        return getGlobalSearchItemInternal(path, API_REST_REMOTE_REPO_DETAILS);
    }

    @Override
    public ResponseContainer getGlobalSearchItemSummary(String path) throws RepositoryException, IOException {
        return getGlobalSearchItemInternal(path, API_REST_REMOTE_REPO_SUMMARY);
    }

    /**
     * The loaded and failed getters share one fetch, so calling either fills both sets; each later
     * call returns the same set objects.
     */
    @Override
    public Set<ExtensionInformation> getLoadedExtensions() throws IOException, RepositoryException {
        ensuredLoadedFailedExtensions();
        return loadedFailedExtensions.getFirst();
    }

    @Override
    public Set<ExtensionInformation> getFailedExtensions() throws IOException, RepositoryException {
        ensuredLoadedFailedExtensions();
        return loadedFailedExtensions.getSecond();
    }

    /**
     * Queries the TokenService for a JWT token and extracts the given claim type from it.
     *
     * @param claimClass
     *                       the class of the claim
     * @return the claim
     * @throws RepositoryException
     *                                          if something fundamental was wrong.
     * @throws IOException
     *                                          if the token service could not be reached.
     */
    protected JwtClaim getClaimFromJwtToken(Class<? extends JwtClaim> claimClass)
            throws RepositoryException, IOException {
        // The held token may or may not carry the "Bearer " prefix, so it is stripped here before
        // validation and splitting.
        String jwtToken = getJwtTokenString();
        if (jwtToken != null && jwtToken.startsWith("Bearer ")) {
            jwtToken = jwtToken.substring("Bearer ".length());
        }
        // When the held token is rejected by the inherited validity check, a fresh one is
        // requested; if none can be fetched the old value is kept and fails the part-count check
        // below.
        if (!isTokenValid(jwtToken)) {
            // we need a new token
            JwtWrapper jwtWrapper = loadJwtWrapper(configuration);
            if (jwtWrapper != null) {
                jwtToken = jwtWrapper.getIdToken();
            }
        }
        // String.split drops trailing empty strings, so a token ending in a dot, such as "h.p.",
        // yields two parts and is rejected.
        String[] token = jwtToken != null ? jwtToken.split(JWT_SEPARATOR_REGEX) : new String[0];
        // Exactly three parts are required; for "h.p.s" the middle part "p" is decoded as the JSON
        // claim body.
        if (token.length == JWT_STRUCTURE.length) {
            String base64Body = token[JWT_PAYLOAD];
            // JWT parts are base64url encoded
            byte[] jsonBody = Base64.getUrlDecoder().decode(base64Body);
            return MAPPER.readValue(jsonBody, claimClass);
        } else {
            throw new RepositoryException("Invalid response from TokenService.");
        }
    }

    /**
     * Will query and set the internal JWT token for the remote repository AI Hub.
     *
     * @param connection
     *                       the connection to address
     * @throws IOException
     *                                          if the JWT token could not be queried
     * @throws RepositoryException
     *                                          if the request was malformed (e.g. non existing claims in payload)
     */
    protected void setJwtAuthorization(HttpURLConnection connection) throws IOException, RepositoryException {
        // Every call asks the token service again; no token is cached in this method.
        JwtWrapper jwtWrapper = loadJwtWrapper(configuration);
        // A null wrapper occurs only when no configuration is set, in which case the request is
        // left without an Authorization header.
        if (jwtWrapper == null) {
            return;
        }
        String token = jwtWrapper.getIdToken();
        connection.setRequestProperty("Authorization", "Bearer " + token);
    }

    /**
     * Loads and sets the JWT auth header
     */
    protected void loadAndSetJwtAuth(HttpURLConnection connection) throws IOException, RepositoryException {
        // The inherited setter is tried first; only when it reports false is a token fetched from
        // the token service.
        if (!setJWTAuth(connection, configuration)) {
            setJwtAuthorization(connection);
        }
    }

    /**
     * Will query the TokenService for the JWT token of the remote AI Hub instance.
     *
     * @return the response wrapper
     * @throws RepositoryException
     *                                          if something fundamental was wrong
     * @throws IOException
     *                                          if the information could not be queried.
     */
    protected JwtWrapper loadJwtWrapper(SolreVexServerConfiguration configuration)
            throws IOException, RepositoryException {
        // The parameter shadows the configuration field; the callers in this class all pass that
        // field.
        if (configuration == null) {
            return null;
        }
        // use the TokenService
        HttpURLConnection connection = getHTTPConnection(TOKENSERVICE_RELATIVE_URL, true);
        // A null connection is turned into an explicit error rather than failing later on
        // getResponseCode.
        if (connection == null) {
            throw new RepositoryException("Could not connect to TokenService.");
        }
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream inputStream = connection.getInputStream()) {
                return MAPPER.readValue(inputStream, JwtWrapper.class);
            }
        }
        // A non-200 reply from the token service goes through the same error handling as the
        // execution endpoints.
        handleFailedExecutionsRequest(connection);
        // to ensure this method returns
        return new JwtWrapper();
    }

    /**
     * Processes the response of a failed request to the RM Server executions api
     *
     * @param connection
     *                       connection which failed the request
     * @throws IOException
     *                                          if the error details can not be parsed
     * @throws RepositoryException
     *                                          an exception with details from ServerExecutionBackendError if possible
     */
    protected void handleFailedExecutionsRequest(HttpURLConnection connection) throws IOException, RepositoryException {
        InputStream errorStream = connection.getErrorStream();
        // Default body used when the server sends no error stream, so the parser below still
        // receives well-formed JSON with a code and message.
        String err = "{\"code\":\"-1\",\"message\":\"no details available\"}";
        if (errorStream != null) {
            // The content encoding header names a compression, not a charset, so the body is
            // decoded as UTF-8, the encoding of JSON.
            err = IOUtils.toString(errorStream, StandardCharsets.UTF_8);
        }
        // The status message is captured before disconnect, since the connection is released right
        // after logging.
        final String responseMessage = connection.getResponseMessage();
        WebServiceTools.logDetails(connection);
        connection.disconnect();
        // Passes the message and body on to be parsed; that method throws on both of its paths, so
        // a normal return from here does not happen.
        handleExecutionsConnectionsError(responseMessage, err);
    }

    /**
     * Processes the response of a failed request to the RM Server executions backend
     *
     * @param responseMessage
     *                                          http response message
     * @param err
     *                                          json for ServerExecutionBackendError
     * @throws RepositoryException
     *                                          an exception with details from ServerExecutionBackendError if possible
     */
    protected void handleExecutionsConnectionsError(String responseMessage, String err) throws RepositoryException {
        try {
            // The error body is tried as a structured error first; the exception thrown inside the
            // try is a RepositoryException, which the IOException catch does not intercept.
            ServerExecutionBackendError serverExecutionBackendError =
                    MAPPER.readValue(err, ServerExecutionBackendError.class);
            // Message format is the HTTP status message, then the error code, then the error text,
            // each separated by ": ".
            throw new RepositoryException(responseMessage + ": " + serverExecutionBackendError.getCode() +
                    ": " + serverExecutionBackendError.getMessage());
        } catch (IOException e) {
            // When the body is not parseable JSON, for example "oops" with status message "Bad
            // Request", the exception text becomes "Bad Request", a newline, then "oops".
            throw new RepositoryException(responseMessage + "\n" + err);
        }
    }

    @Override
    protected Predicate<URL> getJwtAuthCheck() {
        // Matches paths under /api/ and under /internal/ except the token service path:
        // /api/rest/x and /internal/other match, while /internal/jaxrest/tokenservice and
        // /aihub/fe/ do not.
        return url -> url.getPath().startsWith("/api/") ||
                (url.getPath().startsWith("/internal/") && !url.getPath().startsWith("/internal/jaxrest/tokenservice"));
    }

    /**
     * Loads the details for a given repository path
     */
    protected ResponseContainer getGlobalSearchItemInternal(final String path, String service) throws IOException, RepositoryException {

        // The repository path is sent as the subfolder query value, URL-encoded, so slashes become
        // %2F.
        final String query = "?subfolder=" + URLEncoder.encode(path, StandardCharsets.UTF_8.name());
        final HttpURLConnection conn = getHTTPConnection(service, query, true);
        conn.setRequestMethod("GET");
        // Caching and user interaction are turned off so each lookup goes to the server and never
        // waits on a prompt.
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setRequestProperty("Content-Type", APPLICATION_JSON);
        // The inherited helper builds the response container and closes the connection, so the
        // caller receives no open connection.
        return containerizeAndClose(conn);
    }

    /**
     * Prepares a http param string like "?key1=value1&key2=value2"
     */
    public static String prepareParams(Map<String, String> queryParams) {
        // Null or empty maps give an empty string, so callers can append the result to a path
        // unconditionally.
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        } else {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                // The first appended entry gets "?" and every later one "&"; for example
                // {"processLocation": "a b/c"} yields "?processLocation=a+b%2Fc".
                if (query.length() == 0) {
                    query.append("?");
                } else {
                    query.append("&");
                }
                try {
                    // Only values are encoded; keys are appended as they are, and entry order
                    // follows the map's iteration order.
                    query.append(queryParam.getKey()).append("=").append(URLEncoder.encode(queryParam.getValue(), StandardCharsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java runtime must support, so this branch is not
                    // expected to run; if it did, the key would be left without a value.
                    LogService.getRoot().log(Level.WARNING, e.getMessage(), e);
                    // skip this param
                }
            }
            return query.toString();
        }
    }

    /**
     * Load extensions from REST endpoint if it is empty {@link ServerClient_10_0_0#loadedFailedExtensions}
     */
    private synchronized void ensuredLoadedFailedExtensions() throws IOException, RepositoryException {
        // The synchronized null check ensures concurrent callers trigger at most one fetch once
        // the pair is set; a failed fetch leaves the field null, so the next call retries.
        if (loadedFailedExtensions == null) {
            final HttpURLConnection connection = getHTTPConnection(API_REST_EXTENSION_LOADING, true);
            // Unlike the execution calls, this request attaches no token through loadAndSetJwtAuth
            // before reading the status.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String response = ClientUtil.readResponse(connection);
                final JsonNode mainNode = MAPPER.reader().readTree(response);
                final CollectionType setType = MAPPER.getTypeFactory()
                        .constructCollectionType(Set.class, ExtensionInformation.class);
                // Both sets are read from one JSON object, under its "loaded" and "failed" fields,
                // using the same Set type built above.
                Set<ExtensionInformation> loaded = MAPPER.treeToValue(mainNode.get("loaded"),
                        setType);
                Set<ExtensionInformation> failed = MAPPER.treeToValue(mainNode.get("failed"),
                        setType);
                // The pair is only assigned after both sets parse, so a parse error leaves the
                // cache empty rather than half-filled.
                loadedFailedExtensions = new Pair<>(loaded, failed);
            } else {
                // A non-200 reply raises the server's error and leaves the cache unset.
                handleFailedExecutionsRequest(connection);
            }
        }
    }
}

package com.solrevex.extension.remote.repository.remote.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.solrevex.SolreVex;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.keycloak.dto.AuthInfoResponse;
import com.solrevex.extension.remote.keycloak.ui.KeycloakAuthenticationDialog;
import com.solrevex.extension.remote.repository.remote.ObjectTransferInformation;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.RemoteStoringException;
import com.solrevex.gui.license.LicenseTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryConnectionFailedException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.ExtensionInformation;
import com.solrevex.repository.internal.remote.JobScheduleInformation;
import com.solrevex.repository.internal.remote.RemoteCreateVaultInformation;
import com.solrevex.repository.internal.remote.RemoteVaultEntry;
import com.solrevex.repository.internal.remote.ResponseContainer;
import com.solrevex.repository.internal.remote.ServerQueueInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.repository.internal.remote.VersionedRepositoryShortInformation;
import com.solrevex.repository.internal.remote.exception.DeprecatedServiceException;
import com.solrevex.repository.internal.remote.exception.NotYetSupportedServiceException;
import com.solrevex.repository.internal.remote.model.EntryStreamType;
import com.solrevex.repository.internal.remote.model.InstanceData;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.WebServiceTools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.cipher.CipherException;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.jwt.JwtClaim;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ServerClient implements BaseServerClient {

	protected static final String CHUNKED_QUERY_PARAM = "chunked";
	protected static final String GET = "GET";
	protected static final String POST = "POST";

	protected static final String HEAD = "HEAD";
	protected static final String OPTIONS = "OPTIONS";
	protected static final String PUT = "PUT";
	protected static final String DELETE = "DELETE";
	protected static final String TRACE = "TRACE";

	protected static final String JWT_AUTH_TOKEN = "com.solrevex.auth.jwt.token";
	protected static final String AUTH = "Authorization";
	protected static final String BEARER = "Bearer ";
	protected static final int JWT_MIN_LENGTH = 60;
	protected static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String SERVER_VERSION_TOO_OLD = "repository.error.server_version_too_old";
	private static final String ERR_MSG_REPOSITORY_CANNOT_STORE_OBJECT = "repository.cannot_store_object";
	protected static final String CONFIGURATION_TAG = "configuration";

	private static final String SYSTEM_PROPERTY_SERVER_EXECUTION_BACKEND_EXECUTIONS_PATH =
		"server.execution_backend.executions_path";

	public static final String EXECUTION_BACKEND_PATH;

	static {
		// A set but blank property gives an empty path. Surrounding whitespace is trimmed.
		String executionPathProperty = System.getProperty(SYSTEM_PROPERTY_SERVER_EXECUTION_BACKEND_EXECUTIONS_PATH);
		if (executionPathProperty != null) {
			String ebUrlPathSystemProperty = StringUtils.trimToEmpty(executionPathProperty);
			LogService.getRoot().log(Level.INFO, () -> String.format("Using system property '%s' set to '%s' as Execution Backend URL", SYSTEM_PROPERTY_SERVER_EXECUTION_BACKEND_EXECUTIONS_PATH, ebUrlPathSystemProperty));

			EXECUTION_BACKEND_PATH = ebUrlPathSystemProperty;
		} else {
			EXECUTION_BACKEND_PATH = "api/v1/";
		}
	}

	public static final String API_REST_INSTANCE = "api/v1/instance";
	protected static final String API_REST_JDBC_CONNECTIONS = "api/rest/jdbc-connections";
	public static final String API_AUTH_INFO = "api/v1/auth/info";
	protected static final String API_REST_RESOURCES = "api/rest/resources";
	protected static final String RM_SERVER_CONFIGURATION_URL_PREFIX = "/api/rest/configuration/";

	private static final VersionNumber MIN_SERVER_VERSION = new VersionNumber(9, 0, 0);
	protected static final VersionNumber MIN_AUTH_DIFF_VERSION = new VersionNumber(9, 8, 0, "SNAPSHOT");

	/**
	 * This is the short form of MIN_SERVER_VERSION and is used in the "too old" messages.
	 */
	public static final String MIN_VERSION_CONNECT = MIN_SERVER_VERSION.getShortVersion();

	protected static final String BASIC = "Basic ";
	protected static final String CONTENT_TYPE = "Content-Type";
	protected static final String IOOBJECT_CLASS = "IOObject-Class";

	protected static final ObjectReader INSTANCE_DATA_READER = MAPPER.reader(InstanceData.class);
	protected static final ObjectReader AUTH_INFO_READER = MAPPER.reader(AuthInfoResponse.class);

	/**
	 * The JWT header is only sent to paths under "/api/" that are not under "/api/rest/service/".
	 * For example, "/api/v1/instance" gets it, while "/api/rest/service/x" and "/executions" do
	 * not. Only the URL path is tested, not host or query.
	 */
	private static final Predicate<URL> DEFAULT_JWT_AUTH = s -> s.getPath().startsWith("/api/") && !s.getPath().startsWith("/api/rest/service/");

	protected SolreVexServerConfiguration configuration;

	protected InstanceData instanceData;

	/**
	 * Creates a new instance initialized with the given configuration.
	 *
	 * @param configuration
	 * 		the configuration for this instance
	 */
	ServerClient(final SolreVexServerConfiguration configuration) {
		// A null configuration is rejected here, since every request builds its URL from it.
		if (configuration == null) {
			throw new IllegalArgumentException("configuration may not be null");
		}
		this.configuration = configuration;
	}


	public InstanceData loadInstanceData() throws IOException, RepositoryException {
		return loadInstanceData(configuration);
	}


	@Override
	public void setInstanceData(final InstanceData instanceData) {
		this.instanceData = instanceData;
	}

	@Override
	public InstanceData getInstanceData() {
		return instanceData;
	}

	public void createVaultEntry(String path, List<RemoteCreateVaultInformation> entries) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Create Vault Entry");
	}

	@Override
	public VersionNumber getServerVersion() throws IOException, RepositoryException {
		// The first call loads and caches the instance data. Later calls reuse it until
		// setInstanceData replaces it.
		if (instanceData == null) {
			instanceData = loadInstanceData();
		}
		return instanceData.getServerVersion();
	}

	@Override
	public List<String> checkProcessCompatibility(String location) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Check Process Compatibility");
	}

	@Override
	public List<String> checkProcessCompatibilityInProject(String fullRepoPath, String relativePath, String branch) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Check Process Compatibility In Project");
	}

	public Set<ExtensionInformation> getLoadedExtensions() throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Get Loaded Extensions");
	}

	public Set<ExtensionInformation> getFailedExtensions() throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Get Failed Extensions");
	}

	@Override
	public List<ServerQueueInformation> getAvailableQueues() throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Get available queues");
	}

	@Override
	public JobScheduleInformation scheduleJob(String repositoryLocation, String queueName, String cronExpression, Map<String, String> contextMacros,
											  List<String> inputLocations, List<String> outputLocations, Long startAt, Long endAt, Long maxTTL) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Schedule job");
	}

	public VersionedRepositoryInformation createProject(String name, String displayName, String description,
														VersionedRepositoryRequest.RepositorySecret secret,
														List<VersionedRepositoryRequest.RepositoryPermission> permissions,
														boolean lfsEnabled) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Create versioned repository with optional lfs");
	}

	@Override
	public VersionedRepositoryInformation getProject(String name) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Get versioned repository");
	}

	public void deleteProject(String name) throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("Delete versioned repository");
	}

	public VersionedRepositoryShortInformation[] listProjects() throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("List versioned repositories");
	}

	public boolean isFileExtensionBlacklisted(String originalFilename) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("File extension blacklist");
	}

	public URI getWebInterfaceURI() {
		throw new DeprecatedServiceException("No SOAP/WSDL supported");
	}

	public URI getURIForResource(String resource) {
		throw new DeprecatedServiceException("No SOAP/WSDL supported");
	}

	public URI getProcessLogURI(int build) {
		throw new DeprecatedServiceException("Log service was moved and must be requested differently");
	}

	@SuppressWarnings("rawtypes")
	public Collection fetchJDBCEntries() throws XMLException, CipherException, SAXException, IOException, RepositoryException {
		throw new DeprecatedServiceException("JDBC connections no longer available on AI Hub");
	}

	/**
	 * Connects to the given {@code URL} and setup the connection with default values from
	 * {@link WebServiceTools}.
	 */
	static HttpURLConnection accessUrl(SolreVexServerConfiguration config,
									   String service, boolean authenticate) throws IOException, RepositoryException {
		final URL xmlURL = new URL(config.getBaseUrl(), service);
		URLConnection connection = xmlURL.openConnection();
		WebServiceTools.setURLConnectionDefaults(connection);
		WebServiceTools.declareAsAPIRequest(connection);
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
			if (authenticate) {
				setAuthentication(httpURLConnection, config);
			}
			return httpURLConnection;
		}
		// Any non-HTTP connection, such as one for a file URL, ends here.
		throw new RepositoryConnectionFailedException("Connection to " + config.getBaseUrl() + " could not be established");
	}

	public ResponseContainer getGlobalSearchItemDetails(String query) throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("Global Search Item Details");
	}

	public ResponseContainer getGlobalSearchItemSummary(String query) throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("Global Search Item Summary");
	}

	@Override
	public JwtClaim getJwtClaim() throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("JWT Claim");

	}

	@Override
	public String getJwtToken() throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("JWT Token");
	}

	public void checkPasswordOnce() throws IOException, RepositoryException {
		checkPasswordOnce(configuration);
	}

	@Override
	public RemoteVaultEntry[] loadVaultInfo(String repoLocation) throws RepositoryException {
		throw new NotYetSupportedServiceException("Load Vault Information");

	}

	/**
	 * Loads an response container from the endpoint specified by the given path and content type.
	 *
	 * @param path
	 * 		the path to read from
	 * @param streamType
	 * 		content type
	 * @param chunked
	 * 		whether the connection should be open chunked
	 * @return the response container from the endpoint specified by path and content type
	 * @throws RepositoryException
	 * 		if reading fails
	 * @throws IOException
	 * 		if the hub sent an unreadable error message
	 */
	public ResponseContainer loadRepositoryEntry(final String path, final EntryStreamType streamType, boolean chunked) throws RepositoryException, IOException {
		Map<String, String> queryParams = null;
		if (chunked) {
			queryParams = Collections.singletonMap(CHUNKED_QUERY_PARAM, Boolean.TRUE.toString());
		}
		HttpURLConnection conn = getResourceHTTPConnection(path, streamType, true, queryParams);
		try {
			// Building the container can fail with IOException. The status is then fetched only
			// for the message, and -1 with a placeholder text is kept if that fails as well.
			return new ResponseContainer(conn, chunked);
		} catch (IOException e) {
			int responseCode = -1;
			String responseMessage = "no message available";
			try {
				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();
			} catch (IOException iioe) {
				// keep the default code and message
				LogService.getRoot().log(Level.WARNING, "Failure in AI Hub connection", iioe);
			}
			WebServiceTools.logDetails(conn);
			throw new RepositoryException("Cannot download object: " + responseCode + ": " + responseMessage, e);
		}
	}

	/**
	 * Loads the history container (not chunked) from the endpoint specified by the given path and
	 * content type.
	 *
	 * @param path
	 * 		the path to read from
	 * @return the response container from the endpoint specified by the path
	 * @throws RepositoryException
	 * 		if reading fails
	 * @throws IOException
	 * 		if the hub sent an unreadable error message
	 */
	public ResponseContainer loadRepositoryEntryHistory(final String path) throws RepositoryException, IOException {
		HttpURLConnection connection = getHTTPConnection(API_REST_RESOURCES + path, "?format=history", true);

		try {
			// The connection is disconnected once the container exists.
			return containerizeAndClose(connection);
		} catch (IOException e) {
			int responseCode = -1;
			String responseMessage = "none";
			try {
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
			} catch (Exception e1) {
				// Here a failure to read the status replaces the original download error.
				throw new RepositoryException("Cannot read connection", e1);
			}
			WebServiceTools.logDetails(connection);
			throw new RepositoryException("Cannot download object: " + responseCode + ": " + responseMessage, e);
		}
	}

	/**
	 * Opens the connection to the endpoint specified by the given path and content type and
	 * delivers the response container so it can be written to.
	 *
	 * @param path
	 * 		the path to write to
	 * @param streamType
	 * 		content type
	 * @param mimeType
	 * 		the {@code ContentType#getContentTypeString()}
	 * @param writeChunked
	 * 		whether writing to the endpoint should be done with chunks
	 * @return the response container ready for writing to
	 * @throws IOException
	 * 		if updating the connection fails
	 * @throws RepositoryException
	 * 		if reading fails
	 */
	public ResponseContainer openEntryOutputstream(final String path, final EntryStreamType streamType, final String mimeType, boolean writeChunked) throws IOException,
			RepositoryException {
		HttpURLConnection conn = getResourceHTTPConnection(path, streamType, true, null);
		// Defaults are applied again with the caller's chunking flag. This must happen before
		// anything connects, since request settings cannot change after that.
		WebServiceTools.setURLConnectionDefaults(conn, writeChunked);
		WebServiceTools.declareAsAPIRequest(conn);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestProperty(CONTENT_TYPE, mimeType);
		return new ResponseContainer(conn, false);
	}

	public void checkConnectionAvailable(String location) throws IOException, RepositoryException {
		throw new NotYetSupportedServiceException("Check Connection Available");
	}

	public boolean supportsSSOAuthentication() {
		// No data is loaded here. Without instance data the answer is false, and only the exact
		// value "KC" counts.
		if (instanceData == null) {
			return false;
		}
		return "KC".equals(instanceData.getUserOrigin());
	}

	public boolean canDifferentiateAuthentication() {
		try {
			// The null check comes first so that getServerVersion cannot trigger a network load
			// here. Any load failure counts as false.
			return instanceData != null && getServerVersion().isAtLeast(MIN_AUTH_DIFF_VERSION);
		} catch (IOException | RepositoryException e) {
			return false;
		}
	}

	public List<String> loadConfigurationTypes() throws IOException, RepositoryException, SAXException, ConfigurationException {
		final HttpURLConnection connection = getHTTPConnection(RM_SERVER_CONFIGURATION_URL_PREFIX, true);
		try {
			// A 404 means the server offers no configuration types and yields an empty list. Other
			// error statuses make getInputStream throw IOException.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.config.ConfigurationManager.loading_configuration_types_error", configuration.getAlias());
				return Collections.emptyList();
			}
			Document doc;
			try (InputStream in = connection.getInputStream()) {
				doc = XMLTools.parse(in);
			}
			Element root = doc.getDocumentElement();
			if (!CONFIGURATION_TAG.equals(root.getTagName())) {
				throw new ConfigurationException("XML root tag must be <configuration>");
			}

			List<String> typeIds = new LinkedList<>();
			// Only the first "typeIds" element is read. Each child's text is one id, kept in document
			// order.
			for (final Element elem : XMLTools.getChildElements(root)) {
				if (!"typeIds".equals(elem.getTagName())) {
					continue;
				}
				for (final Element value : XMLTools.getChildElements(elem)) {
					typeIds.add(value.getTextContent());
				}
				break;
			}
			return typeIds;
		} finally {
			connection.disconnect();
		}
	}

	public ResponseContainer loadConfigurationType(final String typeId) throws IOException, RepositoryException {
		final HttpURLConnection connection = getHTTPConnection(RM_SERVER_CONFIGURATION_URL_PREFIX + typeId, true);
		return containerizeAndClose(connection);
	}

	public ResponseContainer storeConfigurationType(final String typeId, final Document xml) throws IOException, RepositoryException, XMLException {
		final HttpURLConnection conn = getHTTPConnection(RM_SERVER_CONFIGURATION_URL_PREFIX + typeId, true);
		// Method and output flag must be set before getOutputStream, which opens the connection.
		conn.setRequestMethod(POST);
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setAllowUserInteraction(false);
		conn.setRequestProperty(CONTENT_TYPE, "application/xml");
		XMLTools.stream(xml, conn.getOutputStream(), StandardCharsets.UTF_8);
		return containerizeAndClose(conn);
	}

	public ResponseContainer loadMetaData(String path, EntryStreamType mdEntryStreamType) throws RepositoryException, IOException {
		HttpURLConnection connection = getResourceHTTPConnection(path, mdEntryStreamType, true, null);
		connection.setRequestMethod(GET);
		return containerizeAndClose(connection);
	}

	public ResponseContainer loadIOObject(String path, EntryStreamType entryStreamType) throws IOException, RepositoryException {
		HttpURLConnection connection = getResourceHTTPConnection(path, entryStreamType, true, null);

		// Unlike the containerizeAndClose callers, this leaves the connection open for the chunked
		// container to read from.
		WebServiceTools.setURLConnectionDefaults(connection);
		WebServiceTools.declareAsAPIRequest(connection);
		connection.setDoInput(true);
		connection.setDoOutput(false);
		connection.setRequestMethod(GET);

		return new ResponseContainer(connection, true);
	}

	public boolean supportsConnections() {
		return false;
	}

	public void storeMetaData(ObjectTransferInformation mdInfo, IOObject ioobject, String location) throws RepositoryException {
		throw new NotYetSupportedServiceException("Store Meta Data");
	}

	/**
	 * Downloads the content of the given URL with authentication into a temp file, if a valid
	 * token is available for it.
	 *
	 * @param url
	 * 		the endpoint's URL
	 * @return the temp file's URL or {@code url} if no valid token is available or an error occurred
	 * @throws RepositoryException
	 * 		if adding auth proof to the connection fails
	 */
	@Deprecated(since = "10.0.0")
	public URL jwtAuth(URL url) throws RepositoryException {
		// test authentication
		if (url != null && isTokenValid(getAuthToken(configuration, url))) {
			try {
				URLConnection connection = url.openConnection();
				WebServiceTools.setURLConnectionDefaults(connection);
				WebServiceTools.declareAsAPIRequest(connection);
				authenticate((HttpURLConnection) connection);
				try (InputStream is = connection.getInputStream();
					 ReadableByteChannel rbc = Channels.newChannel(is)) {
					File temp = TempFileTools.createTempFile("wsdl", "xml").toFile();
					try (FileOutputStream fos = new FileOutputStream(temp)) {
						// A blocking channel is drained to end of stream, so Long.MAX_VALUE just
						// means no size limit.
						fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
					}
					return temp.toURI().toURL();
				}
			} catch (IOException io) {
				// fall back to the original URL
				return url;
			}
		}
		return url;
	}

	public HttpURLConnection accessRestEndpoint(final String api, boolean authenticate) throws RepositoryException, IOException {
		throw new NotYetSupportedServiceException("Cannot handle arbitrary api calls yet");
	}

	@Deprecated(since = "9.5.0")
	public HttpURLConnection unofficialDeprecatedResourceHTTPConnection(String location, EntryStreamType type, final boolean preAuthHeader, Map<String, String> queryParams) throws IOException, RepositoryException {
		return getResourceHTTPConnection(location, type, preAuthHeader, queryParams);
	}

	@Deprecated(since = "9.5.0")
	public HttpURLConnection unofficialDeprecatedHTTPConnection(String pathInfo, String query, final boolean preAuthHeader) throws IOException, RepositoryException {
		return getHTTPConnection(pathInfo, query, preAuthHeader);
	}

	/**
	 * This method returns a HTTP connection for the given path info without query parameters.
	 *
	 * @param pathInfo
	 * 		the additional path info such that it appends the base URL of this server
	 * @param preAuthHeader
	 * 		whether to check authentication and use an auth header instead of a 401 response header
	 * @return the connection for the given path info
	 * @throws IOException
	 * 		if the connection fails to open
	 * @throws RepositoryException
	 * 		if adding authentication fails
	 */
	protected HttpURLConnection getHTTPConnection(String pathInfo, final boolean preAuthHeader) throws IOException, RepositoryException {
		return getHTTPConnection(pathInfo, null, preAuthHeader);
	}

	/**
	 * This method returns a HTTP connection for the given path info with the given query parameters.
	 *
	 * @param pathInfo
	 * 		the additional path info such that it appends the base URL of this server
	 * @param query
	 * 		the query parameters inclusive the {@code ?}
	 * @param preAuthHeader
	 * 		whether to check authentication and use an auth header instead of a 401 response header
	 * @return the connection for the given path info
	 * @throws IOException
	 * 		if the connection fails to open
	 * @throws RepositoryException
	 * 		if adding authentication fails
	 */
	protected HttpURLConnection getHTTPConnection(String pathInfo, String query, final boolean preAuthHeader) throws IOException, RepositoryException {
		if (!pathInfo.startsWith("/")) {
			pathInfo = "/" + pathInfo;
		}
		final URI uri;
		try {
			// Only protocol, host and port of the base URL are used, so any path in the base URL
			// is dropped. A port of -1 (none in the base URL) leaves the port out. This URI
			// constructor quotes illegal path characters, so "/a b" becomes "/a%20b".
			uri = new URI(configuration.getBaseUrl().getProtocol(), null, configuration.getBaseUrl().getHost(),
					configuration.getBaseUrl().getPort(), pathInfo, null, null);
		} catch (URISyntaxException e) {
			throw new IOException("Cannot connect to " + configuration.getBaseUrl() + "/" + pathInfo + ". Location is malformed!", e);
		}

		// The query is appended after encoding. It must already be encoded and start with "?".
		// Null appends nothing.
		final URL url = new URL(uri.toASCIIString() + Objects.toString(query, ""));

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		WebServiceTools.setURLConnectionDefaults(conn);
		WebServiceTools.declareAsAPIRequest(conn);
		conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
		if (preAuthHeader) {
			authenticate(conn);
		}
		return conn;
	}

	/**
	 * This method returns a connection for a resource request.
	 *
	 * @param location
	 * 		the resource location starting with '/' without leading repository information, may
	 *        contain spaces
	 * @param type
	 * 		the requested resource data category
	 * @param preAuthHeader
	 * 		whether to check authentication and use an auth header instead of a 401 response header
	 * @param queryParams
	 * 		the additional query parameters as queries after {@code ?} in {@link URI} format,
	 *        given as
	 *        a map of key - value, may be {@code null}
	 * @return the connection for the given resource location and type
	 * @throws IOException
	 * 		if the connection fails to open
	 * @throws RepositoryException
	 * 		if adding authentication fails
	 */
	protected HttpURLConnection getResourceHTTPConnection(String location, final EntryStreamType type, final boolean preAuthHeader,
														  Map<String, String> queryParams) throws IOException, RepositoryException {
		// Empty segments are skipped, so "//home///x y/" becomes "api/rest/resources/home/x y".
		// Segments are not encoded here; the URI built in getHTTPConnection quotes them.
		String[] split = location.split(String.valueOf('/'));
		StringBuilder encoded = new StringBuilder();
		encoded.append(API_REST_RESOURCES);

		for (String fraction : split) {
			if (!fraction.isEmpty()) {
				encoded.append('/').append(fraction);
			}
		}

		final Map<String, String> finalQueryParams = new HashMap<>();
		if (queryParams != null) {
			finalQueryParams.putAll(queryParams);
		}
		// For metadata types this overrides any "format" passed by the caller.
		if (type == EntryStreamType.METADATA || type == EntryStreamType.CONNECTION_METADATA) {
			finalQueryParams.put("format", "binmeta");
		}

		StringBuilder query = null;
		// HashMap order is unspecified, so parameter order may vary between calls. Keys are
		// appended raw. Values are form-encoded, so a space becomes "+". Example: {chunked=true}
		// with METADATA gives "?chunked=true&format=binmeta" in either order. With no parameters
		// the query is null, not "?".
		for (Map.Entry<String, String> queryParam : finalQueryParams.entrySet()) {
			if (query == null) {
				query = new StringBuilder("?");
			} else {
				query.append("&");
			}
			query.append(queryParam.getKey()).append("=").append(URLEncoder.encode(queryParam.getValue(), StandardCharsets.UTF_8.name()));
		}
		return getHTTPConnection(encoded.toString(), query == null ? null : query.toString(), preAuthHeader);
	}

	protected void authenticate(final HttpURLConnection connection) throws RepositoryException {
		String authToken = getAuthToken(configuration, connection.getURL(), getJwtAuthCheck());
		// A blank token leaves the request without an Authorization header.
		if (StringUtils.isNotBlank(authToken)) {
			connection.setRequestProperty(AUTH, authToken);
		}

	}

	/**
	 * This hook is overridable. authenticate uses it, while the static setAuthentication and
	 * getAuthToken(config, url) always use DEFAULT_JWT_AUTH.
	 */
	protected Predicate<URL> getJwtAuthCheck() {
		return DEFAULT_JWT_AUTH;
	}

	/**
	 * Returns the JWT token for the config of this server client.
	 *
	 * @return the JWT token for the config of this server client
	 * @throws RepositoryException
	 * 		if the token cannot be read
	 */
	protected String getJwtTokenString() throws RepositoryException {
		return getJwtToken(configuration);
	}

	/**
	 * Gets the auth token for the given configuration and URL if the URL's path is an API path
	 * that requires JWT authentication.
	 *
	 * @param configuration
	 * 		the configuration
	 * @param finalUrl
	 * 		the url to use the token for
	 * @return the auth HTTP header or an empty string if not needed, never {@code null}
	 * @throws RepositoryException
	 * 		if getting the token failed
	 * @throws NullPointerException
	 * 		if {@code finalUrl} is {@code null}
	 */
	protected static String getAuthToken(final SolreVexServerConfiguration configuration, final URL finalUrl) throws RepositoryException {
		// This fails fast on a null URL instead of inside the predicate, which calls getPath on
		// it.
		Objects.requireNonNull(finalUrl);
		return getAuthToken(configuration, finalUrl, DEFAULT_JWT_AUTH);
	}

	/**
	 * Gets the auth token for the given configuration and the connection's URL if the URL's path
	 * is an API path that requires JWT authentication and adds it to the given connection.
	 *
	 * @param connection
	 * 		the connection to add the header to
	 * @param configuration
	 * 		the configuration
	 * @throws RepositoryException
	 * 		if getting the token failed
	 * @throws NullPointerException
	 * 		if the connection's URL is {@code null}
	 */
	protected static void setAuthentication(final HttpURLConnection connection, final SolreVexServerConfiguration configuration) throws RepositoryException {
		String authToken = getAuthToken(configuration, connection.getURL());
		if (StringUtils.isNotBlank(authToken)) {
			connection.setRequestProperty(AUTH, authToken);
		}
	}

	/**
	 * Gets the auth token for the given configuration and URL.
	 *
	 * @param configuration
	 * 		the configuration
	 * @param finalUrl
	 * 		the url to use the token for
	 * @param jwtAuthTest
	 * 		checks whether the associated endpoint needs authentication, may be {@code null}
	 * @return the auth HTTP header or an empty string if not needed, never {@code null}
	 * @throws RepositoryException
	 * 		if getting the token failed
	 */
	protected static String getAuthToken(final SolreVexServerConfiguration configuration, final URL finalUrl, final Predicate<URL> jwtAuthTest)
			throws RepositoryException {
		// A null predicate, or a URL the predicate rejects, yields "" without touching the token
		// source, so no login dialog can be triggered for such URLs.
		if (jwtAuthTest != null && jwtAuthTest.test(finalUrl)) {
			String jwtToken = getJwtToken(configuration);
			if (isTokenValid(jwtToken)) {
				return jwtToken;
			}
		}
		return "";
	}

	/**
	 * Adds the current JWT auth to the request.
	 *
	 * @param connection
	 * 		the connection to add auth to
	 * @return {@code true} if a JWT token was used, {@code false} otherwise
	 * @throws RepositoryException
	 * 		if adding auth failed
	 */
	protected static boolean setJWTAuth(final URLConnection connection, final SolreVexServerConfiguration configuration) throws RepositoryException {
		String jwtToken = getJwtToken(configuration);
		// No header is set, and false is returned, when the token is invalid or the connection is
		// null.
		if (isTokenValid(jwtToken) && connection != null) {
			connection.setRequestProperty(AUTH, jwtToken);
			return true;
		}
		return false;
	}

	private static String getJwtToken(final SolreVexServerConfiguration configuration) throws RepositoryException {
		final URL baseUrl = configuration.getBaseUrl();
		final String project = (configuration instanceof SolreVexProjectConfiguration) ? ((SolreVexProjectConfiguration) configuration).getProject()
				: null;
		Supplier<String> tokenProvider = KeyCloakWallet.getTokenProviderForProject(configuration);
		// In the UI, a missing provider or an invalid token opens the Keycloak login first, and
		// the provider is fetched again afterwards. If there is still none, the result is "" and
		// the system property is not consulted. Outside the UI no dialog is shown.
		if (SolreVex.getExecutionMode() == SolreVex.ExecutionMode.UI && (tokenProvider == null || !isTokenValid(makeBearer(tokenProvider.get())))) {
			KeycloakAuthenticationDialog.loginToKeycloak(baseUrl, project, null);
			tokenProvider = KeyCloakWallet.getTokenProviderForProject(configuration);
			if (tokenProvider == null) {
				return "";
			}
		}
		if (tokenProvider != null) {
			return makeBearer(tokenProvider.get());
		} else {
			// This fallback is reached only when no provider exists outside the UI. The default ""
			// keeps makeBearer from getting null and yields "", which isTokenValid rejects.
			final String property = System.getProperty(JWT_AUTH_TOKEN, "");
			return makeBearer( property);
		}
	}

	private static String makeBearer(final String jwt) {
		// Only a bare, non-empty token gets the "Bearer " prefix: "abc" becomes "Bearer abc",
		// "Bearer abc" is kept as is, and "" stays "" so isTokenValid rejects it. The argument
		// must not be null.
		return !jwt.startsWith(BEARER) && !jwt.isEmpty() ? BEARER + jwt : jwt;
	}

	/**
	 * Check if a token is valid or not.
	 *
	 * @param token
	 * 		to check
	 * @return true if it is valid
	 */
	protected static boolean isTokenValid(final String token) {
		// A token passes if it starts with "Basic ", whatever its length, or if it is longer than
		// JWT_MIN_LENGTH. "Bearer " plus 53 characters is exactly 60 and fails; one more character
		// passes. Null and "" always fail.
		return token != null && (token.startsWith(BASIC) || token.length() > JWT_MIN_LENGTH);
	}

	/**
	 * Loads the instance data of {@code configuration} to determine if the server is compatible and
	 * allows access with the current license.
	 * <p>
	 * Informs the usage statistics about the connection attempt on success.
	 *
	 * @param configuration
	 * 		the configuration to use
	 * @param localProductEdition
	 * 		the local product edition to compare the server's version against, a {@link String}
	 *        value of
	 *        a specific edition or {@code null} to not perform such a check and also skip usage
	 *        statistics reports
	 * @throws IOException
	 * 		if the connection to the server fails
	 * @throws RepositoryException
	 * 		if the repository is not compatible with this client, is not licensed or the given paid
	 * 		{@code localProductEdition} does not match the server edition
	 */
	public static void checkInstanceAccess(final SolreVexServerConfiguration configuration, String localProductEdition) throws IOException, RepositoryException {
		final InstanceData instanceData = loadInstanceData(configuration);
		checkInstanceAccessInternal(instanceData, configuration, localProductEdition);
	}

	/**
	 * No longer supported, always throws.
	 *
	 * @param configuration
	 * 		to be checked
	 * @deprecated No longer supported, AI Hub and AI Studio are using Keycloak.
	 * @throws DeprecatedServiceException
	 *             always
	 */
	@Deprecated(since = "10.0.0")
	public static void checkPasswordOnce(final SolreVexServerConfiguration configuration) throws IOException, RepositoryException {
		throw new DeprecatedServiceException("Basic Auth and SOAP are no longer supported by AI Hub");
	}

	public void storeIOObject(final String location, final ObjectTransferInformation objectInfo, final IOObject ioobject)
			throws RepositoryException {
		HttpURLConnection conn;
		try {
			// Uploads always ask for chunked transfer, both as a query parameter and in the
			// connection defaults.
			Map<String, String> queryParams = Collections.singletonMap(CHUNKED_QUERY_PARAM, Boolean.TRUE.toString());
			conn = getResourceHTTPConnection(location, objectInfo.getStreamType(), true, queryParams);
		} catch (IOException e1) {
			throw new RepositoryException(I18N.getErrorMessage(ERR_MSG_REPOSITORY_CANNOT_STORE_OBJECT, location, e1), e1);
		}
		try {
			WebServiceTools.setURLConnectionDefaults(conn, true);
			WebServiceTools.declareAsAPIRequest(conn);

			// Headers and method must be set before writeObjectToStream opens the output stream.
			// After the connection is established they can no longer be changed.
			conn.setRequestProperty(CONTENT_TYPE, objectInfo.getContentType().getContentTypeString());
			conn.setRequestProperty(IOOBJECT_CLASS, objectInfo.getIoobjectClassNameProvider().apply(ioobject));
			conn.setRequestMethod(POST);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			writeObjectToStream(objectInfo, ioobject, conn);

			// Any status outside 200 to 299 is an error. The error body is preferred over the
			// status message.
			if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) {
				InputStream errorStream = conn.getErrorStream();
				String response = errorStream != null ? IOUtils.toString(errorStream, StandardCharsets.UTF_8)
						: conn.getResponseMessage();
				WebServiceTools.logDetails(conn);
				throw new RepositoryException("Cannot upload object: " + conn.getResponseCode() + ": " + response);
			}

			// connected, so read and log the answer
			logInput(conn.getInputStream());

		} catch (IOException e) {
			// Reading the status can fail again once the connection broke. In that case the
			// message falls back to the original exception.
			try {
				throw new RepositoryException(I18N.getErrorMessage(ERR_MSG_REPOSITORY_CANNOT_STORE_OBJECT, location,
						conn.getResponseCode() + ": " + conn.getResponseMessage()), e);
			} catch (IOException e1) {
				throw new RepositoryException(I18N.getErrorMessage(ERR_MSG_REPOSITORY_CANNOT_STORE_OBJECT, location, e), e);
			}
		}
	}

	/**
	 * Writes the given io object to the http connection.
	 *
	 * @param objectInfo
	 * 		the object information
	 * @param ioobject
	 * 		the io object
	 * @param connection
	 * 		the http connection
	 * @throws IOException
	 * 		if writing the object fails
	 * @throws RepositoryException
	 * 		if writing the object fails within a {@link RemoteStoringException}
	 */
	protected void writeObjectToStream(final ObjectTransferInformation objectInfo, final IOObject ioobject, final HttpURLConnection connection)
			throws IOException, RepositoryException {
		// Closing the stream in try-with-resources finishes the request body before the caller
		// reads the status.
		try (OutputStream out = connection.getOutputStream()) {
			objectInfo.getWriter().transfer(out, ioobject);
		} catch (RemoteStoringException e) {
			WebServiceTools.logDetails(connection);
			// Reading the status here may itself throw IOException, which then replaces the
			// RemoteStoringException.
			throw new RepositoryException("Cannot upload object: " + connection.getResponseCode() + ": " + connection.getResponseMessage(), e);
		}
	}

	/**
	 * Checks the access on the server rapid miner repository.
	 *
	 * @param instanceData
	 * 		the data of the AI Hub instance
	 * @param configuration
	 * 		the AI Hub connection configuration
	 * @param localProductEdition
	 * 		the local product edition to compare the server's version against, or {@code null} to
	 *        not
	 *        perform such a check
	 * @throws RepositoryException
	 * 		if the client cannot access the server
	 */
	protected static void checkInstanceAccessInternal(final InstanceData instanceData, final SolreVexServerConfiguration configuration,
													  final String localProductEdition) throws RepositoryException {
		checkInstanceAccessInternal(instanceData, configuration.getAlias(), configuration.getBaseUrl(), localProductEdition);
	}

	/**
	 * Checks the access on the server rapid miner repository.
	 *
	 * @param instanceData
	 * 		the data of the AI Hub instance
	 * @param name
	 * 		the name of the repository
	 * @param baseUrl
	 * 		the base URL of the instance
	 * @param localProductEdition
	 * 		the local product edition to compare the server's version against, or {@code null} to
	 *        not
	 *        perform such a check
	 * @throws RepositoryConnectionFailedException
	 * 		if the client cannot access the server
	 */
	protected static void checkInstanceAccessInternal(final InstanceData instanceData, final String name, final URL baseUrl,
													  final String localProductEdition) throws RepositoryConnectionFailedException {
		String typeProject = "versioned_repository";
		// connection track
		switch (instanceData.getResponseCode()) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				ActionStatisticsCollector.getInstance().log(typeProject, "connection_error", ClientUtil.createServerUUID(baseUrl.toString()) + "|authentication_error");
				throw new RepositoryConnectionFailedException(I18N.getMessage(I18N.getErrorBundle(), "repository.error.check_connection.authentication_error"));
			case HttpURLConnection.HTTP_FORBIDDEN:
				ActionStatisticsCollector.getInstance().log(typeProject, "connection_error", ClientUtil.createServerUUID(baseUrl.toString()) + "|server_no_license");
				throw new RepositoryConnectionFailedException(I18N.getErrorMessage("repository.error.server_no_license", name, baseUrl));
			case HttpURLConnection.HTTP_NOT_FOUND:
				ActionStatisticsCollector.getInstance().log(typeProject, "connection_error",
						ClientUtil.createServerUUID(baseUrl.toString()) + "|" + SERVER_VERSION_TOO_OLD);
				throw new RepositoryConnectionFailedException(I18N.getErrorMessage(SERVER_VERSION_TOO_OLD, name, MIN_VERSION_CONNECT));
			default:
				// make sure the server is properly initialized
				if (!instanceData.isFullyInitialized()) {
					ActionStatisticsCollector.getInstance().log(typeProject, "connection_error", ClientUtil.createServerUUID(baseUrl.toString()) + "|server_not_initialized");
					throw new RepositoryConnectionFailedException(I18N.getErrorMessage("repository.error.server_not_initialized", name, baseUrl.toString()));
				}

				// A missing server version counts as too old.
				if (instanceData.getServerVersion() == null || !instanceData.getServerVersion().isAtLeast(MIN_SERVER_VERSION)) {
					ActionStatisticsCollector.getInstance().log(typeProject, "connection_error",
							ClientUtil.createServerUUID(baseUrl.toString()) + "|" + SERVER_VERSION_TOO_OLD);
					throw new RepositoryConnectionFailedException(I18N.getErrorMessage(SERVER_VERSION_TOO_OLD, name, MIN_VERSION_CONNECT));
				}

				if (!instanceData.getServerCoreVersion().isAtLeast(MIN_SERVER_VERSION)) {
					ActionStatisticsCollector.getInstance().log(typeProject, "connection_error", ClientUtil.createServerUUID(baseUrl.toString()) + "|server_core_too_old");
					throw new RepositoryConnectionFailedException(I18N.getErrorMessage("repository.error.server_core_too_old", name,
							MIN_SERVER_VERSION.getShortVersion(), instanceData.getServerCoreVersion().getShortVersion(), baseUrl));
				}
				// A null edition skips both the edition check and the "connected" statistics.
				if (localProductEdition != null) {
					// a free local edition cannot connect to a paid server
					if (LicenseTools.isLicenseFree(localProductEdition) && ClientUtil.isPaidServer(instanceData.getProductEdition())) {
						String product = ProductConstraintManager.INSTANCE.getActiveLicense().getProductId();
						ActionStatisticsCollector.getInstance().log(typeProject, "connection_error", ClientUtil.createServerUUID(baseUrl.toString()) + "|server_edition_incompatible");
						throw new RepositoryConnectionFailedException(
								I18N.getErrorMessage("repository.error.server_edition_incompatible", baseUrl,
										I18N.getGUIMessage("gui.license." + product + "." + localProductEdition + ".label"),
										I18N.getGUIMessage("gui.license." + product + "." + instanceData.getProductEdition() + ".label")));

					}

					// track version of product registering and the kind of server
					StringBuilder arg = new StringBuilder();
					arg.append(ClientUtil.createServerUUID(baseUrl.toString())).append("|");
					arg.append(instanceData.getServerVersion()).append("|");
					arg.append(instanceData.getProductEdition());
					ActionStatisticsCollector.getInstance().log(typeProject, "connected", arg.toString());
				}
		}
	}

	/**
	 * Creates the instance data of the given configuration.
	 *
	 * @param configuration
	 * 		the configuration to load the data for
	 * @return the loaded instance data
	 */
	protected static InstanceData loadInstanceData(final SolreVexServerConfiguration configuration) throws IOException, RepositoryException {
		// The instance endpoint is queried without authentication. 404 and 401 return an otherwise
		// empty InstanceData carrying only that code, and no body is read.
		HttpURLConnection conn = null;
		try {
			conn = accessUrl(configuration, API_REST_INSTANCE, false);
			conn.setRequestMethod(GET);
			conn.setRequestProperty(CONTENT_TYPE, "text/json");
			conn.setDoOutput(true);
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				InstanceData instanceData = new InstanceData();
				instanceData.setResponseCode(responseCode);
				return instanceData;
			}

			InstanceData instanceData = new InstanceData();
			// For other statuses of 400 or more, getInputStream throws. That is caught below, like
			// a parse failure, and the result is recorded as 400.
			try (InputStream in = conn.getInputStream()) {
				instanceData = INSTANCE_DATA_READER.readValue(in);
				instanceData.setResponseCode(responseCode);
			} catch (IOException ioe) {
				LogService.getRoot().log(Level.WARNING, "Loading instance data failed", ioe);
				// If readValue threw, the assignment never happened, so the freshly created
				// defaults are returned with code 400.
				instanceData.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
			}
			return instanceData;

		} finally {
			// Disconnect runs on every path, including early returns and exceptions.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static AuthInfoResponse loadAuthInfo(final SolreVexServerConfiguration configuration) throws IOException, RepositoryException {
		HttpURLConnection conn = null;
		try {
			conn = accessUrl(configuration, API_AUTH_INFO, false);
			conn.setRequestMethod(GET);
			conn.setRequestProperty(CONTENT_TYPE, "text/json");
			conn.setDoOutput(true);
			int responseCode = conn.getResponseCode();
			AuthInfoResponse authInfo = new AuthInfoResponse();
			// Unlike loadInstanceData, only 404 short-circuits. A 401 or other error status makes
			// getInputStream throw, so it is recorded as 400.
			if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				authInfo.setResponseCode(responseCode);
				return authInfo;
			}

			try (InputStream in = conn.getInputStream()) {
				authInfo = AUTH_INFO_READER.readValue(in);
				authInfo.setResponseCode(responseCode);
			} catch (IOException ioe) {
				LogService.getRoot().log(Level.WARNING, "Loading instance data failed", ioe);
				authInfo.setResponseCode(HttpURLConnection.HTTP_BAD_REQUEST);
			}
			return authInfo;

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Creates the instance data of the given configuration.
	 *
	 * @param configuration
	 * 		the configuration to load the data for
	 * @param authenticate
	 * 		unused
	 * @param fallback
	 * 		unused
	 * @return the loaded instance data
	 * @deprecated use {@link #loadInstanceData(SolreVexServerConfiguration)}
	 */
	@Deprecated(since = "10.0.0")
	public static InstanceData loadInstanceData(final SolreVexServerConfiguration configuration,
												final boolean authenticate, final boolean fallback)
			throws IOException, RepositoryException {
		return loadInstanceData(configuration);
	}

	/**
	 * Creates a response container from the given connection and closes the connection.
	 *
	 * @param connection
	 * 		the connection to capture
	 * @return the response container
	 * @throws IOException
	 * 		if creating the response container fails
	 */
	static ResponseContainer containerizeAndClose(final HttpURLConnection connection) throws IOException {
		// The container is built before disconnecting, so whatever it takes from the connection is
		// captured first.
		ResponseContainer response = new ResponseContainer(connection, false);
		connection.disconnect();
		return response;
	}

	protected static void logInput(InputStream inputStream) {
		// This uses the platform default charset and reads until end of stream. Failures are
		// logged at FINE and never thrown.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			LogService.getRoot().log(Level.FINE, "com.solrevex.repository.remote.RemoteIOObjectEntry.begin_reply_server");
			String line;
			while ((line = in.readLine()) != null) {
				LogService.getRoot().fine(line);
			}
			LogService.getRoot().log(Level.FINE, "com.solrevex.repository.remote.RemoteIOObjectEntry.end_reply_server");
		} catch (IOException e) {
			LogService.getRoot().log(Level.FINE, e, () -> "Failed to log input: " + e.getMessage());
		}
	}

}

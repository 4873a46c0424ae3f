/*
 * Acts as the root folder of a remote repository reached over REST, opening HTTP connections under
 * a fixed API path on the base URL's protocol, host and port, and handing out connection and
 * repository events. Every request is built by getResourceHTTPConnection or
 * getGlobalSearchConnection, which both end in getHTTPConnection, where headers and authentication
 * are added. The Authorization header gets a bearer token read from a system property when one is
 * long enough, otherwise basic credentials from setCredentials, and nothing at all for anonymous
 * access. connect first probes the root with a HEAD request, then refreshes, and only then
 * notifies connection listeners.
 */
package com.solrevex.extension.remote.repository.rest;

import com.solrevex.repository.ConnectionListener;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryListener;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.repository.internal.remote.RESTRepository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.WebServiceTools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Root implementation of the REST repository. Handles such tasks as:
 *
 * <ul>
 *     <li>Add and removing connection listeners</li>
 *     <li>Add, fires and removing repository listeners</li>
 *     <li>Indicates the folder that it is of type RESTRepository.</li>
 *     <li>Connecting to the repository</li>
 * </ul>
 */
public class DefaultRESTRepository extends DefaultRESTFolder implements RESTRepository {

	/**
	 * System property holding the bearer token; it is read on every request, so changing it
	 * affects later connections without rebuilding this object.
	 */
	private static final String JWT_AUTH_TOKEN = "com.solrevex.auth.jwt.token";

	private static final String AUTH = "Authorization";
	private static final String BEARER = "Bearer ";
	/**
	 * A token is used only when longer than this, so 61 characters or more; an unset property
	 * yields "" and falls back to basic auth.
	 */
	private static final int JWT_MIN_LENGTH = 60;


	/**
	 * Copy-on-write lists let listeners be added or removed while events are being delivered.
	 */
	private List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
	private List<RepositoryListener> repositoryListeners = new CopyOnWriteArrayList<>();

	private final URL baseUrl;
	private final String prefix;
	private String username;
	private char[] password;
	private boolean isAnonymousAccess;

	public DefaultRESTRepository(String name, URL baseUrl) {
		this(name, baseUrl, null, false);
	}

	/**
	 * The prefix is trimmed and a blank one becomes null, so "  team " is stored as "team" while
	 * "" and "   " both mean no prefix.
	 */
	public DefaultRESTRepository(String name, URL baseUrl, String prefix, boolean isAnonymousAccess) {
		super(null, null, name);
		if (baseUrl == null){
			throw new IllegalArgumentException("Base URL must not be null");
		}
		this.baseUrl = baseUrl;
		this.isAnonymousAccess = isAnonymousAccess;

		if (prefix != null) {
			prefix = prefix.trim();
			if (prefix.isEmpty()) {
				prefix = null;
			}
		}
		this.prefix = prefix;
	}

	@Override
	protected DefaultRESTRepository getRepository() {
		return this;
	}

	@Override
	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	@Override
	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	@Override
	public boolean isConnected() {
		// Connection state is simply the folder's loaded state, so it follows the last successful
		// refresh.
		return isLoaded();
	}

	@Override
	public void addRepositoryListener(RepositoryListener l) {
		repositoryListeners.add(l);
	}

	@Override
	public void removeRepositoryListener(RepositoryListener l) {
		repositoryListeners.remove(l);
	}

	@Override
	public String getState() {
		// Yields "connected" or "disconnected".
		return (isConnected() ? "" : "dis") + "connected";
	}

	@Override
	public String getIconName() {
		return I18N.getMessage(I18N.getGUIBundle(), "gui.repository.remote.icon");
	}

	@Override
	public Element createXML(Document doc) {
		return null;
	}

	@Override
	public boolean shouldSave() {
		return false;
	}

	@Override
	public void postInstall() {

	}

	@Override
	public void preRemove() {

	}

	@Override
	public boolean isConfigurable() {
		return false;
	}

	@Override
	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}

	@Override
	public String getEncryptionContext() {
		return null;
	}

	@Override
	protected boolean update() {
		// A RepositoryException from refresh is turned into false so connect can report failure
		// without throwing.
		try {
			refresh();
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	/**
	 * Sets the credentials to be used.
	 *
	 * @param username the authentication user
	 * @param password the authentication password
	 *
	 */
	public void setCredentials(String username, char[] password){
		this.username = username;
		// An empty password array is stored as null, which makes getHTTPConnection skip basic
		// auth.
		if (password == null || password.length == 0) {
			this.password = null;
		} else {
			this.password =  password;
		}
	}

	@Override
	public boolean connect() {
		// Order matters: an unreachable server returns before any refresh, and listeners hear
		// about the connection only after refresh succeeded.
		if (!isReachable()){
			return false;
		}
		if (!update()) {
			return false;
		}
		for (ConnectionListener listener : new ArrayList<>(connectionListeners)) {
			listener.connectionEstablished(this);
		}
		return true;
	}

	public boolean isReachable(){
		try {
			// Any IOException or a status other than 200 counts as unreachable.
			HttpURLConnection connection = getResourceHTTPConnection(getPath(), null);
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e){

		}
		return false;
	}

	public HttpURLConnection getGlobalSearchConnection(String gsPathInfo, String subfolder) throws IOException {
		String encodedPrefix = "";
		if (prefix != null) {
			encodedPrefix = URLEncoder.encode(prefix, StandardCharsets.UTF_8.name());
		}

		// The subfolder is appended unencoded after the encoded prefix: prefix "my team" and
		// subfolder "/x" give "?subfolder=my+team/x".
		return getHTTPConnection(gsPathInfo, "?subfolder=" + encodedPrefix + subfolder);
	}

	public String getPrefix(){
		return prefix;
	}

	/**
	 * Fires <i>entryChanged()</i> to any registered listener, passing the given entry as an argument.
	 */
	protected void fireEntryChanged(Entry entry) {
		for (RepositoryListener l : new ArrayList<>(repositoryListeners)) {
			l.entryChanged(entry);
		}
	}

	/**
	 * Fires <i>folderRefreshed()</i> to any registered listener, passing the given folder as an argument.
	 */
	protected void fireRefreshed(Folder folder) {
		for (RepositoryListener l : new ArrayList<>(repositoryListeners)) {
			l.folderRefreshed(folder);
		}
	}

	protected HttpURLConnection getResourceHTTPConnection(String location, String format) throws IOException {
		if (prefix != null) {
			// Segments are split on "/" and empty ones dropped: prefix "p" and location "/a//b"
			// become "p//a//b" and then "api/rest/resources/p/a/b/", with "public/" inserted
			// before "resources/" for anonymous access.
			location = prefix + "/" + location;
		}
		String[] split = location.split("/");
		StringBuilder encoded = new StringBuilder();
		encoded.append("api/rest/"+ (isAnonymousAccess ? "public/" :"") +"resources/");
		for (String fraction : split) {
			if (!fraction.isEmpty()) {
				encoded.append(fraction);
				encoded.append('/');
			}
		}

		String query = null;
		if (format != null) {
			// The query is encoded here because getHTTPConnection appends it verbatim after URI
			// quoting.
			query = "?format=" + URLEncoder.encode(format, StandardCharsets.UTF_8.name());
		}

		return getHTTPConnection(encoded.toString(), query);
	}


	private HttpURLConnection getHTTPConnection(String pathInfo, String query) throws IOException {
		// A URI with a host requires a path starting with "/", otherwise construction fails with
		// URISyntaxException.
		pathInfo = "/" + pathInfo;


		URI uri;
		try {
			// Only protocol, host and port of the base URL are kept, so any path it had is not
			// part of the request; this constructor quotes illegal path characters, e.g. a space
			// becomes %20.
			uri = new URI(baseUrl.getProtocol(), null, baseUrl.getHost(), baseUrl.getPort(), pathInfo, null, null);
		} catch (URISyntaxException e) {
			throw new IOException("Cannot connect to " + baseUrl + "/" + pathInfo + ". Location is malformed!", e);
		}

		URL url;
		if (query != null) {
			// The query is appended after toASCIIString so it is not quoted a second time.
			url = new URL(uri.toASCIIString() + query);
		} else {
			url = new URL(uri.toASCIIString());
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		WebServiceTools.setURLConnectionDefaults(conn);
		WebServiceTools.declareAsAPIRequest(conn);
		conn.setRequestProperty("Accept-Charset", "UTF-8");

		// A usable bearer token takes precedence; basic auth is sent only without one and with
		// both username and password set.
		boolean isJWTAuth = false;
		if (!isAnonymousAccess) {
			isJWTAuth = setJWTAuth(conn);
			if (!isJWTAuth && username != null && password != null) {
				String userpass = username + ":" + new String(password);
				// Basic credentials are "username:password" encoded as UTF-8 and then Base64.
				String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes(StandardCharsets.UTF_8));
				conn.setRequestProperty(AUTH, basicAuth);
			}

		}

		return conn;
	}

	private static boolean setJWTAuth(URLConnection connection) {
		// The token is read from the system property twice, once for the length check and once for
		// the header.
		if (getJwtToken().length() > JWT_MIN_LENGTH && connection != null) {
			connection.setRequestProperty(AUTH, BEARER + getJwtToken());
			return true;
		}
		return false;
	}

	private static String getJwtToken() {
		return System.getProperty(JWT_AUTH_TOKEN, "");
	}

}

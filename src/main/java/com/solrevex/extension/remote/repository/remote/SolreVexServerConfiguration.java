package com.solrevex.extension.remote.repository.remote;

import com.solrevex.extension.remote.keycloak.ProjectUrlInfo;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Holds all information necessary to connect to a SolreVex Server instance
 *
 */
public class SolreVexServerConfiguration {

	/**
	 * Mutable holder. With the default constructor every field starts as null.
	 */
	private URL baseUrl;

	private URL frontendUrl;
	public static final int DEFAULT_FRONTEND_PORT = 8082;
	private String alias;
	private String username;
    /**
     * volatile so a password that one thread replaces or clears is visible to readers on other
     * threads.
     */
    private volatile char[] password;

	private String authenticationType;

    /**
     * Default constructor.
     */
    public SolreVexServerConfiguration() {

    }

    /**
     *
     * @param baseUrl the backend baseUrl
     * @param alias an alias for the repository
     * @param username
     * @param password
     */
    public SolreVexServerConfiguration(URL baseUrl, String alias, String username, char[] password) {
		this(baseUrl, alias, username, password, null);
	}




	/**
	 * Creates a configuration with a distinct frontend URL
	 *
	 * @param baseUrl
	 * 		the base URL of the repository
	 * @param alias
	 * @param frontendUrl
	 * 		the frontend URL to edit via the gui
	 */
	public SolreVexServerConfiguration(URL baseUrl, String alias, String username, char[] password, URL frontendUrl) {
		this.baseUrl = baseUrl;
		this.alias = alias;
		this.username = username;
		// The array is stored as given, not copied, so later changes by the caller show up here.
		this.password = password;
		this.frontendUrl = frontendUrl;

	}

    /**
     * Copy constructor
     * @param other
     */
	SolreVexServerConfiguration(SolreVexServerConfiguration other) {
		baseUrl = other.baseUrl;
		frontendUrl = other.frontendUrl;
		alias = other.alias;
		username = other.username;
        // The copy gets its own password array, so clearing one via setPassword(null) leaves the
        // other's characters intact.
        char[] otherPassword = other.password;
        password = otherPassword != null ? otherPassword.clone() : null;
		authenticationType = other.authenticationType;

	}

	/**
	 * @return the base URL of the RM Server repository
	 */
	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Sets the base URL
	 *
	 * @param baseUrl
	 */
	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return The frontend URL of the RM Server repository, e.g. used to edit the repository entry via the GUI. If none
	 * was set, it is derived from the base URL.
	 */
	public URL getFrontEndUrl() {
		if (frontendUrl != null) {
			return frontendUrl;
		}
		// derive the frontend url from the base url
		return getFrontendUrlFromBaseUrl(baseUrl);
	}

	/**
	 * Sets the frontend URL
	 *
	 * @param frontendUrl
	 */
	public void setFrontendUrl(URL frontendUrl) {
		this.frontendUrl = frontendUrl;
	}

	/**
	 *
	 * @return optionally an alias for the repository
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Sets an alias for the repository
	 *
	 * @param alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 *
	 * @return the username used to connect to the repository
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username to use for connection to the RM Server repository
	 *
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 *
	 * @return the password used to connect to the repository
	 */
	public char[] getPassword() {
		// Returns the stored array itself, so writing into it changes this configuration's
		// password.
		return password;
	}

    /**
     * Sets the password to use for connection to the RM Server repository. If the new password is null, the existing
     * char array is cleared.
     *
     * @param password
     *          new password or null
     */
    public void setPassword(char[] password) {
        // Only a null argument zeroes the old array. A new non-null password just replaces the
        // reference and leaves the old array untouched.
        if (password == null && this.password != null) {
            Arrays.fill(this.password, (char) 0);
        }
        this.password = password;
    }

	/**
	 * @return The authentication type of the remote repository
	 */
	public String getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * Set the authentication type of the repository
	 *
	 * @param authenticationType
	 */
	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * Be aware: Generally, use {@link #getFrontEndUrl()}!
	 *
	 * @return The hidden frontend URL in case is has been set before. Otherwise {@code null}.
	 */
	public URL getFrontEndUrlRaw() {
		return frontendUrl;
	}

	/**
	 * @return a copy of the current configuration
	 */
	public SolreVexServerConfiguration copy() {
		return new SolreVexServerConfiguration(this);
	}

	/**
	 * Tries to calculate the corresponding frontend url for the given {@code baseUrl}
	 *
	 * @param baseUrl
	 * 		the rm url
	 * @return the frontend url, or the given url if none could be computed
	 */
	public static URL getFrontendUrlFromBaseUrl(URL baseUrl) {
		try {
			// A URL without an explicit port is returned unchanged, so only URLs that name a port
			// are rewritten.
			if (baseUrl == null || baseUrl.getPort() == -1) {
				return baseUrl;
			}
			return new URL(baseUrl.getProtocol(), baseUrl.getHost(), DEFAULT_FRONTEND_PORT, baseUrl.getFile());
		} catch (MalformedURLException e) {
			// If the new URL cannot be built, the base URL itself serves as the frontend URL.
			return baseUrl;
		}
	}


	/**
	 * Backwards compatible method to extract a key, a {@link Pair} of {@code <AI Hub url, project>},
	 * from a {@link SolreVexServerConfiguration}.
	 * <p>
	 * Prefer {@link #projectUrlInfoFromConfig(SolreVexServerConfiguration)}.
	 *
	 * @param config
	 * 		the config to create the key for
	 * @return the key build for the configuration
	 */
	@Deprecated(since = "10.0.1")
	public static Pair<String,String> keyFromConfig(SolreVexServerConfiguration config) {
		// Requires both config and its base URL to be non-null.
		String aiHubUrl = ValidationUtilV2.requireNonNull(config, "config").getBaseUrl().toString();
		// A plain server configuration yields a null project.
		String project = config instanceof SolreVexProjectConfiguration ? ((SolreVexProjectConfiguration) config).getProject() : null;
		return new Pair<>(aiHubUrl, project);
	}

	/**
	 * Extracts a {@link ProjectUrlInfo} object from a {@link SolreVexServerConfiguration}.
	 *
	 * @param config
	 * 		the config to create the project info for
	 * @return the project info for the configuration
	 */
	public static ProjectUrlInfo projectUrlInfoFromConfig(SolreVexServerConfiguration config) {
		String aiHubUrl = ValidationUtilV2.requireNonNull(config, "config").getBaseUrl().toString();
		String project = config instanceof SolreVexProjectConfiguration ? ((SolreVexProjectConfiguration) config).getProject() : null;

		return new ProjectUrlInfo(aiHubUrl, project);
	}

	/**
	 * Creates a {@link SolreVexServerConfiguration} out of a {@link Pair} of {@code <AI Hub url, project>}
	 *
	 * @param key
	 * 		the key
	 * @return the server configuration
	 * @throws IllegalArgumentException
	 * 	if the base url is malformed
	 */
	@Deprecated(since = "10.0.1")
	public static SolreVexServerConfiguration configFromKey(Pair<String, String> key) {
		ValidationUtilV2.requireNonNull(key, "key");
		String aiHubUrl = ValidationUtilV2.requireNonNull(key.getFirst(), "key -> baseURl");

		URL baseUrl;
		try {
			baseUrl = new URL(aiHubUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL", e);
		}

		String project = key.getSecond();
		// A null project gives a plain server configuration with empty alias, username and
		// password. Otherwise the project name is also used as the alias.
		if(project == null){
			return new SolreVexServerConfiguration(baseUrl, "", "", new char[0]);
		} else {
			return new SolreVexProjectConfiguration(baseUrl, project, project);
		}
	}

	/**
	 * Creates a {@link SolreVexServerConfiguration} out of a {@link ProjectUrlInfo}.
	 *
	 * @param projectUrlInfo the project info
	 * @return the server configuration
	 * @throws IllegalArgumentException
	 *      if the base url is malformed
	 */
	public static SolreVexServerConfiguration configFromProjectUrlInfo(ProjectUrlInfo projectUrlInfo) {
		ValidationUtilV2.requireNonNull(projectUrlInfo, "projectUrlInfo");
		String aiHubUrl = ValidationUtilV2.requireNonNull(projectUrlInfo.getUrl(), "key -> baseURl");

		URL baseUrl;
		try {
			baseUrl = new URL(aiHubUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL", e);
		}

		String project = projectUrlInfo.getProject();
		// Same mapping as configFromKey: a null project gives a plain server configuration,
		// otherwise the project name doubles as the alias.
		if(project == null){
			return new SolreVexServerConfiguration(baseUrl, "", "", new char[0]);
		} else {
			return new SolreVexProjectConfiguration(baseUrl, project, project);
		}
	}
}

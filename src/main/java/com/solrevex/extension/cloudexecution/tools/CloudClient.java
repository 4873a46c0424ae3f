/*
 * Keeps a single session with the cloud server and builds its requests. login reads the account
 * from the wallet for the configured server address, posts Basic credentials, stores the returned
 * token and then loads the user info. openConnection signs in first when a request needs
 * authentication and adds the token as a Bearer header. The token and the user info are volatile
 * fields shared by every caller, and three notifiers tell observers about connection, user info
 * and broadcast changes.
 */
package com.solrevex.extension.cloudexecution.tools;

import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.repository.entity.UserInfo;
import com.solrevex.gui.security.UserCredential;
import com.solrevex.gui.security.Wallet;
import com.solrevex.tools.AbstractObservable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.nexus.NexusCommunicationException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The session with the cloud server: signs in with the account stored in the wallet (or a given
 * token), opens authenticated requests and keeps the user's information.
 */
public enum CloudClient {

	/**
	 * The only instance, so every caller shares the token and the user info below.
	 */
	INSTANCE;

	/**
	 * The wallet id of the account.
	 */
	public static final String WALLET_ID = "SolreVex.com account";

	private static final String ENCODING = "UTF-8";
	private static final String URI_BASE = "/rmc/rest/";
	/**
	 * Milliseconds, used in open for both connecting and reading, so each step may wait up to 30
	 * s.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Connection observers hear true after sign-in and false after logout or a dropped token. User
	 * info observers hear each new read and null on logout.
	 */
	private final Notifier<Boolean> connection = new Notifier<>();
	private final Notifier<BroadcastMessage> broadcast = new Notifier<>();
	private final Notifier<UserInfo> userInfoChange = new Notifier<>();

	/**
	 * Volatile so a token set or dropped on one thread is seen by the next request on another.
	 * Null means signed out.
	 */
	private volatile String authToken;
	private volatile UserInfo userInfo;

	private static class Notifier<T> extends AbstractObservable<T> {

		void fire(T value) {
			fireUpdate(value);
		}
	}

	public static String getEncoding() {
		return ENCODING;
	}

	public static String getExecuteURI() {
		return URI_BASE + "executes";
	}

	/**
	 * For example getLogURI("42") gives "/rmc/rest/executes/42/log", which open then prefixes with
	 * the server address.
	 */
	public static String getLogURI(String executeId) {
		return getExecuteURI() + "/" + executeId + "/log";
	}

	public static String getExecuteStopURI(String executeId) {
		return getExecuteURI() + "/" + executeId + "/stop";
	}

	/**
	 * Uses the token for the following requests instead of signing in.
	 */
	public void setAuthToken(String token) {
		// An empty token counts as none, so isLoggedIn stays false and login will still sign in
		// with the wallet's account.
		authToken = token == null || token.isEmpty() ? null : token;
	}

	public boolean isLoggedIn() {
		return authToken != null;
	}

	/**
	 * Signs in with the wallet's account for the server, unless a session is open.
	 */
	public void login() throws CloudClientException, NexusCommunicationException {
		// Any token, whether from setAuthToken or an earlier sign-in, skips the whole sign-in,
		// including the user info refresh.
		if (authToken != null) {
			return;
		}
		String server = CloudUtilities.getCloudOrchestrationURL();
		UserCredential credential = Wallet.getInstance().getEntry(WALLET_ID, server);
		if (credential == null) {
			throw new CredentialsInputCancelledException("No credentials for " + server);
		}
		// Basic authentication of "username:password" encoded as UTF-8 Base64; for example "ann"
		// and "pw" give "YW5uOnB3".
		String basic = Base64.getEncoder().encodeToString((credential.getUsername() + ":" + new String(credential.getPassword()))
				.getBytes(StandardCharsets.UTF_8));
		try {
			HttpURLConnection login = open(URI_BASE + "login", "POST");
			login.setRequestProperty("Authorization", "Basic " + basic);
			// Only 200 goes on to read the token. Each refusal throws its own CloudClientException
			// subclass, which the IOException handler below leaves as it is.
			switch (login.getResponseCode()) {
				case 200:
					break;
				case 401:
					throw new CredentialsInvalidException("The server refused the credentials of " + credential.getUsername());
				case 403:
					throw new EULAException("The account has not accepted the terms of use");
				case 409:
					throw new ServerAPILevelIncompatibleException("The server does not support this client");
				default:
					throw new CloudClientException("Sign-in failed: " + login.getResponseCode());
			}
			Map<?, ?> reply = JacksonUtilities.parseJacksonString(read(login), Map.class);
			authToken = (String) reply.get("token");
		} catch (IOException e) {
			throw new NexusCommunicationException("Cannot reach " + server + ": " + e.getMessage(), e);
		}
		// Fired only after the token is stored. updateUserInfo then reuses that token, because the
		// login call inside its openConnection returns at once.
		connection.fire(true);
		updateUserInfo();
	}

	/**
	 * Ends the session and forgets the user's information.
	 */
	public void logout() {
		authToken = null;
		userInfo = null;
		// User info observers hear null before connection observers hear false.
		userInfoChange.fire(null);
		connection.fire(false);
	}

	/**
	 * Drops the token, so the next request signs in again.
	 */
	public void invalidateAuthToken(boolean notify) {
		// Unlike logout, this keeps the user info, so the getters still answer from the last read
		// until updateUserInfo replaces it.
		authToken = null;
		if (notify) {
			connection.fire(false);
		}
	}

	/**
	 * A request to the server path, signed in first where it must be authenticated.
	 */
	public HttpURLConnection openConnection(String uri, String method, boolean doOutput, boolean authenticate)
			throws IOException, CloudClientException {
		if (authenticate) {
			try {
				// Signs in only when no token is held. A communication failure is rethrown as
				// CloudClientException, so callers deal with one checked type besides IOException.
				login();
			} catch (NexusCommunicationException e) {
				throw new CloudClientException(e.getMessage(), e);
			}
		}
		HttpURLConnection request = open(uri, method);
		request.setDoOutput(doOutput);
		if (authenticate && authToken != null) {
			request.setRequestProperty("Authorization", "Bearer " + authToken);
		}
		return request;
	}

	private static HttpURLConnection open(String uri, String method) throws IOException, CloudClientException {
		// The address setting loses any trailing slash, so joining it with a path that starts with
		// a slash leaves a single slash.
		HttpURLConnection request = (HttpURLConnection) new URL(CloudUtilities.getCloudOrchestrationURL() + uri).openConnection();
		request.setRequestMethod(method);
		request.setConnectTimeout(TIMEOUT);
		request.setReadTimeout(TIMEOUT);
		request.setRequestProperty("Accept-Charset", ENCODING);
		return request;
	}

	private static String read(HttpURLConnection request) throws IOException {
		return CloudUtilities.readAllLinesFromInput(new InputStreamReader(request.getInputStream(), ENCODING), false);
	}

	/**
	 * Reads the user's information from the server and tells its observers (and a broadcast message's).
	 */
	public void updateUserInfo() throws CloudClientException {
		try {
			HttpURLConnection request = openConnection(URI_BASE + "userinfo", "GET", false, true);
			// A 401 means the stored token no longer works. It is dropped with notice, so the next
			// authenticated request signs in again.
			if (request.getResponseCode() == 401) {
				invalidateAuthToken(true);
				throw new CredentialsInvalidException("The session has expired");
			}
			userInfo = JacksonUtilities.parseJacksonString(read(request), UserInfo.class);
		} catch (IOException e) {
			throw new CloudClientException("Cannot read the user information: " + e.getMessage(), e);
		}
		userInfoChange.fire(userInfo);
		if (userInfo.getBroadcastMessage() != null) {
			broadcast.fire(new BroadcastMessage(userInfo.getBroadcastMessage()));
		}
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public boolean isUserSubscribedToHardware(Hardware hardware) {
		// Reads the volatile field once, so a concurrent logout cannot null it between the checks.
		UserInfo info = userInfo;
		return info != null && info.getSubscribedHardware() != null && info.getSubscribedHardware().contains(hardware.getName());
	}

	public List<Hardware> getSuggestedHardware() {
		UserInfo info = userInfo;
		// Falls back to an empty immutable list when no usable info has been read.
		return info == null || info.getSuggestedHardware() == null ? List.of() : info.getSuggestedHardware();
	}

	/**
	 * The keys of the operators that may run in the cloud, or null where the server gives none.
	 */
	public List<String> getOperatorWhitelist() {
		UserInfo info = userInfo;
		return info == null ? null : info.getOperatorWhitelist();
	}

	public void addConnectionObserver(Observer<Boolean> observer) {
		connection.addObserver(observer, false);
	}

	public void addBroadcastObserver(Observer<BroadcastMessage> observer) {
		broadcast.addObserver(observer, true);
	}

	public void addUserInfoObserver(Observer<UserInfo> observer) {
		userInfoChange.addObserver(observer, false);
	}

	public void removeUserInfoObserver(Observer<UserInfo> observer) {
		userInfoChange.removeObserver(observer);
	}
}

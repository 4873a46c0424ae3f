/*
 * Connects a local git-backed filesystem repository to a remote AI Hub project. It installs a
 * guarded filesystem repository whose authenticator pulls JWT tokens from a lazily created server
 * client, and keeps a shared status object current for the UI. Outside headless mode, two daemon
 * timers periodically run a local git status and a remote fetch; an atomic flag skips either one
 * while it is already running, and each stops once its error counter reaches the threshold. A
 * fetch refreshes local status, obtains the client, checks the remote project's encryption context
 * and write permission, then records ahead/behind counts. connect resets the counters and restarts
 * the timers, disconnect stops them and notifies listeners, and delete tears everything down
 * before removing files.
 */
package com.solrevex.extension.remote.repository.versioned;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.solrevex.SolreVex;
import com.solrevex.core.io.data.source.DataSourceFactoryRegistry;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.remote.client.ServerClient;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryConfigurationPanel;
import com.solrevex.git.GitStatus;
import com.solrevex.git.TrackingStatus;
import com.solrevex.git.exceptions.GitRemoteBranchMissingException;
import com.solrevex.git.exceptions.InvalidRemoteUrlException;
import com.solrevex.gui.actions.BrowseAction;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.repository.ConnectionListener;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.RepositoryConnectionCancelledException;
import com.solrevex.repository.RepositoryConnectionFailedException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.VersionedRepositoryInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.repository.versioned.VersionedRepositoryStatus;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ListenerTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.Tools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.config.jwt.JwtClaim;
import com.solrevex.tools.encryption.EncryptionProviderRegistry;
import com.solrevex.tools.encryption.EncryptionType;
import com.solrevex.tools.nexus.NexusUtilities;
import com.solrevex.versioning.repository.FileSystemRepository;
import com.solrevex.versioning.repository.GeneralRepository;
import com.solrevex.versioning.repository.RepositoryAuthenticator;
import com.solrevex.versioning.repository.RepositoryFolder;
import com.solrevex.versioning.repository.RepositoryUser;
import com.solrevex.versioning.repository.Versioning;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.Action;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Repository implementation for SolreVex AI Hub projects. Note that {@link FilesystemRepositoryAdapter} already implements much of the specifics, this only adds the remote
 * behavior.
 *
 * The XML representation is created by the {@link VersionedRepositoryFactory factory}.
 *
 */
public class VersionedRepositoryAdapter extends FilesystemRepositoryAdapter implements VersionedServerRepository, ConnectionRepository {

	/**
	 * Matched with endsWith against exception messages in checkEncryptionAndGetInfo; a match is
	 * handled as an authorization failure, which clears the password and stops retries.
	 */
	public static final String AUTHENTICATION_NOT_SUPPORTED_SERVER_MESSAGE = "authentication not supported";
	/**
	 * Parameter key read both when the fetch timer is created and on every tick;
	 * Boolean.parseBoolean means only a case-insensitive "true" enables it, and null disables it.
	 */
	public static final String SOLREVEX_PROJECT_ENABLE_GIT_FETCH = "solrevex.project.enable.git_fetch";
	/**
	 * Same handling as the fetch key, but for the one-second local status timer.
	 */
	public static final String SOLREVEX_PROJECT_ENABLE_GIT_STATUS = "solrevex.project.enable.git_status";

	/**
	 * Compared with endsWith, unlike the two response-code messages below, which are matched with
	 * contains anywhere in the message.
	 */
	private static final String UNAUTHORIZED_SERVER_MESSAGE = "401: Unauthorized";
	private static final String UNAUTHORIZED_RESPONSE_MESSAGE = "HTTP response code: 401";
	private static final String NOT_FOUND_RESPONSE_MESSAGE = "HTTP response code: 404";
	/**
	 * Shared limit for both error counters. A timer tick only runs its operation while the counter
	 * is below 3. Setting a counter straight to this value (cancelled login, 401, 404) stops
	 * further attempts until connect resets it to zero.
	 */
	private static final int FETCH_ERROR_THRESHOLD = 3; // number of errors after which the timers stop trying

	/**
	 * Serializes the project secret to the JSON keyset text that the encryption registry expects.
	 */
	private static final ObjectWriter OBJECT_WRITER = new ObjectMapper().writer();

	/**
	 * Copy-on-write list, so listeners may be added or removed while the fetch progress thread is
	 * iterating over it to notify them.
	 */
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

	private final URL gitUrl;
	private final SolreVexServerConfiguration remoteConfig;
	/**
	 * Volatile because getClient reads it without the lock on its fast path; an instance whose
	 * class is exactly ServerClient counts as a placeholder with no usable connection and is
	 * replaced on the next call.
	 */
	private volatile ServerClient client;
	private final String uid;

	/**
	 * -1 means no timestamp was ever set; the setter ignores negative values, so once set the
	 * field never returns to -1.
	 */
	private long cleanupTimeStamp = -1;
	private final VersionedRepositoryGitStatus versioningStatus;
	private final StatusListener statusListener;

	// locks
	private final Object clientLock = new Object();
	/**
	 * Set with compareAndSet at the start of gitStatus and cleared in its finally block, so
	 * overlapping timer and fetch calls skip instead of running git status twice.
	 */
	private final AtomicBoolean statusInProgress = new AtomicBoolean(false);
	/**
	 * Same single-runner guard for gitFetch, covering both the timer and the manual fetch started
	 * by connect.
	 */
	private final AtomicBoolean fetchInProgress = new AtomicBoolean(false);
	/**
	 * Becomes true in the finally block of every checkEncryptionAndGetInfo call, and only
	 * disconnect clears it. While it is false, timer fetches are skipped and counted as errors,
	 * and timers are killed once a counter hits the threshold.
	 */
	private final AtomicBoolean connectionAttemptMade = new AtomicBoolean(false);

	/**
	 * Consecutive failures of gitStatus; a successful status resets it to 0.
	 */
	private final AtomicInteger statusErrorCounter = new AtomicInteger(0);
	/**
	 * Consecutive fetch failures, also raised by the authenticator and by the encryption check; a
	 * full successful fetch or connect resets it.
	 */
	private final AtomicInteger fetchErrorCounter = new AtomicInteger(0);

	/**
	 * Both timer fields are replaced only by prepareStatusObject and cancelled by killTimers, and
	 * both methods synchronize on this instance.
	 */
	private Timer statusTimer;
	private Timer fetchTimer;
	/**
	 * Set by markForStartup and consumed exactly once by cleanStartup, which logs the project
	 * status after the first fetch attempt ends.
	 */
	private final AtomicBoolean startupMark = new AtomicBoolean();

	/**
	 * Validates the remote configuration and git URL, builds the status object, then installs a
	 * guarded repository whose user carries a token-supplying authenticator. The status object is
	 * created before the repository because the authenticator and timers depend on it.
	 */
	VersionedRepositoryAdapter(String alias,
							   String path,
							   boolean editable,
							   SolreVexServerConfiguration remoteConfig,
							   URL gitUrl,
							   String encryptionContext,
							   String uid, boolean lfsEnabled,
							   boolean lightweight) throws FileNotFoundException, VersioningException {
		super(encryptionContext);

		this.uid = uid;
		ValidationUtilV2.requireNonNull(remoteConfig, "remoteConfig");
		ValidationUtilV2.requireNonNull(gitUrl, "gitUrl");
		this.versioningStatus = new VersionedRepositoryGitStatus(this, lfsEnabled);
		this.gitUrl = gitUrl;
		this.remoteConfig = remoteConfig;

		// The supplier runs whenever a token is needed: it goes through getClient, and returns
		// null when only a placeholder client exists. A cancelled login pushes the fetch counter
		// to the threshold so the timers stop asking.
		RepositoryAuthenticator auth = new RepositoryAuthenticator(
				() -> {
					try {
						BaseServerClient currentClient = getClient(remoteConfig);
						if (currentClient == null) {
							return null;
						}

						return currentClient.getJwtToken();
					} catch (RepositoryConnectionCancelledException e) {
						// the user cancelled the connection, stop retrying
						fetchErrorCounter.set(FETCH_ERROR_THRESHOLD);
						return null;
					} catch (RepositoryException | IOException e) {
						LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(), "com.solrevex.extension.remote.repository.versioned.jwt_failed", alias), e);
						// Any other failure counts as one fetch error, so three failed token
						// requests in a row also stop the fetch timer.
						fetchErrorCounter.incrementAndGet();
						return null;
					}
				});

		// No password is stored on the user object; authentication relies solely on the JWT
		// authenticator.
		RepositoryUser repoUser = new RepositoryUser(remoteConfig.getUsername(), null, Tools.getPreferredTimeZone(), auth);
		// Must be the guarded subclass, since the overridden setRepository throws for any other
		// FileSystemRepository.
		setRepository(new GuardedFileSystemRepository(alias, path, gitUrl, editable, repoUser, lfsEnabled, lightweight));

		// In GUI mode the timers first fire one second after construction; in headless mode no
		// timers are created here.
		if (!SolreVex.getExecutionMode().isHeadless()) {
			prepareStatusObject(1000);
		}

		// Kept in a field so delete can unregister this exact listener instance. A status change
		// re-renders the repository entry; started operations are ignored.
		this.statusListener = new StatusListener() {
			@Override
			public void statusChanged(NewVersionedRepository repo, VersionedRepositoryStatus newStatus) {
				// notify the repository views about the changed status
				fireEntryChanged(VersionedRepositoryAdapter.this);
			}

			@Override
			public void versioningOperationWasStarted(NewVersionedRepository repo, StatusListener.VersioningOperation operation, CompletableFuture<Boolean> future) {
			}
		};
		versioningStatus.addStatusListener(statusListener);
	}

	@Override
	public String getIconName() {
		// The icon depends only on the status object's connected flag, not on whether a token
		// provider is registered, unlike isConnected.
		return I18N.getGUIMessage(versioningStatus.isConnected() ? "gui.repository.versioned_new.icon" : "gui.repository.versioned_new.inactive.icon");
	}

	public String getDescription() {
		// Shows the configured base URL inside the tooltip text.
		return I18N.getGUIMessage("gui.repository.versioned_new.tip", getRMServerConfiguration().getBaseUrl());
	}

	/**
	 * Checks conditions in a fixed order and stops at the first failing one, returning a single
	 * label. Only a connected, not-up-to-date project reaches the counts, e.g. behind 2 with 1
	 * local change and 3 unpushed commits yields the behind label for 2, a comma, then the ahead
	 * label for 4.
	 */
	public String getState() {
		StringBuilder sb = new StringBuilder();
		sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_project.label"));
		sb.append(": ");

		if (!versioningStatus.isEncryptionContextKnown()) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_encryption_unknown.label"));
			return sb.toString();
		}
		if (!versioningStatus.isRemoteOriginExisting()) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_remote_origin_missing.label"));
			return sb.toString();
		}
		if (!versioningStatus.isRemoteTrackingBranchExisting()) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_remote_tracking_branch_missing.label"));
			return sb.toString();
		}
		if (!versioningStatus.isConnected()) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_not_connected.label"));
			return sb.toString();
		}
		if (versioningStatus.isUpToDate()) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_up_to_date.label"));
			return sb.toString();
		}

		// Ahead covers both uncommitted local changes and committed but unpushed commits, which
		// are summed for the label.
		boolean ahead = versioningStatus.getNumberOfLocalChanges() > 0 || versioningStatus.getNumberOfCommitsAhead() > 0;
		boolean behind = versioningStatus.getNumberOfCommitsBehind() > 0;
		if (behind) {
			sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_behind.label", versioningStatus.getNumberOfCommitsBehind()));
			if (ahead) {
				sb.append(", ");
			}
		}
		if (ahead) {
			// Read-only projects replace the ahead count with a read-only label, because their
			// changes cannot be pushed.
			if (!isReadOnly()) {
				sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_ahead.label",
						versioningStatus.getNumberOfLocalChanges() + versioningStatus.getNumberOfCommitsAhead()));
			} else {
				sb.append(I18N.getGUIMessage("gui.repository.versioned_new.state_read_only.label"));
			}
		}

		return sb.toString();
	}

	@Override
	public String getUid() {
		return uid;
	}

	/**
	 * Removes the listener, closes versioning and stops the timers before destroying status and
	 * files, so no tick touches a closing repository. Removal from the manager and usage logging
	 * run in finally, even if deleting the files throws.
	 */
	@Override
	public void delete() {
		versioningStatus.removeStatusListener(statusListener);

		versioning().close();

		// close timer threads
		killTimers();

		// Unregistering the keyset is best effort; a failure is logged and deletion continues.
		if (encryptionContext != null) {
			try {
				EncryptionProviderRegistry.INSTANCE.unregisterKeysetForContext(encryptionContext, EncryptionType.SYMMETRIC);
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, e, () -> String.format("Failed to remove encryption context for deleted repository %s.", getName()));
			}
		}

		SolreVexServerConfiguration rmServerConfig = getRMServerConfiguration();
		// Username and password are cleared together, but only when a password is present.
		if (rmServerConfig.getPassword() != null) {
			rmServerConfig.setUsername(null);
			rmServerConfig.setPassword(null);
		}

		versioningStatus.destroy();

		try {
			// deleteQuietly returns false instead of throwing; in that case the root folder is
			// registered for a later cleanup.
			if (!FileUtils.deleteQuietly(getRoot().toFile())) {
				// could not delete now, register for a later cleanup
				TempFileTools.registerCleanup(getRoot());
				LogService.getRoot().log(Level.WARNING, "Could not delete repository contents from disk at " + getRoot());
			}
		} finally {
			// remove from repository manager and log usage
			RepositoryManager.getInstance(null).removeRepository(this);
			VersionedRepositoryUtils.INSTANCE.logUsageStats(this, "removed");
		}
	}

	/**
	 * Cancelled java.util.Timer objects cannot be rescheduled, so prepareStatusObject always
	 * creates new ones after calling this.
	 */
	private synchronized void killTimers() {
		if (statusTimer != null) {
			statusTimer.cancel();
		}
		if (fetchTimer != null) {
			fetchTimer.cancel();
		}
	}

	public Element createXML(Document doc) {
		// Delegates to the factory, which owns the XML format for this repository type.
		return VersionedRepositoryFactory.toXml(this, doc);
	}

	@Override
	public Collection<Action> getCustomActions() {
		// Adds to the collection returned by the superclass. Read-only projects get no browser
		// actions; either URI may be null when building it fails.
		Collection<Action> actions = super.getCustomActions();
		if (!isReadOnly()) {
			actions.add(new BrowseAction("versioning.administer", getWebInterfaceURI()));
			actions.add(new BrowseAction("versioning.endpoints", getEndpointsURI()));
		}
		return actions;
	}

	@Override
	public void refresh() {
		// A refresh also reconnects, which in GUI mode resets error counters and runs a fetch.
		super.refresh();
		connect();
	}

	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return new VersionedRepositoryConfigurationPanel(null, false);
	}

	@Override
	public String getBaseUrl() {
		return remoteConfig.getBaseUrl().toString();
	}

	@Override
	public String getFrontEndUrl() {
		return remoteConfig.getFrontEndUrl().toString();
	}

	@Override
	public VersionedRepositoryGitStatus getStatus() {
		return versioningStatus;
	}

	@Override
	public SolreVexServerConfiguration getRMServerConfiguration() {
		return remoteConfig;
	}

	@Override
	public URL getGitUrl() {
		return gitUrl;
	}

	@Override
	public Versioning versioning() {
		// Returns null when the general repository has no versioning; gitFetch and gitStatus check
		// for that.
		return getGeneralRepository().getVersioning();
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public boolean isConnected() {
		// Requires both a token provider registered in the wallet for this configuration and the
		// status object's connected flag.
		return KeyCloakWallet.getTokenProviderForProject(getRMServerConfiguration()) != null && getStatus().isConnected();
	}

	public void connect() {
		if (!SolreVex.getExecutionMode().isHeadless()) {
			// reset error counters, update status timer and connect, so credentials are requested if they're missing
			statusErrorCounter.set(0);
			fetchErrorCounter.set(0);

			// trigger git fetch with a progress thread
			ProgressThread fetchThread = new ProgressThread("versioning.fetch", false, getName()) {
				@Override
				public void run() {
					// Runs with printing and login prompting enabled, so it proceeds even before
					// any connection attempt. Listeners hear connectionEstablished once gitFetch
					// returns, because gitFetch reports failures through the status object rather
					// than throwing.
					gitFetch(true, true);
					ListenerTools.informAllAndLog(connectionListeners, l -> l.connectionEstablished(VersionedRepositoryAdapter.this));
				}
			};
			fetchThread.setIndeterminate(true);
			fetchThread.start();

			// Restarts both timers with a ten-second initial delay; if the manual fetch is still
			// running then, the timer's fetch is skipped by the in-progress flag.
			prepareStatusObject(10_000);
		}
	}

	public void disconnect() {
		// Clearing this makes later timer fetches skip until a new attempt is made through
		// connect.
		connectionAttemptMade.set(false);
		killTimers();

		getStatus().setConnected(false);

		// Drops the stored token provider, so isConnected stays false even if the status flag is
		// set again.
		KeyCloakWallet.unregisterProject(getRMServerConfiguration());

		ListenerTools.informAllAndLog(connectionListeners, l -> l.connectionLost(VersionedRepositoryAdapter.this));
	}

	/**
	 * Enforces that only guarded repositories, whose setEditable requires internal permission, can
	 * be installed for projects.
	 */
	@Override
	protected final void setRepository(FileSystemRepository fileSystemRepository) {
		if (!(fileSystemRepository instanceof GuardedFileSystemRepository)) {
			throw new IllegalArgumentException("Unguarded repository not allowed for projects");
		}
		super.setRepository(fileSystemRepository);
	}

	@Override
	protected GeneralRepository<FileInputStream, FileOutputStream, RepositoryFolder> getGeneralRepository() {
		return super.getGeneralRepository();
	}

	/**
	 * Ignored in headless mode, where fetches, and therefore cleanStartup, never run.
	 */
	void markForStartup() {
		if (!SolreVex.getExecutionMode().isHeadless()) {
			startupMark.compareAndSet(false, true);
		}
	}

	/**
	 * Returns the cached real client without locking, otherwise creates one under the lock. A
	 * placeholder client is discarded and rebuilt on every call, and while a placeholder is
	 * returned the result is null. Timeouts and other IO errors become repository exceptions.
	 */
	BaseServerClient getClient(SolreVexServerConfiguration remoteConfig) throws RepositoryException {
		// double-checked locking on the volatile client field
		ServerClient current = client;
		// Fast path: any cached client that is not a plain placeholder is returned as is.
		if (current != null && current.getClass() != ServerClient.class) {
			return current;
		}

		synchronized (clientLock) {
			// Dropping the placeholder forces a new provider call, so credentials are asked for
			// again while they remain missing.
			if (client != null && client.getClass() == ServerClient.class) {
				// reset if client was set to dummy client and credentials are invalid
				client = null;
			}
			// try read again, in case this happened multiple times
			if (client == null) {
				try {
					client = (ServerClient) RMServerClientProvider.INSTANCE.getClient(remoteConfig);
					// A non-200 instance response is turned into a message such as "HTTP response
					// code: 404", which checkEncryptionAndGetInfo matches to decide how to stop
					// retrying.
					if (client.getInstanceData() != null && client.getInstanceData().getResponseCode() != 200) {
						throw new RepositoryException("HTTP response code: " + client.getInstanceData().getResponseCode());
					}
					// a plain ServerClient is a dummy client, no usable connection yet
					if (client.getClass() == ServerClient.class) {
						// The placeholder stays in the field and is replaced on the next call.
						return null;
					}
				} catch (SocketTimeoutException ste) {
					LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(), "com.solrevex.extension.remote.repository.versioned.server_access_timeout",
							remoteConfig.getAlias()));
					// Logged with the alias, then rethrown as a connection failure, so callers
					// treat it as a repository error.
					throw new RepositoryConnectionFailedException("AI Hub access timeout");
				} catch (IOException e) {
					throw new RepositoryException(e);
				}
			}
		}
		return client;
	}

	/**
	 * Negative values are ignored, keeping the previous timestamp.
	 */
	synchronized void setCleanupTimeStamp(long cleanupTimeStamp) {
		if (cleanupTimeStamp >= 0) {
			this.cleanupTimeStamp = cleanupTimeStamp;
		}
	}

	synchronized long getCleanupTimeStamp() {
		return cleanupTimeStamp;
	}

	/**
	 * Returns the AI Hub web interface URL.
	 *
	 * @return the web interface URL
	 */
	private URI getWebInterfaceURI() {
		try {
			// Resolving an absolute path keeps only the scheme, host and port of the front-end URL
			// and drops any path it had.
			return getRMServerConfiguration().getFrontEndUrl().toURI().resolve("/aihub/fe/projects/" + NexusUtilities.encodeString(getGitName()));
		} catch (URISyntaxException e) {
			LogService.getRoot().log(Level.WARNING, "com.solrevex.extension.remote.repository.versioned.administer_url_failed", e);
			return null;
		}
	}

	/**
	 * Returns the AI Hub endpoints URL.
	 *
	 * @return the endpoints URL.
	 */
	private URI getEndpointsURI() {
		try {
			// The name is encoded once and used both in the path and in the repository query
			// parameter.
			String projectName = NexusUtilities.encodeString(getGitName());
			return getRMServerConfiguration().getFrontEndUrl().toURI().resolve("/aihub/fe/projects/" + projectName + "/project-endpoints/?repository=" + projectName);
		} catch (URISyntaxException e) {
			LogService.getRoot().log(Level.WARNING, "com.solrevex.extension.remote.repository.versioned.endpoints_url_failed", e);
			return null;
		}
	}

	/**
	 * Returns the repository name to use for operations with AI Hub.
	 *
	 * @return the repository name
	 */
	private String getGitName() {
		// Prefers the project name from a project configuration and falls back to the name derived
		// from the git URL when it is null or empty.
		SolreVexServerConfiguration config = getRMServerConfiguration();

		// try using project name
		String project = null;
		if (config instanceof SolreVexProjectConfiguration) {
			project = ((SolreVexProjectConfiguration) config).getProject();
		}

		// if project is not available, try parsing it from the git url
		if (project == null || project.isEmpty()) {
			project = VersionedRepositoryUtils.INSTANCE.getGitRepoName(getGitUrl().toString(), true);
		}

		return project;
	}

	/**
	 * Prepares the status object and updates it after given delay.
	 *
	 * @param initialDelay the initial delay before first run
	 */
	private synchronized void prepareStatusObject(int initialDelay) {
		// Existing timers are cancelled first, so repeated calls from the constructor and connect
		// never leave more than one timer of each kind.
		killTimers();

		// check for status in regular intervals
		if (Boolean.parseBoolean(ParameterService.getParameterValue(SOLREVEX_PROJECT_ENABLE_GIT_STATUS))) {
			// Daemon timer, so it never keeps the JVM running.
			statusTimer = new Timer(true);
			statusTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The parameter is re-read on every tick; turning it off cancels only this
					// timer.
					if (!Boolean.parseBoolean(ParameterService.getParameterValue(SOLREVEX_PROJECT_ENABLE_GIT_STATUS))) {
						statusTimer.cancel();
						return;
					}
					// Below the threshold the status runs. At the threshold both timers are killed
					// only when no connection attempt was ever made; otherwise the timer keeps
					// ticking without doing anything until connect resets the counter.
					if (statusErrorCounter.get() < FETCH_ERROR_THRESHOLD) {
						gitStatus(false);
					} else if (!connectionAttemptMade.get()) {
						killTimers();
					}
				}
			}, initialDelay, 1000);
		}

		// check for inbound changes in regular intervals
		if (Boolean.parseBoolean(ParameterService.getParameterValue(SOLREVEX_PROJECT_ENABLE_GIT_FETCH))) {
			fetchTimer = new Timer(true);
			fetchTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!Boolean.parseBoolean(ParameterService.getParameterValue(SOLREVEX_PROJECT_ENABLE_GIT_FETCH))) {
						fetchTimer.cancel();
						return;
					}
					// skip fetch if core data sources are not loaded yet, i.e. during start-up
					if (DataSourceFactoryRegistry.INSTANCE.lookUp("blob") == null) {
						// Returns without counting an error, so ticks during start-up do not move
						// toward the threshold.
						return;
					}
					if (fetchErrorCounter.get() < FETCH_ERROR_THRESHOLD) {
						// Periodic fetches neither print nor prompt for login.
						gitFetch(false, false);
					} else if (!connectionAttemptMade.get()) {
						killTimers();
					}
				}
			}, initialDelay, 10_000);
		}

	}

	/**
	 * Runs one fetch cycle: status, client, encryption and editability checks, optional cleanup,
	 * then fetch and tracking status. Every outcome is written to the status object and error
	 * counter; exceptions are caught and never reach the caller.
	 */
	private void gitFetch(boolean print, boolean triggerLoginIfCredentialsNotSet) {
		if (SolreVex.getExecutionMode().isHeadless()) {
			// Do nothing in headless mode
			return;
		}

		// Only one fetch runs at a time; a concurrent caller simply returns.
		if (!fetchInProgress.compareAndSet(false, true)) {
			// there is already a fetch in progress, don't do another one
			return;
		}

		// skip fetch if no connection attempt was made yet and no login should be triggered
		SolreVexServerConfiguration rmServerConfig = getRMServerConfiguration();
		// Before any connection attempt, a non-prompting fetch is skipped but counted. With only
		// the fetch timer running, ticks at 10, 20 and 30 seconds bring the counter to 3, and the
		// next tick kills both timers.
		if (!triggerLoginIfCredentialsNotSet && !connectionAttemptMade.get()) {
			fetchInProgress.set(false);
			fetchErrorCounter.incrementAndGet();
			cleanStartup();
			return;
		}

		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				Versioning versioning = versioning();
				if (versioning == null) {
					return null;
				}

				// trigger status check, make sure credentials are present
				gitStatus(print);
				// May return null for a placeholder client; the encryption check then returns
				// NO_INFO and the null test below ends the cycle, while still marking a connection
				// attempt as made.
				BaseServerClient currentClient = getClient(rmServerConfig);

				// make sure encryption context is there and matches the one in the repository
				VersionedRepositoryInformation repoInfo = checkEncryptionAndGetInfo(currentClient);
				if (repoInfo == null || currentClient == null) {
					return null;
				}

				// check if cleanup is requested - will return true if cleanup should start without other ops
				if (VersionedRepositoryUtils.INSTANCE.checkForCleanup(this, repoInfo, triggerLoginIfCredentialsNotSet)) {
					return null;
				}

				// fetch from remote
				TrackingStatus status = versioning.fetchAndGetBranchTrackingStatus();
				// Logs only on manual fetches, and only when something is ahead or behind.
				if (print && (status.getBehind() > 0 || status.getAhead() > 0)) {
					LogService.getRoot().log(Level.INFO, "Found " + status.getBehind() + " remote commit(s) that need to pulled from the AI Hub.");
					LogService.getRoot().log(Level.INFO, "Found " + status.getAhead() + " local commit(s) that need to be pushed to the AI Hub.");
				}

				// set status and error counters
				versioningStatus.setConnected(true);
				versioningStatus.setNumberOfCommitsBehind(status.getBehind());
				versioningStatus.setNumberOfCommitsAhead(status.getAhead());
				versioningStatus.setRemoteOriginExists(true);
				versioningStatus.setRemoteTrackingBranchExists(true);
				fetchErrorCounter.set(0);
			} catch (InvalidRemoteUrlException e) {
				// An unusable remote URL is shown as a missing origin.
				versioningStatus.setConnected(false);
				versioningStatus.setRemoteOriginExists(false);
				fetchErrorCounter.incrementAndGet();
			} catch (GitRemoteBranchMissingException ex) {
				// The server is reachable, but the tracking branch is missing, so the project
				// counts as connected with a missing branch.
				versioningStatus.setConnected(true);
				versioningStatus.setRemoteOriginExists(true);
				versioningStatus.setRemoteTrackingBranchExists(false);
				fetchErrorCounter.incrementAndGet();
			} catch (Exception ex) {
				versioningStatus.setConnected(false);
				// Inspects the root cause of the wrapped cause; a ConnectException gets its own
				// message appended to the log text.
				Throwable rootCause = ExceptionUtils.getRootCause(ex.getCause());
				if (rootCause instanceof ConnectException) {
					LogService.getRoot().log(Level.SEVERE, rootCause, () -> String.format("Error connecting to Project %s: %s", getName(), ex.getMessage() + "\n" + " caused by " + rootCause.getMessage()));
				} else {
					LogService.getRoot().log(Level.SEVERE, String.format("Error connecting to Project %s: %s", getName(), ex.getMessage()), ex);
				}
				fetchErrorCounter.incrementAndGet();
			} finally {
				// Always releases the fetch guard and gives the pending start-up log its single
				// chance to run.
				fetchInProgress.set(false);
				cleanStartup();
			}
			return null;
		});
	}

	/**
	 * Retrieves the project information and checks that its encryption context matches the one of this repository. If the contexts differ,
	 * {@code null} is returned.
	 *
	 * @param currentClient the current client
	 * @return the repository info, {@link VersionedRepositoryUtils#NO_INFO} if none is available, or {@code null} on mismatch or connection failure
	 */
	private VersionedRepositoryInformation checkEncryptionAndGetInfo(BaseServerClient currentClient) {
		// Looks the project up by the name parsed from the git URL, updates editability, and
		// compares encryption contexts. Returns the info on a match, NO_INFO without a client,
		// with no info, or on unexpected errors, and null on mismatch, cancellation, or
		// IO/repository errors.
		try {
			if (currentClient != null) {
				VersionedRepositoryInformation repoInfo = currentClient.getProject(VersionedRepositoryUtils.INSTANCE.getGitRepoName(getGitUrl().toString(), true));
				if (repoInfo != null) {
					// Editability is recomputed each time project info arrives, using the write
					// privilege from the token claims.
					getGeneralRepository().setEditable(checkEditable(repoInfo));

					String actualEncryptionContext = VersionedRepositoryUtils.INSTANCE.getEncryptionContextKey(repoInfo);

					// ensure that the requested key is matching that of the repository
					if (!Objects.equals(getEncryptionContext(), actualEncryptionContext)) {
						// A context mismatch marks the encryption context unknown, which getState
						// reports before anything else.
						versioningStatus.setEncryptionContextKnown(false);
						fetchErrorCounter.incrementAndGet();
						return null;
					} else {
						// key is correct, make sure the secret is registered
						ensureSecretPresent(repoInfo, actualEncryptionContext);
						versioningStatus.setEncryptionContextKnown(true);
					}
					return repoInfo;
				}
				// With no project info, the context is treated as known and NO_INFO lets the fetch
				// continue.
				versioningStatus.setEncryptionContextKnown(true);
			}

			return VersionedRepositoryUtils.NO_INFO;
		} catch (RepositoryConnectionCancelledException e) {
			// A cancelled login stops retries at once until connect resets the counters.
			versioningStatus.setConnected(false);
			fetchErrorCounter.set(FETCH_ERROR_THRESHOLD);
		} catch (IOException | RepositoryException e) {
			String message = e.getMessage();
			// Message checks: an unauthorized or unsupported-authentication message clears the
			// password and stops retries, a 404 stops retries, and anything else counts as one
			// error.
			if (message != null && (message.endsWith(AUTHENTICATION_NOT_SUPPORTED_SERVER_MESSAGE)
					|| message.endsWith(UNAUTHORIZED_SERVER_MESSAGE)
					|| message.contains(UNAUTHORIZED_RESPONSE_MESSAGE))) {
				// not authorized: invalidate credentials and stop retrying
				getRMServerConfiguration().setPassword(null);
				// Reaching the threshold immediately stops timer-driven fetches.
				fetchErrorCounter.set(FETCH_ERROR_THRESHOLD);
				LogService.getRoot().log(Level.WARNING, String.format("Failed to connect to Project %s: User not authorized. Wrong credentials?", getName()));
			} else if (message != null && message.contains(NOT_FOUND_RESPONSE_MESSAGE)) {
				// project not found: stop retrying
				fetchErrorCounter.set(FETCH_ERROR_THRESHOLD);
				LogService.getRoot().log(Level.WARNING, String.format("Failed to connect to Project %s: Project not found. Old AI Hub?", getName()));
			} else {
				fetchErrorCounter.incrementAndGet();
				LogService.getRoot().log(Level.WARNING, String.format("Failed to connect to Project %s.", getName()), e);
			}
			// All three branches end disconnected; the method then returns null, which ends the
			// fetch cycle.
			versioningStatus.setConnected(false);
		} catch (Exception e) {
			// Unexpected errors still return NO_INFO, so the fetch goes on without info, and the
			// connected flag is left unchanged.
			fetchErrorCounter.incrementAndGet();
			LogService.getRoot().log(Level.WARNING, String.format("Failed to connect to Project %s.", getName()), e);
			return VersionedRepositoryUtils.NO_INFO;
		} finally {
			// Runs on every path, including the null-client path, which lets timer fetches proceed
			// from now on.
			connectionAttemptMade.set(true);
		}
		return null;
	}

	/**
	 * Registers the project's secret as a symmetric keyset only when none is registered yet for
	 * the context, serializing it to JSON first.
	 */
	private void ensureSecretPresent(VersionedRepositoryInformation repoInfo, String encryptionContext) {
		if (!EncryptionProviderRegistry.INSTANCE.isKeysetRegistered(encryptionContext, EncryptionType.SYMMETRIC)) {
			// always register the encryption context if it's missing
			try {
				String keysetJSON = OBJECT_WRITER.writeValueAsString(repoInfo.getSecret());
				EncryptionProviderRegistry.INSTANCE.registerKeysetForContext(keysetJSON, encryptionContext, EncryptionType.SYMMETRIC, true);
			} catch (GeneralSecurityException | IOException e) {
				// skip if anything goes wrong
			}
		}
	}

	/**
	 * Updates the branch name and local change count; a success resets the status error counter,
	 * and any exception adds one to it. Only one status runs at a time.
	 */
	private void gitStatus(boolean print) {
		if (SolreVex.getExecutionMode().isHeadless()) {
			return;
		}

		if (!statusInProgress.compareAndSet(false, true)) {
			// there is already a status in progress, don't do another one
			return;
		}

		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				Versioning versioning = versioning();
				if (versioning == null) {
					return null;
				}

				// trigger update of the current branch name
				updateBranchName();

				// check the current status to handle it later
				GitStatus currentGitStatus = versioning.status();

				if (!currentGitStatus.isClean()) {
					// The total count is stored; when printing, new, modified and deleted files
					// are each reported as the sum of two git status sets.
					int changeCounter = VersionedRepositoryUtils.INSTANCE.getTotalNumberOfChangedFiles(currentGitStatus);

					if (print) {
						LogService.getRoot().log(Level.INFO, "Status:");
						LogService.getRoot().log(Level.INFO, currentGitStatus.getUntracked().size() + currentGitStatus.getAdded().size() + " new file(s).");
						LogService.getRoot().log(Level.INFO, currentGitStatus.getModified().size() + currentGitStatus.getChanged().size() + " modified file(s).");
						LogService.getRoot().log(Level.INFO, currentGitStatus.getMissing().size() + currentGitStatus.getRemoved().size() + " deleted file(s).");
					}

					versioningStatus.setNumberOfLocalChanges(changeCounter);
				} else {
					if (print) {
						LogService.getRoot().log(Level.INFO, "No local changes.");
					}
					versioningStatus.setNumberOfLocalChanges(0);
				}

				statusErrorCounter.set(0);
			} catch (Exception ex) {
				// String.valueOf turns a null exception message into the text "null" instead of
				// failing.
				LogService.getRoot().log(Level.SEVERE, String.valueOf(ex.getMessage()), ex);
				statusErrorCounter.incrementAndGet();
			} finally {
				statusInProgress.set(false);
			}
			return null;
		});
	}

	/**
	 * Synchronized with compareAndSet, so the project status is logged at most once for each
	 * startup mark.
	 */
	private synchronized void cleanStartup() {
		if (startupMark.compareAndSet(true, false)) {
			VersionedRepositoryUtils.INSTANCE.logProjectStatus(this, true);
		}
	}

	/**
	 * Returns true only if the token claims grant WRITE on the project. If the client, repository
	 * name, project info or claim cannot be obtained, the current editability is kept, so a
	 * failure never changes it.
	 */
	private boolean checkEditable(VersionedRepositoryInformation repoInfo) {
		boolean currentState = getGeneralRepository().isEditable();
		BaseServerClient serverClient = null;
		try {
			serverClient = getClient(remoteConfig);
		} catch (RepositoryException e) {
			// whatever broke, we can't fix it now, will retry later
		}
		if (serverClient == null) {
			// client creation failed for some reason
			return currentState;
		}

		String gitRepoName = VersionedRepositoryUtils.INSTANCE.getGitRepoName(getGitUrl().toString(), true);
		// An empty name parsed from the git URL makes a lookup pointless, so the current state is
		// kept.
		if (gitRepoName.isEmpty()) {
			return currentState;
		}

		// Callers passing no info get a fresh lookup; checkEncryptionAndGetInfo always passes
		// non-null info.
		if (repoInfo == null) {
			try {
				repoInfo = serverClient.getProject(gitRepoName);
			} catch (IOException | RepositoryException e) {
				// whatever broke, we can't fix it now, will retry later
				LogService.getRoot().log(Level.FINE, "com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter.could_not_update_editability", e);
				return currentState;
			}
		}

		if (repoInfo == null) {
			return currentState;
		}

		JwtClaim claim;
		try {
			claim = serverClient.getJwtClaim();
		} catch (RepositoryException | IOException e) {
			// whatever broke, we can't fix it now, will retry later
			LogService.getRoot().log(Level.WARNING, "com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter.could_not_update_editability", e);
			return currentState;
		}

		if (claim == null) {
			return currentState;
		}

		return VersionedRepositoryUtils.INSTANCE.isPermissionGranted(claim, repoInfo, VersionedRepositoryRequest.RepositoryPrivilege.WRITE);

	}

	private void updateBranchName() {
		try {
			// A failure to read the branch is logged and leaves the previous branch name in place.
			versioningStatus.setCurrentBranch(versioning().shortBranchName());
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter.state_branch_name_failed", e);
		}
	}

	/**
	 * Filesystem repository whose editability can only be changed by code holding internal
	 * permission; making setEditable final keeps further subclasses from bypassing the check.
	 */
	private static class GuardedFileSystemRepository extends FileSystemRepository {

		public GuardedFileSystemRepository(String alias,
										   String path,
										   URL gitUrl,
										   boolean editable,
										   RepositoryUser repoUser,
										   boolean lfsEnabled, boolean lightweight)
				throws FileNotFoundException, VersioningException {
			super(alias, Paths.get(path), gitUrl, editable, repoUser, lfsEnabled, lightweight);
		}

		@Override
		public final void setEditable(boolean editable) {
			// Checked before delegating, so a denied caller leaves editability unchanged.
			SecurityTools.requireInternalPermission();
			super.setEditable(editable);
		}
	}
}

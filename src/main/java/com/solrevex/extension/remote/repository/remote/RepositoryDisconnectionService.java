package com.solrevex.extension.remote.repository.remote;

import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.repository.ConnectionListener;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.parameter.ParameterChangeListener;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Enables connections to the server being terminated after a specific time of user inactivity or after a session
 * timeout.
 */
public enum RepositoryDisconnectionService {

	/**
	 * Singleton
	 */
	INSTANCE;

	private static final String ADMIN_ENFORCED_SERVER_SESSION_TIMEOUT = "solrevex.remote.session_timeout";
	private static final String ADMIN_ENFORCED_SERVER_INACTIVITY_TIMEOUT = "solrevex.remote.inactivity_timeout";
	private static final int INACTIVITY_CHECK_TIMEOUT = 5000;
	private final AtomicBoolean isInactivityActive = new AtomicBoolean();
	private final AtomicBoolean isSessionActive = new AtomicBoolean();
	/**
	 * Starts at class load, so the first idle period counts from then, not from the first user
	 * input.
	 */
	private long lastInteraction = System.currentTimeMillis();
	private Timer inactivityChecker;
	private final Map<Repository, Timer> incomingDisconnects = new ConcurrentHashMap<>();
	/**
	 * Any event passed by the mask in addInactivityTimeoutListeners resets the idle clock. That
	 * mask covers only mouse motion and keys.
	 */
	private final AWTEventListener awtEventListener = event -> lastInteraction = System.currentTimeMillis();
	private RepositoryManagerListener updateOnRepoManagerListener = new RepositoryManagerListener() {

		@Override
		public void repositoryWasAdded(Repository repository) {
			if (repository instanceof VersionedRepositoryAdapter) {
				((VersionedRepositoryAdapter) repository).addConnectionListener(repoConnectionListener);
			}
		}

		@Override
		public void repositoryWasRemoved(Repository repository) {
			if (repository instanceof VersionedRepositoryAdapter) {
				// A removed repository must not keep a timer that would later disconnect it.
				cancelTimer((VersionedRepositoryAdapter) repository);
			}
		}
	};
	private final ConnectionListener repoConnectionListener = new ConnectionListener() {

		@Override
		public void connectionLost(ConnectionRepository repository) {
			if (repository instanceof VersionedRepositoryAdapter) {
				// A lost connection drops its pending forced disconnect.
				cancelTimer(repository);
			}
		}

		@Override
		public void connectionEstablished(ConnectionRepository repository) {
			if (repository instanceof VersionedRepositoryAdapter) {
				Long delay = getSessionTimeoutMilliSeconds();
				// An existing countdown is kept, so re-establishing a connection does not restart
				// it. Only a lost connection or a removed repository clears it.
				if (delay != null) {
					incomingDisconnects.computeIfAbsent(repository, r -> setupTimer(repository, delay));
				}
			}
		}

		private Timer setupTimer(ConnectionRepository repository, long delay) {
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					disconnect(repository);
					// Removing the entry lets the next established connection start a new full
					// countdown.
					incomingDisconnects.remove(repository);
				}
			}, delay);
			return timer;
		}

		/**
		 * @return the milliseconds until the sessions are forcefully closed
		 */
		private Long getSessionTimeoutMilliSeconds() {
			Long sessionTimeout = getParameterAsLong(ADMIN_ENFORCED_SERVER_SESSION_TIMEOUT);
			// The parameter is in seconds: 1800 becomes 1800000 ms. It is null when unset or not a
			// number, and then no timer is scheduled.
			return sessionTimeout != null ? TimeUnit.SECONDS.toMillis(sessionTimeout) : null;
		}
	};

	/**
	 * Initialized hooks and checks relevant parameters
	 */
	public void initialize() {
		ParameterService.registerParameterChangeListener(new ParameterChangeListener() {

			@Override
			public void informParameterChanged(String key, String value) {
				switch (key) {
					case ADMIN_ENFORCED_SERVER_SESSION_TIMEOUT:
						removeSessionTimeoutListeners();
						// A value that is no number turns the timeout off, as at start-up. The
						// listeners are always removed first, so re-adding them never registers them
						// twice.
						isSessionActive.set(getParameterAsLong(key) != null);
						if (isSessionActive.get()) {
							addSessionTimeoutListeners();
						}
						break;
					case ADMIN_ENFORCED_SERVER_INACTIVITY_TIMEOUT:
						removeInactivityTimeoutListeners();
						isInactivityActive.set(getParameterAsLong(key) != null);
						if (isInactivityActive.get()) {
							addInactivityTimeoutListeners();
						}
						break;
				}
			}

			@Override
			public void informParameterSaved() {

			}

		});

		// The start-up state is read once here, where only a numeric value counts as active. Later
		// changes arrive through the listener above.
		if (getParameterAsLong(ADMIN_ENFORCED_SERVER_SESSION_TIMEOUT) != null) {
			isSessionActive.set(true);
			addSessionTimeoutListeners();
		}
		if (getParameterAsLong(ADMIN_ENFORCED_SERVER_INACTIVITY_TIMEOUT) != null) {
			isInactivityActive.set(true);
			addInactivityTimeoutListeners();
		}
	}

	/**
	 * Hard logout means that a repository is permanently disconnected, while a soft logout means a temporary disconnect.
	 *
	 * @return {@code true} if a hard logout is enforced, {@code false} otherwise
	 */
	public boolean isHardLogoutEnforced() {
		// Either configured timeout alone is enough to enforce a hard logout.
		return isInactivityActive.get() || isSessionActive.get();
	}

	/**
	 * Adds the listeners for inactivity timeout logouts
	 */
	private void addInactivityTimeoutListeners() {
		Long inactivityTimeoutMilliSeconds = getInactivityTimeoutMilliSeconds();
		if (inactivityTimeoutMilliSeconds != null && inactivityTimeoutMilliSeconds > 0) {
			Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_MOTION_EVENT_MASK |
					AWTEvent.KEY_EVENT_MASK);
			// Checks run every 5 seconds, or more often if the inactivity timeout is shorter. A
			// 300 s timeout (300000 ms) is checked every 5000 ms, a 2 s timeout every 2000 ms. A
			// disconnect can therefore lag the timeout by up to one period.
			long timeout = Math.min(INACTIVITY_CHECK_TIMEOUT, inactivityTimeoutMilliSeconds);
			createOrUpdateInactivityChecker(timeout);
			// Newly added repositories get the connection listener through this manager listener.
			RepositoryManager.getInstance(null).addRepositoryManagerListener(updateOnRepoManagerListener);
		}
	}

	/**
	 * Removes the listeners for inactivity timeout logouts
	 */
	private void removeInactivityTimeoutListeners() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
		if (inactivityChecker != null) {
			inactivityChecker.cancel();
			inactivityChecker = null;
		}
		if (!isSessionActive.get()) {
			RepositoryManager.getInstance(null).removeRepositoryManagerListener(updateOnRepoManagerListener);
		}
	}

	/**
	 * Adds the listeners for session timeout logouts
	 */
	private void addSessionTimeoutListeners() {
		RepositoryManager repositoryManager = RepositoryManager.getInstance(null);
		repositoryManager.addRepositoryManagerListener(updateOnRepoManagerListener);
		for (Repository repo : repositoryManager.getRepositories()) {
			if (repo instanceof VersionedRepositoryAdapter) {
				((VersionedRepositoryAdapter) repo).addConnectionListener(repoConnectionListener);
			}
		}
	}

	/**
	 * Removes the listeners for session timeout logouts
	 */
	private void removeSessionTimeoutListeners() {
		RepositoryManager repositoryManager = RepositoryManager.getInstance(null);
		repositoryManager.removeRepositoryManagerListener(updateOnRepoManagerListener);
		for (Repository repo : repositoryManager.getRepositories()) {
			if (repo instanceof VersionedRepositoryAdapter) {
				((VersionedRepositoryAdapter) repo).removeConnectionListener(repoConnectionListener);
			}
		}
	}

	/**
	 * Creates or updates the periodic check to see whether the inactivity timeout is exceeded
	 *
	 * @param timeout
	 * 		the check timeout
	 */
	private void createOrUpdateInactivityChecker(long timeout) {
		if (inactivityChecker != null) {
			// The previous timer is cancelled so that only one periodic check runs at a time.
			inactivityChecker.cancel();
		}
		inactivityChecker = new Timer();
		inactivityChecker.schedule(new TimerTask() {

			@Override
			public void run() {
				checkInactivity();
			}
		}, timeout, timeout);
	}

	/**
	 * Checks the last interaction, is called regularly and checks if the inactivity timeout has been exceeded
	 */
	private void checkInactivity() {
		Long inactivityTimeoutMilliSeconds = getInactivityTimeoutMilliSeconds();
		if (inactivityTimeoutMilliSeconds != null) {
			// This fires on every check while the user stays idle. Only repositories that are
			// still connected are disconnected, so later checks skip those already closed.
			if (System.currentTimeMillis() > lastInteraction + inactivityTimeoutMilliSeconds) {
				// perform disconnect
				RepositoryManager repositoryManager = RepositoryManager.getInstance(null);
				for (Repository repo : repositoryManager.getRepositories()) {
					if (repo instanceof VersionedRepositoryAdapter && ((VersionedRepositoryAdapter) repo).isConnected()) {
						disconnect(repo);
					}
				}
			}
		}
	}

	/**
	 * Disconnects the repository and logs event in the logs
	 */
	private void disconnect(Repository repository) {
		// collapse entry in navigator
		RepositoryTree tree = SolreVexGUI.getMainFrame().getRepositoryBrowser().getRepositoryTree();
		// The path is root then repository, so only the repository's own top-level node is
		// collapsed.
		SwingUtilities.invokeLater(() -> tree.collapsePath(new TreePath(new Object[]{tree.getModel().getRoot(), repository})));
		// log disconnection
		LogService.getRoot().log(Level.INFO, "com.solrevex.extension.remote.repository.remote.RepositoryDisconnectionService.inactivity_disconnection", repository
				.getName());
		// perform disconnect
		if (repository instanceof VersionedRepositoryAdapter) {
			((VersionedRepositoryAdapter) repository).disconnect();
		}
	}

	/**
	 * Cancels the disconnect timer for the connection repository (if it exists)
	 *
	 * @param repository
	 * 		the repository whose disconnect timer is cancelled
	 */
	private void cancelTimer(ConnectionRepository repository) {
		Timer timer = incomingDisconnects.remove(repository);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * @return the milliseconds until the server forcefully logs out the user due to inactivity
	 */
	private Long getInactivityTimeoutMilliSeconds() {
		Long inactivityTimeout = getParameterAsLong(ADMIN_ENFORCED_SERVER_INACTIVITY_TIMEOUT);
		return inactivityTimeout != null ? TimeUnit.SECONDS.toMillis(inactivityTimeout) : null;
	}

	/**
	 * @return fetches the value associated with {@code parameterKey} as long or {@code null} if not defined
	 */
	private Long getParameterAsLong(String parameterKey) {
		if (parameterKey == null) {
			return null;
		}

		String parameterValue = ParameterService.getParameterValue(parameterKey);

		if (parameterValue == null) {
			return null;
		}

		// An unparsable value is logged and treated like an unset one, so it yields no timeout.
		try {
			return Long.parseLong(parameterValue);
		} catch (NumberFormatException nfe) {
			LogService.getRoot().log(Level.INFO, "com.solrevex.extension.remote.repository.remote.RepositoryDisconnectionService.parse_parametervalue", new String[]{parameterKey, parameterValue});
			return null;
		}
	}
}

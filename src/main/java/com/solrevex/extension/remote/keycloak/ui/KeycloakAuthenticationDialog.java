/*
 * Runs a Keycloak login for a server project inside an embedded browser and registers the result
 * with the wallet. loginToKeycloak gets the Keycloak settings from a connectivity check, builds a
 * KeycloakInstalled client whose desktop provider steers an embedded browser, and runs the login
 * on a progress thread. The calling thread waits a few seconds for the login, then shows a modal
 * dialog until the login ends or the user closes it. All browsers come from one lazily created
 * engine with one incognito profile per project URL info; the clear methods delete those profiles'
 * cookies on background threads. The registered TokenProvider refreshes tokens and can re-enter
 * loginToKeycloak once when refreshing fails.
 */
package com.solrevex.extension.remote.keycloak.ui;

import com.solrevex.SolreVex;
import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.keycloak.ProjectUrlInfo;
import com.solrevex.extension.remote.keycloak.dto.AuthInfoResponse;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryGuiUtils;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ProgressThreadWithInterrupts;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryConnectionCancelledException;
import com.solrevex.repository.RepositoryConnectionFailedException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ShutdownHooks;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.net.event.ResponseStarted;
import com.teamdev.jxbrowser.profile.Profile;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.installed.KeycloakInstalled;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.adapters.config.AdapterConfig;

/**
 * Keycloak dialog factory for authenticating against solrevex vendor projects.
 */
public final class KeycloakAuthenticationDialog {

	/**
	 * Realm used when the auth info response gives none.
	 */
	public static final String AI_HUB_REALM = "AIHub";
	/**
	 * Client id used when the auth info response gives none.
	 */
	public static final String AI_HUB_RESOURCE = "aihub-studio";
	/**
	 * How long the caller waits for the login to end on its own before the dialog is shown.
	 */
	private static final int EARLY_LOGIN_TIMEOUT_SECONDS = 3;
	private static final String RM_SERVER_KEYCLOAK = "AI Hub Keycloak";
	/**
	 * Remote debugging port, opened only for development builds.
	 */
	private static final int REMOTE_DEBUGGING_PORT_KEYCLOAK = 9943;
	/**
	 * Single callback installed on every engine created here; it logs requests and lets them
	 * proceed.
	 */
	private static final TraceableNetworkListener TRACE_LISTENER = new TraceableNetworkListener();
	/**
	 * Shared engine, created on first use and replaced when it is found unusable; volatile so the
	 * shutdown hook reads the latest instance.
	 */
	private static volatile Engine kcEngine;

	/**
	 * One incognito profile per project URL info, so browsers of the same project share cookies
	 * while other projects stay apart; the clear methods delete cookies through this map.
	 */
	private static final Map<ProjectUrlInfo, Profile> profileMap = new ConcurrentHashMap<>();

	static {
		// Closes the engine at shutdown only if one was ever created.
		ShutdownHooks.addShutdownHook(() -> {
			if (kcEngine != null) {
				BrowserFactory.closeAsync(kcEngine);
			}
		});
	}

	private KeycloakAuthenticationDialog() {
	}

	/**
	 * Opens a Keycloak dialog to authenticate against the given server and vendor project. If the login finishes
	 * within a few seconds without user interaction, no dialog is shown.
	 *
	 * @param baseUrl         the base url of the SolreVex Server to connect to
	 * @param projectName     the name of the project
	 * @param frontendBaseURL the frontend base url of the SolreVex Server to connect to
	 * @throws RepositoryException if the login is cancelled or the connection to the project fails
	 */
	public static synchronized void loginToKeycloak(URL baseUrl, String projectName, URL frontendBaseURL)
			throws RepositoryException {

		// This config is the key for the browser profile and for the wallet registration.
		SolreVexProjectConfiguration config = new SolreVexProjectConfiguration(baseUrl, projectName, projectName, "",
				frontendBaseURL);
		// the connectivity check also provides the Keycloak settings used for the login
		AuthInfoResponse authInfoResponse = VersionedRepositoryGuiUtils.INSTANCE.checkConnectivity(
				Collections.singletonList((Consumer<String>) i18nMessage -> SwingTools.showSimpleErrorMessage(ApplicationFrame.getApplicationFrame(),
						"connection.cannot_connect_project", "", i18nMessage)), config);
		KeycloakInstalled keycloak = getKeycloakInstance(config, authInfoResponse);

		// The browser comes from this project's profile, so it sees cookies left by earlier
		// browsers of the same project.
		Browser browser = createKeycloakBrowser(config);
		BrowserComponent view = HTML5ComponentFactory.createBrowserComponent(browser);
		// The provider makes loginDesktop open its login page in this embedded browser rather than
		// in a system browser.
		InternalDesktopProvider desktopProvider = new InternalDesktopProvider(browser);
		keycloak.setDesktopProvider(desktopProvider);

		// Carries a failure from the login thread back to this thread.
		AtomicReference<Exception> loginException = new AtomicReference<>();
		// Counted down when loginDesktop returns or fails with a checked login error, but not when
		// the thread is interrupted.
		CountDownLatch doneSignal = new CountDownLatch(1);
		try {
			ProgressThread loginThread = new ProgressThreadWithInterrupts("keycloak.login", false, projectName) {

				@Override
				protected void cleanUp() {
				}

				// loginDesktop blocks until the browser flow ends; an interrupt is rethrown
				// without releasing the latch, so the dialog's watcher stays waiting until the
				// window closes.
				public void runWithInterrupts() throws InterruptedException {
					try {
						LogService.getRoot().log(Level.FINE, () -> "Starting Keycloak auth login procedure.");
						keycloak.loginDesktop();
						LogService.getRoot()
								.log(Level.FINE, () -> "Finished Keycloak auth login procedure successfully.");
						doneSignal.countDown();
					} catch (IOException | OAuthErrorException | URISyntaxException | ServerRequest.HttpFailure
							 | VerificationException e) {
						LogService.getRoot().log(Level.WARNING, "Error during Keycloak auth login procedure.", e);
						loginException.set(e);
						doneSignal.countDown();
					} catch (InterruptedException e) {
						LogService.getRoot().log(Level.WARNING, "Interrupted during Keycloak auth login procedure.", e);
						loginException.set(e);
						throw e;
					}
				}
			};
			loginThread.setIndeterminate(true);
			loginThread.addDependency("keycloak.logout", "keycloak.clear_cookies");
			loginThread.start();

			AtomicBoolean aborted = new AtomicBoolean();
			AtomicBoolean finishedLogin = new AtomicBoolean();
			// Example: if loginDesktop returns within 3 seconds, no dialog appears; otherwise
			// showLoginDialog blocks here until the dialog is closed.
			if (!doneSignal.await(EARLY_LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				showLoginDialog(baseUrl, projectName, view, loginThread, doneSignal, finishedLogin);
			} else {
				LogService.getRoot().log(Level.FINE, () -> "Keycloak login finished.");
				finishedLogin.set(true);
			}
			// finishedLogin is still false only when the dialog closed before the latch fell,
			// which is reported as a cancel.
			if (!finishedLogin.get()) {
				LogService.getRoot().log(Level.FINE, () -> "Keycloak login aborted.");
				aborted.set(true);
				throw new RepositoryConnectionCancelledException();
			} else if (loginException.get() != null) {
				throw loginException.get();
			}
			// this should decrease the number of uncontrolled request callbacks
			desktopProvider.close();

			// The token provider shares the aborted flag, which stays false on this path.
			KeyCloakWallet.registerProject(config, keycloak, new TokenProvider(aborted, config, keycloak));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RepositoryConnectionCancelledException();
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new RepositoryConnectionFailedException(
					"Could not connect to project " + projectName + " at server " + baseUrl, e);
		} finally {
			// The view is closed on every outcome, including success.
			view.close();
		}
	}

	/**
	 * Shows the browser in a modal dialog on the EDT and blocks the calling thread until that
	 * dialog has been closed.
	 */
	private static void showLoginDialog(URL baseUrl, String projectName, BrowserComponent view,
										ProgressThread loginThread, CountDownLatch doneSignal,
										AtomicBoolean finishedLogin) {
		// the modal dialog is shown on the EDT; this thread waits until it has been closed
		CountDownLatch awaitDialogLatch = new CountDownLatch(1);
		SwingTools.invokeLater(() -> {
			try {
				@SuppressWarnings("serial") JDialog dialog = new JDialog(SolreVexGUI.getMainFrame()) {

					@Override
					public void dispose() {
						// The browser component is removed before disposal; a null component is
						// skipped.
						JComponent browserComp = view.getComponent();
						if (browserComp != null) {
							remove(browserComp);
						}
						super.dispose();
					}

				};


				LogService.getRoot().log(Level.FINER, "Solrevex AI Hub: Showing SSO login dialog.");
				dialog.add(view.getComponent());
				// The dialog takes its size from the browser component's preferred size.
				dialog.setSize(view.getComponent().getPreferredSize());
				dialog.setLocationRelativeTo(SolreVexGUI.getMainFrame());
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				dialog.addWindowListener(new WindowAdapter() {

					// Waits for the login latch; set once the window opens.
					private Thread disposeWatcher;

					@Override
					public void windowClosed(WindowEvent e) {
						// When the user closes the dialog early, the login thread is cancelled and
						// the watcher stopped; when the watcher closed it, finishedLogin is
						// already true and nothing is cancelled.
						if (!finishedLogin.get()) {
							loginThread.cancel();
							if (disposeWatcher != null) {
								disposeWatcher.interrupt();
							}
						}
					}

					@Override
					public void windowOpened(WindowEvent e) {
						// Closes the dialog automatically once the login thread finishes.
						disposeWatcher = new Thread(() -> {
							// finishedLogin is set before dispose so the resulting windowClosed
							// does not cancel a login that has ended.
							try {
								doneSignal.await();
								finishedLogin.set(true);
								dialog.dispose();
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
							}
						});
						disposeWatcher.start();
					}
				});

				// Being modal, setVisible blocks on the EDT until the dialog closes, after which
				// the finally block releases the waiting caller.
				dialog.setModal(true);
				dialog.setTitle(I18N.getGUIMessage("gui.dialog.keycloak.title", baseUrl, projectName));
				dialog.setIconImage(SwingTools.createIcon("16/solrevex_studio.png").getImage());
				dialog.setVisible(true);
			} finally {
				awaitDialogLatch.countDown();
			}

		});
		try {
			// If interrupted, this returns early with finishedLogin usually false, so the caller
			// reports a cancel.
			awaitDialogLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds a public PKCE client from the server's auth info: the auth URL is taken as given,
	 * while a null realm or client id falls back to the defaults, e.g. a null realm yields AIHub.
	 */
	private static KeycloakInstalled getKeycloakInstance(SolreVexProjectConfiguration config, AuthInfoResponse authInfoResponse) {
		String kcUrl = authInfoResponse.getStudio().getAuthUrl();
		String kcRealm = Objects.toString(authInfoResponse.getStudio().getRealm(), AI_HUB_REALM);
		String kcResource = Objects.toString(authInfoResponse.getStudio().getClientId(), AI_HUB_RESOURCE);
		LogService.getRoot().log(Level.FINEST, () -> String
				.format("Using the following for KC login. Url: %s, Realm: %s, Resource: %s", kcUrl, kcRealm, kcResource));
		AdapterConfig adapterConfig = new AdapterConfig();
		adapterConfig.setRealm(kcRealm);
		adapterConfig.setAuthServerUrl(kcUrl);
		adapterConfig.setResource(kcResource);
		adapterConfig.setPublicClient(true);
		adapterConfig.setUseResourceRoleMappings(true);
		adapterConfig.setPkce(true);
		// logout runs in its own browser of the project's profile
		return new KeycloakInstalled(KeycloakDeploymentBuilder.build(adapterConfig)) {

			// Logout runs in a fresh browser from the same project profile and sends the session
			// cookies of the login; provider and browser are closed even when logout fails.
			@Override
			public void logout() throws IOException, InterruptedException, URISyntaxException {
				Browser browser = createKeycloakBrowser(config);
				InternalDesktopProvider desktopProvider = new InternalDesktopProvider(browser);
				setDesktopProvider(desktopProvider);
				try {
					super.logout();
				} finally {
					desktopProvider.close();
					BrowserFactory.closeAsync(browser);
					LogService.getRoot().log(Level.FINE, "AI Hub logout done");
				}
			}
		};
	}

	/**
	 * Synchronized so concurrent callers create at most one engine; requires internal permission
	 * and returns a new browser with logging attached for the config's project profile.
	 */
	public static synchronized Browser createKeycloakBrowser(SolreVexServerConfiguration config) {
		SecurityTools.requireInternalPermission();
		ProjectUrlInfo projectUrlInfo = SolreVexServerConfiguration.projectUrlInfoFromConfig(config);
		if (kcEngine == null) {
			kcEngine = createEngine();
		}

		try {
			Profile profile = profileMap.computeIfAbsent(projectUrlInfo,
					k -> kcEngine.profiles().newIncognitoProfile(projectUrlInfo.toString()));
			Browser browser = profile.newBrowser();
			addLoggingToBrowser(browser);
			return browser;
		} catch (IllegalStateException e) {
			// Retry once if Engine is down
			kcEngine = createEngine();
			Profile profile = kcEngine.profiles().newIncognitoProfile(projectUrlInfo.toString());
			profileMap.put(projectUrlInfo, profile);
			Browser browser = profile.newBrowser();
			addLoggingToBrowser(browser);
			return browser;
		}
	}

	/**
	 * Deletes the cookies of this project's profile on a progress thread labelled with the
	 * project, or with the URL when there is no project; no stored profile means nothing is
	 * deleted.
	 */
	public static void clearProfile(SolreVexServerConfiguration config) {
		SecurityTools.requireInternalPermission();
		ProjectUrlInfo projectUrlInfo = SolreVexServerConfiguration.projectUrlInfoFromConfig(config);
		clearProfileInBackground(() -> clearCookies(profileMap.get(projectUrlInfo)),
				projectUrlInfo.getProject() == null ? projectUrlInfo.getUrl() : projectUrlInfo.getProject());
	}

	public static void clearAllProfiles() {
		SecurityTools.requireInternalPermission();
		// Iterates over a copy of the profiles so concurrent map changes do not affect the loop.
		clearProfileInBackground(() -> new ArrayList<>(profileMap.values()).forEach(KeycloakAuthenticationDialog::clearCookies));
	}

	/**
	 * Without label arguments the progress key gets the .all suffix and empty arguments.
	 */
	private static void clearProfileInBackground(Runnable runnable, Object... i18nArgs) {
		String ptKey = "keycloak.clear_cookies";
		if (i18nArgs == null || i18nArgs.length == 0) {
			ptKey = ptKey + ".all";
			i18nArgs = new String[0];
		}
		ProgressThread cookieThread = new ProgressThread(ptKey, false, i18nArgs) {

			@Override
			public void run() {
				runnable.run();
			}
		};
		cookieThread.setIndeterminate(true);
		cookieThread.addDependency("keycloak.logout");
		cookieThread.start();
	}

	private static void addLoggingToBrowser(Browser browser) {
		// Browser console output is logged at INFO in development builds and at FINE otherwise.
		Level logLevel = SolreVex.getVersion().isDevelopmentBuild() ? Level.INFO : Level.FINE;
		// log console JS errors/info
		browser.on(ConsoleMessageReceived.class,
				e -> LogService.getRoot()
						.log(logLevel,
								() -> String.format("AI Hub Login page console: %s",
										e.consoleMessage().message())));

		// Add url error/load for logging
		browser.navigation().on(FrameLoadFailed.class, event -> {
			// Avoid logging the not interesting error that appears every time
			if (!"about:blank".equals(event.url())) {
				LogService.getRoot().log(Level.WARNING,
						() -> String.format("AI Hub Login page load error. Url: %s Error: %s",
								TraceableNetworkListener.trimForLog(event.url()), event.error()));
			}
		});

		browser.navigation().on(FrameLoadFinished.class, event -> {
			if (!"about:blank".equals(event.url())) {
				LogService.getRoot()
						.log(Level.FINE, () -> String.format("AI Hub Login page loaded: %s",
								TraceableNetworkListener.trimForLog(event.url())));
			}
		});
	}

	/**
	 * Null is accepted because a project may never have had a profile.
	 */
	private static void clearCookies(Profile profile) {
		if (profile == null) {
			return;
		}
		profile.cookieStore().deleteAll();
	}

	/**
	 * Creates a hardware-accelerated engine that logs every request and each response status
	 * through the trace listener and logging.
	 */
	private static synchronized Engine createEngine() {
		EngineOptions.Builder engineOptions = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED);
		if (SolreVex.getVersion().isDevelopmentBuild()) {
			engineOptions.remoteDebuggingPort(REMOTE_DEBUGGING_PORT_KEYCLOAK);
		}
		Engine engine = BrowserFactory.createEngine(engineOptions, RM_SERVER_KEYCLOAK);
		engine.network().set(BeforeUrlRequestCallback.class, TRACE_LISTENER);
		engine.network().on(ResponseStarted.class, event -> {
			UrlRequest urlRequest = event.urlRequest();
			int responseCode = event.responseCode();
			LogService.getRoot().log(Level.FINEST,
					() -> String.format("Keycloak Login response with status %d: %s", responseCode,
							TraceableNetworkListener.trimForLog(urlRequest.url())));
		});
		return engine;
	}

	/**
	 * Routes the Keycloak client's browse calls into an embedded browser; after close it reports
	 * no desktop support and ignores further URLs.
	 */
	private static class InternalDesktopProvider extends KeycloakInstalled.DesktopProvider {

		private Browser browser;

		public InternalDesktopProvider(Browser browser) {
			this.browser = browser;
		}

		@Override
		public boolean isDesktopSupported() {
			return browser != null;
		}

		@Override
		public void browse(URI uri) throws IOException {
			if (browser != null) {
				LogService.getRoot().log(Level.FINE, () -> String.format("Trying to load %s for Keycloak auth.",
						TraceableNetworkListener.trimForLog(uri.toString())));
				browser.navigation().loadUrl(uri.toString());
			}
		}

		private void close() {
			browser = null;
		}
	}

	/**
	 * Supplies access tokens for a registered project and can recover once from a failed refresh
	 * by logging in again.
	 */
	private static class TokenProvider implements Supplier<String> {

		private final AtomicBoolean aborted;
		private final SolreVexProjectConfiguration config;
		private final KeycloakInstalled keycloak;
		/**
		 * The wallet's provider seen on the first call; a different one later means another login
		 * replaced this registration.
		 */
		private final AtomicReference<Supplier<String>> currentProvider = new AtomicReference<>();

		private TokenProvider(AtomicBoolean aborted, SolreVexProjectConfiguration config, KeycloakInstalled keycloak) {
			this.aborted = aborted;
			this.config = config;
			this.keycloak = keycloak;
		}

		@Override
		public String get() {
			// Once aborted, every later call unregisters the project and returns an empty string.
			if (aborted.get()) {
				KeyCloakWallet.unregisterProject(config);
				return "";
			}
			Supplier<String> tokenProvider = KeyCloakWallet.getTokenProviderForProject(config);
			// No registered provider means the project was unregistered, so this instance stops
			// for good.
			if (tokenProvider == null) {
				aborted.set(true);
				return "";
			}
			currentProvider.compareAndSet(null, tokenProvider);
			try {
				// The Keycloak client returns the cached token, refreshing it first when it
				// expires within 30 seconds.
				return keycloak.getTokenString(30, TimeUnit.SECONDS);
			} catch (VerificationException | IOException | ServerRequest.HttpFailure ex) {
				try {
					// a different registered provider means another login already replaced this one
					tokenProvider = KeyCloakWallet.getTokenProviderForProject(config);
					if (tokenProvider == null) {
						return "";
					}
					if (tokenProvider != currentProvider.get()) {
						return tokenProvider.get();
					}
					// Starts a new login with the same server settings; it registers a new
					// provider, which is then read by URL string and project name.
					URL baseUrl = config.getBaseUrl();
					String projectName = config.getProject();
					URL frontendURL = config.getFrontEndUrl();
					loginToKeycloak(baseUrl, projectName, frontendURL);
					Supplier<String> provider = KeyCloakWallet
							.getTokenProviderForProject(baseUrl.toString(), projectName);
					return provider != null ? provider.get() : "";
				} catch (RepositoryException exc) {
					// A failed or cancelled relogin removes the project from the wallet.
					KeyCloakWallet.unregisterProject(config);
					return "";
				} finally {
					// Set on every failure path, so this instance tries recovery at most once and
					// returns an empty string afterwards.
					aborted.set(true);
				}
			}
		}

	}

}

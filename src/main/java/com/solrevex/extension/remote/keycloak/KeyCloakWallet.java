package com.solrevex.extension.remote.keycloak;

import com.solrevex.extension.remote.keycloak.ui.KeycloakAuthenticationDialog;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.RepositoryDisconnectionService;
import com.solrevex.gui.tools.ProgressThreadWithInterrupts;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.keycloak.adapters.installed.KeycloakInstalled;

/**
 * Holds the currently open {@link KeycloakInstalled} connection for each {@link
 * SolreVexServerConfiguration}
 */
public enum KeyCloakWallet {
	/**
	 * An enum with no constants cannot be instantiated, so it serves only as a holder of static
	 * state.
	 */
	;

	/** Hold all the instances with their corresponding project, so we can get their id tokens */
	private static final Map<ProjectUrlInfo, JWTProvider> registeredKCInstances =
			new ConcurrentHashMap<>(0);

	/**
	 * Wraps a token supplier and the Keycloak instance it came from. After close, it returns ""
	 * instead of calling the closed instance.
	 */
	private static class JWTProvider implements Supplier<String> {

		private Supplier<String> jwtStringProvider;
		private final KeycloakInstalled kcInstance;

		JWTProvider(Supplier<String> jwtStringProvider, KeycloakInstalled kcInstance) {
			// The supplier must not be null. kcInstance may be null, in which case close only
			// drops the supplier.
			this.jwtStringProvider = ValidationUtilV2.requireNonNull(jwtStringProvider, "jwtStringProvider");
			this.kcInstance = kcInstance;
		}

		@Override
		public synchronized String get() {
			return jwtStringProvider == null ? "" : jwtStringProvider.get();
		}

		private synchronized void close(ProjectUrlInfo projectUrlInfo) {
			// Cleared before logout starts, so callers get "" while the logout is still running.
			jwtStringProvider = null;
			if (kcInstance != null) {
				ProgressThreadWithInterrupts logoutThread =
						new ProgressThreadWithInterrupts(
								"keycloak.logout", false, projectUrlInfo.getProject()) {
							@Override
							protected void runWithInterrupts() throws InterruptedException {
								// A daemon timer interrupts the logout after 30000 ms (30 s), so a
								// hanging server cannot block the thread. The timer is cancelled
								// in the finally block.
								Timer logoutTimer = new Timer(true);
								logoutTimer.schedule(
										new TimerTask() {
											@Override
											public void run() {
												LogService.getRoot()
														.log(
																Level.FINE,
																"Interrupted keycloak logout after 30 seconds");
												interrupt();
											}
										},
										30000);
								try {
									kcInstance.logout();
								} catch (IOException | URISyntaxException e) {
									// logout failures are ignored
								} finally {
									logoutTimer.cancel();
									// Under an enforced hard logout, the stored profile for this
									// project is also cleared, whether or not the logout
									// succeeded.
									if (RepositoryDisconnectionService.INSTANCE
											.isHardLogoutEnforced()) {
										KeycloakAuthenticationDialog.clearProfile(
												SolreVexServerConfiguration
														.configFromProjectUrlInfo(projectUrlInfo));
									}
								}
							}

							@Override
							protected void cleanUp() {
								// The instance is closed in the progress thread's cleanUp hook
								// instead of in the try block.
								kcInstance.close();
							}
						};
				logoutThread.setIndeterminate(true);
				logoutThread.start();
			}
		}
	}

	/**
	 * Registers the Keycloak instance for the given AIHub URL and the given {@code project}
	 * (overriding any other stored mapping for a new one) so it can be used to retrieve valid id
	 * tokens for backend calls to this {@code project}
	 *
	 * @param aiHubUrl the AIHub url, not empty
	 * @param project the AIHub project, not empty
	 * @param kcInstance The corresponding Keycloak instance
	 * @param tokenSupplier used for retrieving from keycloak the latest valid jwt string
	 */
	public static void registerProject(
			String aiHubUrl,
			String project,
			KeycloakInstalled kcInstance,
			Supplier<String> tokenSupplier) {

		// Only the URL is validated here. The project is passed on unchecked.
		registerProject(
				new ProjectUrlInfo(
						ValidationUtilV2.requireNonEmptyString(aiHubUrl, "aiHubUrl"), project),
				kcInstance,
				tokenSupplier);
	}

	/**
	 * Registers the Keycloak instance for the given {@link SolreVexServerConfiguration} so it can
	 * be used to retrieve valid id tokens for backend calls to this {@code config}
	 *
	 * @param config the {@link SolreVexServerConfiguration}
	 * @param kcInstance The corresponding Keycloak instance
	 * @param tokenSupplier used for retrieving from keycloak the latest valid jwt string
	 */
	public static void registerProject(
			SolreVexServerConfiguration config,
			KeycloakInstalled kcInstance,
			Supplier<String> tokenSupplier) {
		registerProject(
				SolreVexServerConfiguration.projectUrlInfoFromConfig(config),
				kcInstance,
				tokenSupplier);
	}

	private static void registerProject(
			ProjectUrlInfo projectUrlInfo,
			KeycloakInstalled kcInstance,
			Supplier<String> tokenSupplier) {
		// Replaces any provider already registered for the same URL and project. The previous one
		// is logged out and closed, not just dropped.
		registeredKCInstances.merge(
				projectUrlInfo,
				new JWTProvider(tokenSupplier, kcInstance),
				(prev, next) -> {
					cleanUpKC(projectUrlInfo, prev);
					return next;
				});
	}

	/**
	 * Removes and closes the Keycloak instance for the given AIHub URL and the given {@code
	 * project}
	 *
	 * @param aiHubUrl the AIHub url, not empty
	 * @param project the AIHub project, not empty
	 */
	public static void unregisterProject(String aiHubUrl, String project) {
		unregisterProject(new ProjectUrlInfo(aiHubUrl, project));
	}

	/**
	 * Removes and closes the Keycloak instance for the given {@link SolreVexServerConfiguration}
	 *
	 * @param config the {@link SolreVexServerConfiguration} to remove
	 */
	public static void unregisterProject(SolreVexServerConfiguration config) {
		unregisterProject(SolreVexServerConfiguration.projectUrlInfoFromConfig(config));
	}

	private static void unregisterProject(ProjectUrlInfo projectUrlInfo) {
		// remove returns null for an unknown project, and cleanUpKC then does nothing.
		cleanUpKC(projectUrlInfo, registeredKCInstances.remove(projectUrlInfo));
	}

	/**
	 * Closes and removes all Keycloak instances stored
	 */
	public static void clear() {
		// Restricted to callers with internal permission, because this logs out every project.
		SecurityTools.requireInternalPermission();
		// Each provider is closed before the map is emptied.
		registeredKCInstances.forEach(KeyCloakWallet::cleanUpKC);
		registeredKCInstances.clear();
	}

	/**
	 * Retrieves a way of providing Keycloak access tokens for the given AIHub URL and the given
	 * {@code project}
	 *
	 * @param aiHubUrl the AIHub url, not empty
	 * @param project the AIHub project, not empty
	 * @return the token provider
	 */
	public static Supplier<String> getTokenProviderForProject(String aiHubUrl, String project) {
		return getJwtProvider(new ProjectUrlInfo(aiHubUrl, project));
	}

	/**
	 * Retrieves a way of providing Keycloak access tokens for the given {@link
	 * SolreVexServerConfiguration} project part of the given config
	 *
	 * @param config the {@link SolreVexServerConfiguration}
	 * @return the token provider
	 */
	public static Supplier<String> getTokenProviderForProject(SolreVexServerConfiguration config) {
		return getJwtProvider(SolreVexServerConfiguration.projectUrlInfoFromConfig(config));
	}

	private static JWTProvider getJwtProvider(ProjectUrlInfo projectUrlInfo) {
		// Returns null when no instance is registered for this URL and project.
		return registeredKCInstances.get(projectUrlInfo);
	}

	private static void cleanUpKC(ProjectUrlInfo projectUrlInfo, JWTProvider jwtProvider) {
		if (jwtProvider != null) {
			jwtProvider.close(projectUrlInfo);
		}
	}
}

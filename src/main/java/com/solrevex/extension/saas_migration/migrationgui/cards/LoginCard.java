/*
 * Runs the single sign-on step of the migration wizard. The login button starts a worker thread
 * that loads the Keycloak adapter config, either from the configured JSON or from the bundled
 * resource. The thread builds or reuses a KeycloakInstalled kept in a static cache, runs a browser
 * login, then gives the wizard a token supplier and moves on. If login fails, a panel takes its
 * place where a token can be pasted, checked by verifyToken. Each supplier renews or asks again
 * for the token, and cancelling that prompt resets the wizard.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.cards.patched.HttpClientBuilder;
import com.solrevex.extension.saas_migration.migrationgui.cards.provider.SolreVexDesktopProvider;
import com.solrevex.extension.saas_migration.migrationgui.tools.Colors;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.settings.Settings;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.installed.KeycloakInstalled;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.common.crypto.CryptoIntegration;
import org.keycloak.exceptions.TokenNotActiveException;
import org.keycloak.exceptions.TokenVerificationException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.keycloak.representations.adapters.config.BaseRealmConfig;

/**
 * This card is only shown if no jwt token is currently available.
 * It will open a window for you to login if necessary.
 *
 */
public class LoginCard extends AbstractCard {

	/**
	 * Classpath resource read only when the configured keycloak JSON is blank.
	 */
	private static final String KEYCLOAK_JSON = "META-INF/keycloak.json";

	/**
	 * Set in initContentPanel; handleError and setBrowserOpenFailed swap children of this panel,
	 * so they need initContentPanel to have run first.
	 */
	private JPanel contentPanel;
	private JPanel centerPanel;
	private JPanel southPanel;

	/**
	 * Counts login clicks since the last move to the next card; showNextCard resets it.
	 */
	private int displayWorkaroundCount = 0;

	/**
	 * Shared by all LoginCard instances. Null means the next login click builds a new instance. It
	 * is written from login worker threads and from the settings listener.
	 */
	private static final AtomicReference<KeycloakInstalled> KEYCLOAK = new AtomicReference<>();

	static {
		// Any change to a setting under "solrevex.saas_migration." drops the cached login. The
		// next login then builds a new KeycloakInstalled from the current config instead of
		// reusing the old one.
		Settings.addSettingsListener((context, key, value) -> {
			// The null check is needed because the listener may be called with a null key.
			if (key != null && key.startsWith("solrevex.saas_migration.")) {
				clearLogin();
			}
		});
	}

	/**
	 * Creates a card to handle login steps
	 *
	 * @param wizard the container
	 */
	public LoginCard(Wizard wizard) {
		super(wizard);
	}

	/**
	 * Removes any cached logins, forcing a fresh keycloak instance next
	 */
	public static void clearLogin() {
		KEYCLOAK.set(null);
	}

	/**
	 * Handle opening browser failure. Switch out browser opening labels
	 *
	 * @param uri
	 * 		not opened uri
	 */
	private void setBrowserOpenFailed(URI uri) {
		// The message is built only if the severe level is actually logged.
		LogService.getRoot().severe(() -> "We could not open your Browser, please visit this URL manually: \n" + uri);
		// The browser failure is reported from the login worker thread, so the Swing changes are
		// queued on the event thread.
		SwingUtilities.invokeLater(() -> {
			JPanel workaround = new JPanel(new GridBagLayout());
			workaround.setBackground(Color.WHITE);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			JTextArea area = CommonComponents.createStyledTextArea();
			area.setLineWrap(true);
			area.setText(uri.toString());

			JLabel infoLabel = CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.browser_not_open.label"));
			workaround.add(infoLabel, c);
			workaround.add(area, c);
			// southPanel is null the first time. Removing the old panel keeps only one URL panel
			// at the bottom.
			if (southPanel != null) {
				contentPanel.remove(southPanel);
			}
			southPanel = workaround;
			contentPanel.add(southPanel, BorderLayout.SOUTH);
			contentPanel.revalidate();
			contentPanel.repaint();
		});
	}

	@Override
	void initContentPanel(JPanel contentPanel) {
		this.contentPanel = contentPanel;
		contentPanel.setLayout(new BorderLayout());
		centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBackground(Color.WHITE);
		JLabel jLabel = CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.sso_login.label"));
		jLabel.setFont(jLabel.getFont().deriveFont(80f));
		jLabel.setForeground(Colors.HINT_COLOR);
		centerPanel.add(jLabel, new GridBagConstraints());
		contentPanel.add(centerPanel, BorderLayout.CENTER);
	}

	@Override
	void initButtonPanel(JPanel buttonPanel) {
		JButton login = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.sso_login_text.label"));
		login.addActionListener(e -> {
			// The count is checked before it is increased, so the seventh click and every later
			// one also shows the paste-token panel while still trying the login again.
			if (displayWorkaroundCount >= 6) {
				handleError(new Exception("If the 'Log in with SSO' Button doesn't work, paste the token into the text area above."));
			}
			displayWorkaroundCount++;
			// loginDesktop blocks until the browser round trip ends, so the login runs off the
			// event thread.
			new Thread(() -> {
				String customKeycloakJson = ConfigReader.INSTANCE.readOnce().getKeycloakJson();
				InputStream config;
				if (!customKeycloakJson.isBlank()) {
					config = new ByteArrayInputStream(customKeycloakJson.getBytes(StandardCharsets.UTF_8));
				} else {
					config = Thread.currentThread().getContextClassLoader().getResourceAsStream(KEYCLOAK_JSON);
				}
				// The crypto provider is set up before the adapter config is loaded and the
				// deployment is built from it.
				CryptoIntegration.init(KeycloakDeploymentBuilder.class.getClassLoader());
				AdapterConfig adapterConfig = KeycloakDeploymentBuilder.loadAdapterConfig(config);
				// A cached instance is reused as is. The freshly loaded adapterConfig then serves
				// only for the error message below.
				KeycloakInstalled tempKeycloak = KEYCLOAK.get();
				if (tempKeycloak == null) {
					tempKeycloak = new KeycloakInstalled(
							KeycloakDeploymentBuilder.build(adapterConfig));
					tempKeycloak.getDeployment().setClient(new HttpClientBuilder().build(adapterConfig));
					// If the browser cannot be opened, the provider hands the login URI to
					// setBrowserOpenFailed so it can be shown for manual use.
					tempKeycloak.setDesktopProvider(new SolreVexDesktopProvider(this::setBrowserOpenFailed));
				}
				KeycloakInstalled keycloak = tempKeycloak;
				KEYCLOAK.set(keycloak);

				try {
					// A null auth URL ends the attempt. The message names the configured auth
					// server URL, or "AI Cloud" when no config was loaded.
					Objects.requireNonNull(keycloak.getDeployment().getAuthUrl(), "Unable to reach " + Optional.ofNullable(adapterConfig)
									.map(BaseRealmConfig::getAuthServerUrl).orElse("AI Cloud"));
					keycloak.loginDesktop();
					getWizard().toFront();
					attachTokenProviderToWizard(keycloak);
					showNextCard();
				} catch (Exception ex) {
					// Every failure, including the null check above, leads to the paste-token
					// panel.
					handleError(ex);
				}

			}).start();
		});
		buttonPanel.add(login);
	}

	private void handleError(Exception e) {
		SwingUtilities.invokeLater(() -> {
			contentPanel.remove(centerPanel);
			JPanel workaround = new JPanel(new GridBagLayout());
			workaround.setBackground(Color.WHITE);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			final JTextArea area = CommonComponents.createStyledTextArea();
			area.setLineWrap(true);
			workaround.add(area, c);
			JButton selectToken = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.this_jwt_token.label"));
			// Falls back to the localized alternative-login text when there is no exception or it
			// has no message.
			String message = Optional.ofNullable(e).map(Throwable::getMessage)
					.orElse(I18N.getGUILabel("saas_migration.migration_dialog.login_alternative.label"));
			JLabel infoLabel = CommonComponents.createLabel("<html>" + message + "</html>");
			selectToken.addActionListener(ev -> {
				try {
					// The first check gives instant feedback in the label. The token must stay
					// valid for at least 30 more seconds.
					verifyToken(area.getText().trim(), 30, TimeUnit.SECONDS);
				} catch (TokenNotActiveException ie) {
					infoLabel.setText(I18N.getGUILabel("saas_migration.migration_dialog.expired_token.label", ie.getMessage()));
					return;
				} catch (VerificationException ex) {
					infoLabel.setText(I18N.getGUILabel("saas_migration.migration_dialog.invalid_token.label", ex.getMessage()));
					return;
				}
				// One flag per supplier. After an abort, later calls fail at once without
				// prompting again.
				AtomicBoolean aborted = new AtomicBoolean(false);
				// The supplier reads the text area on each call, so a token written back after a
				// prompt is the one checked next time.
				getWizard().setToken(() -> {
					try {
						if (aborted.get()) {
							throw new RuntimeException("Aborted token input");
						}
						return verifyToken(area.getText().trim(), 30, TimeUnit.SECONDS);
					} catch (VerificationException ex) {
						// An expired or invalid token opens the modal prompt. A null result means
						// the dialog was closed without a valid token.
						String token = promptForToken(I18N.getGUILabel("saas_migration.migration_dialog.token_expired.label"));
						if (token == null) {
							aborted.set(true);
							getWizard().setToken(null);
							getWizard().restartMigration();
							throw new RuntimeException("Aborted token input");
						}
						// Writing the new token back lets the next supplier call verify it rather
						// than the old one.
						area.setText(token);
						return token;
					}
				});
				showNextCard();
			});
			workaround.add(selectToken, c);
			infoLabel.setForeground(Color.RED);
			workaround.add(infoLabel, c);

			contentPanel.add(workaround, BorderLayout.CENTER);
			contentPanel.revalidate();
			contentPanel.repaint();
		});
	}

	/**
	 * Checks the token against the deployment of a new no-argument KeycloakInstalled, then
	 * requires its expiry minus minValidity to be in the future. For example, exp 1,000,000 s with
	 * 30 s gives 1,000,000,000 − 30,000 = 999,970,000 ms, and the current time must be earlier
	 * than that. A missing exp counts as 0, so the token is always rejected.
	 */
	private String verifyToken(String tokenString, long minValidity, TimeUnit unit) throws VerificationException {
		if (tokenString == null) {
			// A null string is raised as a verification failure so that callers handle it in their
			// VerificationException branch.
			throw new TokenVerificationException(null);
		}
		tokenString = tokenString.trim();
		AccessToken token = AdapterTokenVerifier.verifyToken(tokenString, new KeycloakInstalled().getDeployment());
		long expiration = Objects.requireNonNullElse(token.getExp(), 0L);
		long expires = expiration * 1000 - unit.toMillis(minValidity);
		if (expires < System.currentTimeMillis()) {
			throw new TokenNotActiveException(token);
		}
		return tokenString;
	}

	/**
	 * Shows a modal dialog and returns a verified token, or null if the dialog is closed before a
	 * valid one is accepted.
	 */
	private String promptForToken(String title) {
		JDialog dialog = new JDialog(getWizard(), title, true);
		JPanel jPanel = new JPanel(new GridBagLayout());
		jPanel.setBackground(Color.WHITE);
		jPanel.setBorder(BorderFactory.createLineBorder(Color.white, 10));
		dialog.setContentPane(jPanel);
		dialog.setBackground(Color.WHITE);
		dialog.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1f;
		c.weightx = 1f;
		c.insets.bottom = 5;
		c.fill = GridBagConstraints.BOTH;
		JTextArea newToken = CommonComponents.createStyledTextArea();
		newToken.setLineWrap(true);
		jPanel.add(newToken, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;
		JLabel label = new JLabel(I18N.getGUILabel("saas_migration.migration_dialog.fresh_token.label"));
		c.insets.bottom = 10;
		jPanel.add(label, c);
		JButton button = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.update_jwt.label"));
		// A holder the button listener can write into. It stays null unless verification succeeds.
		AtomicReference<String> token = new AtomicReference<>();
		button.addActionListener(e -> {
			try {
				token.set(verifyToken(newToken.getText(), 30, TimeUnit.SECONDS));
			} catch (VerificationException ex) {
				label.setText(I18N.getGUILabel("saas_migration.migration_dialog.invalid_token.label", ex.getMessage()));
				label.setForeground(Color.RED);
				return;
			}
			// The dialog closes only after a valid token. Invalid input keeps it open and shows
			// the error.
			dialog.dispose();
		});
		c.insets.bottom = 0;
		jPanel.add(button, c);
		dialog.setSize(300, 200);
		dialog.setLocationRelativeTo(getWizard());
		dialog.setVisible(true);  // Blocks worker thread
		return token.get();
	}

	@Override
	public void enterCard() {
		// A cached instance is tried first. A token valid for 30 more seconds skips the login
		// click completely.
		KeycloakInstalled keycloak = KEYCLOAK.get();
		if (keycloak != null) {
			try {
				keycloak.getTokenString(30, TimeUnit.SECONDS);
				attachTokenProviderToWizard(keycloak);
				showNextCard();
			} catch (VerificationException | IOException | ServerRequest.HttpFailure ex) {
				//Needs login, do that manually
			}
		}
		// Runs even when the next card was requested above, since showNextCard only queues the
		// switch on the event thread.
		super.enterCard();
	}

	private void showNextCard() {
		// Resets the click counter so a later visit to this card starts the workaround threshold
		// again.
		displayWorkaroundCount = 0;
		// Callers include the login worker thread, so the card switch is queued on the event
		// thread.
		SwingUtilities.invokeLater(() -> getWizard().showNextCard(this));
	}

	/**
	 * Attach to wizard a token provider that provides a fresh jwt token from keycloak for the next 30 seconds.
	 */
	private void attachTokenProviderToWizard(KeycloakInstalled keycloak) {
		// The supplier tries three things in order: a cached or refreshed token, then a new
		// browser login, then a manual token prompt. Once aborted, it fails immediately.
		AtomicBoolean aborted = new AtomicBoolean(false);
		getWizard().setToken(() -> {
			if (aborted.get()) {
				throw new RuntimeException("Aborted token input");
			}
			try {
				return keycloak.getTokenString(30, TimeUnit.SECONDS);
			} catch (VerificationException | IOException | ServerRequest.HttpFailure ex) {
				try {
					keycloak.loginDesktop();
					getWizard().toFront();
					return keycloak.getTokenString(30, TimeUnit.SECONDS);
				} catch (IOException | VerificationException | OAuthErrorException | URISyntaxException | ServerRequest.HttpFailure | InterruptedException exc) {
					String token = promptForToken(I18N.getGUILabel("saas_migration.migration_dialog.token_unable.label"));
					if (token == null) {
						aborted.set(true);
						// Cancelling the prompt clears the wizard's token supplier and restarts
						// the migration before the call fails.
						getWizard().setToken(null);
						getWizard().restartMigration();
						throw new RuntimeException("Aborted token input");
					}
					return token;
				}
			}
		});
	}
}

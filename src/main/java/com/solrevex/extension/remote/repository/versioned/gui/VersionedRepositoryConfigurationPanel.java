/*
 * Builds the Swing form that collects a git URL, alias, clone folder and optional frontend URL for
 * a versioned remote project, then either creates that project or edits an existing one. Document
 * listeners on the URL, alias and path fields feed simpleSettingsCheck, which runs the local
 * checks in checkSettings. The check button also tests server connectivity, on a progress thread.
 * The shared flags isChecking and isSuccess, plus the asyncErrors list, decide which icon and
 * message the error label shows and whether the finish button is enabled. createRepository
 * validates again, prepares the folder, fetches project data and a JWT claim from the server, and
 * registers an encryption keyset before handing off to the factory; on failure it undoes the
 * Keycloak registration and the keyset.
 */
package com.solrevex.extension.remote.repository.versioned.gui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryFactory;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.FixedWidthLabel;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.repository.FilesystemRepositoriesTools;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.VersionedRepositoryInformation;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.repository.internal.remote.exception.NotYetSupportedServiceException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.jwt.JwtClaim;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.container.Triple;
import com.solrevex.tools.encryption.EncryptionProviderRegistry;
import com.solrevex.tools.encryption.EncryptionType;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Configuration panel for versioned remote repositories.
 */
public class VersionedRepositoryConfigurationPanel extends JPanel implements RepositoryConfigurationPanel {

	/**
	 * First folder segment under the default repository folder when the standard location is used,
	 * so a project lands in <default>/Projects/<alias>.
	 */
	public static final String PROJECTS = "Projects";
	private static final String WARNING_NO_SSO = "gui.dialog.new_project_dialog.warning.no_sso_auth";
	private static final String WARNING_NO_BASIC_AUTH = "gui.dialog.new_project_dialog.warning.no_basic_auth";
	private static final long serialVersionUID = 1L;
	private static final String EXECUTIONS_GIT_PATH = "/git/";
	/**
	 * Every git URL must end with this suffix, and it is stripped when an alias is derived from
	 * the URL.
	 */
	private static final String GIT_PATH_SUFFIX = ".git";
	private static final String DEFAULT_ALIAS = "my-git-repo";

	private static final String CHECK_CONNECTION_SETTINGS_KEY = "check_connection_settings";
	private static final ImageIcon SUCCESS_ICON = SwingTools.createIcon("16/ok.png");
	private static final ImageIcon ERROR_ICON = SwingTools.createIcon("16/error.png");
	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");
	private static final ImageIcon UNKNOWN_ICON = SwingTools.createIcon("16/question.png");
	private static final ImageIcon LOADING_ICON = SwingTools.createIcon("16/loading.gif");

	final JTextField gitUrlField;
	private final JTextField pathField;
	final JTextField aliasField;

	private final JCheckBox standardLocation;
	private JButton chooseFileButton;
	private final FixedWidthLabel errorLabel;
	/**
	 * Disables the inputs, runs a connecting check off the event thread, and re-enables the inputs
	 * afterwards; checkButton is only read when the action fires, after construction.
	 */
	private final ResourceAction checkConnectionSettingsAction = new ResourceAction(false, CHECK_CONNECTION_SETTINGS_KEY) {

		private static final long serialVersionUID = 1L;

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			enableComponents(false);
			new ProgressThread(CHECK_CONNECTION_SETTINGS_KEY, false) {

				@Override
				public void run() {
					getProgressListener().setTotal(100);
					simpleSettingsCheck(true);
					// Re-enabling goes through invokeLater because Swing components belong to the
					// event thread, while the check itself runs on the progress thread.
					SwingUtilities.invokeLater(() -> enableComponents(true));
					getProgressListener().complete();
				}
			}.start();
		}

		// Only the button, alias and URL fields are toggled; the path field and its chooser keep
		// their state.
		final void enableComponents(boolean enabled) {
			checkButton.setEnabled(enabled);
			aliasField.setEnabled(enabled);
			gitUrlField.setEnabled(enabled);
		}
	};
	/**
	 * Declared after the action field so that field initializers have already built the action
	 * when the button is created.
	 */
	final LinkLocalButton checkButton = new LinkLocalButton(checkConnectionSettingsAction);
	private JButton finishButton;

	private final JCheckBox configureFrontendUrl;
	private final JTextField frontendUrl;

	private final boolean isInEditMode;

	/**
	 * Raised for the length of a check; simpleSettingsCheck uses compareAndSet on it, so a call
	 * made while it is set returns at once, including calls fired by listeners during programmatic
	 * text updates.
	 */
	private final AtomicBoolean isChecking = new AtomicBoolean(false);
	private final AtomicBoolean isSuccess = new AtomicBoolean(false);
	/**
	 * Entries are message key, warning flag and message arguments; only the first entry is shown,
	 * and only by checks that do not connect. The list is wrapped as synchronized.
	 */
	private final List<Triple<String, Boolean, Object[]>> asyncErrors = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Create a repository configuration panel
	 *
	 * @param presetGitUrl
	 * 		preset of the git url, can be {@code null}
	 * @param isNew
	 *       {@code true} if in new mode else {@code false}
	 */
	public VersionedRepositoryConfigurationPanel(String presetGitUrl, boolean isNew) {
		super();
		isInEditMode = !isNew;
		standardLocation = new JCheckBox(new ResourceActionAdapter("new_project_dialog.use_standard_location"));
		// The standard location starts selected only for new projects; edit mode never adds the
		// checkbox to the panel.
		standardLocation.setSelected(isNew);
		errorLabel = new FixedWidthLabel(500, "");
		errorLabel.setForeground(Color.red);
		errorLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		GridBagLayout gbl = new GridBagLayout();
		setLayout(gbl);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weighty = 0;
		c.weightx = .5;
		c.insets = new Insets(4, 4, 4, 4);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		String gitUrl = presetGitUrl != null ? presetGitUrl : "http://localhost:8080/git/my-git-repo.git";
		gitUrlField = new JTextField(gitUrl, 30);
		JLabel gitUrlLabel = new ResourceLabel("new_project_dialog.git_url");
		gitUrlLabel.setLabelFor(gitUrlField);
		add(gitUrlLabel, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		// The URL cannot be changed once a project exists, because it identifies the remote
		// repository.
		gitUrlField.setEditable(isNew);
		add(gitUrlField, c);
		c.gridwidth = 1;

		JLabel label = new ResourceLabel("new_project_dialog.alias");
		aliasField = new JTextField(DEFAULT_ALIAS, 30);
		label.setLabelFor(aliasField);
		add(label, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(aliasField, c);
		c.gridwidth = 1;
		// The path label spans two rows, so in new mode the standard-location checkbox and the
		// path field stack beside it.
		c.gridheight = 2;

		label = new ResourceLabel("new_project_dialog.git_clone_directory");
		pathField = new JTextField(30);
		label.setLabelFor(pathField);
		add(label, c);
		if (isNew) {
			c.gridheight = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(standardLocation, c);
		}
		// In new mode RELATIVE leaves the last cell of the row for the choose-file button; in edit
		// mode the field takes the rest of the row.
		c.gridwidth = isNew ? GridBagConstraints.RELATIVE : GridBagConstraints.REMAINDER;
		pathField.setEditable(isNew);
		add(pathField, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		if (isNew) {
			chooseFileButton = new JButton(new ResourceAction(true, "choose_file") {
				private static final long serialVersionUID = 1L;

				@Override
				public void loggedActionPerformed(ActionEvent e) {
					Path path = SwingTools.chooseFile(VersionedRepositoryConfigurationPanel.this, null, true, true, (String) null, null).toPath();
					pathField.setText(path.toString());
				}
			});
			add(chooseFileButton, c);
		}

		// Stays disabled until the user opts to configure it; until then it shows the value
		// derived from the base URL.
		frontendUrl = new JTextField();
		frontendUrl.setEnabled(false);
		frontendUrl.setEditable(true);

		// When the URL has no "/git/" part, getBaseUrl returns "" and the URL constructor throws,
		// so the field stays empty.
		try {
			URL myGitUrl = new URL(getBaseUrl());
			frontendUrl.setText(SolreVexServerConfiguration.getFrontendUrlFromBaseUrl(myGitUrl).toString());
		} catch (MalformedURLException e1) {
			// no valid base url, frontend url stays empty
		}

		configureFrontendUrl = new JCheckBox(new ResourceAction("configure_frontend_url") {
			@Override
			public void loggedActionPerformed(ActionEvent e) {
				frontendUrl.setEnabled(configureFrontendUrl.isSelected());
				// Unchecking discards any manual entry and recomputes the derived frontend URL. A
				// malformed base URL leaves the text as it was.
				if (!configureFrontendUrl.isSelected()) {
					try {
						URL myGitUrl = new URL(getBaseUrl());
						frontendUrl.setText(SolreVexServerConfiguration.getFrontendUrlFromBaseUrl(myGitUrl).toString());
					} catch (MalformedURLException e1) {
						// no valid base url, keep the current frontend url
					}
				}
			}
		});

		c.insets = new Insets(20, 4, 4, 4);
		c.gridwidth = 1;
		add(configureFrontendUrl, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(frontendUrl, c);
		c.insets = new Insets(20, 4, 4, 4);

		c.gridwidth = 1;
		// Empty cell in the label column, so the check button lines up with the input fields.
		JLabel placeholder = new JLabel();
		add(placeholder, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Setting constraints on the layout and then adding without them has the same effect as
		// add(component, c).
		gbl.setConstraints(checkButton, c);
		add(checkButton);

		c.insets = new Insets(4, 4, 4, 4);

		c.gridwidth = 1;
		placeholder = new JLabel();
		add(placeholder, c);
		c.gridwidth = GridBagConstraints.REMAINDER;

		add(errorLabel, c);

		// Takes weighty 1 to absorb extra vertical space, keeping all rows pinned to the top.
		JPanel dummy = new JPanel();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1d;
		add(dummy, c);

		aliasField.selectAll();
		pathField.selectAll();
		// An URL edit can rewrite the alias in new mode, which fires the alias listener and, with
		// the standard location, rewrites the path as well.
		gitUrlField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				urlUpdated();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				urlUpdated();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				urlUpdated();
			}
		});

		aliasField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				aliasUpdated();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				aliasUpdated();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				aliasUpdated();
			}
		});

		// Path edits only rerun the local checks; they never contact the server.
		DocumentListener simpleCheckTrigger = new DocumentListener() {

			@Override
			public void removeUpdate(DocumentEvent e) {
				simpleSettingsCheck(false);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				simpleSettingsCheck(false);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				simpleSettingsCheck(false);
			}
		};
		pathField.getDocument().addDocumentListener(simpleCheckTrigger);

		standardLocation.addActionListener(e -> {
			enableFileField();
			aliasUpdated();
		});
		// enableFileField touches chooseFileButton, which exists only in new mode, so the initial
		// state is applied only there.
		if (isNew) {
			enableFileField();
			aliasUpdated();
		}

		// A preset URL derives alias and frontend URL at once; otherwise the URL is just selected
		// for overtyping.
		if (presetGitUrl != null && isNew) {
			urlUpdated();
		} else {
			gitUrlField.selectAll();
		}
	}

	@Override
	public void makeRepository() throws RepositoryException {
		// The created repository is not returned here; callers that need it use createRepository.
		createRepository();
	}

	@Override
	public void configureUIElementsFrom(Repository repository) {
		VersionedRepositoryAdapter versionedRepo = (VersionedRepositoryAdapter) repository;
		// Raised while the fields are filled, so that checks fired by the field listeners return
		// early while it stays set; urlUpdated, fired by the URL field, clears it in its finally
		// block.
		isChecking.set(true);
		aliasField.setText(repository.getName());
		gitUrlField.setText(versionedRepo.getGitUrl().toString());
		pathField.setText(versionedRepo.getRoot().toString());
		URL frontEndUrlRaw = versionedRepo.getRMServerConfiguration().getFrontEndUrlRaw();
		// Only a stored custom frontend URL switches the checkbox on; otherwise the derived value
		// stays.
		if (frontEndUrlRaw != null) {
			configureFrontendUrl.setSelected(true);
			frontendUrl.setText(frontEndUrlRaw.toString());
			frontendUrl.setEnabled(true);
		}

		isChecking.set(false);
		// Whatever the listeners did while the fields were filled, editing starts with finish
		// disabled.
		if (finishButton != null) {
			finishButton.setEnabled(false);
		}
	}

	@Override
	public boolean configure(Repository repository) {
		VersionedRepositoryAdapter vRepo = (VersionedRepositoryAdapter) repository;
		String oldAlias = repository.getName();
		String newAlias = getAlias();
		// The duplicate scan runs only for a changed alias and compares names exactly, case
		// included, so keeping the old name never collides with itself.
		boolean hasNewAlias = !oldAlias.equals(newAlias);
		try {
			if (hasNewAlias) {
				for (Repository repo : RepositoryManager.getInstance(null).getRepositories()) {
					if (repo.getName().equals(newAlias)) {
						throw new RepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_creation_duplicate_alias"));
					}
				}
			}

			// The frontend URL is parsed before the rename, so a malformed URL aborts with nothing
			// changed; an unchecked box yields null, which is what gets stored.
			URL newFrontendUrl = configureFrontendUrl.isSelected() ? new URL(frontendUrl.getText()) : null;
			if (hasNewAlias) {
				repository.rename(newAlias);
			}
			vRepo.getRMServerConfiguration().setFrontendUrl(newFrontendUrl);
			return true;
		} catch (RepositoryException | MalformedURLException e) {
			SwingTools.showSimpleErrorMessage("cannot_configure_project", e);
			return false;
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setOkButton(JButton okButton) {
		this.finishButton = okButton;
	}

	@Override
	public List<AbstractButton> getAdditionalButtons() {
		return Collections.emptyList();
	}

	/**
	 * @return the newly created repository
	 * @throws RepositoryException if an error occurs with the repository
	 */
	public VersionedRepositoryAdapter createRepository() throws RepositoryException {
		// Validation runs again because the fields may have changed since the last check.
		Pair<String, Object[]> error = checkSettings();
		if (error != null) {
			failCheckError("gui.dialog.new_project_dialog.error." + error.getFirst(), error.getSecond());
			throw new RepositoryException("Field validation failed!");
		}

		// Built from the current fields; a second instance is built the same way for the
		// connectivity test below.
		SolreVexProjectConfiguration rmServerConfig = createSolreVexServerConfig();
		Path path = Paths.get(getPath());
		// A missing folder is created along with any missing parents. For an existing folder, the
		// factory checks whether it already holds a repository configuration for this alias.
		if (!Files.exists(path)) {
			try {
				Files.createDirectories(path);
			} catch (IOException e) {
				throw new RepositoryException("Cannot create repository folder", e);
			}
		} else {
			// find if there is already a valid repository in the folder and reject it
			VersionedRepositoryFactory.checkConfiguration(path, rmServerConfig.getAlias());
		}
		// test if folder is empty
		askForOverwritingRepository(path);

		//setup git repository
		VersionedRepositoryInformation repoInfo;
		// Project data and the JWT claim come from the same client, keyed by the repository name
		// derived from the URL.
		JwtClaim jwtClaim;
		try {
			//test connectivity to AI Hub
			VersionedRepositoryGuiUtils.INSTANCE.checkConnectivity(Collections.singletonList((Consumer<String>) m -> failCheck(false, m)),
					createSolreVexServerConfig(), true);

			BaseServerClient client = RMServerClientProvider.INSTANCE.getClient(rmServerConfig);
			repoInfo = client.getProject(getGitRepoName());
			jwtClaim = client.getJwtClaim();

		} catch (IOException e) {
			// Any IOException from the server calls undoes the Keycloak project registration
			// before it is reported.
			cleanUpKC(rmServerConfig);
			throw new RepositoryException("AI Hub cannot be reached", e);
		}

		String encryptionContext;
		VersionedRepositoryRequest.RepositorySecret secret = repoInfo.getSecret();
		try {
			// The project secret is serialized to JSON and registered as a symmetric keyset under
			// a context key derived from the project data; the project is later created with this
			// context.
			ObjectMapper mapper = new ObjectMapper();
			String keysetJSON = mapper.writeValueAsString(secret);
			encryptionContext = VersionedRepositoryUtils.INSTANCE.getEncryptionContextKey(repoInfo);
			EncryptionProviderRegistry.INSTANCE.registerKeysetForContext(keysetJSON, encryptionContext, EncryptionType.SYMMETRIC, true);
		} catch (GeneralSecurityException | IOException e) {
			LogService.getRoot().log(Level.WARNING, e, () -> "Failed to set up encryption key handle");
			cleanUpKC(rmServerConfig);
			throw new RepositoryException("Encryption cannot be set up", e);
		}

		// The project username is the JWT subject, and the project is editable only when the claim
		// grants WRITE on this project.
		rmServerConfig.setUsername(jwtClaim.getSub());
		boolean editable = VersionedRepositoryUtils.INSTANCE.isPermissionGranted(jwtClaim, repoInfo,
				VersionedRepositoryRequest.RepositoryPrivilege.WRITE);

		try {
			Repository repository = VersionedRepositoryFactory.createRepository(rmServerConfig.getAlias(), path, getGitUrl(),
					rmServerConfig, editable, encryptionContext, repoInfo.getUid(), repoInfo.getLfsEnabled(), false);
			// A result that is not a versioned adapter counts as a failure and gets the same
			// Keycloak cleanup.
			if (!(repository instanceof VersionedRepositoryAdapter)) {
				cleanUpKC(rmServerConfig);
				throw new RepositoryException("Could not create versioned project, gitURL was null!");
			}
			((VersionedRepositoryAdapter) repository).getStatus().setConnected(true);
			VersionedRepositoryUtils.INSTANCE.logUsageStats((VersionedRepositoryAdapter) repository, "created");
			return (VersionedRepositoryAdapter) repository;
		} catch (RepositoryException e) {
			try {
				EncryptionProviderRegistry.INSTANCE.unregisterKeysetForContext(encryptionContext, EncryptionType.SYMMETRIC);
			} catch (IOException ex) {
				LogService.getRoot().log(Level.WARNING, ex, () -> String.format("Failed to remove encryption key handle for context %s", encryptionContext));
			}
			cleanUpKC(rmServerConfig);
			throw e;
		}
	}

	/**
	 * Asks for repository overwrite confirmation if the given {@code path} points to a non-empty folder.
	 * Throws a {@link RepositoryException} if the user chooses not to overwrite the directory.
	 *
	 * @param path
	 * 		the folder to ask about overwrite
	 * @throws RepositoryException
	 * 		if the user chooses not to overwrite
	 */
	private static void askForOverwritingRepository(Path path) throws RepositoryException {
		// try-with-resources closes the directory stream, and findFirst tests for emptiness
		// without listing every entry.
		try (Stream<Path> entries = Files.list(path)) {
			if (entries.findFirst().isPresent()) {
				// not empty, ask for confirmation
				if (SwingTools.showConfirmDialog("versioning.other_repository", JOptionPane.OK_CANCEL_OPTION,
						path.toString()) == JOptionPane.CANCEL_OPTION) {
					throw new RepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_creation_cancelled_by_user"));
				}
				// Confirmed overwrite deletes the folder's contents but keeps the folder itself.
				FileUtils.cleanDirectory(path.toFile());
			}
		} catch (IOException e) {
			// Any IOException, including one from cleanDirectory, is reported as missing folder
			// access.
			LogService.getRoot().log(Level.WARNING, e,
					() -> "The directory to create a repository in could not be accessed by FileUtils or Files class.");
			throw new RepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_creation_no_folder_access",
					path.toString()));
		}
	}

	private String getGitUrl() {
		// Trimmed only, so the project name, clone URL and derived alias keep the case the user
		// typed.
		return StringUtils.trimToEmpty(gitUrlField.getText());
	}

	private String getBaseUrl() {
		String gitUrl = getGitUrl();
		int apiStartIndex = gitUrl.indexOf(EXECUTIONS_GIT_PATH);
		if (apiStartIndex > 0) {
			return gitUrl.substring(0, apiStartIndex);
		} else {
			return "";
		}
	}

	private String getGitRepoName() {
		// Project lookups use this name, derived from the trimmed URL.
		return VersionedRepositoryUtils.INSTANCE.getGitRepoName(getGitUrl(), true);
	}

	private String getAlias() {
		return StringUtils.trimToEmpty(aliasField.getText());
	}

	private String getPath() {
		return StringUtils.trimToEmpty(pathField.getText());
	}

	private void urlUpdated() {
		// check server and git url
		isChecking.set(true);
		String gitUrlString = getGitUrl();
		URL baseUrl = null;
		try {
			// Both the full URL and its base must parse; a URL without "/git/" fails here because
			// its base is "".
			new URL(gitUrlString);
			baseUrl = new URL(getBaseUrl());
		} catch (MalformedURLException e) {
			failCheckError("gui.dialog.new_project_dialog.error.invalid_git_url");
		} finally {
			isChecking.set(false);
		}

		//clear asyncErrors when git url changes
		clearAsyncAuthError();

		if (!isInEditMode) {
			String substring = gitUrlString.substring(gitUrlString.lastIndexOf('/') + 1);
			if (substring.endsWith(GIT_PATH_SUFFIX)) {
				substring = substring.substring(0, substring.length() - GIT_PATH_SUFFIX.length());
			}
			aliasField.setText(substring);
		}

		// A custom frontend URL is never overwritten; the derived one follows the base URL only
		// when the base parses.
		if (!configureFrontendUrl.isSelected() && baseUrl != null) {
			frontendUrl.setText(SolreVexServerConfiguration.getFrontendUrlFromBaseUrl(baseUrl).toString());
		}
	}

	private void clearAsyncAuthError() {
		// Removes only the SSO and basic-auth warnings; other stored errors stay.
		asyncErrors.removeIf(t -> WARNING_NO_SSO.equals(t.getFirst()) || WARNING_NO_BASIC_AUTH.equals(t.getFirst()));
	}

	private void aliasUpdated() {
		if (standardLocation.isSelected() && !isInEditMode) {
			// With alias "demo" the path becomes <default repository folder>/Projects/demo, and
			// that path edit also fires the path listener.
			pathField.setText(FilesystemRepositoriesTools
					.getDefaultRepositoryFolder(new String[]{PROJECTS, getAlias()}).toString());
		}
		simpleSettingsCheck(false);
	}

	private void enableFileField() {
		// The path can be typed or chosen only for a new project that does not use the standard
		// location.
		boolean enabled = !standardLocation.isSelected() && !isInEditMode;
		pathField.setEditable(enabled);
		chooseFileButton.setEnabled(enabled);
		simpleSettingsCheck(false);
	}

	final void simpleSettingsCheck(boolean tryToConnect) {
		// Each exit below must clear isChecking, or every later check is skipped; failCheck clears
		// it, and so do the success and non-connecting branches.
		if (!isChecking.compareAndSet(false, true)) {
			// concurrent check, don't check again
			return;
		}
		isSuccess.set(false);
		// With isChecking set and isSuccess false, an empty message shows the loading icon while
		// the check runs.
		resetErrorLabel();
		Pair<String, Object[]> error = checkSettings();
		if (error != null) {
			failCheckError("gui.dialog.new_project_dialog.error." + error.getFirst(), error.getSecond());
			return;
		}
		// Stored errors are shown only by checks that do not connect; a connection attempt tests
		// the server afresh.
		if (!tryToConnect && !asyncErrors.isEmpty()) {
			Triple<String, Boolean, Object[]> asyncError = asyncErrors.get(0);
			failCheck(asyncError.getFirst(), asyncError.getSecond(), asyncError.getThird());
			return;
		}

		if (tryToConnect) {
			try {
				// test connectivity to AI Hub
				VersionedRepositoryGuiUtils.INSTANCE.checkConnectivity(Collections.singletonList((Consumer<String>) m -> failCheck(false, m)),
						createSolreVexServerConfig(), true);
				// isChecking must be cleared before the reset; otherwise updateErrorLabel would
				// pick the loading icon instead of the success icon.
				isSuccess.set(true);
				isChecking.set(false);
				resetErrorLabel();
				if (finishButton != null) {
					finishButton.setEnabled(true);
				}
			} catch (RepositoryException e) {
				failCheckError("gui.dialog.new_project_dialog.error.other", e.getMessage());
			} catch (NotYetSupportedServiceException e) {
				failCheckError("gui.dialog.new_project_dialog.error.git_repo_server_too_old");
			}
		} else {
			// With no message, no running check and no success, the label falls back to the
			// question icon.
			isChecking.set(false);
			resetErrorLabel();
		}
	}

	private void cleanUpKC(SolreVexServerConfiguration config) {
		KeyCloakWallet.unregisterProject(config);
	}

	/**
	 * Checks run in order and the first failure wins. Its key is appended to
	 * "gui.dialog.new_project_dialog.error." and the arguments fill the message.
	 */
	private Pair<String, Object[]> checkSettings() {
		if (getAlias().isEmpty()) {
			return new Pair<>("alias_cannot_be_empty", new Object[0]);
		}
		if (!RepositoryLocation.isNameValid(getAlias())) {
			return new Pair<>("alias_invalid", new Object[]{RepositoryLocation.getIllegalCharacterInName(getAlias())});
		}
		if (getPath().isEmpty()) {
			return new Pair<>("folder_cannot_be_empty", new Object[0]);
		}
		Path path = Paths.get(getPath());
		if (Files.exists(path)) {
			if (!Files.isDirectory(path)) {
				return new Pair<>("root_is_not_a_directory", new Object[0]);
			}
			if (!Files.isWritable(path)) {
				return new Pair<>("root_is_not_writable", new Object[0]);
			}
		} else {
			// For a missing folder, the nearest existing ancestor must be writable. For
			// "/home/u/a/b" with only "/home/u" present, "/home/u" is tested; a relative "a" has a
			// null parent and fails.
			while (!Files.exists(path)) {
				path = path.getParent();
				if (path == null) {
					return new Pair<>("cannot_determine_root", new Object[0]);
				}
			}
			if (!Files.isWritable(path)) {
				return new Pair<>("cannot_create_root_folder", new Object[0]);
			}
		}
		// Case-sensitive, so a URL ending in ".GIT" is rejected.
		if (!getGitUrl().endsWith(GIT_PATH_SUFFIX)) {
			return new Pair<>("invalid_git_url", new Object[0]);
		}
		if (getBaseUrl().isEmpty()) {
			return new Pair<>("wrong_git_url_base_empty", new Object[0]);
		}
		// The frontend URL is checked only when it is custom; the parser's message becomes the
		// argument.
		if (configureFrontendUrl.isSelected()) {
			try {
				new URL(frontendUrl.getText());
			} catch (MalformedURLException e) {
				return new Pair<>("frontend_url_wrong", new Object[]{e.getMessage()});
			}
		}
		return null;
	}

	private void failCheckError(String errorKey, Object...arguments) {
		// Shorthand for a hard error; errors always replace whatever the label shows.
		failCheck(errorKey, false, arguments);
	}

	private void failCheck(String errorKey, boolean isWarning, Object...arguments) {
		failCheck(isWarning, I18N.getGUIMessage(errorKey, arguments));
	}

	private void failCheck(boolean isWarning, String fullMessage) {
		// A warning never overwrites a message already shown, whereas an error replaces both
		// errors and warnings.
		if (isWarning && !errorLabel.getPlaintext().isEmpty()) {
			// do not replace errors by warnings
			return;
		}
		isSuccess.set(false);
		isChecking.set(false);
		// isSuccess and isChecking are cleared first, so the label shows the error or warning icon
		// rather than loading or success.
		updateErrorLabel(fullMessage, isWarning);
		if (finishButton != null) {
			finishButton.setEnabled(false);
		}
	}

	private void resetErrorLabel() {
		updateErrorLabel("", false);
	}

	private void updateErrorLabel(String text, boolean isWarning) {
		boolean emptyMsg = StringUtils.stripToNull(text) == null;
		// Icon order: empty text while checking shows loading, success shows ok, text outside a
		// check shows warning or error, and anything else shows the question mark.
		ImageIcon icon = UNKNOWN_ICON;
		if (emptyMsg && isChecking.get()) {
			icon = LOADING_ICON;
		} else if (isSuccess.get()) {
			icon = SUCCESS_ICON;
		} else if (!emptyMsg && !isChecking.get()) {
			icon = isWarning ? WARNING_ICON : ERROR_ICON;
		}

		errorLabel.setIcon(icon);
		// Warnings use black text, errors red.
		errorLabel.setForeground(isWarning ? Color.black : Color.red);
		errorLabel.setText(text);
	}

	/**
	 * Reads the current values and creates the RM Server configuration
	 *
	 * @return the read configuration
	 */
	private SolreVexProjectConfiguration createSolreVexServerConfig() throws RepositoryException {
		String alias = getAlias();
		String baseUrl = getBaseUrl();
		String project = getGitRepoName();
		// An empty base URL, from a URL without "/git/", throws MalformedURLException and surfaces
		// as a RepositoryException.
		try {
			SolreVexProjectConfiguration config;
			if (configureFrontendUrl.isSelected()) {
				config = new SolreVexProjectConfiguration(new URL(baseUrl), alias, project, "", new URL(frontendUrl.getText()));
			} else {
				config = new SolreVexProjectConfiguration(new URL(baseUrl), alias, project);
			}
			// configuration was manually received from the user and we assume Keycloak authentication
			config.setAuthenticationType("Keycloak");
			return config;
		} catch (MalformedURLException e) {
			throw new RepositoryException("AI Hub url was malformed: " + e.getMessage(), e);
		}
	}
}

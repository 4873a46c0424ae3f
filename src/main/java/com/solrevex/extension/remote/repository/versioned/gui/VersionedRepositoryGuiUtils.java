package com.solrevex.extension.remote.repository.versioned.gui;

import com.solrevex.extension.remote.keycloak.dto.AuthInfoResponse;
import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.remote.client.ServerClient;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitShowHistoryAction;
import com.solrevex.git.FileChanges;
import com.solrevex.git.GitCommit;
import com.solrevex.git.GitStatus;
import com.solrevex.git.MergeConflict;
import com.solrevex.git.MergeSolution;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryConnectionFailedException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTreeCellRenderer;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.model.InstanceData;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.WebServiceTools;
import com.solrevex.tools.container.Pair;
import com.solrevex.versioning.repository.FileTypeHandlerRegistry;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Util methods for GUI representation
 */
public enum VersionedRepositoryGuiUtils {
	/**
	 * Stateless utilities are reached through this single instance.
	 */
	INSTANCE;


	/** Path prefix of the versioning icons */
	private static final String VERSIONING_ICON_PATH = "versioning/16/";
	private static final Icon ADDED_ICON = SwingTools.createIcon(VERSIONING_ICON_PATH + I18N.getGUILabel("versioning.file_status.added.icon"));

	private static final Icon MODIFIED_ICON = SwingTools.createIcon(VERSIONING_ICON_PATH + I18N.getGUILabel("versioning.file_status.modified.icon"));

	private static final Icon MOVED_ICON = SwingTools.createIcon(VERSIONING_ICON_PATH + I18N.getGUILabel("versioning.file_status.moved.icon"));

	private static final Icon REMOVED_ICON = SwingTools.createIcon(VERSIONING_ICON_PATH + I18N.getGUILabel("versioning.file_status.removed.icon"));
	/**
	 * This is the widest of the four status icons. The stream always has four elements, so the
	 * fallback is never used. Every row fixes its icon column to this width so that entry labels
	 * line up even when icons differ in width.
	 */
	private static final int MAX_VERSIONING_ICON_WIDTH = Stream.of(ADDED_ICON, MODIFIED_ICON, MOVED_ICON, REMOVED_ICON).mapToInt(Icon::getIconWidth).max().orElse(16);
	private static final Icon UNKNOWN_ICON = SwingTools.createIcon("16/question.png");

	private static final Insets RIGHT_INSETS = new Insets(5, 20, 5, 5);
	private static final Insets LEFT_INSETS = new Insets(5, 0, 5, 5);
	private static final int CLEANUP_DIALOG_WIDTH = 430;

	/**
	 * Starts a dialog asking for the commit message.
	 *
	 * @param versionedRepo
	 * 		the repository to commit to
	 * @param fileChanges
	 * 		the changed files
	 * @throws IllegalArgumentException
	 * 		if versionedRepo or fileChanges is null
	 */
	public CompletableFuture<String> askUserForCommitMessage(final VersionedRepositoryAdapter versionedRepo, final FileChanges fileChanges) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		if (fileChanges == null) {
			throw new IllegalArgumentException("fileChanges must not be null!");
		}
		// The future is completed by the dialog. If the dialog cannot be created it is completed
		// with null, so a waiting caller is never left hanging and must treat null as "no
		// message".
		CompletableFuture<String> commitFuture = new CompletableFuture<>();
		SwingTools.invokeLater(() -> {
			try {
				// The dialog is modeless, so this method returns at once; callers get the outcome
				// only through the future.
				GitCommitDialog commitDialog = new GitCommitDialog(ApplicationFrame.getApplicationFrame(), Dialog.ModalityType.MODELESS, versionedRepo, fileChanges, commitFuture);
				commitDialog.setVisible(true);
			} catch (Throwable t) {
				LogService.getRoot().log(Level.SEVERE, "Unexpected exception during creation of commit dialog", t);
				commitFuture.complete(null);
			}
		});
		return commitFuture;
	}

	/**
	 * Ask for merge conflict solution using a dialog.
	 *
	 * @param versionedRepo
	 * 		the repository to commit to
	 * @param mergeConflict
	 * 		the conflict situation that needs resolving
	 * @param commitsSince
	 * 		list of commits that are different between local and remote
	 * @throws IllegalArgumentException
	 * 		if versionedRepo or mergeConflict is null
	 */
	public CompletableFuture<Map<Path, MergeSolution>> askUserForMergeConflictResolution(final VersionedRepositoryAdapter versionedRepo, final MergeConflict mergeConflict, final List<GitCommit> commitsSince) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		if (mergeConflict == null) {
			throw new IllegalArgumentException("mergeConflict must not be null!");
		}
		// commitsSince is not checked here and is passed through to the dialog as given.
		CompletableFuture<Map<Path, MergeSolution>> resolutionFuture = new CompletableFuture<>();
		SwingTools.invokeLater(() -> {
			try {
				GitConflictDialog conflictDialog = new GitConflictDialog(ApplicationFrame.getApplicationFrame(), versionedRepo, mergeConflict, commitsSince, resolutionFuture);
				conflictDialog.setVisible(true);
			} catch (Throwable t) {
				LogService.getRoot().log(Level.SEVERE, "Unexpected exception during creation of conflict dialog", t);
				// As with the commit dialog, null signals that no resolution could be obtained.
				resolutionFuture.complete(null);
			}
		});
		return resolutionFuture;
	}

	/**
	 * No longer asks for anything; only validates the argument.
	 *
	 * @param versionedRepo
	 * 		the repository
	 * @return always true
	 * @throws IllegalArgumentException
	 * 		if versionedRepo is null
	 */
	@Deprecated(since = "10.0.0")
	public boolean askForAuthenticationIfNecessaryAndSet(final VersionedRepositoryAdapter versionedRepo) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		// This method always returns true; only the null check remains.
		return true;
	}

	/**
	 * Creates a panel with an overview of the given file changes.
	 *
	 * @param versionedRepo
	 * 		the current repository
	 * @param fileChanges
	 * 		the current file changes to display
	 * @return the created {@link JPanel}
	 */
	public JPanel createChangedFilesPanel(final VersionedRepositoryAdapter versionedRepo, final FileChanges fileChanges) {
		if (versionedRepo == null) {
			throw new IllegalArgumentException("versionedRepo must not be null!");
		}
		if (fileChanges == null) {
			throw new IllegalArgumentException("fileChanges must not be null!");
		}
		// file changes overview
		JPanel changePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		Insets defaultInsets = new Insets(0, 0, 0, 0);
		Insets betweenTypesInsets = new Insets(7, 0, 0, 0);
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = defaultInsets;
		// Copies are listed under "added" and shown by their new path.
		for (Path added : Stream.concat(fileChanges.getAdded().stream(), fileChanges.getCopied().stream().map(FileChanges.PathPair::getNewPath)).collect(Collectors.toList())) {
			changePanel.add(createChangeRow(added, versionedRepo, ChangeState.ADDED), gbc);
			gbc.gridy++;
		}
		// The first row of each later group gets a 7 px top gap, and the insets are reset after
		// that row. If a group is empty, the gap passes on to the next group's first row.
		gbc.insets = betweenTypesInsets;
		for (Path moved : fileChanges.getRenamed().stream().map(FileChanges.PathPair::getNewPath).collect(Collectors.toList())) {
			changePanel.add(createChangeRow(moved, versionedRepo, ChangeState.MOVED), gbc);
			gbc.gridy++;
			gbc.insets = defaultInsets;
		}
		gbc.insets = betweenTypesInsets;
		for (Path modified : fileChanges.getModified()) {
			changePanel.add(createChangeRow(modified, versionedRepo, ChangeState.MODIFIED), gbc);
			gbc.gridy++;
			gbc.insets = defaultInsets;
		}
		gbc.insets = betweenTypesInsets;
		for (Path removed : fileChanges.getRemoved()) {
			changePanel.add(createChangeRow(removed, versionedRepo, ChangeState.REMOVED), gbc);
			gbc.gridy++;
			gbc.insets = defaultInsets;
		}
		// This filler takes all extra vertical space, which keeps the rows at the top of the
		// panel.
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.VERTICAL;
		changePanel.add(new JLabel(), gbc);
		return changePanel;
	}

	/**
	 * Creates a {@link String} containing a textual summary of the given {@link FileChanges}.
	 *
	 * <p>The returned string contains the number, separated by type, of the specified {@code fileChanges} object.
	 *
	 * @param fileChanges
	 * 		the {@link FileChanges} object to produce a textual summary of; may not be {@code null}
	 * @return the produced summary; never {@code null}
	 * @throws IllegalArgumentException
	 * 		if {@code fileChanges} is {@code null}
	 */
	public String createChangesText(final FileChanges fileChanges) {
		if (fileChanges == null) {
			throw new IllegalArgumentException("fileChanges must not be null!");
		}

		int addedFileCount = fileChanges.getAdded().size() + fileChanges.getCopied().size();
		// Copies are counted as "added", renames as "moved".
		int movedCount = fileChanges.getRenamed().size();
		int changedFileCount = fileChanges.getModified().size();
		int deletedFileCount = fileChanges.getRemoved().size();

		List<String> segments = new ArrayList<>();
		// Each type uses a singular key when its count is 1 and is left out when its count is 0.
		// With no changes at all, the result is an empty string.
		if (addedFileCount > 0) {
			segments.add(I18N.getGUILabel(addedFileCount == 1 ? "versioning.changes_list_added_single.label" : "versioning.changes_list_added.label", addedFileCount));
		}
		if (movedCount > 0) {
			segments.add(I18N.getGUILabel(movedCount == 1 ? "versioning.changes_list_moved_single.label" : "versioning.changes_list_moved.label", movedCount));
		}
		if (changedFileCount > 0) {
			segments.add(I18N.getGUILabel(changedFileCount == 1 ? "versioning.changes_list_modified_single.label" : "versioning.changes_list_modified.label", changedFileCount));
		}
		if (deletedFileCount > 0) {
			segments.add(I18N.getGUILabel( deletedFileCount == 1 ? "versioning.changes_list_removed_single.label" : "versioning.changes_list_removed.label", deletedFileCount));
		}
		return String.join(", ", segments);
	}

	/**
	 * Creates a label for the given path.
	 *
	 * @param versionedRepo
	 * 		the repository
	 * @param path
	 * 		the path to convert
	 * @param canEntryBeLocated
	 *        if the entry can be expected to be locatable as a repository path in the versioned repository
	 * @return the label
	 */
	public JLabel createEntryLabel(final VersionedRepositoryAdapter versionedRepo, final Path path, final boolean canEntryBeLocated) {
		String labelText = null;
		Icon icon = UNKNOWN_ICON;
		Pair<String, Class<? extends DataEntry>> repoPath = new Pair<>("", DataEntry.class);
		try {
			repoPath = VersionedRepositoryUtils.INSTANCE.convertToRepositoryPath(versionedRepo, path, canEntryBeLocated);
			DataEntry entry = null;
			// Callers pass false for removed files, which cannot be found in the repository. Those
			// files get their name and icon from the file name instead.
			if (canEntryBeLocated) {
				entry = versionedRepo.locateData(repoPath.getFirst(), repoPath.getSecond(), false);
			}
			if (entry != null) {
				labelText = entry.getName();
				icon = RepositoryTreeCellRenderer.getIconForEntry(entry);
			} else {
				// entry not found in the repository, derive name and icon from the file name
				labelText = path.getFileName().toString();
				String suffix = FileUtils.getSuffixFromFilename(labelText);
				// The suffix is stripped only when a file type handler is registered for it. Other
				// file names keep their suffix.
				if (FileTypeHandlerRegistry.getRegisteredSuffixes().contains(suffix)) {
					labelText = FileUtils.removeSuffix(labelText);
				}
				icon = RepositoryTreeCellRenderer.getIconForFileSuffix(suffix);
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "com.solrevex.extension.remote.repository.versioned.gui.GitCommitDialog.locate_entry_failed", e);
		}
		StringBuilder sb = new StringBuilder("<html>");
		sb.append("<b>");
		sb.append(labelText);
		sb.append("</b>");
		sb.append("    ");
		sb.append("<i>");
		// The repository path is shortened to at most 40 characters, including the ellipsis.
		sb.append(StringUtils.abbreviate(repoPath.getFirst(), 40));
		sb.append("</i>");
		sb.append("</html>");
		JLabel label = new JLabel(sb.toString(), icon, SwingConstants.LEFT);
		// The tooltip shows the full, unshortened repository path, prefixed with "//" and the
		// repository name.
		label.setToolTipText("//" + versionedRepo.getName() + repoPath.getFirst());
		return label;
	}

	/**
	 * Checks whether the server is available and if the credentials are correct.
	 *
	 * Throws an exception and sends an error message to the given listener if:
	 * <ul>
	 * <li>The configured server url is malformed</li>
	 * <li>The configured server url cannot be reached</li>
	 * <li>The authentication information cannot be loaded from the configured server</li>
	 * <li>The configured server denies access</li>
	 * <li>The server is currently initialising, or not yet initialised</li>
	 * <li>The server does not respond to the version endpoint</li>
	 * <li>The server's version is lower than what this client requires; see {@link RMServerClientProvider#SOLREVEX_X_VERSION}</li>
	 * </ul>
	 *
	 * @param config
	 * 		information of the repository to connect to, cannot be null
	 * @return the authentication information of the server
	 * @throws RepositoryException
	 * 		when connectivity cannot be established for some reason
	 */
	public AuthInfoResponse checkConnectivity(final SolreVexProjectConfiguration config) throws RepositoryException {
		return checkConnectivity(Collections.emptyList(), config);
	}

	/**
	 * Passes through to {@link #checkConnectivity(List, SolreVexProjectConfiguration, boolean)}  without doing a project check
	 *
	 * @param errorListeners
	 * 		list of consumers consuming an error message for string analysis, can be null
	 * @param config
	 * 		information of the repository to connect to, cannot be null
	 * @return the authentication information of the server
	 * @throws RepositoryException
	 * 		when connectivity cannot be established for some reason
	 */
	public AuthInfoResponse checkConnectivity(final List<Consumer<String>> errorListeners, final SolreVexProjectConfiguration config)
			throws RepositoryException {
		return checkConnectivity(errorListeners, config, false);
	}

	/**
	 * Checks whether the server is available and if the credentials are correct.
	 *
	 * Throws an exception and sends an error message to the given listener if:
	 * <ul>
	 * <li>The configured server url is malformed</li>
	 * <li>The configured server url cannot be reached</li>
	 * <li>The authentication information cannot be loaded from the configured server</li>
	 * <li>The configured server denies access</li>
	 * <li>The server is currently initialising, or not yet initialised</li>
	 * <li>The server does not respond to the version endpoint</li>
	 * <li>The server's version is lower than what this client requires; see {@link RMServerClientProvider#SOLREVEX_X_VERSION}</li>
	 * <li>The configured Git project doesn't exist on the server, if tryToConnect is true</li>
	 * </ul>
	 *
	 * @param errorListeners
	 * 		list of consumers consuming an error message for string analysis, can be null
	 * @param config
	 * 		information of the repository to connect to, cannot be null
	 * @param tryToConnect
	 *        whether to actually try to connect to the Git project
	 * @return the authentication information of the server
	 * @throws RepositoryException
	 * 		when connectivity cannot be established for some reason
	 */
	public AuthInfoResponse checkConnectivity(final List<Consumer<String>> errorListeners, final SolreVexProjectConfiguration config,
											final boolean tryToConnect)
			throws RepositoryException {

		// A null listener list is treated as having no listeners.
		List<Consumer<String>> errorListenersList = errorListeners;

		if (errorListenersList == null) {
			errorListenersList = Collections.emptyList();
		}

		// check if server exists
		checkConnectivity(errorListenersList, config.getBaseUrl());

		final AuthInfoResponse authInfoResponse = getAuthInfoResponse(errorListenersList, config);
		// check if AIHub exists
		checkConnectivity(errorListenersList, authInfoResponse.getStudio().getAuthUrl());

		BaseServerClient client = null;
		try {
			client = RMServerClientProvider.INSTANCE.getClient(config);
		} catch (IOException e) {
			return failCheckError(errorListenersList, "repository.error.connection.unreachable", e);
		}

		final InstanceData instanceData = client.getInstanceData();
		// No instance data or a 404 is treated as "not reachable". Any other non-200 code is
		// treated as access denied.
		if (instanceData == null) {
			return failCheckError(errorListenersList, "repository.error.git_repo_server_currently_not_reachable");
		} else if (instanceData.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			return failCheckError(errorListenersList, "repository.error.git_repo_server_currently_not_reachable");
		} else if (instanceData.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return failCheckError(errorListenersList, "repository.error.git_repo_server_unauthorized");
		} else if (!instanceData.isFullyInitialized()) {
			return failCheckError(errorListenersList, "repository.error.git_repo_server_not_initialized");
		} else {
			VersionNumber serverVersion = null;
			try {
				serverVersion = client.getServerVersion();
			} catch (IOException e) {
				return failCheckError(errorListenersList, "repository.error.connection.unreachable", e);
			}
			// A missing server version is rejected the same way as one below the required minimum.
			if (serverVersion == null || !serverVersion.isAtLeast(RMServerClientProvider.SOLREVEX_X_VERSION)) {
				return failCheckError(errorListenersList, "repository.error.git_repo_server_too_old", serverVersion);
			}
			// The project lookup runs only when tryToConnect is set. A null project means the
			// project does not exist.
			if (tryToConnect) {
				String gitRepoName = config.getProject();
				try {
					if (client.getProject(gitRepoName) == null) {
						return failCheckError(errorListenersList, "repository.error.git_repo_not_exists", gitRepoName);
					}
				} catch (IOException e) {
					return failCheckError(errorListenersList, "repository.error.connection.unreachable", e);
				}
			}
		}
		return authInfoResponse;
	}


	/**
	 * Creates a cleanup dialog asking on how to proceed given the current status of a git repository.
	 *
	 * If dialog is closed via ESC or Cancel the result will be 0,
	 * "Archive and overwrite" has the result 2
	 * and "Overwrite" the result 1.
	 *
	 * @param status file changes that happened on the repository which make a reset necessary
	 * @param shouldBeArchived if folder exists and needs to be archived before cleanup.
	 * @param dialogResult receives the result of the button the user pressed
	 * @return the cleanup {@link ButtonDialog}
	 */
	public ButtonDialog createRepoCleanupDialog(GitStatus status, boolean shouldBeArchived, AtomicInteger dialogResult) {
		final int width = CLEANUP_DIALOG_WIDTH;

		// requireNonNull returns its argument, so the null check and the clean-state check happen
		// in one step.
		final boolean hasChanges = !ValidationUtilV2.requireNonNull(status, "status").isClean();
		ValidationUtilV2.requireNonNull(dialogResult, "dialogResult");

		final String archiveKey = "gui.versioned.repository.has-cleanup.isArchived";
		final String archivedText = shouldBeArchived ? I18N.getGUIMessage(archiveKey, width) : "";
		final String contentKey = "gui.versioned.repository.has-cleanup."
				.concat(hasChanges ? "with-changes" : "no-changes");
		// The count is the sum of six status categories. For example, 2 added + 1 modified + 3
		// untracked gives 6.
		final String contentText = I18N.getGUIMessage(contentKey, width, archivedText,
				status.getAdded().size() + status.getChanged().size() + status.getModified().size() +
				status.getRemoved().size() + status.getMissing().size() + status.getUntracked().size());

		// The actions are built before the dialog exists, so the dialog is handed to them through
		// this reference once it has been built. An action fired before that only records its
		// result.
		AtomicReference<ButtonDialog> userChoice = new AtomicReference<>();
		class CleanupAction extends ResourceAction {
			private final int result;

			public CleanupAction(int result, final String i18nKey, final Object[] i18nArgs) {
				super(false, i18nKey, i18nArgs);
				this.result = result;
			}

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// The result is set before the dialog is disposed. A caller that blocks on the
				// modal dialog can therefore read it once setVisible returns.
				dialogResult.set(result);
				if (userChoice.get() != null) {
					SwingTools.invokeLater(() -> userChoice.get().dispose());
				}
			}
		}

		JButton cancelButton = new JButton(new CleanupAction(0, "cleanup.cancel", new Object[0]));
		JButton overwriteButton = new JButton(new CleanupAction(1, "cleanup.overwrite", new Object[0]));
		JButton archiveButton = new JButton(new CleanupAction(2, "cleanup.archive", new Object[0]));

		// A taller content area is used when changes exist and the archive text is shown as well.
		int dialogSize = hasChanges && shouldBeArchived ? 17 : 12;
		// build cleanup result dialog
		ButtonDialog.ButtonDialogBuilder builder = new ButtonDialog.ButtonDialogBuilder(
				"versioned.repository.has-cleanup")
				.setOwner(ApplicationFrame.getApplicationFrame())
				.setI18nArguments(width, contentText)
				.setModalityType(Dialog.ModalityType.APPLICATION_MODAL)
				.setContent(new JLabel(), dialogSize);

		// allow archive only if there are changes
		if (hasChanges) {
			// The archive option is offered only when there are changes.
			builder.setButtons(cancelButton, archiveButton, overwriteButton);
		} else {
			builder.setButtons(cancelButton, overwriteButton);
		}
		ButtonDialog dialog = builder.build();
		userChoice.set(dialog);
		// Pressing ESC runs the cancel action, so closing by keyboard records 0, the same as the
		// Cancel button.
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "CANCEL");
		dialog.getRootPane().getActionMap().put("CANCEL", cancelButton.getAction());
		return dialog;
	}


	public static void init() {
		// Registration runs inside a privileged block, so it uses this class's own permissions
		// rather than those of the calling code.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			// The cleanup dialog is shown with invokeAndWait. Because the dialog is application
			// modal, the caller is blocked until a button has set the result. History is shown
			// asynchronously and does not block.
			VersionedRepositoryUtils.setupGUIRunners(
					(status, archive, result) ->
					SwingTools.invokeAndWait(() ->
							(INSTANCE)
									.createRepoCleanupDialog(status, archive, result)
									.setVisible(true)),
					(key, error, e, i18n) -> {
						if (!error) {
							SwingTools.showMessageDialog(key, i18n);
						} else if (e == null) {
							SwingTools.showVerySimpleErrorMessage(key, i18n);
						}else {
							SwingTools.showSimpleErrorMessage(key, e, i18n);
						}
					},
					repo -> SwingTools.invokeLater(() -> GitShowHistoryAction.showHistoryForRepository(repo))
			);
			return null;
		});
	}

	/**
	 * Creates a single row of a list of changed files, split and styled according to the given state.
	 *
	 * @param path
	 * 		the path that changed
	 * @param versionedRepo
	 * 		the repository
	 * @param changeState
	 * 		what kind of change happened
	 * @return the row as {@link JPanel}
	 */
	private JPanel createChangeRow(final Path path, final VersionedRepositoryAdapter versionedRepo, final ChangeState changeState) {
		JPanel changePanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		String tip = null;
		Icon icon;
		// The default branch cannot be reached with the four current states. It logs, uses the
		// unknown icon, and leaves no tooltip.
		switch (changeState) {
			case ADDED:
				icon = ADDED_ICON;
				tip = I18N.getGUILabel("versioning.file_status.added.tip");
				break;
			case MODIFIED:
				icon = MODIFIED_ICON;
				tip = I18N.getGUILabel("versioning.file_status.modified.tip");
				break;
			case MOVED:
				icon = MOVED_ICON;
				tip = I18N.getGUILabel("versioning.file_status.moved.tip");
				break;
			case REMOVED:
				icon = REMOVED_ICON;
				tip = I18N.getGUILabel("versioning.file_status.removed.tip");
				break;
			default:
				icon = UNKNOWN_ICON;
				LogService.getRoot().log(Level.SEVERE, "Forgot to add new change state in change row icon code!");
		}
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = LEFT_INSETS;
		// The preferred width is forced to the widest status icon while the height is kept, so
		// that labels in different rows start at the same x.
		JLabel addedLabel = new JLabel(icon, SwingConstants.LEFT) {
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = new Dimension(super.getPreferredSize());
				preferredSize.width = MAX_VERSIONING_ICON_WIDTH;
				return preferredSize;
			}
		};
		addedLabel.setToolTipText(tip);
		changePanel.add(addedLabel, gbc);
		gbc.gridx = 1;
		gbc.insets = RIGHT_INSETS;
		// Removed files are not looked up in the repository.
		changePanel.add(createEntryLabel(versionedRepo, path, changeState != ChangeState.REMOVED), gbc);
		gbc.gridx = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// This filler column takes the extra width, which keeps the icon and the label on the
		// left.
		changePanel.add(new JLabel(), gbc);
		return changePanel;
	}

	/**
	 * Inform the error listeners about the failure,
	 * and throw a RepositoryConnectionFailedException with an error message that is compiled from the given args
	 *
	 * @param errorListeners the listeners to inform
	 * @param errorMessageKey the i18n key of the error message
	 * @param formattingArgs the arguments of the error message
	 * @param <T> the expected type of the caller. nothing is returned here, though.
	 * @return never returns normally
	 * @throws RepositoryConnectionFailedException always
	 */
	private <T> T failCheckError(List<Consumer<String>> errorListeners, String errorMessageKey, Object... formattingArgs)
			throws RepositoryConnectionFailedException
	{
		// The type parameter lets callers write "return failCheckError(...)" in a method of any
		// return type. This method always throws and never returns a value.
		return failCheckError(errorListeners, errorMessageKey, null, formattingArgs);
	}

	/**
	 * Inform the error listeners about the failure,
	 * and throw a RepositoryConnectionFailedException with an error message that is compiled from the given args
	 *
	 * @param errorListeners the listeners to inform
	 * @param errorMessageKey the i18n key of the error message
	 * @param t the cause, can be null
	 * @param formattingArgs the arguments of the error message
	 * @param <T> the expected type of the caller. nothing is returned here, though.
	 * @return never returns normally
	 * @throws RepositoryConnectionFailedException always
	 */
	private <T> T failCheckError(List<Consumer<String>> errorListeners, String errorMessageKey, Exception t, Object... formattingArgs)
			throws RepositoryConnectionFailedException {
		String errorMessage = I18N.getErrorMessage(errorMessageKey, formattingArgs);
		// Listeners are told before the exception is thrown. Null entries inside the list are
		// skipped, but the list itself must not be null; the public overload replaces a null list
		// with an empty one.
		errorListeners.stream().filter(Objects::nonNull).forEach(el -> el.accept(errorMessage));
		if (t == null) {
			throw new RepositoryConnectionFailedException(errorMessage);
		} else {
			throw new RepositoryConnectionFailedException(errorMessage, t);
		}
	}

	/**
	 * Requests the authentication infos for checking the configured server exists
	 *
	 * @param errorListeners errors while trying to pass to users
	 * @param config	    project config to use
	 * @return a response from the server, containing AIHub data, to be used for Keycloak auth.
	 * @throws RepositoryException any errors
	 */
	private AuthInfoResponse getAuthInfoResponse(List<Consumer<String>> errorListeners, SolreVexProjectConfiguration config)
			throws RepositoryException
	{
		try {
			AuthInfoResponse authInfoResponse = ServerClient.loadAuthInfo(config);
			// Any code other than 200 fails the check, and the code is included in the message.
			if (authInfoResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return authInfoResponse;
			} else {
				return failCheckError(errorListeners, "repository.error.connection.invalid_auth_information", config.getBaseUrl(), "HTTP response code: " + authInfoResponse.getResponseCode());
			}
		} catch (IOException e) {
			return failCheckError(errorListeners, "repository.error.connection.invalid_auth_io_error", e, config.getBaseUrl(), e.getMessage());
		}
	}

	/**
	 * convert URI from a sequence of chars to a URL and trigger a connectivity check
	 *
	 * @param errorListeners errors while trying to pass to users.
	 * @param urlToCheck uri to check as string
	 * @throws RepositoryException	any errors
	 */
	private void checkConnectivity(List<Consumer<String>> errorListeners, String urlToCheck) throws RepositoryException {
		try {
			checkConnectivity(errorListeners, new URL(urlToCheck));
		} catch (MalformedURLException e) {
			// failCheckError always throws, so a malformed URL never falls through to a silent
			// return.
			failCheckError(errorListeners, "repository.error.connection.invalid_url", e, urlToCheck);
		}
	}

	/**
	 * connect to server and see if there is something at the base url of the given target.
	 *
	 * @param errorListeners errors while trying to pass to users
	 * @param urlToCheck	 url to verify existance of
	 * @throws RepositoryException any errors thrown
	 */
	private void checkConnectivity(List<Consumer<String>> errorListeners, URL urlToCheck) throws RepositoryException {
		try {
			// Only the connection is opened; no response is read. Any HTTP status therefore counts
			// as reachable, and only connection-level failures such as a timeout, an unknown host
			// or a refused connection fail the check.
			URLConnection conn = urlToCheck.openConnection();
			conn.setConnectTimeout(WebServiceTools.TIMEOUT_URL_CONNECTION);
			conn.setReadTimeout(WebServiceTools.TIMEOUT_URL_CONNECTION);
			conn.setAllowUserInteraction(false);
			conn.setUseCaches(false);
			conn.connect();
		} catch (Exception e) {
			failCheckError(errorListeners, "repository.error.connection.no_connection_to_aihub", e, urlToCheck);
		}
	}


	/**
	 * Represents the state of a changed file
	 */
	public enum ChangeState
	{
		ADDED,
		MODIFIED,
		MOVED,
		REMOVED;
	}

}

/*
 * Shows the commit history of one versioned repository in an embedded browser page, with header
 * buttons to connect, commit and push, pull, revert to a commit and discard local changes. The
 * header holds either a repository combo box or a plain label, fixed once by
 * allowRepositoryInteraction. Picking an entry calls displayHistory, which swaps the browser in or
 * out and reloads the page. The page reports the shown commit hash and page ID back through a
 * callback object. Repository status events and these reports both end in updateButtons, which
 * recomputes each button's visibility, enabled state and text on the Swing thread. Long git
 * operations are tracked by per-name counters that a waiting worker raises and lowers around a
 * future.
 */
package com.solrevex.extension.remote.gui.versioning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeysetWriter;
import com.solrevex.extension.browser.gui.BrowserPanel;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.remote.client.ServerClient;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.extension.remote.repository.versioned.gui.actions.ConnectedGitAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitCommitAndPushAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitDiscardLocalChangesAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitPullAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitRevertToCommitAction;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.repository.gui.RepositoryTreeCellRenderer;
import com.solrevex.repository.gui.ToolTipProviderHelper;
import com.solrevex.repository.internal.remote.VersionedRepositoryRequest;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.repository.versioned.VersionedRepositoryStatus;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.encryption.EncryptionProvider;
import com.solrevex.tools.encryption.EncryptionProviderRegistry;
import com.solrevex.tools.encryption.EncryptionType;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dockable that shows the history of a selected versioned repository
 */
public class VersioningHistoryPanel extends BrowserPanel {
	/**
	 * Encryption provider for an already registered symmetric context, used to read its keyset as JSON.
	 * Failures are logged at WARNING level and result in {@code null}. Only used for the recreate project action.
	 */
	private static final class FakeEncryptionProvider extends EncryptionProvider {

		/**
		 * Creates a new provider for the given context
		 *
		 * @param context the keyset stored under this context will get used
		 */
		private FakeEncryptionProvider(final String context) {
			// The SYMMETRIC type matches the check in updateButtons, which offers the re-create
			// path only when isKeysetRegistered returns true for the repository's context with
			// this same type.
			super(context, EncryptionType.SYMMETRIC);
		}

		/**
		 * @return the keyset handle as a string in JSON representation, or {@code null} if it could not be retrieved
		 */
		private String getKeysetAsJSON() {
			// Try-with-resources closes the buffer, and any exception from writing or decoding
			// ends in the catch below.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				KeysetWriter writer = JsonKeysetWriter.withOutputStream(baos);
				// Writes the keyset handle of this provider's context through the JSON writer, so
				// the buffer ends up holding the keyset as JSON text that the push action parses
				// into a RepositorySecret.
				CleartextKeysetHandle.write(getKeysetHandle(), writer);
				return baos.toString(StandardCharsets.UTF_8.name());
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to get encryption for project to re-create it on the AI Hub", e);
				// Callers must handle null; the push action then passes no secret to
				// createProject.
				return null;
			}
		}
	}

	/**
	 * Message key rather than text; updateButtons resolves it and puts the same tooltip on all
	 * four action buttons when the encryption context is unknown.
	 */
	private static final String BROKEN_ENCRYPTION_TOOLTIP = "gui.action.versioning.history.encryption_unknown.tip";

	/**
	 * Preferred size of the repository combo box, 300 by 30 pixels.
	 */
	private static final Dimension SELECTOR_SIZE = new Dimension(300, 30);

	/**
	 * Both icon names come from the label bundle and load from the 16-pixel folder; the
	 * information icon marks the no-selection label and the warning icon marks the browser failure
	 * label.
	 */
	private static final Icon INFORMATION_ICON = SwingTools.createIcon("16/" + I18N.getGUILabel("versioning.history.no_repo_selected.icon"));
	private static final Icon WARNING_ICON = SwingTools.createIcon("16/" + I18N.getGUILabel("versioning.history.error.icon"));

	/**
	 * Fixed at construction: when false, no combo box or buttons are created, so those fields stay
	 * null and updateButtons returns early.
	 */
	private final boolean allowRepositoryInteraction;

	/**
	 * Repository whose history is shown; null stands for the empty combo entry or for nothing
	 * shown yet. Each button action copies it into a local first, so a single click always acts on
	 * a single repository.
	 */
	private VersionedServerRepository selectedRepo;

	/**
	 * Registered with the browser in createBrowser and destroyed in dispose.
	 */
	private CallbackAdapterVersioning callbackAdapter;

	/**
	 * Shows the repository name, or the no-selection message with its icon; it sits in the center
	 * while no repository is shown.
	 */
	private JLabel repoLabel;

	/**
	 * Swapped into the center when the browser cannot be created or is missing.
	 */
	private JLabel errorLabel;
	private JButton connectButton;
	private JButton pushButton;
	private JButton pullButton;
	private JButton restoreButton;
	private JButton discardButton;

	/**
	 * Commit hash the page currently shows, or null when no single snapshot is open; it decides
	 * between the push and pull buttons on one side and the restore button on the other.
	 */
	private String displayedHash;
	/**
	 * True only while the page ID is the local changes detail page; it switches the discard button
	 * on in place of pull.
	 */
	private boolean showUncommittedChanges = false;
	private JComboBox<VersionedServerRepository> versionedRepositoryChooser;
	private ItemListener selectionListener;
	private StatusListener statusListener;
	/**
	 * Listeners are kept in fields so dispose can detach them from the repository manager and from
	 * each repository status.
	 */
	private RepositoryManagerListener repositoryManagerListener;
	/**
	 * Count of running waited-on git operations per repository name. It is concurrent because
	 * workers change it off the Swing thread while updateButtons reads it.
	 */
	private final Map<String, AtomicInteger> gitOperationInProgressCount;

	/**
	 * Creates a panel that shows a message at first and the history of the selected repository else
	 */
	public VersioningHistoryPanel(final boolean allowRepositoryInteraction) {
		this.allowRepositoryInteraction = allowRepositoryInteraction;
		this.gitOperationInProgressCount = new ConcurrentHashMap<>();
		// Status changes of any watched repository go to updateButtons, which drops all but the
		// selected one. A started operation gets a worker that keeps the buttons disabled until
		// its future completes.
		statusListener = new StatusListener() {
			@Override
			public void statusChanged(NewVersionedRepository repo, VersionedRepositoryStatus newStatus) {
				updateButtons(repo, newStatus);
			}

			@Override
			public void versioningOperationWasStarted(NewVersionedRepository repo, VersioningOperation operation, CompletableFuture<Boolean> future) {
				startWorkerWaitingForUpdate(repo, future);
			}
		};

		setLayout(new BorderLayout());
		// The header must be built first, since it creates repoLabel, errorLabel and the buttons
		// that the following calls use.
		add(createHeaderPanel(allowRepositoryInteraction), BorderLayout.NORTH);
		// With false, needsRestore is false, so no earlier page state is restored on this first
		// load.
		updateBrowser(false);
		add(repoLabel, BorderLayout.CENTER);
		// Sets the no-selection label and the initial button state, with displayedHash still null.
		fireRepositorySelectionChanged();
	}


	@Override
	protected String getLogPrefix() {
		return "Versioning History";
	}

	@Override
	protected String getIndexPath() {
		// Classpath location of the history page that the browser panel loads.
		return "com/solrevex/extension/resources/html5/history/index.html";
	}

	@Override
	protected String getDevelopmentLiveReloadLookupPath() {
		return "livereload://extensions/solrevex-extension-remote-repository/src/main/resources/";
	}


	@Override
	public void dispose() {
		// Parent cleanup runs first; the steps below detach everything this panel attached, so a
		// disposed panel receives no further status or manager events.
		super.dispose();

		// remove listeners
		for (VersionedServerRepository versionedRepo : VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories()) {
			// Covers every currently known versioned repository, matching the listeners added in
			// createRepoChooser and repositoryWasAdded.
			versionedRepo.getStatus().removeStatusListener(statusListener);
		}

		if (callbackAdapter != null) {
			callbackAdapter.destroy();
		}
		if (repositoryManagerListener != null) {
			RepositoryManager.getInstance(null).removeRepositoryManagerListener(repositoryManagerListener);
			repositoryManagerListener = null;
		}

		// Component removal is queued on the Swing thread, so it happens after dispose returns.
		SwingTools.invokeLater(this::removeAll);

		callbackAdapter = null;
		versionedRepositoryChooser = null;
		selectedRepo = null;
		selectionListener = null;
		statusListener = null;
	}

	/**
	 * Shows the history for the given versioned repository
	 *
	 * @param versionedRepo the versioned repository
	 */
	public void showHistory(final VersionedServerRepository versionedRepo) {
		// Cleared before the selection changes, so the new page starts outside the local changes
		// view.
		showUncommittedChanges = false;
		if (allowRepositoryInteraction) {
			// Selecting the item fires the combo's item listener, which calls displayHistory;
			// selecting the repository already shown does nothing, because the listener compares
			// against selectedRepo.
			versionedRepositoryChooser.setSelectedItem(versionedRepo);
		} else {
			// Without a chooser, the history is shown directly.
			displayHistory(versionedRepo);
		}
	}

	/**
	 * @return the label header panel
	 */
	private JComponent createHeaderPanel(final boolean allowRepositoryInteraction) {
		// Lays out one GridBag row: the project label and chooser (or only repoLabel), then
		// connect, a stretching filler, then push and a single cell for pull, restore and discard.
		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 5, 5);

		repoLabel = new JLabel();
		repoLabel.setHorizontalAlignment(SwingConstants.CENTER);

		if (allowRepositoryInteraction) {
			headerPanel.add(new ResourceLabel("versioning.history.project"), gbc);
			gbc.gridx++;
			gbc.insets = new Insets(10, 5, 5, 5);
			versionedRepositoryChooser = createRepoChooser();
			headerPanel.add(versionedRepositoryChooser, gbc);
		} else {
			headerPanel.add(repoLabel, gbc);
		}

		// Created here but not added; updateBrowser and displayHistory put it in the center on
		// failure.
		errorLabel = new JLabel();
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setText(I18N.getGUILabel("versioning.history.error.label"));
		errorLabel.setIcon(WARNING_ICON);

		// Buttons are only shown when repository interactions are allowed
		if (allowRepositoryInteraction) {
			// -------------------------
			// Connect to remote button
			// -------------------------
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(10, 5, 5, 20);
			// Acts only on adapters that are not connected yet, and the connection itself runs in
			// the background.
			connectButton = new JButton(new ResourceAction("versioning.history.connect") {
				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					// Read once into a local, so a selection change while the click runs cannot
					// switch the target; the other actions below follow the same pattern.
					VersionedServerRepository repo = selectedRepo;
					if (repo instanceof VersionedRepositoryAdapter) {
						VersionedRepositoryStatus repoStatus = repo.getStatus();
						if (!repoStatus.isConnected()) {
							ConnectedGitAction.connectRepoInBackground(repo);
						}
					}
				}
			});
			connectButton.setRolloverEnabled(true);
			connectButton.setContentAreaFilled(false);
			connectButton.putClientProperty("button_paint_as_toolbar_button", true);
			headerPanel.add(connectButton, gbc);
		}

		// Empty filler label that takes up the remaining horizontal space
		gbc.gridx++;
		// This is the only cell with weight, so it absorbs extra width and pushes the buttons
		// after it to the right edge.
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		headerPanel.add(new JLabel(), gbc);

		// Buttons are only shown when repository interactions are allowed
		if (allowRepositoryInteraction) {
			// -------------------------------
			// Commit and push changes button
			// -------------------------------
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(10, 5, 5, 20);
			pushButton = new JButton(new ResourceAction("versioning.history.commit_and_push_empty") {
				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					VersionedServerRepository repo = selectedRepo;
					if (repo instanceof VersionedRepositoryAdapter) {
						VersionedRepositoryStatus repoStatus = repo.getStatus();
						// When an origin exists, the push runs after a background connect; when it
						// does not, the project is re-created on the server first.
						if (repoStatus.isRemoteOriginExisting()) {
							// "remote origin" exists, connect and do normal commit and push
							ConnectedGitAction.connectRepoInBackground(repo, () -> GitCommitAndPushAction.gitCommitAndPush((VersionedRepositoryAdapter) repo));
						} else {
							// This future only signals completion to the waiting worker. The
							// worker counts an operation in progress, which disables the buttons
							// until the future is completed in the finally below.
							CompletableFuture<Boolean> creationFuture = new CompletableFuture<>();
							startWorkerWaitingForUpdate(repo, creationFuture);
							// "remote origin" does not exist, try to re-create the project on the server
							ProgressThread createProject = new ProgressThread("versioning.recreate_origin", false,
																			  repo.getName()) {
								public void run() {
									try {
										// Server client for the repository's configuration; the
										// cast relies on the provider returning this client type.
										ServerClient client = (ServerClient) RMServerClientProvider.INSTANCE.getClient(repo.getRMServerConfiguration());
										// Git repository name derived from the repository's git
										// URL, used to identify the re-created project.
										String gitRepoName = VersionedRepositoryUtils.INSTANCE.getGitRepoName(repo.getGitUrl().toString(), true);
										// The configured user becomes the single owner of the
										// re-created project.
										List<VersionedRepositoryRequest.RepositoryPermission> permissions = Collections.singletonList(
												new VersionedRepositoryRequest.RepositoryPermission(repo.getRMServerConfiguration().getUsername(),
																									VersionedRepositoryRequest.RepositoryPrivilege.OWNER));

										ObjectMapper mapper = new ObjectMapper();
										// The keyset registered under the repository's encryption
										// context is written as JSON and mapped into the request
										// secret; if it cannot be read, secret stays null.
										String keysetJson = new FakeEncryptionProvider(repo.getEncryptionContext()).getKeysetAsJSON();
										VersionedRepositoryRequest.RepositorySecret secret = null;
										if (keysetJson != null) {
											secret = mapper.readValue(keysetJson, VersionedRepositoryRequest.RepositorySecret.class);
										}

										// No description is available, so an empty one is used
										client.createProject(gitRepoName, repo.getName(), "", secret, permissions, repo.getStatus().isLfsEnabled());
										((VersionedRepositoryAdapter) repo).refresh(); // refresh the repo after re-creating its origin
									} catch (IOException | RepositoryException ex) {
										// IO and repository failures are shown to the user and
										// logged with the server alias; other exception types are
										// not caught here.
										SwingTools.showSimpleErrorMessage("versioning.recreate_origin_failed", ex);
										LogService.getRoot().log(Level.WARNING,
																 I18N.getMessage(LogService.getRoot().getResourceBundle(),
																				 "com.solrevex.extension.remote.repository.versioned.server_access_failed",
																				 repo.getRMServerConfiguration().getAlias()), ex);
									} finally {
										// The future is completed with false in every case,
										// success included. The waiting worker therefore skips its
										// page reload and only lowers the counter and refreshes
										// the buttons.
										creationFuture.complete(false);
									}
								}
							};
							// No progress amount is known, so the bar is indeterminate.
							createProject.setIndeterminate(true);
							createProject.addDependency(createProject.getID());
							createProject.start();
						}
					}
				}
			});
			pushButton.setRolloverEnabled(true);
			pushButton.setContentAreaFilled(false);
			pushButton.putClientProperty("button_paint_as_toolbar_button", true);
			headerPanel.add(pushButton, gbc);

			// --------------------------
			// Pull new commits button
			// --------------------------
			gbc.gridx++;
			gbc.insets = new Insets(10, 0, 5, 25);
			pullButton = new JButton(new ResourceAction("versioning.history.pull_empty") {
				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					VersionedServerRepository repo = selectedRepo;
					if (repo instanceof VersionedRepositoryAdapter) {
						// The pull runs only after the background connect.
						ConnectedGitAction.connectRepoInBackground(repo, () -> GitPullAction.gitPull((VersionedRepositoryAdapter) repo));
					}
				}
			});
			pullButton.setRolloverEnabled(true);
			pullButton.setContentAreaFilled(false);
			pullButton.putClientProperty("button_paint_as_toolbar_button", true);
			headerPanel.add(pullButton, gbc);

			// --------------------------------
			// Revert to selected commit button
			// --------------------------------
			restoreButton = new JButton(new ResourceAction("versioning.history.restore") {
				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					VersionedServerRepository repo = selectedRepo;
					String hash = displayedHash;
					// Needs a displayed snapshot hash; with none open, the click does nothing.
					if (repo instanceof VersionedRepositoryAdapter && hash != null) {
						GitRevertToCommitAction.gitRevertToCommit((VersionedRepositoryAdapter) repo, hash);
					}
				}
			});
			restoreButton.setRolloverEnabled(true);
			restoreButton.setContentAreaFilled(false);
			restoreButton.putClientProperty("button_paint_as_toolbar_button", true);
			// Restore and discard are added without advancing gridx, so they share pull's cell.
			// The rules in updateButtons never show two of pull, restore and discard at the same
			// time.
			headerPanel.add(restoreButton, gbc);

			// --------------------------------
			// Discard uncommitted changes button
			// --------------------------------
			discardButton = new JButton(new ResourceAction("versioning.history.discard") {
				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					VersionedServerRepository repo = selectedRepo;
					if (repo instanceof VersionedRepositoryAdapter) {
						GitDiscardLocalChangesAction.gitResetHard((VersionedRepositoryAdapter) repo);
					}
				}
			});
			discardButton.setRolloverEnabled(true);
			discardButton.setContentAreaFilled(false);
			discardButton.putClientProperty("button_paint_as_toolbar_button", true);
			headerPanel.add(discardButton, gbc);
		}

		return headerPanel;
	}

	/**
	 * Refreshes the repository label and resets the displayed hash, since a newly selected
	 * repository has no snapshot open yet; the icon is set only for the no-selection case.
	 */
	private void fireRepositorySelectionChanged() {
		VersionedServerRepository repo = this.selectedRepo;
		if (repo != null) {
			repoLabel.setText(repo.getName());
		} else {
			repoLabel.setText(I18N.getGUILabel("versioning.history.no_repo_selected.label"));
			repoLabel.setIcon(INFORMATION_ICON);
		}

		// update buttons
		setDisplayedHashAndUpdateButtons(null);
	}

	/**
	 * Recomputes the header buttons from a status snapshot, where a null status stands for no
	 * repository selected. The work runs in a queued Swing task, so the background worker can call
	 * it as well.
	 */
	private void updateButtons(NewVersionedRepository repo, VersionedRepositoryStatus repoStatus) {
		// Without interaction there are no buttons or chooser to update.
		if (!allowRepositoryInteraction) {
			return;
		}
		// Events for repositories other than the shown one are ignored; the identity check also
		// drops a null repository while one is selected.
		if (repo != this.selectedRepo) {
			return;
		}
		final boolean noRepoSelected = repoStatus == null;
		SwingTools.invokeLater(() -> {
			if (!noRepoSelected) {
				if (repo instanceof VersionedRepositoryAdapter) {
					String tooltip = "<html>" + ToolTipProviderHelper.getTip((VersionedRepositoryAdapter) repo) + "</html>";
					versionedRepositoryChooser.setToolTipText(tooltip);
				} else{
					versionedRepositoryChooser.setToolTipText(null);
				}
				versionedRepositoryChooser.repaint();
			}

			// Resetting action texts, in case they have been replaced by a previous update
			pullButton.setText(I18N.getGUIMessage("gui.action.versioning.history.pull_empty.label"));
			pushButton.setText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_empty.label"));
			restoreButton.setText(I18N.getGUIMessage("gui.action.versioning.history.restore.label"));
			discardButton.setText(I18N.getGUIMessage("gui.action.versioning.history.discard.label"));
			pullButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.pull_empty.tip"));
			pushButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_empty.tip"));
			restoreButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.restore.tip"));
			discardButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.discard.tip"));

			// Counts as connected only when the repository is both connected and initialized; with
			// no selection, encryption counts as known so that it does not block anything.
			boolean connected = !noRepoSelected && repoStatus.isConnected() && repoStatus.isInitialized();
			boolean encryptionContextKnown = noRepoSelected || repoStatus.isEncryptionContextKnown();
			// Any counted operation for this repository's name, started from any worker, disables
			// all four action buttons.
			boolean gitOperationInProgress = repo != null && getGitOperationInProgressCountForRepo(repo).get() > 0;
			// "remote origin"  might be missing, but the encryption key for re-creating it exists
			boolean canRecreateProject = !noRepoSelected && !repoStatus.isRemoteOriginExisting() && (repo != null && EncryptionProviderRegistry.INSTANCE.isKeysetRegistered(
					repo.getEncryptionContext(), EncryptionType.SYMMETRIC));
			// An origin without a remote tracking branch means the whole branch must be pushed.
			boolean canPushEntireBranch = !noRepoSelected && !repoStatus.isRemoteTrackingBranchExisting();

			// Button visibility
			boolean connectVisible = !noRepoSelected && encryptionContextKnown && !connected && !canRecreateProject;
			// By precedence this reads noRepoSelected OR (no hash AND not local changes AND
			// (cannot re-create OR encryption unknown)); pull needs no hash and no local changes,
			// restore needs a hash, and discard needs the local changes page, so at most one of
			// the three shows.
			boolean pullVisible = noRepoSelected || displayedHash == null && !showUncommittedChanges && (!canRecreateProject || !encryptionContextKnown);
			// Push shows for the history overview and for the no-selection state, and hides while
			// a snapshot is open.
			boolean pushVisible = noRepoSelected || displayedHash == null;
			boolean restoreSnapshotVisible = displayedHash != null && !showUncommittedChanges && !noRepoSelected;
			boolean discardChangesVisible = displayedHash == null && showUncommittedChanges && !noRepoSelected;
			// Connect shows only for a selected, unconnected repository with known encryption that
			// cannot take the re-create path.
			connectButton.setVisible(connectVisible);
			pullButton.setVisible(pullVisible);
			pushButton.setVisible(pushVisible);
			restoreButton.setVisible(restoreSnapshotVisible);
			discardButton.setVisible(discardChangesVisible);

			// Ahead counts uncommitted local changes plus local commits; for example, 2 changed
			// files and 1 unpushed commit give 3 on the push label.
			int behindNumber = noRepoSelected ? 0 : repoStatus.getNumberOfCommitsBehind();
			int aheadNumber = noRepoSelected ? 0 : (repoStatus.getNumberOfLocalChanges() + repoStatus.getNumberOfCommitsAhead());

			boolean canPushSomethingInTheory = !noRepoSelected && connected && aheadNumber > 0;
			boolean canPullSomethingInTheory = !noRepoSelected && behindNumber > 0;

			// Enabled states are only relevant for visible buttons
			boolean pullEnabled = pullVisible && !noRepoSelected && !gitOperationInProgress && encryptionContextKnown && connected && repoStatus.isRemoteTrackingBranchExisting();
			// Pull needs a connection and an existing tracking branch, while push has three
			// routes. Example: origin missing but keyset registered gives canRecreateProject, so
			// push is enabled even when unconnected, and pull stays hidden unless the encryption
			// context is unknown.
			boolean pushEnabled = pushVisible && !noRepoSelected && !gitOperationInProgress && encryptionContextKnown &&
					(canRecreateProject // re-create origin
							|| canPushEntireBranch // "remote origin" exists, but the branch does not yet exist
							|| (connected && canPushSomethingInTheory)); // normal operation
			// Restore also needs known encryption, while discard is blocked only by a running
			// operation.
			boolean restoreSnapshotEnabled = restoreSnapshotVisible && !gitOperationInProgress && encryptionContextKnown;
			boolean discardChangesEnabled = discardChangesVisible && !gitOperationInProgress;

			pullButton.setEnabled(pullEnabled);
			pushButton.setEnabled(pushEnabled);
			restoreButton.setEnabled(restoreSnapshotEnabled);
			discardButton.setEnabled(discardChangesEnabled);

			// update tooltips and action texts
			if (noRepoSelected) {
				// With no repository, the buttons keep their default texts and stay visible but
				// disabled.
				return;
			}

			// early return to prevent tooltips from re-writing if the link was not connected, and could not be re-created either
			if (!connected && !canRecreateProject) {
				// Without a connection and without a re-create route, the defaults stay.
				return;
			}

			// all buttons have the same tooltip in case of non-existent encryption context
			if (!encryptionContextKnown) {
				// Overrides every tooltip and skips the count labels below.
				pushButton.setToolTipText(I18N.getGUIMessage(BROKEN_ENCRYPTION_TOOLTIP));
				pullButton.setToolTipText(I18N.getGUIMessage(BROKEN_ENCRYPTION_TOOLTIP));
				restoreButton.setToolTipText(I18N.getGUIMessage(BROKEN_ENCRYPTION_TOOLTIP));
				discardButton.setToolTipText(I18N.getGUIMessage(BROKEN_ENCRYPTION_TOOLTIP));
				return;
			}

			// Only one push message applies, in this priority: re-create origin, then push branch,
			// then push count.
			if (canRecreateProject) {
				// remote origin does not exist, but may be re-created
				pushButton.setText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_remote_origin_missing.label"));
				pushButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_remote_origin_missing.tip"));
			} else if (canPushEntireBranch) {
				// only branch does not exist
				pushButton.setText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_branch_missing.label"));
				pushButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push_branch_missing.tip"));
			} else if (canPushSomethingInTheory) {
				pushButton.setText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push.label", aheadNumber));
				pushButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.commit_and_push.tip"));
			}

			// The count label appears only when pull is usable and there is something to pull, for
			// example 4 commits behind.
			if (pullEnabled && canPullSomethingInTheory) {
				pullButton.setText(I18N.getGUIMessage("gui.action.versioning.history.pull.label", behindNumber));
				pullButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.pull.tip"));
			}

			// Applied last, so it overwrites the count tooltips while an operation runs; the texts
			// with counts remain.
			if (gitOperationInProgress) {
				pullButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.operation_in_progress.tip"));
				pushButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.operation_in_progress.tip"));
				restoreButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.operation_in_progress.tip"));
				discardButton.setToolTipText(I18N.getGUIMessage("gui.action.versioning.history.operation_in_progress.tip"));
			}
		});
	}

	@Override
	protected Browser createBrowser() {
		Browser myBrowser = super.createBrowser();
		// The callback object gets read access to the selected repository and two setters, so the
		// page can report the shown commit hash and page ID.
		this.callbackAdapter = new CallbackAdapterVersioning(this::getSelectedRepo, this::setDisplayedHashAndUpdateButtons,
															 this::setDisplayedPage);
		BrowserUtilities.registerJavaCallbackObject(myBrowser, "rm_api", callbackAdapter);
		return myBrowser;
	}

	@Override
	protected void updateBrowser(boolean restore) {
		// Removal is queued on the Swing thread; on failure, the label is added back in another
		// queued task.
		SwingTools.invokeLater(() -> remove(errorLabel));
		// Earlier page state is restored only when a repository is selected.
		boolean needsRestore = restore && selectedRepo != null;
		try {
			super.updateBrowser(needsRestore);
			// A restored page starts outside the local changes view.
			if (needsRestore) {
				showUncommittedChanges = false;
			}
		} catch (Throwable t) {
			LogService.getRoot().log(Level.SEVERE, "Failed to create browser to display Snapshot History panel", t);
			SwingTools.invokeLater(() -> {
				add(errorLabel, BorderLayout.CENTER);
				revalidate();
			});
		}

	}

	/**
	 * Updates the flag that indicates whether the user is looking at uncommitted changes
	 *
	 * @param pageID the ID of the displayed page
	 */
	private void setDisplayedPage(String pageID) {
		// Any other ID, null included, clears the flag; updateButtons reads it at its next run,
		// since this setter does not trigger one.
		showUncommittedChanges = "LOCAL_CHANGES_DETAIL_PAGE".equals(pageID);
	}

	private VersionedServerRepository getSelectedRepo() {
		return selectedRepo;
	}

	/**
	 * Updates the displayed hash and updates the button visibility based on this
	 *
	 * @param hash the displayed commit hash
	 */
	private void setDisplayedHashAndUpdateButtons(String hash) {
		// Called with null on selection changes and with a hash by the page callback; usage is
		// logged only when a real snapshot is viewed.
		displayedHash = hash;
		updateButtons(selectedRepo, selectedRepo != null ? selectedRepo.getStatus() : null);
		if (hash != null && selectedRepo != null) {
			VersionedRepositoryUtils.INSTANCE.logUsageStats(selectedRepo, "snapshot_viewed");
		}
	}

	/**
	 * Creates a repo chooser that shows matching versioned repositories
	 *
	 * @return the chooser
	 */
	private JComboBox<VersionedServerRepository> createRepoChooser() {
		// The model starts with a null entry ahead of all versioned repositories.
		JComboBox<VersionedServerRepository> comboBox = new JComboBox<>(createRepositoryVector());
		comboBox.setPreferredSize(SELECTOR_SIZE);
		// Item events arrive for both deselection and selection; the identity check turns the
		// second one into a no-op, because displayHistory has already updated selectedRepo.
		selectionListener = e -> {
			if (comboBox.getSelectedItem() != selectedRepo) {
				displayHistory((VersionedServerRepository) comboBox.getSelectedItem());
			}
		};
		comboBox.addItemListener(selectionListener);

		// register as listener
		for (VersionedServerRepository versionedRepo : VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories()) {
			// Every known versioned repository reports status here, and updateButtons filters the
			// reports down to the selected one.
			versionedRepo.getStatus().addStatusListener(statusListener);
		}

		repositoryManagerListener = new RepositoryManagerListener() {
			@Override
			public void repositoryWasAdded(Repository repository) {
				if (!(repository instanceof VersionedServerRepository)) {
					return;
				}
				VersionedServerRepository newVersionedRepo = (VersionedServerRepository) repository;
				// New repositories get the status listener too, so their events reach
				// updateButtons.
				newVersionedRepo.getStatus().addStatusListener(statusListener);

				VersionedServerRepository currentlySelected = (VersionedServerRepository) comboBox.getSelectedItem();
				if (currentlySelected != null) {
					// The item listener is detached while the model is replaced and the old
					// selection restored, so the swap does not call displayHistory.
					comboBox.removeItemListener(selectionListener);
				}
				comboBox.setModel(new DefaultComboBoxModel<>(createRepositoryVector()));
				if (currentlySelected != null) {
					comboBox.setSelectedItem(currentlySelected);
					comboBox.addItemListener(selectionListener);
				}
			}

			@Override
			public void repositoryWasRemoved(Repository repository) {
				if (!(repository instanceof VersionedServerRepository)) {
					return;
				}
				VersionedServerRepository currentlySelected = (VersionedServerRepository) comboBox.getSelectedItem();
				if (currentlySelected != null) {
					comboBox.removeItemListener(selectionListener);
				}
				comboBox.setModel(new DefaultComboBoxModel<>(createRepositoryVector()));
				if (currentlySelected != null) {
					// A removed selection is not restored, which leaves the new model's first
					// entry, the null one, selected; displayHistory then shows the no-selection
					// label.
					if (currentlySelected != repository) {
						comboBox.setSelectedItem(currentlySelected);
					}
					comboBox.addItemListener(selectionListener);
					// Runs for any removal while something was selected, which reloads the page of
					// a repository that stayed.
					displayHistory((VersionedServerRepository) comboBox.getSelectedItem());
				}
			}
		};
		RepositoryManager.getInstance(null).addRepositoryManagerListener(repositoryManagerListener);
		comboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
														  boolean isSelected, boolean cellHasFocus) {
				final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				VersionedServerRepository versionedRepo = (VersionedServerRepository) value;
				if (versionedRepo != null) {
					final StringBuilder sb = new StringBuilder();
					sb.append("<html>");
					sb.append("<div>");

					sb.append("<span>");
					sb.append(versionedRepo.getName());
					sb.append("</span>");

					// Adapters get a small gray state suffix and their repository icon.
					if (versionedRepo instanceof VersionedRepositoryAdapter) {
						sb.append("<span style=\"font-size: x-small; color: gray;\">");
						sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						sb.append("(");
						VersionedRepositoryAdapter versionedRepoAdapter = (VersionedRepositoryAdapter) versionedRepo;
						String state = versionedRepoAdapter.getState();
						// The state text loses a prefix as long as the state label plus two
						// characters, so getState must return at least that many characters.
						state = state.substring(
								I18N.getGUIMessage("gui.repository.versioned_new.state_project.label").length() + 2);
						sb.append(state);
						sb.append(")");
						sb.append("</span>");
						label.setIcon(RepositoryTreeCellRenderer.getRepositoryIcon(
								versionedRepoAdapter.getIconName()));
					}
					sb.append("</div>");
					sb.append("</html>");
					label.setText(sb.toString());
				} else {
					// The null entry renders as a dash.
					label.setText("  -  ");
				}
				return label;
			}
		});

		// Starts on the null entry, so no history is shown until the user picks a repository.
		comboBox.setSelectedIndex(0);

		// set dark - bg
		comboBox.putClientProperty("input_dark_bg", true);
		return comboBox;
	}

	/**
	 * @return a Vector that contains versioned repositories
	 */
	private Vector<VersionedServerRepository> createRepositoryVector() {
		Vector<VersionedServerRepository> vector = new Vector<>();
		// empty entry for "no repository selected"
		vector.add(null);
		vector.addAll(VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories());
		return vector;
	}

	/**
	 * Shows the history for the given versioned repository
	 *
	 * @param versionedRepo the versioned repository
	 */
	private void displayHistory(VersionedServerRepository versionedRepo) {
		// Records whether the center held repoLabel, because components are swapped only when
		// switching from or to no selection; switching between two repositories only reloads the
		// page.
		boolean wasNull = selectedRepo == null;
		this.selectedRepo = versionedRepo;
		String logType = "versioned_repository";
		if (versionedRepo == null) {
			// With a browser, its component is removed and the page is cleared to an empty
			// document; without one, the error label is removed instead.
			if (getBrowser() != null) {
				// put message
				remove(getBrowserComponent().getComponent());
				BrowserUtilities.loadHTML(getBrowser(), "<html></html>");
			} else {
				remove(errorLabel);
			}
			add(repoLabel, BorderLayout.CENTER);
			revalidate();
			repaint();
		} else {
			if (wasNull) {
				// put browser
				remove(repoLabel);
				if (getBrowser() != null) {
					// Added with the BorderLayout default, which is the center.
					add(getBrowserComponent().getComponent());
					revalidate();
				} else {
					LogService.getRoot().log(Level.SEVERE, "Cannot display history when browser is null! Was this called after the panel was disposed?");
					add(errorLabel, BorderLayout.CENTER);
					revalidate();
					repaint();
				}
			}

			logType = "versioned_repository";
			// Reloads the page for the new repository and starts it outside the local changes
			// view.
			reloadHTMLPage();
			showUncommittedChanges = false;
		}
		// Resets displayedHash and the buttons for the new selection.
		fireRepositorySelectionChanged();
		// log
		ActionStatisticsCollector.INSTANCE.log(logType, "history_panel_selected", VersionedRepositoryUtils.INSTANCE.getLoggingUID(versionedRepo));
	}

	/**
	 * Starts a worker that waits on the given future to be completed
	 *
	 * @param repo   the repository that is changed
	 * @param future the future
	 */
	private void startWorkerWaitingForUpdate(NewVersionedRepository repo, CompletableFuture<Boolean> future) {
		// The increment and the first button update run on the worker thread before it blocks on
		// the future, so the counter rises only once the worker starts.
		MultiSwingWorker<Boolean, Void> waitingWorker = new MultiSwingWorker<Boolean, Void>() {

			@Override
			protected Boolean doInBackground() throws Exception {
				getGitOperationInProgressCountForRepo(repo).incrementAndGet();
				updateButtons(repo, repo.getStatus());
				// Blocks until the operation completes; in done, the result decides whether the
				// page is reloaded.
				return future.get();
			}

			@Override
			protected void done() {
				try {
					// The page reloads only for a true result and only when the repository is
					// still the one shown.
					if (get() && repo == selectedRepo) {
						showUncommittedChanges = false;
						setDisplayedHashAndUpdateButtons(null);
						reloadHTMLPage();
					}
				} catch (Exception e) {
					// it doesn't matter which exception type occurs
				} finally {
					// Decrementing in finally keeps the counter balanced with the increment even
					// when get throws; the exception itself is ignored.
					getGitOperationInProgressCountForRepo(repo).decrementAndGet();
					updateButtons(repo, repo.getStatus());
				}
			}
		};
		waitingWorker.start();
	}

	/**
	 * Gets a counter for the number of git operations in progress for the given repository's name. If the counter does
	 * not exist, it will be created.
	 *
	 * @param repo the repository for which to retrieve or create the counter
	 * @return the not-null counter for the given repository
	 */
	private AtomicInteger getGitOperationInProgressCountForRepo(NewVersionedRepository repo) {
		// Keyed by repository name, so repositories with equal names share one counter; each
		// counter starts at zero on first use.
		return gitOperationInProgressCount.computeIfAbsent(repo.getName(), k -> new AtomicInteger(0));
	}
}

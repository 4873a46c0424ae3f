package com.solrevex.extension.remote;

import com.solrevex.ProcessStorageListener;
import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.connection.gui.ValueProviderGUIRegistry;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.remote.gui.actions.RunRemoteAction;
import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.gui.process.FallbackRemoteProcessViewer;
import com.solrevex.extension.remote.gui.versioning.VersioningHistoryDockable;
import com.solrevex.extension.remote.keycloak.KeyCloakWallet;
import com.solrevex.extension.remote.keycloak.ui.KeycloakAuthenticationDialog;
import com.solrevex.extension.remote.repository.gui.actions.RunRemoteNowVersionedRepositoryProcessAction;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.RepositoryDisconnectionService;
import com.solrevex.extension.remote.repository.remote.VaultValueProviderGUI;
import com.solrevex.extension.remote.repository.remote.VaultValueProviderHandler;
import com.solrevex.extension.remote.repository.rest.DefaultRESTRepository;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryAdapter;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryFactory;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryGuiUtils;
import com.solrevex.extension.remote.repository.versioned.gui.actions.DisconnectFromRepositoryAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitCommitAndPushAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitDiscardLocalChangesAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitPullAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.GitShowHistoryAction;
import com.solrevex.extension.remote.repository.versioned.gui.actions.NewProjectAction;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.MenuItemFactory;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.RunActionRegistry;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.io.process.ProcessOriginProcessXMLFilter;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.repository.CustomRepositoryRegistry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionConditionImplStandard;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.RefreshRepositoryEntryAction;
import com.solrevex.repository.versioned.BasicProcessEntry;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.settings.Telemetry;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.StartupHooks;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;
import com.solrevex.versioning.repository.FileSystemRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Initiator class for the SolreVex Server Integration extension
 *
 */
public final class PluginInitRemoteRepository {

	/**
	 * Retrieves eventual repositories for educational or demo purposes
	 */
	private static final String EDUCATION_KEY = "education.";

	/**
	 * Label keys resolved through I18N.getGUILabel, giving "education.base_url" and
	 * "education.base_prefix".
	 */
	private static final String EDUCATION_BASE_URL_KEY = EDUCATION_KEY + "base_url";

	private static final String EDUCATION_BASE_PREFIX_KEY = EDUCATION_KEY + "base_prefix";

	private static final String TRAINING_REPOSITORY_KEY = "training_repository";

	private static final String COMMUNITY_REPOSITORY_KEY = "community_repository";

	/**
	 * Prefix of the log message keys; suffixes such as "denied" or "not_reachable" are appended at
	 * each log call.
	 */
	private static final String EDU_MESSAGE_BASE_KEY = "com.solrevex.repository.RepositoryManager.education.";

	/**
	 * The prefix for the remote repository
	 */
	public static final String REMOTE_REPO_PREFIX = "remote_repository";

	/**
	 * A repository action condition for the project disconnect action. Disconnect is possible on any
	 * connected remote repository
	 *
	 */
	private static class DisconnectRepositoryActionCondition extends RepositoryActionConditionImplStandard {

		/**
		 * Constructs a repository action condition that checks whether the selected item have only a single, connected
		 * {@link VersionedRepositoryAdapter}
		 */
		public DisconnectRepositoryActionCondition() {
			super(new Class[] {NewVersionedRepository.class}, new Class[0]);
		}

		@Override
		public boolean evaluateCondition(List<Entry> entryList) {
			// The size check comes before get(0), so an empty or multi-entry selection never fails
			// on indexing and never enables disconnect.
			return entryList != null && entryList.size() == 1 && super.evaluateCondition(entryList)
					&& entryList.get(0) instanceof VersionedRepositoryAdapter
					&& ((VersionedRepositoryAdapter) entryList.get(0)).getStatus().isConnected();
		}
	}

	/**
	 * Static-only initializer; it is never instantiated.
	 */
	private PluginInitRemoteRepository() {
		//no instance of this class
	}

	static {
		// Class initialization stops here if verification of these classes fails: the
		// RuntimeException surfaces as an ExceptionInInitializerError, and any later use of this
		// class fails with NoClassDefFoundError.
		try {
			JarVerifier.verify(StudioConstraintsManager.getInstance().getClass(),
					LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitProfessional.class,
					PluginInitRemoteRepository.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * called during plugin load
	 *
	 */
	public static void initPlugin() {
		//hide the local changes folder in file system repositories
		FileSystemRepository.HIDDEN_NAMES.add(".localchanges");
		try {
			// A registration failure is only logged, so the rest of plugin initialization still
			// runs.
			CustomRepositoryRegistry.INSTANCE.register(new VersionedRepositoryFactory());
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.SEVERE, "Not possible to register Versioned Repository Factory", e);
		}
		// The vault value provider handler is registered in every execution mode except the app
		// server.
		if (SolreVex.getExecutionMode() != SolreVex.ExecutionMode.APPSERVER) {
			ValueProviderHandlerRegistry.getInstance().registerHandler(VaultValueProviderHandler.getInstance());
		}

		RepositoryManager.getInstance(null).addRepositoryManagerListener(new RepositoryManagerListener() {

			@Override
			public void repositoryWasAdded(Repository repository) {
			}

			@Override
			public void repositoryWasRemoved(Repository repository) {
				// Removing a versioned repository also drops its Keycloak wallet registration and
				// stored authentication profile, matched by its server configuration.
				if (repository instanceof VersionedRepositoryAdapter) {
					SolreVexServerConfiguration config =
							((VersionedRepositoryAdapter) repository).getRMServerConfiguration();
					KeyCloakWallet.unregisterProject(config);
					KeycloakAuthenticationDialog.clearProfile(config);
				}
			}
		});
	}

	/**
	 * called during plugin load once GUI is available
	 *
	 * @param mainframe
	 *            the mainframe of the studio UI
	 */
	public static void initGui(MainFrame mainframe) {
		// Menu items, dockables and run actions need the main frame, so they are set up here
		// rather than in initPlugin.
		registerRemoteRepositoryDialogs(mainframe);
		//solrevex vault
		ValueProviderGUIRegistry.INSTANCE.registerGUIProvider(new VaultValueProviderGUI(),
				REMOTE_REPO_PREFIX + ":solrevex_vault");
		RepositoryDisconnectionService.INSTANCE.initialize();

		// create education repositories if enabled
		if (!Telemetry.EDUCATION.isDenied()) {
			createAndAddEducationRepo(TRAINING_REPOSITORY_KEY);
			createAndAddEducationRepo(COMMUNITY_REPOSITORY_KEY);
		} else {
			LogService.getRoot().log(Level.INFO, EDU_MESSAGE_BASE_KEY + "denied");
		}

		VersionedRepositoryGuiUtils.init();

		// Startup hooks log the number of versioned repositories and schedule a status log for
		// each one.
		StartupHooks.addStartupHook(() -> {
			long projectCount = VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories().size();
			ActionStatisticsCollector.INSTANCE.log("versioned_repository", "count_on_startup", "count=" + projectCount);
		});
		// The cast assumes every repository returned by getAllVersionedRepositories is a
		// VersionedRepositoryAdapter; the shutdown hook below relies on the same.
		StartupHooks.addStartupHook(() -> VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories()
				.forEach(repo -> VersionedRepositoryUtils.INSTANCE.logProjectStatusLater((VersionedRepositoryAdapter) repo)));
		ShutdownHooks.addShutdownHook(() -> VersionedRepositoryUtils.INSTANCE.getAllVersionedRepositories()
				.forEach(repo -> VersionedRepositoryUtils.INSTANCE.logProjectStatus((VersionedRepositoryAdapter) repo)));
		// The Keycloak wallet is cleared on shutdown, after registration of the status-logging
		// hook above.
		ShutdownHooks.addShutdownHook(KeyCloakWallet::clear);
		// Disconnect is only offered for a single selected versioned repository that is currently
		// connected.
		RepositoryTree.addRepositoryAction(DisconnectFromRepositoryAction.class, new DisconnectRepositoryActionCondition(), RefreshRepositoryEntryAction.class, false, false);

		//register project git settings
		SolreVex.registerParameter(new ParameterTypeBoolean("solrevex.project.enable.git_fetch", "", true), "system");
		SolreVex.registerParameter(new ParameterTypeBoolean("solrevex.project.enable.git_status", "", true), "system");
	}

	/**
	 * Builds one education repository from GUI labels under the "education." keys. It returns with
	 * a warning log if the base URL, base prefix or any per-repository label is missing, or if the
	 * URL is malformed.
	 */
	private static void createAndAddEducationRepo(String i18nKey) {
		String urlString = I18N.getGUILabel(EDUCATION_BASE_URL_KEY);
		// An unresolved GUI label comes back as its own key, so equality with the key means no
		// base URL is configured and neither education repository is created.
		if (urlString.equals(EDUCATION_BASE_URL_KEY)) {
			//default message
			LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "no_url_defined");
			return;
		}
		String basePrefix = I18N.getGUILabel(EDUCATION_BASE_PREFIX_KEY);
		if (basePrefix.equals(EDUCATION_BASE_PREFIX_KEY)) {
			//default message
			LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "no_prefix_defined");
			return;
		}
		URL baseUrl;
		try {
			baseUrl = new URL(urlString);
		} catch (MalformedURLException e) {
			LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "url_malformed");
			return;
		}

		// Turns a short key into its full form, for example "training_repository" becomes
		// "education.training_repository".
		i18nKey = EDUCATION_KEY + i18nKey;
		String repoName = I18N.getGUILabel(i18nKey + ".name");
		String iconName = I18N.getGUILabel(i18nKey + ".icon");
		String description = I18N.getGUILabel(i18nKey + ".desc");
		String prefix = I18N.getGUILabel(i18nKey + ".prefix");

		// Same unresolved-label test for the per-repository keys: each lookup key ends with the
		// checked suffix, so an unresolved one still ends with it. All four labels must resolve or
		// the repository is skipped.
		if (repoName.endsWith(".name") || iconName.endsWith(".icon") ||
				description.endsWith(".desc") || prefix.endsWith(".prefix")) {
			//default message
			LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "insufficient_information");
			return;
		}

		// The repository prefix is appended without a separator, so it must carry its own leading
		// slash. Example: base prefix "edu", short version "9.10", prefix "/training" gives
		// "edu/9.10/training".
		prefix = basePrefix + "/" + SolreVex.getShortVersion() + prefix;
		// Effectively final copies for the anonymous ProgressThread, because prefix and i18nKey
		// are reassigned above.
		String finalPrefix = prefix;
		String finalI18nKey = i18nKey;
		// Reachability and connecting run in a background progress thread, so startup of the GUI
		// does not wait on the network.
		ProgressThread loadThread = new ProgressThread("education.load_repository", false, repoName) {

			@Override
			public void run() {
				DefaultRESTRepository eduRepo =
						new DefaultRESTRepository(repoName, baseUrl, finalPrefix, true) {

							@Override
							public String getIconName() {
								// An empty label falls back to the default icon; the same applies
								// to the description below.
								return iconName.isEmpty() ? super.getIconName() : iconName;
							}

							@Override
							public String getDescription() {
								return description.isEmpty() ? super.getDescription() : description;
							}
						};
				// An unreachable server means the repository is never added to the manager.
				if (!eduRepo.isReachable()) {
					LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "not_reachable", repoName);
					return;
				}

				String before = null, after = null;
				ProcessOriginProcessXMLFilter.ProcessOriginState origin = null;
				// Training goes before "Samples" and community after it. A key matching neither
				// leaves both positions and the origin null.
				if (finalI18nKey.contains(TRAINING_REPOSITORY_KEY)) {
					before = "Samples";
					origin = ProcessOriginProcessXMLFilter.ProcessOriginState.GENERATED_TRAINING;
				} else if (finalI18nKey.contains(COMMUNITY_REPOSITORY_KEY)) {
					after = "Samples";
					origin = ProcessOriginProcessXMLFilter.ProcessOriginState.GENERATED_COMMUNITY;
				}
				// The repository is registered before connecting and removed again if connect
				// fails, so a failed connection leaves no entry behind.
				RepositoryManager.getInstance(null).addSpecialRepository(eduRepo, before, after);
				RepositoryManager.getInstance(null).setSpecialRepositoryOrigin(eduRepo, origin);

				if (!eduRepo.connect()) {
					RepositoryManager.getInstance(null).removeRepository(eduRepo);
					LogService.getRoot().log(Level.WARNING, EDU_MESSAGE_BASE_KEY + "no_connection", repoName);
				} else {
					LogService.getRoot().log(Level.INFO, EDU_MESSAGE_BASE_KEY + "success", repoName);
				}

			}
		};
		loadThread.setIndeterminate(true);
		loadThread.start();
	}

	/**
	 * called after plugin load. May be used to check additional constraints.
	 *
	 */
	public static void initFinalChecks() {
		// no final checks
	}

	/**
	 * called after plugin load or manually, if the plugin is reloaded within SolreVex Studio during execution. Can be
	 * used to reset those plugins as well.
	 *
	 */
	public static void initPluginManager() {
		// nothing to do yet
	}

	/**
	 * Method that will be called to decide whether an about box should appear when the plugin is clicked in the about
	 * dialog
	 *
	 * @return Returns true if an about box should appear when the user clicks on this plugin in the About dialog.
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Method that will be called to decide whether the basic information and eventual about box from this plugin should
	 * appear in the extension tab or in the general info tab
	 *
	 * @return true if this plugin's info and eventual about box should appear in the extension tab; false else.
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	private static void registerRemoteRepositoryDialogs(final MainFrame mainframe) {
		//add connect to project via project browser
		NewProjectAction newProjectAction = new NewProjectAction();
		JMenuItem addProjectItem = new JMenuItem(newProjectAction);
		addProjectItem.setActionCommand("");
		// Inserted at index 1 of the repository browser menu.
		mainframe.getRepositoryBrowser().addMenuItemInternal(addProjectItem, 1);
		// The same action also serves the "connect_to_project" URL command.
		RMUrlHandler.register("connect_to_project", newProjectAction);

		// register viewers for tabs
		mainframe.getDockingDesktop().registerDockable(new FallbackRemoteProcessViewer());
		mainframe.getDockingDesktop().registerDockable(new VersioningHistoryDockable());

		// add remote run actions to the process menu
		mainframe.getProcessMenu().addSeparator();
		final RunRemoteNowAction runRemoteNowAction = new RunRemoteNowAction();
		final RunRemoteAction runRemoteAction = new RunRemoteAction();
		// add actions to global search
		runRemoteNowAction.addToGlobalSearch();
		runRemoteAction.addToGlobalSearch();
		// The run actions are reachable through URL commands as well as the process menu and the
		// run action registry.
		RMUrlHandler.register("run_process_rmserver_now", runRemoteNowAction);
		RMUrlHandler.register("run_process_rmserver_schedule", runRemoteAction);
		mainframe.getProcessMenu().add(runRemoteNowAction);
		mainframe.getProcessMenu().add(runRemoteAction);

		RunActionRegistry.INSTANCE.register(
				() -> Arrays.asList(new MenuItemFactory.MenuEntry(runRemoteNowAction), new MenuItemFactory.MenuEntry(runRemoteAction)));
		// Both run-on-server actions start disabled. Only a stored or changed process located in a
		// versioned server repository enables them.
		runRemoteAction.setEnabled(false);
		runRemoteNowAction.setEnabled(false);

		mainframe.addProcessStorageListener(new ProcessStorageListener() {

			@Override
			public void stored(com.solrevex.Process process) {
				checkRemoteProcessRunActions(process, runRemoteNowAction, runRemoteAction);
			}

			@Override
			public void opened(com.solrevex.Process process) {
				// do nothing here
			}
		});

		mainframe.addExtendedProcessEditor(new ExtendedProcessEditor() {

			@Override
			public void setSelection(List<Operator> selection) {
			}

			@Override
			public void processUpdated(com.solrevex.Process process) {
			}

			@Override
			public void processChanged(com.solrevex.Process process) {
				checkRemoteProcessRunActions(process, runRemoteNowAction, runRemoteAction);
			}

			@Override
			public void processViewChanged(com.solrevex.Process process) {
			}
		});

		// The listener is only registered under a SolreVex license. It re-checks the actions
		// when the active license changes, using the process currently open in the main frame.
		if (StudioConstraintsManager.isSolreVexLicense()) {
			LicenseManagerRegistry.INSTANCE.get().registerLicenseManagerListener(new LicenseManagerListener() {

				@Override
				public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
					if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED) {
						checkRemoteProcessRunActions(SolreVexGUI.getMainFrame().getProcess(), runRemoteNowAction, runRemoteAction);
					}
				}
			});
		}

		// add actions for project entries
		RepositoryTree.addRepositoryAction(RunRemoteNowVersionedRepositoryProcessAction.class, //
				new RepositoryActionConditionImplStandard(new Class[] {BasicProcessEntry.class},
						new Class[] {VersionedServerRepository.class}), true, false);
		// add actions for versioned repository entries
		RepositoryTree.addRepositoryAction(GitShowHistoryAction.class, new RepositoryActionConditionImplStandard(
				new Class[] {VersionedServerRepository.class}, new Class[]{VersionedServerRepository.class}), true, false);
		// server repositories versioning actions
		RepositoryTree.addRepositoryAction(GitPullAction.class,
				new RepositoryActionConditionImplStandard(new Class[]{VersionedServerRepository.class},
						new Class[]{VersionedServerRepository.class}), false, false);
		RepositoryTree.addRepositoryAction(GitCommitAndPushAction.class,
				new RepositoryActionConditionImplStandard(new Class[]{VersionedServerRepository.class},
						new Class[]{VersionedServerRepository.class}), false, false);
		RepositoryTree.addRepositoryAction(GitDiscardLocalChangesAction.class,
				new RepositoryActionConditionImplStandard(new Class[]{VersionedServerRepository.class},
						new Class[]{VersionedServerRepository.class}), false, false);


	}

	/**
	 * Updates the actions regarding the run on server: enabled if the current process is stored in a versioned server
	 * repository, disabled otherwise.
	 *
	 * @param process
	 *            the process to check
	 * @param actions
	 *            the actions to enable or disable
	 */
	private static void checkRemoteProcessRunActions(com.solrevex.Process process, Action... actions) {
		// Any RepositoryException while resolving the location disables all given actions instead
		// of propagating.
		try {
			RepositoryLocation location = process.getRepositoryLocation();
			// It is only allowed to run a remote process if it is stored on a server
			if (location != null && location.getRepository() instanceof VersionedServerRepository) {
				for (Action action : actions) {
					action.setEnabled(true);
				}
			} else {
				for (Action action : actions) {
					action.setEnabled(false);
				}
			}
		} catch (RepositoryException e) {
			for (Action action : actions) {
				action.setEnabled(false);
			}
		}
	}

}

/*
 * Plugin entry points for remote repository support. initPlugin registers the remote repository
 * factory. initGui adds a history dockable, a remote process viewer and two run-remote actions to
 * the main frame, then may add a "Home" remote repository described by system properties. The two
 * run actions start disabled and are switched by checkRemoteProcessRunActions whenever the current
 * process is stored or changed, or the active license changes, so they end up enabled only while
 * the process sits in a remote repository. historyViewer is static state set by initGui and read
 * through getHistoryViewer.
 */
package com.solrevex.extension.remote;

import com.solrevex.ProcessStorageListener;
import com.solrevex.SolreVex;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.remote.gui.actions.RunRemoteAction;
import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.gui.process.RemoteProcessViewer;
import com.solrevex.extension.remote.gui.tools.history.HistoryViewer;
import com.solrevex.extension.remote.repository.RepositoryActionLicenseCondition;
import com.solrevex.extension.remote.repository.gui.actions.RunRemoteNowProcessAction;
import com.solrevex.extension.remote.repository.remote.DefaultRemoteProcessEntry;
import com.solrevex.extension.remote.repository.remote.DefaultRemoteRepository;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.MenuItemFactory;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.RunActionRegistry;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.repository.internal.remote.RemoteRepositoryFactoryRegistry;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.swing.Action;

public final class PluginInitRemoteRepository {
	private static transient HistoryViewer historyViewer;

	static {
		// A verification failure becomes a RuntimeException thrown from the static initializer, so
		// the class fails to initialize and none of its init methods can run.
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitRemoteRepository.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private PluginInitRemoteRepository() {
		// no public constructor for utility class
	}

	public static void initPlugin() {
		try {
			// A RepositoryException is only logged; plugin start continues without the factory
			// registered.
			RemoteRepositoryFactoryRegistry.INSTANCE.set(new DefaultRemoteRepositoryFactory());
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.SEVERE, 
					"Unable to register remote repository factory.", e);
		}
	}

	public static void initGui(MainFrame mainframe) {
		registerRemoteRepositoryDialogs(mainframe);
		
		// The home repository is added only when this property is set; the user and password
		// properties may each be absent and are then passed on as null.
		String homeUrl = System.getProperty("solrevex.homerepository.url");

		if (homeUrl != null) {
			try {
				String username = System.getProperty("solrevex.homerepository.user");
				String password = System.getProperty("solrevex.homerepository.password");

				// With no password property the repository gets null rather than an empty array.
				char[] passwordChars = null;
				if (password != null) {
					passwordChars = password.toCharArray();
				}
				
				// A URL string the URL constructor rejects, for example one with no scheme, throws
				// MalformedURLException, which is logged as a warning, and no repository is added.
				RemoteRepository homeRepository = new DefaultRemoteRepository(new URL(homeUrl), "Home", username, passwordChars, true);
				RepositoryManager.getInstance(null).addRepository(homeRepository);
				LogService.getRoot().log(Level.CONFIG, "com.solrevex.repository.RepositoryManager.adding_home_repository", homeUrl);
			} catch (MalformedURLException e) {
				LogService.getRoot().log(Level.WARNING,
						I18N.getMessage(LogService.getRoot().getResourceBundle(),
										"com.solrevex.repository.RepositoryManager.illegal_repository_url",
										homeUrl, e),
										e);
			}
		}
	}

	public static void initFinalChecks() {
		// no final checks necessary
	}

	public static void initPluginManager() {
		// no entries necessary
	}

	public static Boolean showAboutBox() {
		return false;
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}
	
	private static void registerRemoteRepositoryDialogs(MainFrame mainframe) {
		// Kept in the static field so getHistoryViewer can hand it out later; a second initGui
		// call replaces it.
		historyViewer = new HistoryViewer(mainframe);
		mainframe.getDockingDesktop().registerDockable(historyViewer);
		mainframe.getDockingDesktop().registerDockable(new RemoteProcessViewer());
				
		mainframe.getProcessMenu().addSeparator();
		final RunRemoteNowAction runRemoteNowAction = new RunRemoteNowAction(mainframe);
		final RunRemoteAction runRemote = new RunRemoteAction();
		mainframe.getProcessMenu().add(runRemoteNowAction);
		mainframe.getProcessMenu().add(runRemote);
		
		// The factory returns the same two action instances each time, so the enabling changes
		// made below show wherever the registry places them.
		RunActionRegistry.INSTANCE.register(new MenuItemFactory() {
			@Override
			public List<MenuEntry> create() {
				return Arrays.asList(new MenuEntry(runRemoteNowAction), new MenuEntry(runRemote));
			}
		});

		// Both actions stay disabled until a listener below reports a process whose location is in
		// a remote repository.
		runRemote.setEnabled(false);
		runRemoteNowAction.setEnabled(false);
		
		mainframe.addProcessStorageListener(new ProcessStorageListener() {
			
			@Override
			public void stored(com.solrevex.Process process) {
				// Saving can move a process into or out of a remote repository, so the actions are
				// rechecked after each store.
				checkRemoteProcessRunActions(process, runRemoteNowAction, runRemote);
			}
			
			@Override
			public void opened(com.solrevex.Process process) {}
		});
		mainframe.addExtendedProcessEditor(new ExtendedProcessEditor() {
			
			@Override
			public void setSelection(List<Operator> selection) {}
			
			@Override
			public void processUpdated(com.solrevex.Process process) {}
			
			@Override
			public void processChanged(com.solrevex.Process process) {
				checkRemoteProcessRunActions(process, runRemoteNowAction, runRemote);
			}
			
			@Override
			public void processViewChanged(com.solrevex.Process process) {}
		});
		LicenseManagerRegistry.INSTANCE.get().registerLicenseManagerListener(new LicenseManagerListener() {
			
			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED) {
					// The event carries no process, so the current one is fetched from the main
					// frame.
					checkRemoteProcessRunActions(SolreVexGUI.getMainFrame().getProcess(), runRemoteNowAction, runRemote);
				}
			}
		});

		// Offers RunRemoteNowProcessAction on repository tree entries of type
		// DefaultRemoteProcessEntry, subject to a RepositoryActionLicenseCondition.
		RepositoryTree.addRepositoryAction(RunRemoteNowProcessAction.class,
				new RepositoryActionLicenseCondition(new Class[] {DefaultRemoteProcessEntry.class}, new Class[0]), true, false);
	}

	/**
	 * Gives every passed action the same state: enabled when the process has a location whose
	 * repository is a RemoteRepository, disabled otherwise. For example a new unsaved process with
	 * a null location, or one opened from a non-remote repository, leaves both run-remote actions
	 * disabled, as does a RepositoryException during the lookup.
	 */
	private static void checkRemoteProcessRunActions(com.solrevex.Process process, Action... actions) {
		try {
			RepositoryLocation location = process.getRepositoryLocation();
			if (location != null && location.getRepository() instanceof RemoteRepository) {
				for (Action action : actions) {
					action.setEnabled(true);
				}
			} else {
				for (Action action : actions) {
					action.setEnabled(false);
				}
			}
		} catch (RepositoryException e) {
			// if get repository location fails, we have no location - disable remote starts
			for (Action action : actions) {
				action.setEnabled(false);
			}
		}
	}
		
	/**
	 * Returns null until initGui has run.
	 */
	public static HistoryViewer getHistoryViewer() {
		return historyViewer;
	}
}

/*
 * Hooks the background-execution extension into the host application. A static check verifies the
 * jars of the license manager, the core class, the professional plugin and this class before any
 * hook can run. initPlugin installs a BackgroundExecutionService as the global concurrency
 * service. initGui adds the background processes view and the run-in-background actions to the
 * main frame. The remaining hooks do nothing or return false.
 */
package com.solrevex.extension.concurrency;

import com.solrevex.SolreVex;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesView;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundAction;
import com.solrevex.extension.concurrency.gui.actions.RunProcessInBackgroundRepositoryAction;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.MenuItemFactory;
import com.solrevex.gui.RunActionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryActionConditionImplStandard;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

/**
 * Plugin initialization of the SolreVex concurrency plugin.
 */
public class PluginInitConcurrency {

	static {
		// The check runs once, when the class is initialized; a GeneralSecurityException is
		// rethrown unchecked, so initialization fails and no hook of this class can be called.
		try {
			JarVerifier.verify(new Class[]{LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitConcurrency.class});
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private PluginInitConcurrency() {

	}

	public static void initPlugin() {
		// The processes controller reads the service from this same provider when its enum
		// instance is first created, so this registration has to come before that first use.
		ConcurrencyExecutionServiceProvider.INSTANCE.setConcurrencyExecutionService(new BackgroundExecutionService());
	}

	public static void initGui(MainFrame mainframe) {
		mainframe.registerDockable(new BackgroundExecutionProcessesView());
		registerRunInBackgroundAction(mainframe);
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {

	}

	public static Boolean showAboutBox() {
		return false;
	}

	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	private static void registerRunInBackgroundAction(MainFrame mainframe) {
		// The separator sets the new entry apart from the existing Process menu items.
		mainframe.getProcessMenu().addSeparator();
		RunProcessInBackgroundAction runInBackgroundAction = new RunProcessInBackgroundAction();
		mainframe.getProcessMenu().add(runInBackgroundAction);

		// The same action instance that sits in the Process menu is handed out by this factory, so
		// both entries share one action object.
		RunActionRegistry.INSTANCE.register(new MenuItemFactory() {
			@Override
			public List<MenuItemFactory.MenuEntry> create() {
				return Arrays.asList(new MenuEntry(runInBackgroundAction));
			}
		});

		// The repository action is offered only for ProcessEntry nodes, with an empty second class
		// list.
		RepositoryTree.addRepositoryAction(
				RunProcessInBackgroundRepositoryAction.class,
				new RepositoryActionConditionImplStandard(new Class[]{ProcessEntry.class}, new Class[0]),
				true,
				false
		);
	}

}

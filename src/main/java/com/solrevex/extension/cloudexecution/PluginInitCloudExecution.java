package com.solrevex.extension.cloudexecution;

import com.solrevex.SolreVex;
import com.solrevex.extension.cloudexecution.gui.CloudProcessMonitorView;
import com.solrevex.extension.cloudexecution.gui.CloudToolsMenu;
import com.solrevex.extension.cloudexecution.gui.ConnectionNotificationService;
import com.solrevex.extension.cloudexecution.gui.ExecuteInCloudMenu;
import com.solrevex.extension.cloudexecution.gui.monitoring.model.MonitoringModel;
import com.solrevex.extension.cloudexecution.repository.CloudRepository;
import com.solrevex.extension.cloudexecution.tools.BroadcastMessage;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.MenuItemFactory;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.RunActionRegistry;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ParameterService;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Here the cloud execution extension is initialized.
 * 
 */
public class PluginInitCloudExecution {
	private static final String PROPERTY_AUTH_TOKEN_KEY = "rmc_ee_authtoken";

	public static final String PROPERTY_CLOUD_MAIL_SETTINGS = "solrevex.cloud.cloud_process_mail_notification";

	public static final String PROPERTY_CLOUD_EXECUTION_TIME_SETTINGS = "solrevex.cloud.cloud_default_max_process_execution_time";

	/**
	 * Default maximum cloud execution time in hours.
	 */
	public static final int DEFAULT_EXECUTION_TIME_SETTING = 12;

	public static final int DEFAULT_MAIL_SETTING_INDEX = 0;

	public static final String MAIL_SETTING_ALWAYS = "always";
	public static final String MAIL_SETTING_ON_ERROR = "on error";
	public static final String MAIL_SETTING_NEVER = "never";

	/**
	 * The entries are stored in this order. DEFAULT_MAIL_SETTING_INDEX 0 therefore selects
	 * "always", and moving entries shifts the default.
	 */
	private static final String[] SELECTABLE_MAIL_SETTINGS = new String[] { MAIL_SETTING_ALWAYS, MAIL_SETTING_ON_ERROR,
			MAIL_SETTING_NEVER };

	private static ExecuteInCloudMenu executeInCloudMenu;

	private static PrivateConnectionObserver connectionObserver = new PrivateConnectionObserver();

	private static PrivateBroadcastObserver broadcastObserver = new PrivateBroadcastObserver();

	static {
		// A GeneralSecurityException becomes an unchecked exception, which makes class
		// initialization fail. After that, no setting, repository, menu or observer from this
		// class can be registered.
		try {
			// check source of this and SolreVex Professional
			JarVerifier.verify(new Class<?>[] { LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitCloudExecution.class });
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers the cloud settings, applies an auth token given as system property and adds the
	 * cloud repository.
	 */
	public static void initPlugin() {
		ParameterService.registerParameter(new ParameterTypeCategory(PROPERTY_CLOUD_MAIL_SETTINGS,
				"Send email when a process terminates in the cloud?", SELECTABLE_MAIL_SETTINGS,
				DEFAULT_MAIL_SETTING_INDEX));

		// The allowed range runs from 1 to Integer.MAX_VALUE hours, with 12 as the default.
		ParameterService.registerParameter(new ParameterTypeInt(PROPERTY_CLOUD_EXECUTION_TIME_SETTINGS,
				"Set the default maximum execution time for a process in the cloud (in hours)", 1, Integer.MAX_VALUE,
				DEFAULT_EXECUTION_TIME_SETTING));

		// set token
		String tokenSystemProperty = System.getProperty(PROPERTY_AUTH_TOKEN_KEY);
		if (tokenSystemProperty != null) {
			// The client receives the token first so that updateUserInfo below can use it.
			CloudClient.INSTANCE.setAuthToken(tokenSystemProperty);
			LogService.getRoot().log(Level.INFO, "Reading and using SolreVex Cloud auth token from system property!");

			// clear authtoken SystemProperty to make sure it cannot get accidentally leaked by
			// getSystemProperties()
			System.setProperty(PROPERTY_AUTH_TOKEN_KEY, "");

			// try to get update user info
			try {
				// If the request fails, user info stays unset. Initialization continues and the
				// cloud repository is still added.
				CloudClient.INSTANCE.updateUserInfo();
			} catch (CloudClientException e) {
				// ignored
			}
		}

		// add cloud repository
		RepositoryManager.getInstance(null).addRepository(new CloudRepository("Cloud Repository"));
	}

	/**
	 * Adds the cloud menus, the monitoring view and the cloud observers to the main frame.
	 */
	public static void initGui(final MainFrame mainframe) {
		// add cloud tools to menu
		mainframe.addMenu(-1, new CloudToolsMenu());
		// The field must be set before the factory is registered, since create() reads it on each
		// call and returns the same menu every time.
		executeInCloudMenu = new ExecuteInCloudMenu();

		RunActionRegistry.INSTANCE.register(new MenuItemFactory() {

			@Override
			public List<MenuItemFactory.MenuEntry> create() {
				return Collections.singletonList(new MenuItemFactory.MenuEntry(executeInCloudMenu));
			}

		});

		// add cloud execution button
		executeInCloudMenu.setEnabled(true);
		executeInCloudMenu.setToolTipText(I18N.getGUIMessage("gui.action.button_bar.cloud_execution.tooltip"));

		// add cloud monitoring panel
		mainframe.registerDockable(new CloudProcessMonitorView(mainframe, new MonitoringModel()));

		// register observers
		CloudClient.INSTANCE.addConnectionObserver(connectionObserver);
		// These observers are registered only from initGui. Without a GUI, connection changes and
		// broadcasts produce no repaint or dialog.
		CloudClient.INSTANCE.addBroadcastObserver(broadcastObserver);

		// start connection notification service
		ConnectionNotificationService.INSTANCE.init();
	}

	/**
	 * Empty; nothing is checked at this stage.
	 */
	public static void initFinalChecks() {

	}

	public static void initPluginManager() {
		// nothing to be done

	}

	/**
	 * No about box is shown for this extension.
	 */
	public static Boolean showAboutBox() {
		// Boxed false; no about box is shown.
		return false;
	}

	/**
	 * The isLoggedIn value is not used. Every connection change reloads operator descriptions and
	 * repaints the operator editor and the process renderer, using the frame from
	 * SolreVexGUI.getMainFrame().
	 */
	private static class PrivateConnectionObserver implements Observer<Boolean> {

		@Override
		public void update(Observable<Boolean> observable, Boolean isLoggedIn) {
			OperatorService.refreshOperatorDescriptions();
			SolreVexGUI.getMainFrame().getNewOperatorEditor().repaint();
			SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().repaint();
		}

	}

	private static class PrivateBroadcastObserver implements Observer<BroadcastMessage> {

		@Override
		public void update(Observable<BroadcastMessage> observable, BroadcastMessage broadcastMessage) {
			// Only non-null messages with visible text are shown, and they are shown without
			// trimming.
			if (broadcastMessage != null && broadcastMessage.getMessage() != null) {
				if (!broadcastMessage.getMessage().trim().isEmpty()) {
					SwingTools.showMessageDialog("cloud_broadcast", broadcastMessage.getMessage());
				}
			}
		}

	}

}

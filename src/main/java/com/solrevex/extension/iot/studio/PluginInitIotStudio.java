package com.solrevex.extension.iot.studio;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.iot.studio.gui.connection.AltairIotConnectionGUI;
import com.solrevex.extension.iot.studio.operator.AltairIotStudioGetDataOperator;
import com.solrevex.extension.iot.studio.operator.ConnectionConfigurator;
import com.solrevex.extension.iot.studio.operator.ParameterTypeTimeString;
import com.solrevex.extension.iot.studio.ui.TimeStringCellEditor;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.container.Pair;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Entry point for the extension.
 */
public class PluginInitIotStudio {

	public static final String IOT_CONNECTOR_NAMESPACE = "iot_connector";
	public static final String OPERATOR_PARAMETER_CONNECTION = "connection";

	/**
	 * Filled by initPlugin and read by initGui, so initGui must run after initPlugin or it fails
	 * on a null list.
	 */
	private static List<Pair<ConnectionHandler, Supplier<? extends ConnectionGUIProvider>>> handlers;

	static {
		// Runs when the class is first loaded, so a failed check stops the class from initializing
		// and none of the init methods can be used.
		verifyInstallation();
	}

	/**
	 * Initialize the extension
	 */
	public static void initPlugin() {
		// Each call replaces the list, so handlers registered by an earlier call are no longer
		// paired with GUI providers.
		handlers = new ArrayList<>();

		// The inner method reference is itself the ConnectionGUIProvider, so calling the supplier
		// yields a provider rather than a GUI instance.
		handlers.add(new Pair<>(new ConnectionConfigurator(), () -> AltairIotConnectionGUI::new));

		handlers.forEach(handler -> ConnectionHandlerRegistry.getInstance().registerHandler(handler.getFirst()));
	}

	/**
	 * Initialize the extension's GUI
	 */
	public static void initGui(MainFrame mainframe) {

		// Register the operator result check
		ResultWarningPreventionRegistry.addOperatorClass(AltairIotStudioGetDataOperator.class);

		// Register the ConnectionGUI
		handlers.forEach(handler -> ConnectionGUIRegistry.INSTANCE
				.registerGUIProvider(handler.getSecond().get(), handler.getFirst().getType()));

		// Register the table cell editor
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeTimeString.class, TimeStringCellEditor.class);
	}

	/**
	 * Final intialization for the plugin
	 */
	public static void initFinalChecks() {
		//nothing to do
	}

	/**
	 * Initialize the plugin's plugin manager GUI
	 */
	public static void initPluginManager() {
		//nothing to do
	}

	/**
	 * Verify that everything was installed correctly.
	 */
	public static void verifyInstallation() {
		try {
			JarVerifier.verify(((Object) LicenseManagerRegistry.INSTANCE.get()).getClass(), SolreVex.class,
					PluginInitIotStudio.class, PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// A checked exception cannot leave the static initializer, so it is wrapped to make
			// the failed check stop class initialization.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Instead of putting our tree under "Extensions" tree root, if this method returns {@code true}, all direct
	 * children of our registered groups will be added directly to the tree root. Always returns {@code false}.
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}
}

/*
 * Sets up a cloud connectivity extension through static hooks called by the host. The static
 * initializer checks the signed jars when the class loads. initPlugin registers the Google storage
 * service, then builds one shared list that pairs each connection configurator with a supplier of
 * its GUI provider, and registers the configurators. initGui registers cell editors and writer
 * operators, then reads the same list to register GUI providers, so initPlugin must run first or
 * the list is still null.
 */
package com.solrevex.extension.cloud.connectivity;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.connection.util.GenericHandler;
import com.solrevex.extension.cloud.connectivity.gui.connection.AmazonS3ConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.AzureBlobConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.DropboxConnectionGUI;
import com.solrevex.extension.cloud.connectivity.gui.connection.GoogleStorageGUI;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.SalesForceQueryValueCellEditor;
import com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value.ZapierURLValueCellEditor;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3ConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.amazon.s3.AmazonS3Writer;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobStorageWriter;
import com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage.AzureBlobstorageConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage.AzureDataLakeWriter;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.dropbox.DropboxWriter;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceRegistry;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageService;
import com.solrevex.extension.cloud.connectivity.operator.google.storage.GoogleStorageWriter;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceConnectionConfigurator;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceUpdater;
import com.solrevex.extension.cloud.connectivity.operator.salesforce.SalesForceWriter;
import com.solrevex.extension.cloud.connectivity.operator.zapier.TriggerZapier;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeZapierURL;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.container.Pair;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * This extension gives access to various SaaS integrations such as cloud storage, Salesforce and Zapier.
 *
 */
public class PluginInitCloudConnectivity {

	/**
	 * Public key under which the extension's resources are grouped; nothing in this class reads
	 * it.
	 */
	public static final String CLOUD_CONNECTIVITY_NAMESPACE = "cloud_connectivity";

	/**
	 * The selector uses this name for its pass-through input and output ports, and appends
	 * "_entry" to it for the quick-fix parameter key.
	 */
	public static final String OPERATOR_PARAMETER_CONNECTION = "connection";
	/**
	 * Assigned only by initPlugin and read by initGui, so it is null until initPlugin has run;
	 * each pair holds a configurator and a supplier of that configurator's GUI provider.
	 */
	private static List<Pair<ConnectionHandler, Supplier<? extends ConnectionGUIProvider>>> handlers;

	static {
		// Runs once when the class is first loaded, before any init hook, so a failed jar check
		// prevents every later call.
		PluginInitCloudConnectivity.verifyInstallation();
	}


	public static void initPlugin() {
		// Makes the Google storage service known before the Google configurator below is created
		// and registered.
		GoogleServiceRegistry.registerService(GoogleStorageService.INSTANCE);

		// For the default entries the supplier builds a new DefaultConnectionGUIProvider; for the
		// others, the lambda returns a constructor reference that acts as the provider itself.
		handlers = Arrays.asList(
				new Pair<>(new SalesForceConnectionConfigurator(), DefaultConnectionGUIProvider::new),
				new Pair<>(new AmazonS3ConnectionConfigurator(), () -> AmazonS3ConnectionGUI::new),
				new Pair<>(new AzureBlobstorageConnectionConfigurator(), () -> AzureBlobConnectionGUI::new),
				new Pair<>(new AzureDataLakeConnectionConfigurator(), DefaultConnectionGUIProvider::new),
				new Pair<>(new GoogleServiceConnectionConfigurator(), () -> GoogleStorageGUI::new),
				new Pair<>(new DropboxConnectionConfigurator(), () -> DropboxConnectionGUI::new)
		);

		// Each configurator must be a GenericHandler, or this cast throws ClassCastException and
		// stops the remaining registrations.
		handlers.forEach(handler -> ConnectionHandlerRegistry.getInstance().registerHandler((GenericHandler) handler.getFirst()));
	}


	/**
	 * Depends on handlers already being filled by initPlugin; if it is called first, the forEach
	 * at the end throws NullPointerException.
	 */
	public static void initGui(MainFrame mainframe) {

		// Binds each custom parameter type to the cell editor that the property panel uses to edit
		// its value.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeSalesForceQuery.class, SalesForceQueryValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeZapierURL.class, ZapierURLValueCellEditor.class);
		// Registers the Zapier trigger and every writer or updater operator listed here with the
		// result warning prevention registry.
		ResultWarningPreventionRegistry.addOperatorClass(TriggerZapier.class);
		ResultWarningPreventionRegistry.addOperatorClass(AmazonS3Writer.class);
		ResultWarningPreventionRegistry.addOperatorClass(AzureBlobStorageWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(AzureDataLakeWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(GoogleStorageWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(DropboxWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesForceWriter.class);
		ResultWarningPreventionRegistry.addOperatorClass(SalesForceUpdater.class);

		// Calls the supplier once per entry, creating a fresh provider, and keys it by the
		// connection type its configurator reports.
		handlers.forEach(handler -> ConnectionGUIRegistry.INSTANCE.registerGUIProvider(handler.getSecond().get(), handler.getFirst().getType()));
	}


	/**
	 * Deliberately empty; the host may still call this hook.
	 */
	public static void initFinalChecks() {

	}


	/**
	 * Deliberately empty hook for plugin manager setup.
	 */
	public static void initPluginManager() {

	}


	/**
	 * @return always {@code false}
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Verifies the jars of the license manager, the core, this extension and the professional extension.
	 *
	 */
	public static void verifyInstallation() {
		try {
			// Checks the jar of the active license manager's implementation class, the core, this
			// extension and the professional extension.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitCloudConnectivity.class, PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// Wraps the checked exception; thrown from the static initializer, it reaches callers
			// as ExceptionInInitializerError and leaves the class unusable.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Always returns {@code false}.
	 *
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}

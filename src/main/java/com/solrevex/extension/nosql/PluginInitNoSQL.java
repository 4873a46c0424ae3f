package com.solrevex.extension.nosql;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurator;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurator;
import com.solrevex.extension.nosql.connection.datastax.AstraConnectionHandler;
import com.solrevex.extension.nosql.gui.cassandra.CassandraConnectionGUI;
import com.solrevex.extension.nosql.gui.datastax.AstraConnectionGUI;
import com.solrevex.extension.nosql.gui.mongodb.MongoDBConnectionGUI;
import com.solrevex.extension.nosql.operator.cassandra.WriteCassandraOperator;
import com.solrevex.extension.nosql.operator.mongodb.UpdateMongoDBDocuments;
import com.solrevex.extension.nosql.operator.mongodb.WriteMongoDBDocuments;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

/**
 * Initializes the NoSQL extension.
 */
public class PluginInitNoSQL {

	static {
		// Runs once when the class is initialized, so the jar check happens before any handler is
		// registered. A failure here surfaces as an ExceptionInInitializerError, and the class
		// cannot be used afterwards.
		verifyInstallation();
	}

	/**
	 * This is a compile-time constant, so other classes that read it get the inlined value and do
	 * not trigger the static check.
	 */
	public static final String NOSQL = "nosql";

	private static CassandraClusterConfigurator cassandraHandler;
	private static MongoDBConfigurator mongoHandler;

	/**
	 * This method is called upon plugin initialization and registers the connection handlers of the plugin.
	 */
	public static void initPlugin() {
		// connection handlers
		cassandraHandler = new CassandraClusterConfigurator();
		// initGui reads the type of this handler, so initPlugin must run before initGui or the GUI
		// registration throws a NullPointerException.
		ConnectionHandlerRegistry.getInstance().registerHandler(cassandraHandler);

		mongoHandler = new MongoDBConfigurator();
		ConnectionHandlerRegistry.getInstance().registerHandler(mongoHandler);
		ConnectionHandlerRegistry.getInstance().registerHandler(AstraConnectionHandler.INSTANCE);

	}

	/**
	 * Init gui elements.
	 *
	 * @param mainframe the mainframe
	 */
	public static void initGui(MainFrame mainframe) {
		ResultWarningPreventionRegistry.addOperatorClass(WriteCassandraOperator.class);
		ResultWarningPreventionRegistry.addOperatorClass(WriteMongoDBDocuments.class);
		ResultWarningPreventionRegistry.addOperatorClass(UpdateMongoDBDocuments.class);
		// Uses the handlers created in initPlugin, so both fields must already be set here.
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(CassandraConnectionGUI::new, cassandraHandler.getType());
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(MongoDBConnectionGUI::new, mongoHandler.getType());
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(AstraConnectionGUI::new, AstraConnectionHandler.INSTANCE.getType());
	}

	/**
	 * Final checks after plugin initialization; nothing to do for this plugin.
	 */
	public static void initFinalChecks() {
		// nothing to do for this plugin here.
	}

	public static void initPluginManager() {
		// nothing to do for this plugin here.
	}
	
	/**
	 * Verifies that the license manager, the core and the extension classes come from correctly signed jars.
	 */
	public static void verifyInstallation() {
		try {		
			
			// The runtime class of the current license manager is checked, together with the core,
			// this extension and the professional extension.
			JarVerifier.verify(new Class<?>[] {
					LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitNoSQL.class,
					PluginInitProfessional.class
			});
			
		} catch (GeneralSecurityException e) {			
			// Wraps the checked exception so it can escape the static initializer.
			throw new RuntimeException(e);
		} 		
	}

	/**
	 Determines whether this extension must add a new root to the Extension Tree panel.
	 @return always false
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}
}

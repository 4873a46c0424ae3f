package com.solrevex.extension.nosql;

import com.solrevex.SolreVex;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurator;
import com.solrevex.extension.nosql.configurable.mongodb.MongoDBConfigurator;
import com.solrevex.extension.nosql.operator.cassandra.WriteCassandraOperator;
import com.solrevex.extension.nosql.operator.mongodb.UpdateMongoDBDocuments;
import com.solrevex.extension.nosql.operator.mongodb.WriteMongoDBDocuments;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * This class holds methods for plugin initialization. The initGui method can be used for tasks which should be executed in the GUI and is not used for the commandline.
 *
 * initPlugin initializes the plugin itself.
 * initGui initializes the GUI.
 * initFinalChecks and initPluginManager have nothing to do.
 */
public class PluginInitNoSQL {

    public static final String NOSQL = "nosql";

    static {
        // Runs once when the class is first initialized, before any init method can be called. A
        // failed check surfaces as an ExceptionInInitializerError, and the class is then unusable.
        verifyInstallation();
    }


    /** Registers the Cassandra and MongoDB configurators. */
    public static void initPlugin() {

        // Registering both configurators makes the Cassandra and MongoDB connection types known to
        // the ConfigurationManager.
        ConfigurationManager.getInstance().register(new CassandraClusterConfigurator());
        ConfigurationManager.getInstance().register(new MongoDBConfigurator());

    }

    /** Registers the writing operators so that they cause no result warnings. */
    public static void initGui(final MainFrame mainframe) {
        ResultWarningPreventionRegistry.addOperatorClass(WriteCassandraOperator.class);
        ResultWarningPreventionRegistry.addOperatorClass(WriteMongoDBDocuments.class);
        ResultWarningPreventionRegistry.addOperatorClass(UpdateMongoDBDocuments.class);
    }

    public static void initFinalChecks() {
        // nothing to do
    }

    public static void initPluginManager() {
        // nothing to do
    }

    /**
     * Verifies that this plugin was correctly installed.
     */
    public static void verifyInstallation() {
        // Checks the jars of the license manager implementation, the core, this extension and the
        // professional extension together. One failing signature rejects the whole installation.
        try {
            // Verify the signatures of the jars containing these classes
            JarVerifier.verify(new Class[]{LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
                    PluginInitNoSQL.class, PluginInitProfessional.class});
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked because this method is called from a static initializer, which
            // cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns {@code true} if the extension tree structure should be used to create operators instead of the standard group structure.
     *
     * The standard group structure uses the group tag specified in the extension.xml file to build the operator tree structure.
     *
     * The extension tree structure uses the extension key to identity the extension specific part of the otree sub structure
     * when building the operator tree.
     */
    public static Boolean useExtensionTreeRoot() {
        // False keeps the group tags from extension.xml as the source of the operator tree.
        return false;
    }
}

/*
 * Adds the extension's GUI entries: it marks two example-set writer operators for result warning
 * prevention and registers two data import wizard factories, for XML and blob import, with the
 * main frame's registry. Each factory supplies a wizard and a Swing action that opens it. A static
 * initializer runs a jar verification when the class first loads. Two license queries decide
 * whether a connector type may be used, and the other hooks are empty or return false.
 */
package com.solrevex.extension.file.connectors;

import com.solrevex.SolreVex;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport.BlobImportWizard;
import com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport.xml.XMLImportWizard;
import com.solrevex.extension.file.connectors.operator.io.ArffExampleSetWriter;
import com.solrevex.extension.file.connectors.operator.io.XrffExampleSetWriter;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizardFactory;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizardRegistry;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.WizardCreationException;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.security.GeneralSecurityException;
import java.util.logging.Level;

import javax.swing.Action;

public final class PluginInitAdvancedFileConnectors {
    static {
        try {
            // This runs once, before any static method can execute. Wrapping the checked exception
            // in a RuntimeException makes class initialization fail with
            // ExceptionInInitializerError, and any later use of the class then fails with
            // NoClassDefFoundError.
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitAdvancedFileConnectors.class);
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The private constructor blocks instantiation, because every hook is static.
     */
    private PluginInitAdvancedFileConnectors(){
    }

    /**
     * This hook is intentionally empty, since all registration happens in initGui.
     */
    public static void initPlugin(){
    }

    /** Registers the writers for result warning prevention and the XML and blob data import wizards.
     */
    public static void initGui(MainFrame mainframe) {
        ResultWarningPreventionRegistry.addOperatorClass(ArffExampleSetWriter.class);
        ResultWarningPreventionRegistry.addOperatorClass(XrffExampleSetWriter.class);

        // Both factories go into the main frame's registry, the XML one first and then the blob
        // one.
        DataImportWizardRegistry registry = mainframe.getDataImportWizardRegistry();
        registry.register(new DataImportWizardFactory() {
            @Override
            public DataImportWizard createWizard() throws WizardCreationException {
                try {
                    return new XMLImportWizard();
                } catch (OperatorException e) {
                    // The XML wizard's constructor can throw OperatorException, and it is
                    // rewrapped here so callers only need to handle WizardCreationException.
                    throw new WizardCreationException(e);
                }
            }

            @Override
            public Action createAction() {
                return new ResourceAction("import_xml_file") {

                    /** Generated serial version id. */
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        try {
                            // Going through createWizard lets a construction failure be logged and
                            // shown as a short error message instead of escaping into the event
                            // handler.
                            DataImportWizard wizard = createWizard();
                            wizard.setVisible(true);
                        } catch (WizardCreationException ex) {
                            LogService.getRoot().log(Level.SEVERE, "Failed to open XML import wizard.", ex);
                            SwingTools.showVerySimpleErrorMessage("cannot_open_wizard");
                        }
                    }
                };
            }
        });
        registry.register(new DataImportWizardFactory() {
            @Override
            public DataImportWizard createWizard() throws WizardCreationException {
                return new BlobImportWizard();
            }

            @Override
            public Action createAction() {
                return new ResourceAction("import_blob") {

                    /** Generated serial version id. */
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // This constructs a new wizard on each click directly rather than through
                        // createWizard.
                        new BlobImportWizard().setVisible(true);
                    }
                };
            }
        });

    }

    /**
     * This hook is empty.
     */
    public static void initFinalChecks(){
    }


    /**
     * This hook is empty.
     */
    public static void initPluginManager(){
    }

    /**
     * The result is boxed Boolean false.
     */
    public static Boolean showAboutBox() { return false; }

    public static Boolean useExtensionTreeRoot() {
        return false;
    }

    public static boolean checkConnectorsConstraint(String connectorType) {
        // The result is true only when checkConstraintViolation returns null for the current
        // product, its connectors constraint and this connector type.
        return LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(ProductConstraintManager.INSTANCE.getProduct(), ProductConstraintManager.INSTANCE.getConnectorsConstraint(), connectorType, true) == null;
    }

    public static boolean isConnectorTypeAllowed(String connectorType) {
        // The same product and constraint are passed to isAllowed, and its answer is returned
        // unchanged.
        return LicenseManagerRegistry.INSTANCE.get().isAllowed(ProductConstraintManager.INSTANCE.getProduct(), ProductConstraintManager.INSTANCE.getConnectorsConstraint(), connectorType);
    }

}

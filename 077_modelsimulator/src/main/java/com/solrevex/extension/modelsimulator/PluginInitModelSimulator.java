/*
 * Plugin entry point for the model wizard extension. When the class loads, its static block checks
 * that the jars holding the active license manager class, the core class, this class and the
 * professional plugin class pass JarVerifier, and fails otherwise. initGui then builds a
 * "model_wizard" perspective with the wizard panel and its help panel side by side, hides both
 * from the dockable menu and stops either from being closed. It also adds the auto-model action to
 * the repository tree for example-set entries.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.SolreVex;
import com.solrevex.extension.modelsimulator.modelwizard.HelpViewPanel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.StartAutoModelRepositoryEntryAction;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.DockableMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveController;
import com.solrevex.gui.PerspectiveModel;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.RepositoryActionConditionImplExampleSetsOnly;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.RenameRepositoryEntryAction;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockingActionCloseEvent;
import com.vlsolutions.swing.docking.event.DockingActionDockableEvent;
import com.vlsolutions.swing.docking.event.DockingActionEvent;
import com.vlsolutions.swing.docking.event.DockingActionListener;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import java.security.GeneralSecurityException;

/**
 * The plugin main class
 *
 */
public final class PluginInitModelSimulator {

    public static final String PERSPECTIVE_NAME_AUTO_MODELER = "model_wizard";

    private PluginInitModelSimulator() {
    }

    /**
     * Verifies the installation, i.e., contained dependencies.
     */
    static {
        // A failure here is wrapped in a RuntimeException, so the first use of the class ends in
        // an ExceptionInInitializerError and none of the init hooks can run.
        verifyInstallation();
    }

    public static void initPlugin() {

    }

    public static void initGui(MainFrame mainframe) {
        addModelWizardView(mainframe);
        // The action is offered only where the example-sets-only condition holds, and it is
        // registered relative to the rename action.
        RepositoryTree.addRepositoryAction(StartAutoModelRepositoryEntryAction.class, new RepositoryActionConditionImplExampleSetsOnly(), RenameRepositoryEntryAction.class, true, false);
    }

    private static void addModelWizardView(MainFrame mainframe) {
        PerspectiveController controller = mainframe.getPerspectiveController();
        PerspectiveModel model = controller.getModel();
        // When the model does not accept this name, nothing is built: no perspective, no panels,
        // no close listener.
        if (model.isValidName(PERSPECTIVE_NAME_AUTO_MODELER)) {
            Perspective autoModelerView = model.addPerspective(PERSPECTIVE_NAME_AUTO_MODELER, false);
            // The help panel is created and registered first because the wizard panel takes it in
            // its constructor.
            HelpViewPanel helpViewPanel = new HelpViewPanel();
            mainframe.registerDockable(helpViewPanel);
            ModelWizardPanel modelWizardPanel = new ModelWizardPanel(helpViewPanel);
            mainframe.registerDockable(modelWizardPanel);
            DockableMenu.registerHideInDockableMenuPrefix("model_wizard_help");	// to prevent it from appearing in the main menu
            DockableMenu.registerHideInDockableMenuPrefix("model_wizard");	// to prevent it from appearing in the main menu

            WSDesktop autoModelerDesktop = autoModelerView.getWorkspace().getDesktop(0);
            // Clearing drops any layout already stored for this workspace, so the desktop ends up
            // holding only the two docks added below.
            autoModelerDesktop.clear();
            // These key strings are the same ones registered above as hidden menu prefixes.
            WSDockKey ModelWizardDockKey = new WSDockKey("model_wizard");
            WSDockKey helpViewDockKey = new WSDockKey("model_wizard_help");
            autoModelerDesktop.addDockable(ModelWizardDockKey);
            // The help dock is split off to the right of the wizard dock with a 0.8 split ratio.
            autoModelerDesktop.split(ModelWizardDockKey, helpViewDockKey, DockingConstants.SPLIT_RIGHT, 0.8);
            DockingDesktop desktop = mainframe.getDockingDesktop();
            // The listener is added to the main docking desktop, so it sees docking actions for
            // every dockable, not just these two.
            desktop.addDockingActionListener(new DockingActionListener() {
                @Override
                public void dockingActionPerformed(DockingActionEvent e) {}
                @Override
                public boolean acceptDockingAction(DockingActionEvent e) {
                    // Only close events are vetoed. The cast assumes a close event is a dockable
                    // event, and the two panels are matched by identity.
                    if (e instanceof DockingActionCloseEvent) {
                        if (((DockingActionDockableEvent)e).getDockable() == helpViewPanel || ((DockingActionDockableEvent)e).getDockable() == modelWizardPanel) {
                            return false;
                        }
                    }
                    // Every other docking action, including a close of any other dockable, is let
                    // through.
                    return true;
                }
            });
        }
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }

    public static Boolean useExtensionTreeRoot() {
        return false;
    }

    public static void verifyInstallation() {
        try {
            // The first class is the runtime class of whatever license manager the registry
            // returns, so that manager must be available before this class loads.
            JarVerifier.verify(new Class[]{LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
                    PluginInitModelSimulator.class, PluginInitProfessional.class});
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}

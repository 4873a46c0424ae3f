package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingDesktop;

/**
 * Repository tree action for data entries. It opens the model wizard perspective and hands the
 * wizard the entry's location.
 */
public class StartAutoModelRepositoryEntryAction extends AbstractRepositoryAction<IOObjectEntry> {
    private static final long serialVersionUID = -8104167001947368835L;

    public StartAutoModelRepositoryEntryAction(RepositoryTree tree) {
        super(tree, IOObjectEntry.class, false, "repository_auto_model_ioobject");
    }

    @Override
    public void actionPerformed(IOObjectEntry entry) {
        RepositoryLocation repositoryLocation = entry.getLocation();
        // Entries without a location do nothing.
        if (repositoryLocation != null) {
            //switch to the model wizard perspective
            SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective("model_wizard");
            // get dockable of model wizard panel
            // showPerspective(String) does not return the perspective, so the dockable's panel is
            // taken from the docking context and cast to ModelWizardPanel
            DockingDesktop dockingDesktop = SolreVexGUI.getMainFrame().getDockingDesktop();
            Dockable registeredModelWizardDockable = dockingDesktop.getContext().getDockableByKey("model_wizard");
            // The cast requires the component registered under "model_wizard" to be a
            // ModelWizardPanel; any other component throws ClassCastException.
            ModelWizardPanel modelWizardPanel = (ModelWizardPanel) registeredModelWizardDockable.getComponent();
            // set the repository location
            modelWizardPanel.setRepositoryLocation(repositoryLocation);
        }
    }
}

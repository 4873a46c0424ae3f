/*
 * Asks for confirmation through a dialog that takes the action's resource key and a second setting
 * key, and closes all interactive analysis dockables only when that call returns true.
 */
package com.solrevex.extension.interactivity.gui.wizard.action;

import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardDockable;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.DecisionRememberingConfirmDialog;

import java.awt.event.ActionEvent;

public class CloseAllAnalysesAction extends ResourceAction {
    public CloseAllAnalysesAction() {
        super(true, "interactive_analysis_dockable.close_all_analyses");
    }

    @Override
    public void loggedActionPerformed(ActionEvent e) {
        if (DecisionRememberingConfirmDialog.confirmAction("interactive_analysis_dockable.close_all_analyses", "solrevex.gui.close_all_results_without_confirmation")) {
            InteractiveWizardDockable.closeAll();
        }
    }
}

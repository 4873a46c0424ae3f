/*
 * Closes every interactive analysis dockable except the one whose key string was given at
 * construction, without any confirmation dialog.
 */
package com.solrevex.extension.interactivity.gui.wizard.action;

import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardDockable;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

public class CloseAllAnalysesExceptCurrentAction extends ResourceAction {

    private final String dockKey;

    public CloseAllAnalysesExceptCurrentAction(final String dockKey) {
        super(true, "interactive_analysis_dockable.close_all_analyses_except_current");
        this.dockKey = dockKey;
    }

    @Override
    public void loggedActionPerformed(ActionEvent e) {
        InteractiveWizardDockable.closeAllExcept(dockKey);
    }
}

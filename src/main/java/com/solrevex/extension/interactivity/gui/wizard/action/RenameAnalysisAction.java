/*
 * Prompts for a new analysis name, offering the dock key's current name as the default, and writes
 * the answer back to that dock key.
 */
package com.solrevex.extension.interactivity.gui.wizard.action;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.event.ActionEvent;

public class RenameAnalysisAction extends ResourceAction {

    private final transient DockKey dockKey;

    public RenameAnalysisAction(DockKey dockKey) {
        super(true, "interactive_analysis_dockable.rename_analysis");
        this.dockKey = dockKey;
    }

    @Override
    public void loggedActionPerformed(ActionEvent e) {
        // With no dock key the action does nothing.
        if (dockKey != null) {
            String newName = SwingTools.showInputDialog("interactive_analysis_dockable.analysis_rename", true, new String[] {dockKey.getName()}, dockKey.getName(), new Object[] {dockKey.getName()});
            // A null result leaves the current name unchanged.
            if (newName != null) {
                dockKey.setName(newName);
            }
        }
    }
}

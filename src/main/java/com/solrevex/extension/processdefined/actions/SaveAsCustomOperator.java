package com.solrevex.extension.processdefined.actions;

import com.solrevex.extension.processdefined.dialog.SaveCustomOperatorDialog;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;

import java.awt.event.ActionEvent;

/**
 * Action to open a dialog to save the opened process as a custom operator.
 */
public class SaveAsCustomOperator extends ResourceAction {

    /** Serial version id */
    private static final long serialVersionUID = 7511982023104159671L;

    /** The main frame this dialog should target */
    private MainFrame mainFrame;

    /**
     * Create a new instance.
     * 
     * @param mainFrame
     *            the mainframe.
     */
    public SaveAsCustomOperator(MainFrame mainFrame) {
        super("save_as_template");
        this.mainFrame = mainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        com.solrevex.Process process = mainFrame.getProcess();
        // The process monitor is held while the dialog is open and while saving, so other code
        // synchronizing on this process waits until both finish.
        synchronized (process) {
            SaveCustomOperatorDialog dialog = new SaveCustomOperatorDialog(process);
            dialog.setVisible(true);
            // isOk is read right after setVisible, which relies on the dialog blocking until it is
            // closed.
            if (dialog.isOk()) {
                try {
                    // Any exception, not just I/O, is reported with the write-error message and
                    // then swallowed.
                    dialog.getTemplate().saveAsCustomOperator(process, dialog.getSaveLocation());
                } catch (Exception ioe) {
                    SwingTools.showSimpleErrorMessage("cannot_write_template_file", ioe);
                }
            }
        }
    }
}

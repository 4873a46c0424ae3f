/*
 * Modal dialog shown after a successful process test that offers to view the results or to close.
 * The constructor builds the buttons and makes the dialog visible, so callers only construct it.
 * The Results button disposes the dialog and shows the kept IOContainer in the main frame's result
 * display. The icon comes from the dialog key's ".icon" message, with a generic message icon as
 * fallback.
 */
package com.solrevex.extension.test.gui.dialog;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.IOContainer;
import com.solrevex.tools.I18N;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class ProcessTestSuccessfulDialog extends ButtonDialog {
    /** generated serialVersionUID */
    private static final long serialVersionUID = -7913438654309852541L;

    private MainFrame mainFrame;
    private IOContainer results;

    public ProcessTestSuccessfulDialog(String i18nKey, MainFrame mainFrame, IOContainer results, Object... i18nArgs) {
        // The key gets the "message." prefix, so "test-successful" becomes
        // "message.test-successful".
        super(ApplicationFrame.getApplicationFrame(), "message." + i18nKey, Dialog.ModalityType.APPLICATION_MODAL, i18nArgs);

        this.mainFrame = mainFrame;
        this.results = results;

        // makeOkButton runs after makeResultsButton, so its setDefaultButton call wins and OK ends
        // up as the default button.
        layoutDefault(null, new AbstractButton[] { makeResultsButton(), makeOkButton() });

        // The dialog is shown only after the fields and layout are set, because a modal dialog
        // blocks in setVisible until it closes.
        setVisible(true);
    }

    protected JButton makeResultsButton() {
        Action resultsAction = new ResourceAction("test.results") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
                mainFrame.getResultDisplay().showData(results, "Process Test Results");
            }
        };

        JButton results = new JButton(resultsAction);
        // This default is replaced when makeOkButton runs next in the constructor.
        getRootPane().setDefaultButton(results);
        return results;
    }

    protected JButton makeOkButton() {
        Action okAction = new ResourceAction("ok") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        JButton ok = new JButton(okAction);
        getRootPane().setDefaultButton(ok);
        return ok;
    }

    @Override
    protected Icon getInfoIcon() {
        String iconName = I18N.getMessageOrNull(I18N.getGUIBundle(), getKey() + ".icon");
        // A missing key gives null; null or an empty name falls back to the generic icon below.
        if (iconName != null && !"".equals(iconName)) {
            // Icons are loaded from the 48 size folder.
            return SwingTools.createIcon("48/" + iconName);
        } else {
            return SwingTools.createIcon("48/" + I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.message.icon"));
        }
    }
}

/*
 * Opens the Data Assistant in an OK/Cancel dialog that wraps a fresh DataAssistantPanel for the
 * operator. When the dialog window closes, it writes the panel's current mapping back to the
 * operator only if the user confirmed, and then disposes the panel. Each invocation creates a new
 * panel, and with it a new browser.
 */
package com.solrevex.extension.datastructure.dataassistant;

import com.solrevex.extension.datastructure.operator.data_module.AdjustDataToSchemaOperator;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class StartDataAssistantBrowserAction extends ResourceAction {

    private static final long serialVersionUID = 1L;
    private final transient AdjustDataToSchemaOperator adjustDataOperator;

    public StartDataAssistantBrowserAction(String i18nKey, AdjustDataToSchemaOperator adjustDataOperator) {
        super(i18nKey);
        this.adjustDataOperator = adjustDataOperator;
        setCondition(9, 0);
    }
    @Override
    public void loggedActionPerformed(ActionEvent e) {
        ButtonDialog.ButtonDialogBuilder builder = new ButtonDialog.ButtonDialogBuilder("data_assistant_panel");
        builder.setButtons(ButtonDialog.ButtonDialogBuilder.DefaultButtons.OK_BUTTON,
                ButtonDialog.ButtonDialogBuilder.DefaultButtons.CANCEL_BUTTON);
        DataAssistantPanel mainComponent = new DataAssistantPanel(adjustDataOperator);
        builder.setContent(mainComponent, 11);
        ButtonDialog buttonDialog = builder.build();
        buttonDialog.setVisible(true);
        buttonDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // The mapping must be read before dispose runs below, because dispose clears the
                // panel's callback adapter. On cancel the operator's mapping is left unchanged.
                if (buttonDialog.wasConfirmed()) {
                    adjustDataOperator.setDataSchemaMapping(mainComponent.getCurrentMapping());
                }
                mainComponent.dispose();
            }
        });
    }
}

package com.solrevex.extension.processdefined.extension;

import com.solrevex.extension.processdefined.dialog.CreateCustomExtensionDialog;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * An action that opens the custom extension dialog
 */
public class CreateCustomExtension extends ResourceAction {

    /** Serial version id */
    private static final long serialVersionUID = 751145623104159671L;

    /**
     * Create a new instance.
     */
    public CreateCustomExtension() {
        super("create_custom_extension");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new dialog is built on every invocation. It is application-modal, so setVisible blocks
        // until it closes.
        CreateCustomExtensionDialog dialog = new CreateCustomExtensionDialog();
        dialog.setVisible(true);
    }
}

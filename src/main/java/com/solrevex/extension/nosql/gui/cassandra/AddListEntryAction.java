package com.solrevex.extension.nosql.gui.cassandra;

import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Action to add an entry to a list.
 */
class AddListEntryAction extends ResourceAction {

    private final JTextComponent inputField;
    private final DefaultListModel<String> listModel;

    /**
     * Creates a new action using the text from the text component as new element for the given list model.
     *
     * @param inputField
     * 		the text field containing the element, in addition this will be disabled based on the input
     * @param listModel
     * 		the list model to add the element to
     */
    AddListEntryAction(JTextComponent inputField, DefaultListModel<String> listModel) {
        super(true, "connection.add_endpoint");
        this.inputField = inputField;
        this.listModel = listModel;
        // Keeps the action enabled only while the field contains non-blank text.
        inputField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                changed();
            }

            private void changed() {
                setEnabled(StringUtils.isNotBlank(inputField.getText()));
            }
        });
        // Starts disabled even if the field already has text, until the first document change.
        setEnabled(false);
    }

    @Override
    protected void loggedActionPerformed(ActionEvent e) {
        String entry = inputField.getText();
        // Clearing the field fires a document event, which disables the action again.
        inputField.setText("");
        // Removing before adding moves an existing identical entry to the end instead of
        // duplicating it. The text is not trimmed here.
        listModel.removeElement(entry);
        listModel.addElement(entry);
    }

}

/*
 * Swing action that deletes the selected entries from a list model and is enabled only while the
 * selection is non-empty.
 */
package com.solrevex.extension.nosql.gui.cassandra;

import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;

class RemoveListEntriesAction<E> extends ResourceAction {

	private final JList<E> list;
	private final DefaultListModel<E> listModel;

	RemoveListEntriesAction(JList<E> list, DefaultListModel<E> listModel) {
		super(true, "connection.remove_endpoint");
		this.list = list;
		this.listModel = listModel;
		// Only selection changes update the enabled state; emptying the model by removal clears
		// the selection and so disables it as well.
		list.getSelectionModel().addListSelectionListener(e -> setEnabled(!list.getSelectionModel().isSelectionEmpty()));
		setEnabled(false);
	}

	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		// The selected values are fetched once up front, so removals do not shift what is removed;
		// with equal values, removeElement drops the first matching entry each time.
		for (E selectedEntry : list.getSelectedValuesList()) {
			listModel.removeElement(selectedEntry);
		}
	}

}

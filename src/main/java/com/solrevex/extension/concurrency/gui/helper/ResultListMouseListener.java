/*
 * Shows a right-click menu with one open-result action for the result list, and opens the selected
 * results on double click. The popup first settles which row it refers to, adjusting the selection
 * the same way the process list does. It then enables the action only if the selection contains
 * something that can be opened.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.datatable.DataTable;
import com.solrevex.extension.concurrency.gui.actions.ResultOpenAction;
import com.solrevex.operator.ResultObject;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 *
 * The Mouse Listener for the result list.
 * This will listen for right clicks to show the popup and will show it accordingly, taking into account the selected processes etc.
 *
 */
public class ResultListMouseListener extends ListMouseAdapter{

	@Override
	public void popupTrigger(MouseEvent e) {
		if (e.getSource() instanceof JList) {
			JList<?> results = (JList<?>)e.getSource();

			// locationToIndex gives the row nearest the click and returns -1 only for an empty
			// list.
			int selectedIndex = results.locationToIndex(e.getPoint());
			if (selectedIndex == -1) {
				if (results.getSelectedIndices().length == 1) {
					selectedIndex = results.getSelectedIndex();
				}
			}

			final int finalIndex = selectedIndex;
			if (!Arrays.stream(results.getSelectedIndices()).anyMatch(val -> val == finalIndex)) {
				results.setSelectedIndex(selectedIndex);
			}

			JPopupMenu menu = new JPopupMenu();
			Action openResultAction = new ResultOpenAction(results.getSelectedValuesList());
			menu.add(openResultAction);

			// Open is enabled when any selected value is a ResultObject or a DataTable.
			boolean enabled = false;
			for (Object value : results.getSelectedValuesList()) {
				if (value instanceof ResultObject || value instanceof DataTable) {
					enabled = true;
					break;
				}
			}
			openResultAction.setEnabled(enabled);

			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					menu.show(results, e.getX(), e.getY());
				}
			});
		}
	}

	@Override
	public void doubleClick(MouseEvent e) {
		if (e.getSource() instanceof JList) {
			JList<?> results = (JList<?>)e.getSource();
			// A double click acts on the whole current selection, not just the clicked row, and
			// runs the action directly without an event.
			List<?> values = results.getSelectedValuesList();
			Action openResultAction = new ResultOpenAction(values);
			openResultAction.actionPerformed(null);
		}
	}
}

/*
 * Builds and shows the right-click menu for the background process list, and opens a process on
 * double click. On a popup trigger it first settles which row the menu refers to and adjusts the
 * selection. It then derives enabled flags from that row and from the whole selection. The menu
 * holds stop, cancel, open, log and clear entries, with multi-row stop and cancel actions when
 * more than one row is selected. A double click hands the clicked execution to the shared
 * BackgroundExecutionProcessesController to open.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.actions.ProcessListPopupActions;
import com.solrevex.extension.concurrency.gui.actions.ProcessLogAction;
import com.solrevex.extension.concurrency.gui.actions.ProcessOpenAction;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;

import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 *
 * The Mouse Listener for the process list.
 * This will listen for right clicks to show the popup and will show it accordingly, taking into account the selected processes etc.
 *
 */
public class ProcessListMouseListener extends ListMouseAdapter {

	@Override
	public void popupTrigger(MouseEvent e) {
		if (e.getSource() instanceof JList) {
			JList<?> list = (JList<?>)e.getSource();
			
			int selectedIndex = getSelectedIndex(e);
			// When no row is found for the click, the current selection is used instead, but only
			// if exactly one row is selected.
			if (selectedIndex == -1) {
				if (list.getSelectedIndices().length == 1) {
					selectedIndex = list.getSelectedIndex();
				}
			}
			
			final int finalIndex = selectedIndex;
			// Right-clicking a row outside the selection replaces the selection with that row.
			// Right-clicking inside a multi-row selection keeps it intact, so the menu acts on all
			// of it.
			if (!Arrays.stream(list.getSelectedIndices()).anyMatch(val -> val == finalIndex)) {
				list.setSelectedIndex(selectedIndex);
			}
			
			boolean openable = false;
			ProcessBackgroundExecution active = null;
			boolean multiple = false;
			boolean cancelable = false;
			boolean stopable = false;

			// Open targets only the clicked row, so it is enabled only when that row holds a
			// process execution.
			if (selectedIndex != -1) {
				if (list.getModel().getElementAt(selectedIndex) instanceof ProcessBackgroundExecution) {
					active = (ProcessBackgroundExecution)list.getModel().getElementAt(selectedIndex);
					openable = true;
				}
				
			}

			multiple = list.getSelectedIndices().length > 1;
			// Cancel needs any selected process execution and stop needs any running one; the loop
			// stops at the first running execution because both flags are then set.
			for (Object value : list.getSelectedValuesList()) {
				if (value instanceof ProcessBackgroundExecution) {
					cancelable = true;
					if (((ProcessBackgroundExecution) value).getBackgroundExecutionState().getState() == ProcessBackgroundExecutionState.State.RUNNING) {
						stopable = true;
						break;
					}
				}
			}

			ProcessListPopupActions actions = new ProcessListPopupActions();
			JPopupMenu menu = new JPopupMenu();
			if (multiple) {
				menu.add(actions.stopMultipleAction).setEnabled(stopable);
				menu.add(actions.cancelMultipleAction).setEnabled(cancelable);
			}else {
				menu.add(actions.stopSingleAction).setEnabled(stopable);
				menu.add(actions.cancelSingleAction).setEnabled(cancelable);			
			}
			menu.add(new ProcessOpenAction(active)).setEnabled(openable);
			menu.add(new ProcessLogAction(active)).setEnabled(cancelable);
			menu.addSeparator();
			menu.add(actions.clearAction);

			// Showing is deferred to the event queue, so it happens after the current mouse event
			// has been handled.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					menu.show(list, e.getX(), e.getY());
				}
			});
		}
	}

	@Override
	public void doubleClick(MouseEvent e) {
		JList<?> list = (JList<?>)e.getSource();

		int index = getSelectedIndex(e);
		if (index != -1) {
			Object selected = list.getModel().getElementAt(index);
			if (selected instanceof ProcessBackgroundExecution) {
				BackgroundExecutionProcessesController.INSTANCE.openProcess((ProcessBackgroundExecution) selected);
			}
		}
	}
}

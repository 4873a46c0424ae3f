/*
 * Builds one list over the controller's filtered model, drawn by its renderer, and wires mouse
 * handling, selection and dropping to it. Selecting rows feeds the controller's selection, which
 * in turn drives the result list.
 */
package com.solrevex.extension.concurrency.gui.partials;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.helper.ProcessDropListener;
import com.solrevex.extension.concurrency.gui.helper.ProcessListMouseListener;
import com.solrevex.extension.concurrency.gui.helper.ProcessListRenderer;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;

import java.awt.BorderLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The list of the background executions that the filter shows; its selection is the controller's
 * selection, and processes dropped on it run in the background.
 */
public class ProcessList extends JPanel {

	private static final long serialVersionUID = 1L;

	public ProcessList() {
		super(new BorderLayout());
		JList<BackgroundExecution> list = new JList<>(BackgroundExecutionProcessesController.INSTANCE.getFilteredProcesses());
		list.setCellRenderer(new ProcessListRenderer());
		ProcessListMouseListener mouseListener = new ProcessListMouseListener();
		list.addMouseListener(mouseListener);
		// The same listener also takes movement events, which registering it as a plain mouse
		// listener does not deliver.
		list.addMouseMotionListener(mouseListener);
		list.addListSelectionListener(e -> {
			// Skips intermediate events during a drag selection, so only the settled selection
			// reaches the controller.
			if (!e.getValueIsAdjusting()) {
				BackgroundExecutionProcessesController.INSTANCE.setSelectedProcesses(list.getSelectedValuesList());
			}
		});
		// Drops are accepted as copies, and the drop target is active at once.
		list.setDropTarget(new DropTarget(list, DnDConstants.ACTION_COPY, new ProcessDropListener(), true));
		add(new JScrollPane(list), BorderLayout.CENTER);
	}
}

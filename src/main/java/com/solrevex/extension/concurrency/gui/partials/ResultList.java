/*
 * Shows the controller's result model in a scrolling list with its own renderer; rows are plain
 * Object because headers, results, errors and operators share one model.
 */
package com.solrevex.extension.concurrency.gui.partials;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.helper.ResultListMouseListener;
import com.solrevex.extension.concurrency.gui.helper.ResultListRenderer;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The list of what the selected background executions gave: results, errors and running operators.
 */
public class ResultList extends JPanel {

	private static final long serialVersionUID = 1L;

	public ResultList() {
		super(new BorderLayout());
		JList<Object> list = new JList<>(BackgroundExecutionProcessesController.INSTANCE.getResultListModel());
		list.setCellRenderer(new ResultListRenderer());
		ResultListMouseListener mouseListener = new ResultListMouseListener();
		list.addMouseListener(mouseListener);
		// Registered for movement too, so the listener sees the mouse move over rows, not just
		// clicks.
		list.addMouseMotionListener(mouseListener);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}
}

/*
 * Lays out four action buttons in a row, then one check box per state value in enum order, each
 * starting checked to match a filter that hides nothing.
 */
package com.solrevex.extension.concurrency.gui.partials;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.extension.concurrency.gui.actions.ProcessAddAction;
import com.solrevex.extension.concurrency.gui.actions.ProcessClearAction;
import com.solrevex.extension.concurrency.gui.actions.ProcessRemoveAction;
import com.solrevex.extension.concurrency.gui.actions.ProcessStopAction;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;
import com.solrevex.tools.I18N;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The buttons above the process list: add, stop, remove and clear executions, and one check box
 * per state that shows or hides the executions in it.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		add(new JButton(new ProcessAddAction()));
		add(new JButton(new ProcessStopAction()));
		add(new JButton(new ProcessRemoveAction()));
		add(new JButton(new ProcessClearAction()));
		// The label key comes from the state's name in lower case, e.g. the state FINISHED gives
		// gui.label.background_executions.filter.finished.label.
		for (State state : State.values()) {
			JCheckBox filter = new JCheckBox(
					I18N.getGUIMessage("gui.label.background_executions.filter." + state.name().toLowerCase() + ".label"), true);
			// Checking shows that state's executions, unchecking hides them.
			filter.addActionListener(e -> BackgroundExecutionProcessesController.INSTANCE.setFilter(state, filter.isSelected()));
			add(filter);
		}
	}
}

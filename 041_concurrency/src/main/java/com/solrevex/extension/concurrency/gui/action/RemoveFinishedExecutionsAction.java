/*
 * After the user confirms a dialog, removes from the background execution service every process
 * execution whose state shows it has started and then ended or been stopped. Executions of other
 * kinds stay in the list. So do process executions that have not started, or that have started but
 * neither ended nor stopped.
 */
package com.solrevex.extension.concurrency.gui.action;

import com.solrevex.extension.concurrency.execution.BackgroundExecution;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecution;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecutionState;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;

import java.awt.event.ActionEvent;

public class RemoveFinishedExecutionsAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public RemoveFinishedExecutionsAction() {
		super(true, "toolkit.remove_finished_processes");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ConfirmDialog confirmation = new ConfirmDialog(null, "toolkit.remove_finished_executions.confirmation",
				ConfirmDialog.OK_CANCEL_OPTION, false);
		confirmation.setVisible(true);
		// Any return other than OK, such as cancelling, leaves the list untouched.
		if (confirmation.getReturnOption() == ConfirmDialog.OK_OPTION) {
			removeExecutions();
		}
	}

	/**
	 * Subclasses can call or override this removal step without going through the confirmation
	 * dialog.
	 */
	protected void removeExecutions() {
		for (BackgroundExecution execution : BackgroundExecutionService.getExecutions()) {
			if (execution instanceof ProcessBackgroundExecution) {
				ProcessBackgroundExecution process = (ProcessBackgroundExecution) execution;
				ProcessBackgroundExecutionState state = process.getBackgroundExecutionState();
				// Because isStarted is checked first, a state marked stopped but never started is
				// kept. For example, started and ended is removed, while started with neither
				// ended nor stopped is kept.
				if (state.isStarted()) {
					if (state.isEnded() || state.isStopped()) {
						BackgroundExecutionService.removeProcessExecution(process);
					}
				}
			}
		}
	}
}

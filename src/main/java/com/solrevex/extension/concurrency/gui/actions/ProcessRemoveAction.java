package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Optional;

/**
 * Action for removing processes from the list of background processes.
 * To stop currently running processes, use {@link ProcessStopAction}.
 *
 */
public class ProcessRemoveAction extends ResourceAction implements Observer<List<BackgroundExecution>> {

	private static final long serialVersionUID = 1L;

	public ProcessRemoveAction() {
		super(true, "background_executions.cancel");
		setCondition(EDIT_IN_PROGRESS, DONT_CARE);
		// The current selection is not checked here, so the action stays disabled until the
		// selection first changes.
		setEnabled(false);
		BackgroundExecutionProcessesController.INSTANCE.getSelectedProcesses().addObserver(this, false);
	}

	/**
	 * Removes selected background executions from the list using {@link BackgroundExecutionProcessesController#removeProcesses()}.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		BackgroundExecutionProcessesController.INSTANCE.removeProcesses();
	}

	/**
	 * Observes changes to the list of selected processes - revalidates the action.
	 */
	@Override
	public void update(Observable<List<BackgroundExecution>> observable, List<BackgroundExecution> list) {
		// A null update leaves the enabled state unchanged.
		if (list != null) {
			// Enabled when any selected item is a process execution, whatever its state, running
			// ones included.
			Optional<BackgroundExecution> process = list.stream().filter(be -> be instanceof ProcessBackgroundExecution).findAny();
			setEnabled(process.isPresent());
		}
	}
}

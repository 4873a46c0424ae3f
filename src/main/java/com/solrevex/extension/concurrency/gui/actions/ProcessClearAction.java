/*
 * Keeps the clear action enabled only while the background list holds at least one process
 * execution that is neither PENDING nor RUNNING. It watches the controller's list for
 * replacements. It also watches each unfinished execution's state, so a state change re-evaluates
 * the action even when the list itself does not change. Triggering the action hands the removal to
 * the controller.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Action for clearing all finished processes from the list of background processes.
 *
 */
public class ProcessClearAction extends ResourceAction implements Observer<List<BackgroundExecution>> {

	private static final long serialVersionUID = 1L;
	/**
	 * Latest list from the controller. It is seeded in the constructor and replaced on every
	 * non-null list update.
	 */
	private List<BackgroundExecution> processes;

	/**
	 * States that keep an execution from enabling the action. The constructor fills this set with
	 * PENDING and RUNNING.
	 */
	private final Set<ProcessBackgroundExecutionState.State> unfinished = new HashSet<>();

	/** Observes the state of background executions */
	private final Observer<ProcessBackgroundExecutionState.State> stateObserver = new Observer<ProcessBackgroundExecutionState.State>() {

		@Override
		public void update(Observable<ProcessBackgroundExecutionState.State> observable, ProcessBackgroundExecutionState.State state) {
			// Any notified state other than RUNNING, PENDING included, detaches the observer.
			// revalidate then attaches it again to every execution that is still PENDING or
			// RUNNING.
			if (state != ProcessBackgroundExecutionState.State.RUNNING) {
				observable.removeObserver(stateObserver);
				revalidate();
			}
		}
	};

	public ProcessClearAction() {
		super(true, "background_executions.clear");
		setCondition(EDIT_IN_PROGRESS, DONT_CARE);
		// The constructor never calls revalidate, so the action stays disabled until the first
		// list update or state change arrives.
		setEnabled(false);
		processes = BackgroundExecutionProcessesController.INSTANCE.getBackgroundProcesses().getAll();
		unfinished.add(ProcessBackgroundExecutionState.State.PENDING);
		unfinished.add(ProcessBackgroundExecutionState.State.RUNNING);
		BackgroundExecutionProcessesController.INSTANCE.getBackgroundProcesses().addObserver(this, false);
	}

	/**
	 * Clears the finished background executions from the list using {@link BackgroundExecutionProcessesController#removeFinishedExecutions()}.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		BackgroundExecutionProcessesController.INSTANCE.removeFinishedExecutions();
	}

	/** Updates the list of executions 
	 */
	@Override
	public void update(Observable<List<BackgroundExecution>> observable, List<BackgroundExecution> list) {
		// A null list is ignored, which keeps the previous list and the previous enabled state.
		if (list != null) {
			processes = list;
			revalidate();
		}
	}

	/** Enables the action if at least one background process in the list has finished
	 */
	private void revalidate() {
		boolean enabled = false;
		if (processes != null) {
			// unfinished background processes are observed until they finish
			for (BackgroundExecution backgroundExecution : processes) {
				if (backgroundExecution instanceof ProcessBackgroundExecution) {
					ProcessBackgroundExecution be = (ProcessBackgroundExecution) backgroundExecution;
					// Example: one RUNNING execution plus one in any other state gives an observer
					// on the first and enabled = true. If all executions are PENDING or RUNNING,
					// the action stays disabled. Entries that are not ProcessBackgroundExecution
					// are skipped entirely.
					if (unfinished.contains(be.getBackgroundExecutionState().getState())) {
						be.getBackgroundExecutionState().addObserver(stateObserver, false);
					} else {
						enabled = true;
					}
				}
			}
		}
		setEnabled(enabled);
	}
}

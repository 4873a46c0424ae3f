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
 * Action for stopping individual background processes.
 *
 */
public class ProcessStopAction extends ResourceAction implements Observer<List<BackgroundExecution>> {

	/**
	 * PENDING keeps an execution observed, but only RUNNING enables the action.
	 */
	private final Set<ProcessBackgroundExecutionState.State> unfinished = new HashSet<>();
	private List<BackgroundExecution> selected;

	/** Observes the state of background executions */
	private final Observer<ProcessBackgroundExecutionState.State> stateObserver = new Observer<ProcessBackgroundExecutionState.State>() {

		@Override
		public void update(Observable<ProcessBackgroundExecutionState.State> observable, ProcessBackgroundExecutionState.State state) {
			// The observer stays attached through PENDING, is reattached by the selection check
			// once RUNNING, and detaches at the first other state and rechecks the selection.
			if (!unfinished.contains(state) || state == ProcessBackgroundExecutionState.State.RUNNING) {
				observable.removeObserver(stateObserver);
				revalidate();
			}
		}
	};

	private static final long serialVersionUID = 1L;

	public ProcessStopAction() {
		super(true, "background_executions.stop");
		setCondition(EDIT_IN_PROGRESS, DONT_CARE);
		setEnabled(false);
		// The initial selection is stored but not evaluated, so the action stays disabled until
		// the next selection update.
		selected = BackgroundExecutionProcessesController.INSTANCE.getSelectedProcesses().getAll();
		unfinished.add(ProcessBackgroundExecutionState.State.PENDING);
		unfinished.add(ProcessBackgroundExecutionState.State.RUNNING);
		BackgroundExecutionProcessesController.INSTANCE.getSelectedProcesses().addObserver(this, false);
	}

	/**
	 * Stops the selected executions using {@link BackgroundExecutionProcessesController#stopExecution()}.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		BackgroundExecutionProcessesController.INSTANCE.stopExecution();
	}

	/**
	 * Observes changes to the selection - revalidates the action when there is a change in selection.
	 */
	@Override
	public void update(Observable<List<BackgroundExecution>> observable, List<BackgroundExecution> list) {
		if (list != null) {
			selected = list;
		}
		// A null update still revalidates, using the previously stored selection.
		revalidate();
	}

	/**
	 * Revalidates whether at least one selected background process is running. If so, enables the action.
	 */
	private void revalidate() {
		boolean enabled = false;
		if (selected != null) {
			// running background processes are observed until they finish
			for (BackgroundExecution backgroundExecution : selected) {
				if (backgroundExecution instanceof ProcessBackgroundExecution) {
					ProcessBackgroundExecution be = (ProcessBackgroundExecution) backgroundExecution;
					// PENDING and RUNNING executions get observed, but only RUNNING executions
					// enable the action.
					ProcessBackgroundExecutionState.State state = be.getBackgroundExecutionState().getState();
					if (unfinished.contains(state)) {
						enabled |= state == ProcessBackgroundExecutionState.State.RUNNING;
						be.getBackgroundExecutionState().addObserver(stateObserver, false);
					}
				}
			}
		}
		setEnabled(enabled);
	}
}

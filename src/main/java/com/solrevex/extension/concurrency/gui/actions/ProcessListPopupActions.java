package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * A wrapper class for all actions available in the process list popup menu
 *
 */
public class ProcessListPopupActions {

	/** An action to stop a singular execution. */
	public final ResourceAction stopSingleAction = new ResourceAction(true, "background_executions.popup.stop_single") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// stopExecution takes no argument, so the controller decides which executions are
			// stopped; the multiple variant makes the same call.
			BackgroundExecutionProcessesController.INSTANCE.stopExecution();
		}

	};

	/** An action to stop several executions. */
	public final ResourceAction stopMultipleAction = new ResourceAction(true, "background_executions.popup.stop_multiple") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same call as the single variant; only the resource key differs.
			BackgroundExecutionProcessesController.INSTANCE.stopExecution();
		}

	};

	/** An action to remove a singular execution from the list. */
	public final ResourceAction cancelSingleAction = new ResourceAction(true, "background_executions.popup.cancel_single") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// removeProcesses takes no argument, so the controller decides what is removed; the
			// multiple variant makes the same call.
			BackgroundExecutionProcessesController.INSTANCE.removeProcesses();
		}

	};

	/** An action to remove several executions from the list. */
	public final ResourceAction cancelMultipleAction = new ResourceAction(true, "background_executions.popup.cancel_multiple") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			BackgroundExecutionProcessesController.INSTANCE.removeProcesses();
		}

	};

	/** An action to remove all finished executions from the list. */
	public final ResourceAction clearAction = new ResourceAction(true, "background_executions.popup.clear") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same controller call as ProcessClearAction.
			BackgroundExecutionProcessesController.INSTANCE.removeFinishedExecutions();
		}

	};


}

/*
 * Binds one background execution, fixed at construction, to a popup action that asks the
 * controller to open it. The field is package-visible and not final, so code in the same package
 * can swap the execution before the action fires.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;

import java.awt.event.ActionEvent;

/**
 * Action for opening a single background process.
 *
 */
public class ProcessOpenAction extends ResourceAction {

	ProcessBackgroundExecution process;

	private static final long serialVersionUID = 1L;

	public ProcessOpenAction(ProcessBackgroundExecution process) {
		super(true, "background_executions.popup.open");
		this.process = process;
	}

	/**
	 * Opens the process using {@link BackgroundExecutionProcessesController#openProcess(ProcessBackgroundExecution)}
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		BackgroundExecutionProcessesController.INSTANCE.openProcess(process);
	}
}

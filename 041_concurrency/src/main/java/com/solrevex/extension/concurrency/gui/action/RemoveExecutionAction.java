/*
 * Takes one background process execution out of the service, stopping it first.
 */
package com.solrevex.extension.concurrency.gui.action;

import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecution;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * Action towards execution to remove execution.
 */
public class RemoveExecutionAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private ProcessBackgroundExecution execution;

	public RemoveExecutionAction(ProcessBackgroundExecution execution) {
		super("toolkit.remove_execution");
		this.execution = execution;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The order is stop, then remove, so a process that is still running is halted before it
		// leaves the service's list.
		BackgroundExecutionService.stopProcessExecution(execution);
		BackgroundExecutionService.removeProcessExecution(execution);
	}
}

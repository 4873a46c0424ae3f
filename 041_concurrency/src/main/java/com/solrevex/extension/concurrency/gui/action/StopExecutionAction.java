/*
 * Stops one background process execution through the service when fired, but leaves it in the
 * execution list, unlike the remove action.
 */
package com.solrevex.extension.concurrency.gui.action;

import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecution;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

/**
 * Action towards execution to stop execution.
 */
public class StopExecutionAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Set at construction, so each action instance controls exactly one execution.
	 */
	private ProcessBackgroundExecution execution;

	public StopExecutionAction(ProcessBackgroundExecution execution) {
		super("toolkit.stop_execution");
		this.execution = execution;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		BackgroundExecutionService.stopProcessExecution(execution);
	}

}

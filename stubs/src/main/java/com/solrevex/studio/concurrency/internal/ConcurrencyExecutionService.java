// Stand-in for the SolreVex Studio core: the service that runs processes in the background, which an extension provides.
package com.solrevex.studio.concurrency.internal;

import java.util.List;

import com.solrevex.Process;
import com.solrevex.operator.UserError;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecutionServiceListener;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;

public interface ConcurrencyExecutionService {

	/** Schedules the process for a background run. */
	ProcessBackgroundExecution executeProcess(Process process) throws UserError;

	List<BackgroundExecution> getExecutions();

	void addListener(BackgroundExecutionServiceListener listener);

	void stopProcessExecution(ProcessBackgroundExecution execution);

	void removeProcessExecution(ProcessBackgroundExecution execution);
}

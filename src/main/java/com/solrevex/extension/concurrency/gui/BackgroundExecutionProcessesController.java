/*
 * Drives the background processes view through a single enum instance. It mirrors the execution
 * service's list into an observable list and keeps the user's selection in a second one. A
 * filtered model built on the mirror and a result model built on the selection are what the view
 * displays. A service listener keeps the mirror in step as executions come and go. Stop, remove
 * and remove-finished act only on ProcessBackgroundExecution entries and each first asks for
 * confirmation; openProcess loads an execution's process into the main frame.
 */
package com.solrevex.extension.concurrency.gui;

import com.solrevex.extension.concurrency.gui.helper.ProcessFilteredListModel;
import com.solrevex.extension.concurrency.gui.helper.ResultListModel;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.operator.UserError;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecutionServiceListener;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.logging.Level;

import javax.swing.ListModel;

/**
 * Controller for the background processes tabular view
 *
 */
public enum BackgroundExecutionProcessesController {
	/**
	 * The constructor runs on first access to INSTANCE and reads the service from the provider, so
	 * the service must be set by then.
	 */
	INSTANCE;

	private static final String RM_CONFIG_PREFIX = "solrevex.confirm.";

	private ObservableList<BackgroundExecution> selectedProcesses;
	private ObservableList<BackgroundExecution> backgroundProcesses;
	private ProcessFilteredListModel filteredBackgroundProcesses;
	private ResultListModel resultList;

	BackgroundExecutionProcessesController() {
		selectedProcesses = new ObservableList<>();
		backgroundProcesses = new ObservableList<>();
		filteredBackgroundProcesses = new ProcessFilteredListModel(backgroundProcesses);
		resultList = new ResultListModel(selectedProcesses);
		// The mirror is seeded with the executions that already exist, because the listener below
		// only reports later additions and removals.
		backgroundProcesses.set(ConcurrencyExecutionServiceProvider.INSTANCE.getService().getExecutions());
		ConcurrencyExecutionServiceProvider.INSTANCE.getService()
				.addListener(new BackgroundExecutionServiceListener() {

					@Override
					public void processRemoved(BackgroundExecution execution) {
						backgroundProcesses.remove(execution);
					}

					@Override
					public void processAdded(BackgroundExecution execution) {
						backgroundProcesses.add(execution);
					}

				});
	}

	public void executeProcess(com.solrevex.Process process) {
		// Each call starts its own thread, so the caller does not wait for the service. A
		// UserError is only logged, so the caller gets neither a result nor an error.
		Thread runner = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeProcess(process);
				} catch (UserError e) {
					LogService.getRoot().log(Level.WARNING, "Process background execution failed.", e);
				}
			}
		});
		runner.start();
	}

	public void removeProcesses() {
		if (!confirmAction("background_executions.remove")) {
			return;
		}
		// Each selected process execution is stopped before it is removed. Other
		// BackgroundExecution kinds in the selection are skipped.
		for (BackgroundExecution be : selectedProcesses.getAll()) {
			if (be instanceof ProcessBackgroundExecution) {
				ConcurrencyExecutionServiceProvider.INSTANCE.getService()
						.stopProcessExecution((ProcessBackgroundExecution) be);
				ConcurrencyExecutionServiceProvider.INSTANCE.getService()
						.removeProcessExecution((ProcessBackgroundExecution) be);
			}
		}
	}

	public void setSelectedProcesses(List<BackgroundExecution> processes) {
		selectedProcesses.set(processes);
	}

	public void stopExecution() {
		if (!confirmAction("background_executions.stop")) {
			return;
		}
		// Stopped executions stay in the list; only removeProcesses or removeFinishedExecutions
		// take them out.
		for (BackgroundExecution be : selectedProcesses.getAll()) {
			if (be instanceof ProcessBackgroundExecution) {
				ConcurrencyExecutionServiceProvider.INSTANCE.getService()
						.stopProcessExecution((ProcessBackgroundExecution) be);
			}
		}
	}

	public void removeFinishedExecutions() {
		if (!confirmAction("background_executions.remove_finished")) {
			return;
		}
		// The whole mirror is scanned, not the selection. Only executions in FINISHED, CANCELED or
		// FAILED are removed, so a running one stays even when it is selected.
		List<BackgroundExecution> all = backgroundProcesses.getAll();
		for (BackgroundExecution be : all) {
			if (be instanceof ProcessBackgroundExecution) {
				ProcessBackgroundExecutionState.State state = ((ProcessBackgroundExecution) be).getBackgroundExecutionState().getState();
				if (state == ProcessBackgroundExecutionState.State.FINISHED ||
						state == ProcessBackgroundExecutionState.State.CANCELED ||
						state == ProcessBackgroundExecutionState.State.FAILED) {
					ConcurrencyExecutionServiceProvider.INSTANCE.getService()
							.removeProcessExecution((ProcessBackgroundExecution) be);
				}
			}
		}
	}

	public void setFilter(ProcessBackgroundExecutionState.State state, boolean show) {
		// Toggles whether executions in the given state appear in the filtered model; the mirror
		// itself is unchanged.
		filteredBackgroundProcesses.setFilter(state, show);
	}

	public ObservableList<BackgroundExecution> getSelectedProcesses() {
		return selectedProcesses;
	}

	public ObservableList<BackgroundExecution> getBackgroundProcesses() {
		return backgroundProcesses;
	}

	public void openProcess(ProcessBackgroundExecution process) {
		// Nothing happens for null or when the main frame's close() returns false. If the frame's
		// process state is 1 or 2, the dialog must return 0, or the method returns before stopping
		// anything.
		if (process != null && (SolreVexGUI.getMainFrame().close())) {
			if (SolreVexGUI.getMainFrame().getProcessState() == 2
					|| SolreVexGUI.getMainFrame().getProcessState() == 1) {
				if (SwingTools.showConfirmDialog("close_running_process", 0) != 0) {
					return;
				}
			}
			// The frame's current process is stopped first, and then the execution's process,
			// taken without its location, becomes the opened one.
			SolreVexGUI.getMainFrame().stopProcess();
			com.solrevex.Process processWithoutLocation = process.getProcessWithoutLocation();
			SolreVexGUI.getMainFrame().setOpenedProcess(processWithoutLocation, false, null);
		}
	}

	public void openSelectedProcess() {
		List<BackgroundExecution> selected = getSelectedProcesses().getAll();
		// Exactly one selected entry is required, and it must be a process execution; with none,
		// several, or another kind, nothing is opened.
		if (selected.size() == 1 && selected.get(0) instanceof ProcessBackgroundExecution) {
			openProcess((ProcessBackgroundExecution) selected.get(0));
		}
	}

	public ListModel<BackgroundExecution> getFilteredProcesses() {
		return filteredBackgroundProcesses.getModel();
	}

	/**
	 * This model is built on the selection list, so it changes whenever setSelectedProcesses is
	 * called.
	 */
	public ListModel<Object> getResultListModel() {
		return resultList.getModel();
	}

	/**
	 * The key serves as the dialog key and, with the prefix, as the config property. For example,
	 * "background_executions.stop" becomes "solrevex.confirm.background_executions.stop". Only a
	 * result of 0 counts as confirmed.
	 */
	private boolean confirmAction(String key) {
		return 0 == ConfirmDialog.showConfirmDialog(
				SolreVexGUI.getMainFrame(),
				key,
				0,
				RM_CONFIG_PREFIX + key,
				0);
	}
}

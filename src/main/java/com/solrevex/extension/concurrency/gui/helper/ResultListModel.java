/*
 * Flattens the selected executions into one list model of mixed rows, rebuilt in full on every
 * selection change and every state change of a selected process execution. Operator executions and
 * their tasks are not observed; their tasks are read only when some refresh runs.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.extension.concurrency.execution.OperatorBackgroundExecution;
import com.solrevex.extension.concurrency.gui.ObservableList;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * What the selected executions gave: per execution a header (the execution), then for a process its
 * results, its error and the operators it is running; for an operator its tasks, each followed by
 * the operators it is running. Kept up to date on the event dispatch thread.
 */
public class ResultListModel {

	private final DefaultListModel<Object> model = new DefaultListModel<>();
	private List<BackgroundExecution> selected = new ArrayList<>();
	/**
	 * States of the current selection's process executions, kept so the observer can be taken off
	 * them when the selection changes.
	 */
	private final List<ProcessBackgroundExecutionState> observed = new ArrayList<>();

	private final Observer<State> stateObserver = new Observer<State>() {

		@Override
		public void update(Observable<State> observable, State state) {
			refresh();
		}
	};

	public ResultListModel(ObservableList<BackgroundExecution> selection) {
		selection.addObserver(new Observer<List<BackgroundExecution>>() {

			@Override
			public void update(Observable<List<BackgroundExecution>> observable, List<BackgroundExecution> executions) {
				selected = executions;
				// Detaching first stops deselected executions from triggering refreshes and keeps
				// a state from holding the observer twice.
				observed.forEach(state -> state.removeObserver(stateObserver));
				observed.clear();
				for (BackgroundExecution execution : executions) {
					if (execution instanceof ProcessBackgroundExecution) {
						ProcessBackgroundExecutionState state = ((ProcessBackgroundExecution) execution).getBackgroundExecutionState();
						state.addObserver(stateObserver, true);
						observed.add(state);
					}
				}
				refresh();
			}
		}, true);
	}

	public ListModel<Object> getModel() {
		return model;
	}

	private void refresh() {
		// Clearing and refilling keeps rows in selection order. Example: a process with two
		// results, an error and one running operator gives five rows: the process, both results,
		// the error, the operator.
		model.clear();
		for (BackgroundExecution execution : selected) {
			model.addElement(execution);
			if (execution instanceof ProcessBackgroundExecution) {
				ProcessBackgroundExecutionState state = ((ProcessBackgroundExecution) execution).getBackgroundExecutionState();
				state.getResults().forEach(model::addElement);
				// An error row only when the state holds one.
				if (state.getException() != null) {
					model.addElement(state.getException());
				}
				state.getStack().forEach(model::addElement);
			} else if (execution instanceof OperatorBackgroundExecution) {
				// Each task row is followed by the operators its own state lists.
				for (OperatorBackgroundExecution.OperatorBackgroundTask task : ((OperatorBackgroundExecution) execution).getTasks()) {
					model.addElement(task);
					task.getState().getStack().forEach(model::addElement);
				}
			}
		}
	}
}

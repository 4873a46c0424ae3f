/*
 * Mirrors the observed execution list into a Swing list model, leaving out process executions
 * whose state is hidden. Each refresh rebuilds the shown list from the latest snapshot and patches
 * the model in place instead of clearing it, so rows that stay are kept. A refresh runs on every
 * list change, every filter change and every state change of any process execution seen so far.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.extension.concurrency.gui.ObservableList;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The executions of an observed list whose state is shown, in the list's order; kept up to date on
 * the event dispatch thread.
 */
public class ProcessFilteredListModel {

	private final DefaultListModel<BackgroundExecution> model = new DefaultListModel<>();
	/**
	 * States whose process executions are left out; empty at first, so everything is shown.
	 */
	private final Set<State> hidden = EnumSet.noneOf(State.class);
	/**
	 * Process executions that already carry the state observer; the weak keys do not keep removed
	 * executions alive.
	 */
	private final Set<ProcessBackgroundExecution> observed = Collections.newSetFromMap(new WeakHashMap<>());
	private List<BackgroundExecution> all = new ArrayList<>();

	/**
	 * A state change can move an execution into or out of a hidden state, so it triggers a full
	 * refresh.
	 */
	private final Observer<State> stateObserver = new Observer<State>() {

		@Override
		public void update(Observable<State> observable, State state) {
			refresh();
		}
	};

	public ProcessFilteredListModel(ObservableList<BackgroundExecution> list) {
		list.addObserver(new Observer<List<BackgroundExecution>>() {

			@Override
			public void update(Observable<List<BackgroundExecution>> observable, List<BackgroundExecution> executions) {
				all = executions;
				refresh();
			}
		}, true);
	}

	/** Shows or hides the process executions in that state (other executions are always shown). */
	public void setFilter(State state, boolean show) {
		if (show) {
			hidden.remove(state);
		} else {
			hidden.add(state);
		}
		refresh();
	}

	public ListModel<BackgroundExecution> getModel() {
		return model;
	}

	private void refresh() {
		List<BackgroundExecution> shown = new ArrayList<>();
		for (BackgroundExecution execution : all) {
			if (execution instanceof ProcessBackgroundExecution) {
				ProcessBackgroundExecution process = (ProcessBackgroundExecution) execution;
				// add is true only the first time, so each process execution gets the observer
				// once across refreshes.
				if (observed.add(process)) {
					process.getBackgroundExecutionState().addObserver(stateObserver, true);
				}
				if (hidden.contains(process.getBackgroundExecutionState().getState())) {
					continue;
				}
			}
			shown.add(execution);
		}
		// Backwards, so a removal does not shift rows not yet checked.
		for (int i = model.size() - 1; i >= 0; i--) {
			if (!shown.contains(model.get(i))) {
				model.remove(i);
			}
		}
		// Inserts what is missing at its place: with model [A, C] and shown [A, B, C], B is
		// inserted at 1, then C at 2 is set again.
		for (int i = 0; i < shown.size(); i++) {
			if (i >= model.size() || model.get(i) != shown.get(i)) {
				model.add(i, shown.get(i));
			} else {
				// repaints the row in its new state
				model.set(i, shown.get(i));
			}
		}
		while (model.size() > shown.size()) {
			model.remove(model.size() - 1);
		}
	}
}

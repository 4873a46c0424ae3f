package com.solrevex.extension.modelsimulator.preparation.transformation.undo;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for undo steps when making changes to an {@link ExampleSet}.
 * Only keeps the amount of {@link UndoStep}s specified in the constructor. If more steps are added, the oldest ones will be removed.
 *
 */
public class UndoManager {

	/**
	 * Maximum number of stored steps. It must be positive: with 0, addStep calls remove(0) on an
	 * empty list and throws.
	 */
	private final int size;

	private final List<UndoStep> steps;

	/**
	 * Simple constructor specifying the maximum number of steps that will be stored.
	 * @param size the size of the undo history
	 */
	public UndoManager(final int size) {
		this.size = size;
		this.steps = new ArrayList<>(size);
	}

	/**
	 * Adds a new undo step. Will delete the oldest step if the number of stored steps has reached the size given to
	 * {@link UndoManager#UndoManager(int)}.
	 *
	 * @param exampleSet
	 * 		the exampleSet information
	 * @param statistics
	 * 		the statistics information
	 */
	public void addStep(final ExampleSet exampleSet, final PreparationStatistics statistics) {
		UndoStep undoStep = new UndoStep(exampleSet, statistics);
		// Sliding window. With size 3 and three steps stored, adding a fourth drops the step at
		// index 0.
		if (steps.size() >= size) {
			// Remove oldest element
			steps.remove(0);
		}
		steps.add(undoStep);
	}

	/**
	 * Removes all steps.
	 */
	public void clear() {
		steps.clear();
	}

	/**
	 * Returns {@code true} if it is possible to undo the last step, which is the case if there are any undo steps
	 * stored in the manager. Otherwise returns {@code false}
	 *
	 * @return {@code true} if there is an undo-step, {@code false} otherwise
	 */
	public boolean isUndoPossible() {
		return !steps.isEmpty();
	}

	/**
	 * Returns the undo step of the last set. Returns {@code null} if no steps are left.
	 *
	 * @return the undo step to return to or {@code null}
	 */
	public UndoStep undo() {
		if (steps.isEmpty()) {
			return null;
		}
		// The newest step is always the last element.
		return steps.remove(steps.size() - 1);
	}

	/**
	 * Goes back to the specified undo step.
	 *
	 * @param index
	 * 		the index the manager should go back to
	 * @return the status at the specified undo index
	 */
	UndoStep goToStep(final int index){
		// An out-of-range index returns null and leaves the steps untouched.
		if (index < 0 || index > steps.size() - 1) {
			return null;
		}
		UndoStep toReturn = null;
		// Pops from the end until exactly index steps remain and returns the last popped step,
		// which was at position index. With 4 steps, goToStep(1) pops 3, 2 and 1, returns step 1
		// and keeps only step 0.
		while (steps.size() > index) {
			toReturn = undo();
		}
		return toReturn;
	}

	/**
	 * Returns the current undo stack size.
	 *
	 * @return the undo stack size
	 */
	int getUndoSize() {
		return steps.size();
	}
}

package com.solrevex.extension.modelsimulator.preparation.transformation.undo;

import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;

import java.util.List;

/**
 * A view whose transformations can be undone step by step.
 */
public interface UndoComponent {

	UndoManager getUndoManager();

	List<DataPathOperator> getAllTransformations();

	/** Shows the data of the given step again. */
	void performUndo(UndoStep undoStep);
}

/*
 * Pairs an example set with the statistics computed for it, so that a view can restore both
 * together when it steps back. Both references are stored as given and never replaced.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation.undo;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;

/**
 * The data and its statistics as they were before a transformation.
 */
public class UndoStep {

	private final ExampleSet exampleSet;
	private final PreparationStatistics statistics;

	public UndoStep(ExampleSet exampleSet, PreparationStatistics statistics) {
		this.exampleSet = exampleSet;
		this.statistics = statistics;
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	public PreparationStatistics getStatistics() {
		return statistics;
	}
}

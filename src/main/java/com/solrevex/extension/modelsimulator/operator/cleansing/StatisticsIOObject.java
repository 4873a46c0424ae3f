/*
 * Wraps a PreparationStatistics instance as a result object that can be stored as JSON. The
 * statistics are set once through the public constructor and are only read afterwards through the
 * getter.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

public class StatisticsIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = -6697344333514569794L;

	private PreparationStatistics statistics;

	@SuppressWarnings("unused")
	private StatisticsIOObject() {
		// needed for Jackson deserialization
	}

	public StatisticsIOObject(PreparationStatistics statistics) {
		this.statistics = statistics;
	}

	public PreparationStatistics getStatistics() {
		return statistics;
	}

	@Override
	public String toString() {
		// Fixed label shown for this object, whatever statistics it holds.
		return "Statistics";
	}

}

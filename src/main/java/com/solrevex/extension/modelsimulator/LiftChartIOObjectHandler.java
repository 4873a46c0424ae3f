/*
 * Singleton handler mapping LiftChartIOObject to its repository entry class and a storage suffix
 * for JSON storage. initPlugin registers it for SaaS.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObject;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link LiftChartIOObject}
 */
final class LiftChartIOObjectHandler extends JsonStorableIOObjectHandler<LiftChartIOObject, LiftChartIOObjectEntry> {

	/**
	 * Only instance; the private constructor allows no other.
	 */
	static final LiftChartIOObjectHandler INSTANCE = new LiftChartIOObjectHandler();

	private LiftChartIOObjectHandler() {

	}

	@Override
	public String getSuffix() {
		// Fixed suffix used when objects of this type are stored.
		return "rmliftchart";
	}

	@Override
	public Class<LiftChartIOObject> getIOOClass() {
		return LiftChartIOObject.class;
	}

	@Override
	public Class<LiftChartIOObjectEntry> getEntryType() {
		return LiftChartIOObjectEntry.class;
	}

}

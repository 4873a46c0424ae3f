/*
 * Singleton handler that ties StatisticsIOObject to its repository entry class and a file suffix
 * for JSON storage. Unlike the other handlers in this package the class is public, and
 * PluginInitModelSimulator registers its instance for SaaS.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObject;
import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link StatisticsIOObject}
 */
public final class StatisticsIOObjectHandler
	extends JsonStorableIOObjectHandler<StatisticsIOObject, StatisticsIOObjectEntry> {

	/**
	 * Only instance; the private constructor blocks others, and the field is package-visible.
	 */
	static final StatisticsIOObjectHandler INSTANCE = new StatisticsIOObjectHandler();

	private StatisticsIOObjectHandler() {

	}

	@Override
	public String getSuffix() {
		// Fixed suffix returned unchanged for stored statistics objects.
		return "rmstats";
	}

	@Override
	public Class<StatisticsIOObject> getIOOClass() {
		return StatisticsIOObject.class;
	}

	@Override
	public Class<StatisticsIOObjectEntry> getEntryType() {
		return StatisticsIOObjectEntry.class;
	}

}

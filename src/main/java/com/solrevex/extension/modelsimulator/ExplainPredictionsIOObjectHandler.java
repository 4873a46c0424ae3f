/*
 * Singleton handler that links ExplainPredictionsIOObject with its repository entry class and a
 * storage suffix for JSON-stored objects. It is registered for SaaS by
 * PluginInitModelSimulator.initPlugin.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link ExplainPredictionsIOObject}
 */
final class ExplainPredictionsIOObjectHandler
	extends JsonStorableIOObjectHandler<ExplainPredictionsIOObject, ExplainPredictionsIOObjectEntry> {

	/**
	 * Only instance, as the constructor is private; this is the object registered at plugin start.
	 */
	static final ExplainPredictionsIOObjectHandler INSTANCE = new ExplainPredictionsIOObjectHandler();

	private ExplainPredictionsIOObjectHandler() {

	}

	@Override
	public String getSuffix() {
		// Fixed suffix returned unchanged for stored objects of this type.
		return "rmexpred";
	}

	@Override
	public Class<ExplainPredictionsIOObject> getIOOClass() {
		return ExplainPredictionsIOObject.class;
	}

	@Override
	public Class<ExplainPredictionsIOObjectEntry> getEntryType() {
		return ExplainPredictionsIOObjectEntry.class;
	}

}

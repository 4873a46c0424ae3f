/*
 * Singleton handler that connects ModelSimulatorIOObject to its repository entry class and a
 * storage suffix for JSON-stored objects. PluginInitModelSimulator registers it for SaaS at
 * startup.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObjectEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link ModelSimulatorIOObject}
 */
final class ModelSimulatorIOObjectHandler
	extends JsonStorableIOObjectHandler<ModelSimulatorIOObject, ModelSimulatorIOObjectEntry> {

	/**
	 * Only instance, created eagerly; the private constructor blocks others.
	 */
	static final ModelSimulatorIOObjectHandler INSTANCE = new ModelSimulatorIOObjectHandler();

	private ModelSimulatorIOObjectHandler() {

	}

	@Override
	public String getSuffix() {
		// Fixed suffix returned unchanged for stored objects of this type.
		return "rmmodelsim";
	}

	@Override
	public Class<ModelSimulatorIOObject> getIOOClass() {
		return ModelSimulatorIOObject.class;
	}

	@Override
	public Class<ModelSimulatorIOObjectEntry> getEntryType() {
		return ModelSimulatorIOObjectEntry.class;
	}

}

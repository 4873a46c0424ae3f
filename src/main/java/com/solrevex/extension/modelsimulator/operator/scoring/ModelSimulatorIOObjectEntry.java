package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * The entry for Model Simulator data storage.
 */
public class ModelSimulatorIOObjectEntry extends JsonIOObjectEntry<ModelSimulatorIOObject> {


	/**
	 * Constructor for Jackson JSON augmented Serialization
	 *
	 * @param name
	 * 		the name of the entry
	 * @param parent
	 * 		the parent folder
	 * @param dataType
	 * 		the type of the contained object
	 */
	public ModelSimulatorIOObjectEntry(String name, BasicFolder parent, Class<ModelSimulatorIOObject> dataType) {
		// Only forwards to the JSON entry base; the class parameter ties this entry to
		// ModelSimulatorIOObject.
		super(name, parent, dataType);
	}
}

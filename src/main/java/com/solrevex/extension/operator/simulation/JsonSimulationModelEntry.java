package com.solrevex.extension.operator.simulation;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * Repository entry for simulation models stored as JSON.
 *
 */
public class JsonSimulationModelEntry extends JsonIOObjectEntry<SimulationModelJsonStorable> {

	/**
	 * Constructor of the {@link JsonSimulationModelEntry} class.
	 *
	 * @param name        the name of the entry
	 * @param parent      the parent folder of the entry
	 * @param dataType    the type of the stored data
	 */
	public JsonSimulationModelEntry(String name, BasicFolder parent, Class<SimulationModelJsonStorable> dataType) {
		// Both normal distribution models implement SimulationModelJsonStorable, so this entry
		// type can hold either of them.
		super(name, parent, dataType);
	}
}

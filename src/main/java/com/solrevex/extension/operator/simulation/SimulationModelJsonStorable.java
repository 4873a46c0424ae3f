package com.solrevex.extension.operator.simulation;

import com.solrevex.repository.versioned.JsonStorableIOObject;

/**
 * This interface should be implemented by all classes that extend 
 * {@link com.solrevex.extension.operator.simulation.SimulationModel SimulationModel}
 * so that they can be stored using Json.
 *
 */
public interface SimulationModelJsonStorable extends JsonStorableIOObject {
}

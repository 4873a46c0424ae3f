package com.solrevex.extension.modelsimulator.operator.lift;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * Repository entry storing {@link LiftChartIOObject}s as JSON.
 *
 */
public class LiftChartIOObjectEntry extends JsonIOObjectEntry<LiftChartIOObject> {

    /**
     * Creates a new entry.
     *
     * @param name
     *                       the entry name
     * @param parent
     *                       the parent of this entry
     * @param dataType
     *                       the data type
     */
    public LiftChartIOObjectEntry(String name, BasicFolder parent, Class<LiftChartIOObject> dataType) {
        super(name, parent, dataType);
    }
}

/*
 * Repository entry for StatisticsIOObject results stored as JSON; name, parent folder and data
 * type go straight to JsonIOObjectEntry.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

public class StatisticsIOObjectEntry extends JsonIOObjectEntry<StatisticsIOObject> {

	public StatisticsIOObjectEntry(String name, BasicFolder parent, Class<StatisticsIOObject> dataType) {
		super(name, parent, dataType);
	}
}

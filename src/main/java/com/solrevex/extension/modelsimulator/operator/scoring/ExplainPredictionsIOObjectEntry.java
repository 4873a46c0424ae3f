package com.solrevex.extension.modelsimulator.operator.scoring;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * The entry for explain predictions data storage.
 */
public class ExplainPredictionsIOObjectEntry extends JsonIOObjectEntry<ExplainPredictionsIOObject> {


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
	public ExplainPredictionsIOObjectEntry(String name, BasicFolder parent, Class<ExplainPredictionsIOObject> dataType) {
		// Only forwards to the JSON entry base; the class parameter ties this entry to
		// ExplainPredictionsIOObject.
		super(name, parent, dataType);
	}
}

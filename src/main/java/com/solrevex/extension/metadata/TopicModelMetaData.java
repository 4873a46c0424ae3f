package com.solrevex.extension.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Meta data of a topic model; it carries facts such as the number of topics as key/value pairs.
 */
public class TopicModelMetaData extends MetaData {

	public TopicModelMetaData(Class<? extends IOObject> modelClass) {
		super(modelClass);
	}
}

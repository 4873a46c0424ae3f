/*
 * Meta data for a feature set that records only the FeatureSetIOObject type.
 */
package com.solrevex.extension.modelsimulator.operator.meta;

import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * The meta data of a {@link FeatureSetIOObject}.
 */
public class FeatureSetMetaData extends MetaData {

	public FeatureSetMetaData(FeatureSetIOObject featureSet, boolean shortened) {
		super(FeatureSetIOObject.class);
	}
}

// Stand-in for the SolreVex Studio core: a meta data provider that always gives the same meta data.
package com.solrevex.parameter;

import com.solrevex.operator.ports.metadata.MetaData;

public class StaticMetaDataProvider implements MetaDataProvider {

	private final MetaData metaData;

	public StaticMetaDataProvider(MetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public MetaData getMetaData() {
		return metaData;
	}
}

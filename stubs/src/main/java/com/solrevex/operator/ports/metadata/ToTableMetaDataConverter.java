// Stand-in for the SolreVex Studio core: example set meta data as table meta data.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;

public final class ToTableMetaDataConverter {

	private ToTableMetaDataConverter() {
	}

	public static TableMetaData convert(ExampleSetMetaData metaData) {
		return TablePassThroughRule.asTableMetaData(metaData);
	}
}

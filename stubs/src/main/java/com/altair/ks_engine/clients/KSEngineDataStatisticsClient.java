// Stand-in for com.altair.ks_engine, which no registry serves: statistics of stored data, counted on the table read back.
package com.altair.ks_engine.clients;

import java.util.ArrayList;
import java.util.List;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.dto.ColumnCardinality;

public class KSEngineDataStatisticsClient {

	private final String workspace;

	KSEngineDataStatisticsClient(String workspace) {
		this.workspace = workspace;
	}

	/** Each column with its type and number of distinct values, in the table's order. */
	public List<ColumnCardinality> getCardinalityForColumns(String dataName) throws KSEngineWorkspaceException {
		KSEngineStore.Data data = KSEngineStore.readData(workspace, dataName);
		List<ColumnCardinality> result = new ArrayList<>();
		for (int c = 0; c < data.names.size(); c++) {
			result.add(new ColumnCardinality(data.names.get(c), data.types.get(c), KSEngineStore.cardinality(data, c)));
		}
		return result;
	}
}
